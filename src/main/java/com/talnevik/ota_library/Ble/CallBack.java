package com.talnevik.ota_library.Ble;

import android.bluetooth.BluetoothGattDescriptor;

/**
 * Completes one descriptor read or write, notification or indication set-up.
 */
public interface CallBack {
    void callBack(BluetoothGattDescriptor descriptor, int status);
}
