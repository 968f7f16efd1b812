/*
 * Runs one LE scan at a time, with results going to the callbacks the BleScanCallback supplies. On
 * Lollipop and newer it uses BluetoothLeScanner; on older versions it uses the adapter's
 * startLeScan. The scanning flag makes repeated start or stop calls do nothing. A main-looper
 * handler stops the scan after scanPeriod milliseconds when that period is positive.
 */
package com.talnevik.ota_library.Ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Scans for LE devices with the callbacks of a BleScanCallback service; a scan stops by itself
 * after the scan period.
 */
public class BleDevicesScanner {
    private final BluetoothAdapter adapter;
    private final BleScanCallback bleScanCallback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Zero, the default, or a negative value means the scan runs until stop is called.
     */
    private long scanPeriod;
    private boolean scanning;

    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    public BleDevicesScanner(BluetoothAdapter adapter, BleScanCallback bleScanCallback) {
        this.adapter = adapter;
        this.bleScanCallback = bleScanCallback;
    }

    public void setScanPeriod(long scanPeriod) {
        this.scanPeriod = scanPeriod;
    }

    public void start() {
        if (scanning || adapter == null)
            return;
        scanning = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            // The scanner is null while Bluetooth is off; the scan then does not start, yet
            // scanning is already true, so stop must run before the next start can scan.
            if (scanner != null)
                scanner.startScan(bleScanCallback.getScanCallback());
        } else {
            adapter.startLeScan(bleScanCallback.getLeScanCallback());
        }
        if (scanPeriod > 0)
            handler.postDelayed(stopRunnable, scanPeriod);
    }

    public void stop() {
        // The pending timeout is removed first, so a manual stop before the period ends leaves no
        // later stop to fire.
        handler.removeCallbacks(stopRunnable);
        if (!scanning)
            return;
        scanning = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null)
                scanner.stopScan(bleScanCallback.getScanCallback());
        } else {
            adapter.stopLeScan(bleScanCallback.getLeScanCallback());
        }
    }

    public boolean getScanningState() {
        return scanning;
    }
}
