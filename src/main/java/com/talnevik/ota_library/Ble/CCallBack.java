package com.talnevik.ota_library.Ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Completes one characteristic read or write.
 */
public interface CCallBack {
    void callBack(BluetoothGattCharacteristic characteristic, int status);
}
