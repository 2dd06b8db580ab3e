package com.quabelia.bts;

/**
 * Kinds used to pick and claim a system console service.
 */
public class SysConService {
    public enum DeviceType {
        MAX("10M", "5M", "EPM");

        private final String[] partPrefixes;

        DeviceType(String... partPrefixes) {
            this.partPrefixes = partPrefixes;
        }

        /**
         * True when the device path /devices/<part>@<index>#<cable> names a part of this type.
         */
        public boolean isTypeOf(String devicePath) {
            for (String prefix : partPrefixes) {
                // Matches on the start of the part name, so /devices/10M08SA@2#USB-1 is MAX. A
                // path not starting with /devices/ never matches.
                if (devicePath.startsWith("/devices/" + prefix)) {
                    return true;
                }
            }
            return false;
        }
    }

    public enum AccessMode {
        /**
         * The constant's name is written as is into the claim_service command.
         */
        READWRITE
    }
}
