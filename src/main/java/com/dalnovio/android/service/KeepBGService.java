/*
 * Runs a foreground service that scans for the Bluetooth devices whose MACs are saved in
 * preferences, connects them, collects their notify data and uploads it. Scan results pass through
 * scanListener, which connects devices and tracks them in the static connDevice list, while
 * readings are queued as "json---mac" strings in notifyDataPool. A main-thread handler ticks every
 * 3 seconds: it restarts or stops scanning by comparing connected and saved counts, drains the
 * pool grouped by MAC and uploads each group, requeuing failures. An adapter-state receiver
 * rescans when Bluetooth turns on and drops all connections when it turns off.
 */
package com.dalnovio.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalnovio.android.MainActivity;
import com.dalnovio.android.R;
import com.dalnovio.android.ble.BaseBleHandle;
import com.dalnovio.android.ble.BleDevice;
import com.dalnovio.android.ble.BleScannerQBra;
import com.dalnovio.android.ble.QBraDeviceHandle;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.CommonModel;
import com.dalnovio.android.net.module.DeviceModule;
import com.dalnovio.android.receiver.BLEReceiver;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.LogUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class KeepBGService extends Service {

    String TAG = "KeepBGService";
    /**
     * Static and shared with initMacList, which calls removeTargetMac on it when no MACs are
     * saved; onCreate and addBleNotifyListener assign it.
     */
    static BleScannerQBra bleScannerQBra;
    /**
     * Pending uploads as "json---mac" strings, filled by notify callbacks and failed uploads and
     * drained by the handler tick.
     */
    private static ConcurrentLinkedQueue<String> notifyDataPool = new ConcurrentLinkedQueue<>();
    /**
     * The tick compares this list's size with the saved MAC count to decide whether to keep
     * scanning.
     */
    private static List<BleDevice> connDevice = new ArrayList<>();

    static QBraDeviceHandle.BleNotifyListener bleNotifyListener = new QBraDeviceHandle.BleNotifyListener() {
        @Override
        public void onResult(String json, float batteryRate, float[] datas, String mac) {
            // Only readings with exactly 30 values are queued; other lengths are dropped, and
            // batteryRate is not used here.
            if (datas.length == 30) {
                addPool(json, mac);
            }
        }
    };

    /**
     * Drops the oldest entry when more than 200 are queued before adding; e.g. at 201 entries one
     * is polled and one added, so a single caller keeps it at 201 at most.
     */
    private static void addPool(String json, String mac) {
        if (notifyDataPool.size() > 200) {
            notifyDataPool.poll();
        }
        notifyDataPool.add(json + "---" + mac);
    }

    Handler mHandler;

    BleScannerQBra.ScanListener scanListener = new BleScannerQBra.ScanListener() {

        @Override
        public void scanResult(Map<String, BleDevice> deviceMap) {
            //qbra 回调
            for (final BleDevice bleDevice : deviceMap.values()) {
                // With nothing connected, every found device gets the notify listener. It is also
                // connected if its state is STATE_DISCONNECTED.
                if (connDevice.size() == 0) {
                    bleDevice.getQBraDeviceHandle().addBleNotifyListener(bleNotifyListener);

                    if (bleDevice.getConnectState() == BluetoothProfile.STATE_DISCONNECTED) {
                        bleDevice.conn();
                        bleDevice.getQBraDeviceHandle().setBleConnListener(new BaseBleHandle.BleConnListener() {
                            @Override
                            public void connRealConnected(String mac) {
                                if (!bleDevice.getQBraDeviceHandle().getMacAddress().equals(mac)) {
                                    return;
                                }
                                // Announces the connection with action QBraConn and the device
                                // MAC, which QBraConnReceiver subclasses pick up, then records the
                                // device as connected.
                                Intent intent = new Intent("QBraConn");
                                intent.putExtra("mac", bleDevice.getQBraDeviceHandle().getMacAddress());
                                sendBroadcast(intent);

                                connDevice.add(bleDevice);
                            }

                            @Override
                            public void connFailConnected(String mac) {
                            }

                            @Override
                            public void connDisConnected(String mac) {
                                if (!bleDevice.getQBraDeviceHandle().getMacAddress().equals(mac)) {
                                    return;
                                }
                                // A disconnect takes the device back out of connDevice, so the
                                // tick's count drops and scanning resumes.
                                connDevice.remove(bleDevice);
                            }
                        });
                    }

                } else {
                    // With devices already connected, a found device is handled inside this loop
                    // once for each connected device whose MAC differs from its own.
                    for (BleDevice connectedDevice : connDevice) {
                        //结果出来的 connectedDevice 与 当前查找到的 bleDevice 不同，就进入下面的代码
                        if (!connectedDevice.getQBraDeviceHandle().getMacAddress().equals(bleDevice.getQBraDeviceHandle().getMacAddress())) {
                            bleDevice.getQBraDeviceHandle().addBleNotifyListener(bleNotifyListener);
                            if (bleDevice.getConnectState() == BluetoothProfile.STATE_DISCONNECTED) {
                                bleDevice.conn();
                                bleDevice.getQBraDeviceHandle().setBleConnListener(new BaseBleHandle.BleConnListener() {
                                    @Override
                                    public void connRealConnected(String mac) {
                                        if (!bleDevice.getQBraDeviceHandle().getMacAddress().equals(mac)) {
                                            return;
                                        }
                                        connDevice.add(bleDevice);

                                        Intent intent = new Intent("QBraConn");
                                        intent.putExtra("mac", bleDevice.getQBraDeviceHandle().getMacAddress());
                                        sendBroadcast(intent);
                                    }

                                    @Override
                                    public void connFailConnected(String mac) {
                                        if (!bleDevice.getQBraDeviceHandle().getMacAddress().equals(mac)) {
                                            return;
                                        }
                                        // Unlike the first branch, a failed connection here tears
                                        // the device down with disConn.
                                        bleDevice.disConn();
                                    }

                                    @Override
                                    public void connDisConnected(String mac) {
                                        if (!bleDevice.getQBraDeviceHandle().getMacAddress().equals(mac)) {
                                            return;
                                        }
                                        connDevice.remove(bleDevice);
                                    }
                                });
                            }
                        }
                    }

                }

            }


        }
    };
    /**
     * Saved target MACs, rebuilt in place by initMacList; the same list object is handed to the
     * scanner each time.
     */
    private static List<String> macList = new ArrayList<>();


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service only runs through start requests.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void uploadQBraData(final String deviceData, final String mac) {
        if (deviceData == null) {
            LogUtil.v(TAG, "上传数据 is null");
            return;
        }
        // Offline, the batch goes back into the pool to be merged again next tick; e.g. requeued
        // "a_c" plus a new "d" for the same MAC uploads as "a_c_d".
        if (!AndroidUtil.isNetworkConnected()) {
            LogUtil.v(TAG, "网络已断开");
            addPool(deviceData, mac);
            return;
        }
        NetHelper.getInstance().getNetModule(DeviceModule.class).
                uploadBraData(mac, deviceData).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                // The body is parsed as CommonModel, and any code other than 0 counts as failure
                // and requeues the batch.
                CommonModel commonModel = new Gson().fromJson(response.body(), CommonModel.class);
                if (commonModel.getCode() != 0) {
                    LogUtil.w(TAG, "上传数据 : fail");
                    addPool(deviceData, mac);
                }
            }

            @Override
            public void onMyFailure(Throwable t) {
                // A failed upload also puts the whole batch back into the pool.
                addPool(deviceData, mac);
            }
        });
    }


    NotificationCompat.Builder builder;

    /**
     * Reloads the saved MACs into the scanner's targets without adding a scan listener or starting
     * a scan.
     */
    private void addBleNotifyListener() {
        LogUtil.i(TAG, "addBleNotifyListener()");
        bleScannerQBra = BleScannerQBra.getInstance(getApplicationContext());
        bleScannerQBra.addTargetMacAfterClear(initMacList());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Only cmd 1 does anything; a missing extra reads as 0, and a null intent skips this.
            int cmd = intent.getIntExtra("cmd", 0);
            if (cmd == 1) {
                addBleNotifyListener();
            }
        }


        return super.onStartCommand(intent, flags, startId);
    }

    public static List<String> initMacList() {
        // Preference "qbra" holds a JSON array of MAC strings, parsed with Gson into a
        // List<String>.
        String qbra = AndroidUtil.getSharedPreferences().getString("qbra", null);

        if (qbra != null) {
            Type type = new TypeToken<List<String>>() {
            }.getType();

            List<String> savedMacs = new Gson().fromJson(qbra, type);
            macList.clear();
            macList.addAll(savedMacs);
        } else {
            macList.clear();
            // No saved MACs also clears the scanner's target MACs; bleScannerQBra must already be
            // set, which onCreate does.
            bleScannerQBra.removeTargetMac();

        }
        // Returns the shared static list, not a copy, so every caller sees the latest reload.
        return macList;
    }

    public static List<BleDevice> getConnDevice() {
        return connDevice;
    }

    public static  BleDevice getBleDevice(String mac) {
        BleDevice bleDevice =null;
        // Scans every connected device; with several matching the MAC the last one wins, and no
        // match gives null.
        if (KeepBGService.getConnDevice().size() != 0)
            for (BleDevice connectedDevice : KeepBGService.getConnDevice()) {
                if (connectedDevice.getQBraDeviceHandle().getMacAddress().equals(mac)) {
                    bleDevice = connectedDevice;
                }
            }
        return bleDevice;
    }

    /**
     * Adds without a duplicate check and attaches the shared notify listener so the device's data
     * reaches the pool.
     */
    public static void addConnDevice(BleDevice bleDevice) {
        connDevice.add(bleDevice);
        bleDevice.getQBraDeviceHandle().addBleNotifyListener(bleNotifyListener);
    }

    public static void removeConnDevice(BleDevice bleDevice) {
        if (connDevice.contains(bleDevice)) {
            // The listener is detached only when the device has a handle, but the device is
            // removed either way.
            if (bleDevice.getQBraDeviceHandle() != null) {
                bleDevice.getQBraDeviceHandle().removeBleNotifyListener(bleNotifyListener);
            }
            connDevice.remove(bleDevice);
        }
    }

    /**
     * Shared by every startForeground call and by cancel in onDestroy, so they all address one
     * notification.
     */
    int notificationId = 1997;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(TAG, "onCreate()");

        // Uses channel "1", which is created below on Android 8 and later when missing, before the
        // notification is first shown.
        builder = new NotificationCompat.Builder(this, "1");
        builder = builder.setContentTitle("电子测温")
                //设置通知的消息内容
                .setContentText("持续测温中")
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setSound(null)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.applogo)
                //设置通知点击跳转的intent
                .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 1, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT))
                //设置通知的大图标
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.applogo));

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel("1") == null) {
                //如果没有="1"的channel
                NotificationChannel channel = new NotificationChannel("1", "CN-temp",
                        NotificationManager.IMPORTANCE_DEFAULT);

                // On Android 8 and later the channel's settings govern alerts, so lights,
                // vibration and sound are turned off here as well.
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
            }

        }
        //将service置于前台，可以保证一定的保活能力。
        startForeground(notificationId, builder.build());


        bleScannerQBra = BleScannerQBra.getInstance(getApplicationContext());
        addListener();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered so Bluetooth on and off reach bleReceiver; onDestroy unregisters it.
        registerReceiver(bleReceiver, intentFilter);

        mHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Keeps scanning while the connected count differs from the saved MAC count; e.g.
                // 2 saved and 1 connected calls addListener again, while 2 and 2 stops the scan
                // and drops the scan listener.
                if (connDevice.size() != initMacList().size()) {
                    addListener();
                } else {
                    bleScannerQBra.stopBleScan();
                    bleScannerQBra.removeScanListener(scanListener);
                }
                // Drains only the entries present now; ones added during the loop wait for the
                // next tick.
                int length = notifyDataPool.size();
                if (length > 0) {
                    Map<String, String> jsonByMac = new LinkedHashMap<>();
                    for (int i = 0; i < length; i++) {
                        String[] dataAndMac = notifyDataPool.poll().split("---");

                         String data = dataAndMac[0];
                         String mac = dataAndMac[1];

                        // Example: "a---m1", "b---m2" and "c---m1" build "a_c", uploaded with mac
                        // "m1", and "b", uploaded with mac "m2".
                        jsonByMac.merge(mac, data, (json, next) -> json + "_" + next);

                    }
                    for (Map.Entry<String, String> entry : jsonByMac.entrySet()) {
                        uploadQBraData(entry.getValue(), entry.getKey());
                    }
                    LogUtil.v(TAG, "还有" + notifyDataPool.size() + "条数据待上传");
                }

                startForeground(notificationId, builder.build());

                // Reschedules itself, making a 3-second loop until onDestroy removes the messages.
                sendEmptyMessageDelayed(0, 3 * 1000);
            }
        };
        mHandler.sendEmptyMessageDelayed(0, 3 * 1000);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(bleReceiver);
        // Ends the 3-second loop and the scan results' connecting, which onCreate started.
        mHandler.removeCallbacksAndMessages(null);
        bleScannerQBra.removeScanListener(scanListener);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
        super.onDestroy();
    }

    BLEReceiver bleReceiver = new BLEReceiver() {


        @Override
        protected void onOpened() {
            // On Bluetooth on, reloads the saved MACs and starts a scan without re-adding the scan
            // listener; the next tick adds it when counts differ.
            bleScannerQBra.addTargetMacAfterClear(initMacList());
            bleScannerQBra.startBleScanQBra();
        }

        @Override
        protected void onClosed() {
            // On Bluetooth off, forgets all connections first, so the next tick sees a count
            // mismatch whenever MACs are saved.
            connDevice.clear();
            bleScannerQBra.allDeviceDisconn();
            bleScannerQBra.stopBleScan();
        }
    };

    /**
     * Resets targets to the saved MACs, registers scanListener and starts a scan; called from
     * onCreate and from each tick while counts differ.
     */
    private void addListener() {
        bleScannerQBra.addTargetMacAfterClear(initMacList());
        bleScannerQBra.addScanListener(scanListener);
        bleScannerQBra.startBleScanQBra();
    }


}
