package com.talnevik.ota_library.OTA;

public interface TransferringDirectionListener {
    /**
     * 0 data coming in, 1 a write, 2 a data write in write-only mode.
     */
    void PacketTransferring(int direction);
}
