/*
 * Static helpers for setting up Bluetooth LE: wrapping a listener in the GATT callback, getting
 * the adapter through BluetoothManager, and classifying the phone's Bluetooth support.
 */
package com.talnevik.ota_library.Ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class BleUtils {
    public static BleGattExecutor createExecutor(BleExecutorListener listener) {
        return new BleGattExecutor(listener);
    }

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the system gives no Bluetooth service, which getBleStatus reports as no
        // Bluetooth.
        return bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    /**
     * 1 when the phone has no Bluetooth, 2 when it has no Bluetooth LE, 0 otherwise.
     */
    public static int getBleStatus(Context context) {
        if (getBluetoothAdapter(context) == null)
            return 1;
        // Checked after the adapter, so a phone with neither reports 1, not 2.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return 2;
        return 0;
    }
}
