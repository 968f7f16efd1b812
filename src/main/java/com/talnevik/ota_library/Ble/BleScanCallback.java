/*
 * Bound service that builds a scan callback suited to the running platform level and forwards each
 * scan result to one registered listener on the main thread. A client binds, gets this instance
 * through the binder and calls setServiceListener. It then hands the callback from getScanCallback
 * (level 21 and up) or getLeScanCallback (below 21) to its scanner; the other getter returns null.
 * Results reach the listener with no null check, so it must be set before scanning starts.
 */
package com.talnevik.ota_library.Ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;

public class BleScanCallback extends Service {
    public static final String TAG = BleScanCallback.class.getSimpleName();

    /**
     * Lets a client in the same process reach this instance directly once bound.
     */
    public class LocalBinder extends Binder {
        public BleScanCallback getService() {
            return BleScanCallback.this;
        }
    }

    public void setServiceListener(BleServiceListener mlistener) {
        listener = mlistener;
    }

    private BleServiceListener listener;
    public ScanCallback getScanCallback(){
        return mScanCallback;
    }
    public BluetoothAdapter.LeScanCallback getLeScanCallback(){
        return leScanCallback;
    }

    private BluetoothAdapter.LeScanCallback leScanCallback;  // Implements callback methods for scanning devices.  //只有android API <= 20才會用到
    private ScanCallback mScanCallback;  //android API >= 21才會用到
    private final IBinder binder = new BleScanCallback.LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Only one of the two callbacks is created, chosen by the platform level at creation; on
        // level 21 or later, leScanCallback stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }

                @Override
                public void onScanResult(int callbackType, final ScanResult result){
                    super.onScanResult(callbackType, result);

                    // The Thread is only posted as a Runnable, so run() executes on the main
                    // looper, not on a new thread.
                    mainThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                BluetoothDevice device = result.getDevice();
                                int rssi = result.getRssi();
                                // A result may come without a scan record: no bytes, no name.
                                byte[] scanRecord = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;

                                // The name comes from the advertised scan record, so it is null
                                // whenever the record is missing.
                                listener.onLeScanListener(device, rssi, scanRecord, result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null);
                            }
                        }
                    });

                    synchronized(mainThread) {
                        mainThreadHandler.post(mainThread); //android API >= 21
                    }
                }
            };
        }else {
            leScanCallback = new BluetoothAdapter.LeScanCallback() { //android API <= 20使用這裡
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    mainThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Below level 21 the name is read from the device object, not from the
                            // scan record bytes.
                            listener.onLeScanListener(device, rssi, scanRecord, device.getName());
                        }
                    });
                    synchronized(mainThread) {
                        mainThreadHandler.post(mainThread); //android API <= 20
                    }
                }
            };
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Holds only the most recently posted Runnable; each new result overwrites it.
     */
    Thread mainThread;
    /**
     * Bound to the main looper so listener calls leave the Bluetooth callback thread and run on
     * the UI thread.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public interface BleServiceListener {
        /**
         * OnLeScan 的 Listener
         */
        void onLeScanListener(BluetoothDevice device, int rssi, byte[] scanRecord, String deviceName);
    }

}
