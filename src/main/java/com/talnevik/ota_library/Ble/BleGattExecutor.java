/*
 * Adapts the Android GATT callback to a BleExecutorListener. Each override passes its arguments
 * unchanged to the listener method of the same name. No event is filtered or changed here, so all
 * handling lives in the listener.
 */
package com.talnevik.ota_library.Ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * The callback given to connectGatt. It hands every GATT event on to its listener.
 */
public class BleGattExecutor extends BluetoothGattCallback {
    /**
     * Must not be null: every callback calls it without a check, so a null listener would throw on
     * the first event.
     */
    private final BleExecutorListener listener;

    public BleGattExecutor(BleExecutorListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Both success and failure statuses are passed on; deciding what a status means is left to
        // the listener.
        listener.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        listener.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        listener.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        listener.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications and indications both arrive here, and the characteristic's value holds the
        // bytes just received.
        listener.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        listener.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        listener.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        listener.onMtuChanged(gatt, mtu, status);
    }

    /**
     * Hidden callback of the framework (connection parameters changed).
     */
    public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
        // There is no @Override because this method is not in the public BluetoothGattCallback
        // API. The framework reaches it only while its name and parameter list match the hidden
        // one exactly.
        listener.onConnectionUpdated(gatt, interval, latency, timeout, status);
    }
}
