/*
 * Finds nearby Bluetooth LE devices and sends one to the bind call, picked either from the list or
 * from a scanned QR code. The shared BleScanner reports to this activity through scanResult and
 * scanFail, and each result replaces the devices list that backs the list adapter. Tapping Add
 * passes the device MAC and a CaptureActivity result passes the scanned text to bindDevice, which
 * calls DeviceModule.doBindDevice and finishes the screen on code 0. While results arrive with no
 * devices, timeRun and tvRun alternate on UIUtil.handler to flash tvPrompt, and onDestroy stops
 * the scan and removes both runnables.
 */
package com.dalnovio.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.king.zxing.CaptureActivity;
import com.dalnovio.android.ble.BleDevice;
import com.dalnovio.android.ble.BleScanner;
import com.dalnovio.android.myview.MyListView;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.CommonModel;
import com.dalnovio.android.net.module.DeviceModule;
import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.UIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScanActivity extends BaseAppCompatActivity implements BleScanner.ScanListener, SwipeRefreshLayout.OnRefreshListener {

    SwipeRefreshLayout srlContainer;

    TextView tvPrompt;
    ProgressBar progressBar;
    TextView tvReFresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_actity);
        setTitle(getString(R.string.ble_scan));
        srlContainer = findViewById(R.id.srlContainer);
        tvReFresh = findViewById(R.id.tvRefresh);
        tvPrompt = findViewById(R.id.tvPrompt);
        progressBar = findViewById(R.id.progressBar);

        bleScanner = BleScanner.getInstance(getApplicationContext());
        bleScanner.setScanListener(ScanActivity.this);

        srlContainer.setColorSchemeResources(R.color.mainColor);
        srlContainer.setOnRefreshListener(this);

        //判断蓝牙是否可用
        if (!bleScanner.isBLEEnable()) {
            // With Bluetooth off the screen closes before the buttons, adapter or delayed scan are
            // set up, so no scan starts from here.
            UIUtil.showToast(R.string.open_ble);
            finish();
            return;
        }

        findViewById(R.id.btScan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                // The scan result comes back in onActivityResult under REQUEST_CODE_SCAN.
                startActivityForResult(intent, REQUEST_CODE_SCAN);

            }
        });
        final LayoutInflater inflater = getLayoutInflater();

        MyListView lvDevices = findViewById(R.id.lvScanDevices);
        // The adapter is kept in baseAdapter so scanResult can notify it; its rows come straight
        // from devices.
        lvDevices.setAdapter(baseAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return devices.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.scan_device_item, parent, false);
                }
                TextView tvDeviceName = convertView.findViewById(R.id.tvDeviceName);
                Button btAdd = convertView.findViewById(R.id.btAddDevice);
                BleDevice bleDevice = devices.get(position);
                // Names starting with QEMS or QMASS get the MAC without colons appended, so a
                // device named QEMS at AA:BB:CC:DD:EE:FF shows as QEMS_AABBCCDDEEFF; other names
                // show as advertised.
                String name = bleDevice.bindSR.getDevice().getName();
                if (name.startsWith("QEMS") || name.startsWith("QMASS")) {
                    name = name + "_" + bleDevice.bindSR.getDevice().getAddress().replace(":", "");
                }
                tvDeviceName.setText(name);
                // Both listeners read the BleDevice from the clicked view's tag instead of
                // capturing it, and the tags are reset at the end of every getView, so a recycled
                // row acts on the device it currently shows.
                btAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BleDevice bleDevice = (BleDevice) v.getTag();
                        String deviceMac = bleDevice.bindSR.getDevice().getAddress();
                        bindDevice(deviceMac);
                    }
                });
                tvDeviceName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUtil.i(TAG, "onItemClick");
                        // Tapping the name connects to the device and keeps it in mBleDevice; it
                        // does not bind it.
                        mBleDevice = (BleDevice) v.getTag();
                        mBleDevice.conn();
                    }
                });
                btAdd.setTag(bleDevice);
                tvDeviceName.setTag(bleDevice);
                return convertView;
            }
        });
        // The first scan starts 500 ms after setup rather than directly inside onCreate.
        UIUtil.postRunDelayOnMain(new Runnable() {
            @Override
            public void run() {
                bleScanner.startBleScan();
            }
        }, 500);
    }

    /**
     * Manual scan entry: disables tvRefresh and shows the scanning text and progress bar before
     * asking the scanner to start.
     */
    public void BleScan(View view) {
        tvReFresh.setEnabled(false);
        tvReFresh.setText(getString(R.string.scanning_ble));
        progressBar.setVisibility(View.VISIBLE);
        bleScanner.startBleScan();
    }

    @Override
    protected void onDestroy() {
        // Stopping the scan and removing both timer runnables keeps scanning and the prompt timer
        // from continuing after the activity is gone.
        bleScanner.stopBleScan();
        UIUtil.handler.removeCallbacks(timeRun);
        UIUtil.handler.removeCallbacks(tvRun);
        LogUtil.e("finish", "onDestroy");
        super.onDestroy();
    }

    public static final int REQUEST_CODE_SCAN = 999;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SCAN) {
            if (resultCode == RESULT_OK) {
                // The text stored under SCAN_RESULT is passed to bindDevice unchanged as the
                // device id, whereas list taps pass the MAC address.
                String result = data.getStringExtra("SCAN_RESULT");
                bindDevice(result);
            } else {
                LogUtil.e(TAG, "扫描二维码失败");
            }
        }
    }

    private void bindDevice(String deviceId) {
        showProgressDialog();
        // The device id is sent with a fixed second argument of "1"; code 0 shows the success
        // toast and closes the screen, any other code shows the server's message, and a failure
        // only closes the dialog.
        NetHelper.getInstance().getNetModule(DeviceModule.class).doBindDevice(deviceId, "1").enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                CommonModel commonModel = new Gson().fromJson(response.body(), CommonModel.class);
                if (commonModel.getCode() == 0) {
                    UIUtil.showToast(R.string.add_device_succ);
                    finish();
                } else {
                    UIUtil.showToast(commonModel.getMsg());
                }
            }

            @Override
            public void onMyFailure(Throwable t) {
                dismissProgressDialog();
            }
        });
    }

    BaseAdapter baseAdapter;
    BleScanner bleScanner;
    /**
     * Replaced wholesale on each scan result and read by the adapter; it starts empty, so getCount
     * is 0 before the first result.
     */
    List<BleDevice> devices = new ArrayList<>();

    @Override
    public void scanResult(final Map<String, BleDevice> bleDevices) {
        // The list swap runs on the UI thread because the adapter reads devices there; a null map
        // brings the open_ble toast instead.
        if (bleDevices != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    devices.clear();
                    devices.addAll(bleDevices.values());
                    baseAdapter.notifyDataSetChanged();
                }
            });
        } else {
            UIUtil.showToast(R.string.open_ble);
        }
        // The timer starts only while time is 0 and the prompt is hidden, so empty results during
        // a count (time above 0) or while the prompt is up post no second chain. Once devices
        // appear both runnables are removed but time keeps its value, so a later empty result
        // restarts the count only after onRefresh sets it back to 0.
        if (time == 0 && devices.size() == 0) {
            if (!tvPrompt.isShown()) {
                UIUtil.postRunOnMain(timeRun);
            }
        } else if (devices.size() > 0) {
            tvPrompt.setVisibility(View.GONE);
            UIUtil.handler.removeCallbacks(timeRun);
            UIUtil.handler.removeCallbacks(tvRun);
        }
    }

    @Override
    public void scanFail(int errorCode) {
        UIUtil.showToast(R.string.scan_fail);
    }

    @Override
    public void onRefresh() {
        // Restarts the scan and hides the pull spinner at once rather than waiting for results;
        // clearing time lets the next empty result start the prompt timer again.
        BleScanner.getInstance(getApplicationContext()).stopBleScan();
        BleScanner.getInstance(getApplicationContext()).startBleScan();
        srlContainer.setRefreshing(false);
        time = 0;
    }

    /**
     * Seconds counted by timeRun; scanResult starts a new count only when this is 0.
     */
    int time = 0;

    BleDevice mBleDevice;

    /**
     * Ticks once a second: the first post is immediate and sets time to 1, so 59 further 1 s
     * delays bring it to 60, about a minute, after which the prompt shows, tvRun is queued 3 s
     * later and time resets to 0.
     */
    Runnable timeRun = new Runnable() {
        @Override
        public void run() {
            time++;
            LogUtil.e("计时", time + "");
            if (time >= 60) {
                tvPrompt.setVisibility(View.VISIBLE);
                UIUtil.postRunDelayOnMain(tvRun, 3 * 1000);
                time = 0;
            } else {
                UIUtil.postRunDelayOnMain(timeRun, 1000);
            }
        }
    };

    Runnable tvRun = new Runnable() {
        @Override
        public void run() {
            // Hides the prompt and restarts timeRun at once, so with no devices the prompt
            // reappears about every minute for 3 s until a device shows up or the activity is
            // destroyed.
            tvPrompt.setVisibility(View.GONE);
            UIUtil.postRunOnMain(timeRun);
        }
    };
}
