package com.dalnovio.android.ble;

public class QMeterDeviceHandle extends BaseBleHandle {
    public QMeterDeviceHandle(String macAddress) {
        super(macAddress);
    }

    @Override
    public void handleNotify(byte[] data) {

    }

    @Override
    public String getServiceUUIDPrefix() {
        return null;
    }

    @Override
    public String getBleNotifyCharacteristicUUIDPrefix() {
        return null;
    }

    @Override
    public String getBleWriteCharacteristicUUIDPrefix() {
        return null;
    }

    @Override
    public void onConnStateChange(int connSate, String macAddress) {

    }
}
