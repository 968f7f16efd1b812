/*
 * Binds a device to the same service, notify and write characteristic prefixes as the other
 * handles, passes connection changes to the base class, and does nothing with incoming
 * notifications.
 */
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
        return "0000fff0";
    }

    @Override
    public String getBleNotifyCharacteristicUUIDPrefix() {
        return "0000fff1";
    }

    @Override
    public String getBleWriteCharacteristicUUIDPrefix() {
        return "0000fff2";
    }

    @Override
    public void onConnStateChange(int connSate, String macAddress) {
        super.onConnStateChange(connSate, macAddress);
    }
}
