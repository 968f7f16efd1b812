package com.talnevik.ota_library.Ble;

/**
 * Events of one GATT connection, as BleManager reports them.
 */
public interface BleServiceListener {
    void onConnected();

    void onDisconnected();

    void onServiceDiscovered();

    /**
     * A notification or indication: the service and characteristic UUIDs, the value as hex text
     * and the raw value.
     */
    void onDataAvailable(String serviceUuid, String characteristicUuid, String hexData, byte[] rawData);
}
