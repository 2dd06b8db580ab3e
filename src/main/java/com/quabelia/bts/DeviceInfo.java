package com.quabelia.bts;

/**
 * One JTAG device, known by its path /devices/<part>@<index>#<cable>.
 */
public class DeviceInfo {
    private final String path;

    public DeviceInfo(String path) {
        this.path = path;
    }

    /**
     * The device's index in the JTAG chain.
     */
    public int getDeviceIndex() {
        // The digits between '@' and '#', so /devices/10M08SA@2#USB-1 gives 2. A path lacking
        // either character throws.
        return Integer.parseInt(path.substring(path.indexOf('@') + 1, path.indexOf('#')));
    }
}
