package com.talnevik.ota_library.OTA;

import android.bluetooth.BluetoothDevice;

public interface OTAMainScanListener {
    /**
     * deviceName is the advertised name of the device.
     */
    void onLeScanListener(BluetoothDevice device, int rssi, byte[] scanRecord, String deviceName);
}
