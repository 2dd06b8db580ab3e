/*
 * Finds and claims one memory master through ClientApp, then turns each read or write into a
 * system console command on the returned claim path, parsing the hex text that comes back. The
 * constructor must succeed before any access. closeService ends the claim; after that, commands on
 * the path come back as errors, which surface as IOExceptions.
 */
package com.quabelia.bts;

import java.io.IOException;

/**
 * A claimed memory master of one JTAG device. Addresses are absolute and must lie within the
 * claimed [base, base+span).
 */
public class MasterService {
    private final ClientApp clientApp;
    private final String claimPath;

    /**
     * Claims the first master of the device of that type and index whose name holds nameKey.
     */
    public MasterService(ClientApp clientApp, SysConService.DeviceType deviceType, int deviceIndex, String nameKey, int base, int span, SysConService.AccessMode accessMode) throws IOException {
        this.clientApp = clientApp;
        for (String path : clientApp.sendCommand("get_service_paths master").split(" ")) {
            // The device part ends at the first slash after /devices/, so
            // /devices/10M08SA@2#USB-1/VTAP_master gives index 2 and the name VTAP_master; a path
            // with no such slash is skipped.
            int nameStart = path.indexOf('/', "/devices/".length());
            if (nameStart < 0 || !deviceType.isTypeOf(path)
                    || new DeviceInfo(path.substring(0, nameStart)).getDeviceIndex() != deviceIndex
                    || !path.substring(nameStart + 1).contains(nameKey)) {
                continue;
            }
            // The first match wins, and the server's reply becomes the claim path for every later
            // command.
            claimPath = clientApp.sendCommand(String.format("claim_service master %s 0x%x 0x%x %s", path, base, span, accessMode));
            return;
        }
        throw new IOException(String.format("no %s master holding %s on %s device %d", accessMode, nameKey, deviceType, deviceIndex));
    }

    public int masterRead32(int address) throws IOException {
        return masterReadWords(address, 1)[0];
    }

    public int masterRead8(int address) throws IOException {
        return Integer.decode(clientApp.sendCommand(String.format("master_read_8 %s 0x%x 1", claimPath, address)));
    }

    public int[] masterReadWords(int address, int count) throws IOException {
        String[] values = clientApp.sendCommand(String.format("master_read_32 %s 0x%x %d", claimPath, address, count)).split(" ");
        int[] words = new int[count];
        for (int i = 0; i < count; i++) {
            // Long.decode and then the cast keep the low 32 bits, so 0xffffffff, too big for an
            // int, becomes -1.
            words[i] = (int) (long) Long.decode(values[i]);
        }
        return words;
    }

    public void masterWrite32(int address, int value) throws IOException {
        clientApp.sendCommand(String.format("master_write_32 %s 0x%x 0x%08x", claimPath, address, value));
    }

    public void closeService() {
        try {
            clientApp.sendCommand("close_service master " + claimPath);
        } catch (IOException e) {
            // A failed close is only logged, so callers need not handle IOException here.
            QUARTUS.myLogger.severe(e.toString());
        }
    }
}
