/*
 * Turns the system's Bluetooth on/off broadcasts into a lost-link event. createIntentFilter gives
 * the filter to register this receiver with. onReceive calls the listener's onDisconnected only
 * when the new adapter state is off.
 */
package com.talnevik.ota_library.Ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talnevik.ota_library.Tools.Log;

/**
 * Tells the listener that the link is gone when the phone's Bluetooth is switched off.
 */
public class BleActionsReceiver extends BroadcastReceiver {
    private static final String TAG = BleActionsReceiver.class.getSimpleName();
    private final BleServiceListener listener;

    public BleActionsReceiver(BleServiceListener listener) {
        this.listener = listener;
    }

    public static IntentFilter createIntentFilter() {
        return new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the state extra yields BluetoothAdapter.ERROR, which matches no
        // state, so it is only logged.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        Log.d(TAG, "Bluetooth state: " + state);
        // The turning-on, turning-off and on states are ignored; with a null listener the receiver
        // only logs.
        if (state == BluetoothAdapter.STATE_OFF && listener != null)
            listener.onDisconnected();
    }
}
