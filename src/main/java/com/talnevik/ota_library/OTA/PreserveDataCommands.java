package com.talnevik.ota_library.OTA;

/**
 * Requests written to PRESERVE_DATA_CMD (fa14). The device answers the information request with
 * [block count, per block: address (3 bytes, low first), size (2 bytes), checksum (4 bytes)] and
 * a data request with [address (3 bytes, low first), data...].
 */
public class PreserveDataCommands {
    public static byte[] Request_Preserve_Data_Information() {
        return new byte[]{0x01};
    }

    /**
     * address: 3 bytes, low first.
     */
    public static byte[] Request_Preserve_Data(byte[] address) {
        return new byte[]{0x02, address[0], address[1], address[2]};
    }
}
