package com.talnevik.ota_library.OTA;

import java.util.Arrays;

/**
 * One block of data the device keeps across an update, gathered from its replies in address
 * order. Its data counts only when all of it has arrived and its checksum matches the one the
 * device announced.
 */
public class PreserveData {
    public int startAddress;
    public int dataSize;
    public int receiveSizeCounter;
    /** bit 0: the size is not a multiple of 4 bytes. */
    public int dataStatus;
    public byte[] checksum;
    private byte[] data;
    private byte[] lastCalculatedChecksum;

    public void setPreserveInformation(int startAddress, int size, byte[] checksum) {
        this.startAddress = startAddress;
        this.dataSize = size;
        this.checksum = checksum;
        this.receiveSizeCounter = 0;
        this.dataStatus = size % 4 != 0 ? 1 : 0;
        this.data = new byte[size];
        this.lastCalculatedChecksum = null;
    }

    /**
     * Takes a chunk that continues the received part; other addresses are ignored.
     */
    public void updateData(int address, byte[] chunk) {
        if (address != startAddress + receiveSizeCounter)
            return;
        int n = Math.min(chunk.length, dataSize - receiveSizeCounter);
        System.arraycopy(chunk, 0, data, receiveSizeCounter, n);
        receiveSizeCounter += n;
        if (receiveSizeCounter == dataSize)
            lastCalculatedChecksum = FlowControlCommands.checksum(data, 0, dataSize);
    }

    /**
     * The whole block, or null while it is incomplete or its checksum does not match.
     */
    public byte[] getData() {
        if (lastCalculatedChecksum == null || !Arrays.equals(lastCalculatedChecksum, checksum))
            return null;
        return data;
    }

    public byte[] getLastCalculatedChecksum() {
        return lastCalculatedChecksum;
    }
}
