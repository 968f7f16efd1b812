/*
 * Listens for Bluetooth adapter state broadcasts, logs each state, and turns the two settled
 * states into calls to overridable hooks: off calls onClosed and on calls onOpened. Subclasses
 * override those empty hooks, while the transitional states are only logged.
 */
package com.dalnovio.android.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnovio.android.utils.LogUtil;

public class BLEReceiver extends BroadcastReceiver {
     private static final String TAG="BLEReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored without logging.
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A broadcast without the state extra reads as -1, which matches no case and falls to
            // the error log in default.
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                case BluetoothAdapter.STATE_OFF: {
                    LogUtil.d(TAG,"蓝牙已关闭");
                    onClosed();
                    break;
                }
                case BluetoothAdapter.STATE_TURNING_ON: {
                    LogUtil.d(TAG,"正在打开蓝牙");
                    break;
                }
                case BluetoothAdapter.STATE_ON: {
                    LogUtil.d(TAG,"蓝牙已打开");
                    onOpened();
                    break;
                }
                case BluetoothAdapter.STATE_TURNING_OFF: {
                    LogUtil.d(TAG,"正在关闭蓝牙");
                    break;
                }
                default:
                    LogUtil.e(TAG,"未知状态");
                    break;
            }
        }
    }

    /**
     * 蓝牙打开后会回调此方法
     */
    protected void onOpened() {

    }

    /**
     * 蓝牙关闭后会回调此方法
     */
    protected void onClosed() {

    }
}
