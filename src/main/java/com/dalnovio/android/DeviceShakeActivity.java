/*
 * Screen that controls one Bluetooth LE shake device, picked by the macAddress extra. It finds and
 * connects the device, sends mode, level, start, stop and delayed-stop commands, and shows the
 * device's replies in the UI. On connect the chain is: scanBle starts a BleScanner scan,
 * scanResult connects, connRealConnected schedules getPower, onResultPower issues one cmdGetState,
 * and onDeviceState restores the running mode, level and countdown. User actions go to the
 * device's ShakeDeviceHandle, and successful replies arrive in onCommonResult, which updates the
 * wave and countdown and posts a StatisticsModel report through sendReport. targetDevice being
 * null means there is no link, and every command path checks it first; a visible progressBar means
 * a scan is running and blocks clicks.
 */
package com.dalnovio.android;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.google.gson.Gson;
import com.dalnovio.android.ble.BaseBleHandle;
import com.dalnovio.android.ble.BleConnDevice;
import com.dalnovio.android.ble.BleDevice;
import com.dalnovio.android.ble.BleScanner;
import com.dalnovio.android.ble.ShakeDeviceHandle;
import com.dalnovio.android.dialog.DialogTools;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.CommonModel;
import com.dalnovio.android.net.model.StatisticsModel;
import com.dalnovio.android.net.module.StatisticsModule;
import com.dalnovio.android.receiver.BLEReceiver;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.DateUtils;
import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.UIUtil;
import com.dalnovio.android.view.controller.ControllerView;
import com.dalnovio.android.view.controller.ControllerViewBean;
import com.dalnovio.android.view.seekbar.NumTipSeekBar;
import com.dalnovio.android.view.wheelview.MyWheelView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Registered as the BleScanner scan listener and as the handle's connection listener and result
 * callback, so scan, link and command replies all arrive here.
 */
public class DeviceShakeActivity extends BaseAppCompatActivity implements ControllerView.onClickControllerViewBeanListener, View.OnClickListener, BleScanner.ScanListener, BaseBleHandle.BleConnListener, ShakeDeviceHandle.Callback {
    ControllerView mControllerView;
    /**
     * Eight entries with mode values 1 to 8; the first starts with the highlighted colours, the
     * rest with the plain ones.
     */
    ArrayList<ControllerViewBean> lists = new ArrayList<>();
    String macAddress;
    BleDevice targetDevice;
    CardView card_ConnDevice;

    TextView tvConnStatus, tvPower;
    LinearLayout linePower, lineMe;
    ImageView imgPower, tvOnBack;

    ProgressBar progressBar;

    NumTipSeekBar seekBar;
    TextView tvTime;
    Button btStopDelay;
    BLEReceiver bleReceiver;
    /**
     * These two values are what cmdStart sends. A level of 4 matches seekBar progress 0, because
     * the seekBar listener adds 4 to the progress.
     */
    int currentMode = 1;
    int currentLevel = 4;
    /**
     * True while a device-state query is pending; onClickControllerViewBean ignores taps until
     * onDeviceState clears it.
     */
    boolean isGetState = false;
    boolean isOnActivityResult = false;
    private long startTime = 0;
    /**
     * When true, the next onResultPower sends one cmdGetState and clears it. onNewIntent and the
     * 111 result set it again, so the state is read after each new connect.
     */
    private boolean isFist = true;
    /**
     * Read again on every resume. When it is non-null, leaving through back or tvOnBack also
     * starts MainActivity.
     */
    private String type = "";

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityVisible = true;

        type = getIntent().getStringExtra("type");

        // Listeners are set again on every resume so the shake handle's callbacks reach this
        // instance after another screen has been in front.
        if (targetDevice != null) {
            targetDevice.getShakeDeviceHandle().setBleConnListener(this);
            targetDevice.getShakeDeviceHandle().setCallback(this);
        }
    }

    /**
     * Set to false only while DeviceShakeMeActivity is open; connDisConnected starts a new scan
     * only when this is true.
     */
    private boolean isActivityVisible = true;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.e("onNewIntent", "onNewIntent");
        // An "up" extra of "finish" re-arms the state query and starts a scan if the device is not
        // linked.
        if ("finish".equals(intent.getStringExtra("up"))) {
            isActivityVisible = true;
            isFist = true;
            if (targetDevice == null)
                scanBle();
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_shake);
        macAddress = getIntent().getStringExtra("macAddress");
        setTitle(AndroidUtil.getSPString(macAddress + "title"));
        // The whole screen is keyed by this address. Without it nothing can be matched in the scan
        // map or the callbacks, so the activity closes.
        if (macAddress == null) {
            LogUtil.e(TAG, "macAddress is null");
            finish();
            return;
        }


        tvConnStatus = findViewById(R.id.tvConnStatus);
        tvPower = findViewById(R.id.tvPower);
        linePower = findViewById(R.id.linePower);
        imgPower = findViewById(R.id.imgPower);
        tvOnBack = findViewById(R.id.tvOnBack);
        tvOnBack.setOnClickListener(this);
        progressBar = findViewById(R.id.progressBar);
        seekBar = findViewById(R.id.seekBar);
        tvTime = findViewById(R.id.tvTime);

        card_ConnDevice = findViewById(R.id.card_ConnDevice);
        btStopDelay = findViewById(R.id.btStopDelay);
        lineMe = findViewById(R.id.lineMe);
        lineMe.setOnClickListener(this);

        initControllerView();

        // The level is progress + 4, e.g. progress 3 gives level 7 and a wave speed of 1000 - 7*35
        // = 755. It is sent to the device only while running; otherwise it is kept for the next
        // cmdStart.
        seekBar.setOnProgressChangeListener(new NumTipSeekBar.OnProgressChangeListener() {
            @Override
            public void onChange(int progress, int maxProgress) {
                //记录频率
                currentLevel = seekBar.getSelectProgress() + 4;

                // Commands go out only when the device exists and its bindSR is non-null, the same
                // check the other command paths make.
                if (targetDevice == null || targetDevice.bindSR == null) return;
                if (mControllerView.getIsRunning()) {
                    targetDevice.getShakeDeviceHandle().cmdSetShakeLevel(currentLevel);
                }

                if (currentLevel > 1) {
                    mControllerView.setSpeed(1000 - currentLevel * 35);
                } else {
                    mControllerView.setSpeed(1000);
                }
            }
        });

        findViewById(R.id.tvJianruo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps one position down, doing nothing below 0; the seekBar listener then
                // converts it to a level.
                int pos = seekBar.getSelectProgress() - 1;
                if (pos < 0) return;
                seekBar.setSelectProgress(pos, true);
            }
        });

        findViewById(R.id.tvZengqiang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps one position up, doing nothing above getMaxProgress.
                int pos = seekBar.getSelectProgress() + 1;
                if (pos > seekBar.getMaxProgress()) return;
                seekBar.setSelectProgress(pos, true);
            }
        });

        //判断是否连接了，是否显示“去连接”
        if (getIntent().getBooleanExtra("isConn", false)) {
            // The caller says the device is already linked, so the device is taken from the
            // BleConnDevice registry instead of scanning.
            isGetState = true;
            // This dialog stays up until onDeviceState, sendReport's response or timeRunnable
            // dismisses it.
            showProgressDialog(getString(R.string.get_device_state), true);
            targetDevice = BleConnDevice.getInstance().getDevice(macAddress);
            if (targetDevice != null) {
                targetDevice.getShakeDeviceHandle().setBleConnListener(this);
                targetDevice.getShakeDeviceHandle().setCallback(this);
                // The power reply goes to onResultPower, which sends cmdGetState because isFist is
                // still true.
                targetDevice.getShakeDeviceHandle().cmdGetPower();
            }
            card_ConnDevice.setVisibility(View.INVISIBLE);
            mControllerView.setIsBleConn(true);
            tvConnStatus.setText(R.string.connected);
            tvConnStatus.setBackgroundResource(R.drawable.conn_state_bg);
            progressBar.setVisibility(View.GONE);
        }

        // Scan results for any scan started here are delivered to scanResult and scanFail.
        BleScanner.getInstance(getMyApplication()).setScanListener(this);

        // Follows the Bluetooth adapter state. Turning it on starts a scan; turning it off drops
        // the device and stops scanning.
        bleReceiver = new BLEReceiver() {
            @Override
            protected void onOpened() {
                scanBle();
            }

            @Override
            protected void onClosed() {
                // The device is unregistered, disconnected and cleared, so later handlers see no
                // link.
                if (targetDevice != null) {
                    BleConnDevice.getInstance().reMoveConnDevice(targetDevice);
                    targetDevice.disConn();
                    targetDevice = null;
                }
                BleScanner.getInstance(getApplicationContext()).stopBleScan();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bleReceiver, filter);
    }

    /**
     * Builds the mode ring; the mode value of a tapped entry comes back through
     * onClickControllerViewBean.
     */
    private void initControllerView() {
        mControllerView = findViewById(R.id.controller_view);
        mControllerView.setWaveColor(Color.parseColor("#ffffff"));
        mControllerView.setWaveStyle(Paint.Style.STROKE);
        mControllerView.setWaveStrokeWidth(10);
        mControllerView.setOnClickControllerViewBeanListener(this);
        lists.add(new ControllerViewBean(Color.parseColor("#FF7C90"), Color.parseColor("#ffffff"), getString(R.string.shutong), 1));
        lists.add(new ControllerViewBean(Color.parseColor("#ffffff"), Color.parseColor("#6A6A6F"), getString(R.string.tingba), 2));
        lists.add(new ControllerViewBean(Color.parseColor("#ffffff"), Color.parseColor("#6A6A6F"), getString(R.string.fengxiong), 3));
        lists.add(new ControllerViewBean(Color.parseColor("#ffffff"), Color.parseColor("#6A6A6F"), getString(R.string.jianya), 4));
        lists.add(new ControllerViewBean(Color.parseColor("#ffffff"), Color.parseColor("#6A6A6F"), getString(R.string.tila), 5));
        lists.add(new ControllerViewBean(Color.parseColor("#ffffff"), Color.parseColor("#6A6A6F"), getString(R.string.tuina), 6));
        lists.add(new ControllerViewBean(Color.parseColor("#ffffff"), Color.parseColor("#6A6A6F"), getString(R.string.dianrou), 7));
        lists.add(new ControllerViewBean(Color.parseColor("#ffffff"), Color.parseColor("#6A6A6F"), getString(R.string.massage_), 8));

        mControllerView.setData(lists);
    }

    /**
     * Click handler for the intelligent-mode and delayed-stop buttons. Both need a linked device
     * and no scan in progress.
     */
    public void onStartButtonClick(View view) {
        if (targetDevice == null) {
            UIUtil.showToast(R.string.conn_device_first);
            return;
        }
        if (progressBar.getVisibility() == View.VISIBLE) return;

        switch (view.getId()) {
            case R.id.btIntelligentMode://启动智能模式
                // Request code 1111 is matched in onActivityResult, which queries the device state
                // again on RESULT_OK.
                startActivityForResult(new Intent(this, RuleListActivity.class).putExtra("macAddress", macAddress).putExtra("deviceName", getIntent().getStringExtra("deviceName")), 1111);
                break;
            case R.id.btStopDelay:
                showNumberPickDialog();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // 1111 is the RuleListActivity request. On return the device state is queried again,
            // if the link did not drop meanwhile.
            if (requestCode == 1111 && targetDevice != null) {
                isOnActivityResult = true;
                isGetState = true;
                showProgressDialog(getString(R.string.get_device_state), true);
                targetDevice.getShakeDeviceHandle().cmdGetState();
            } else if (requestCode == 111) {
                isFist = true;
                if (targetDevice == null)
                    scanBle();
            }
        }
    }

    /**
     * Bottom dialog with a wheel of 5 to 30 minutes. Confirming sets the countdown and, if the
     * device is running, sends the delayed stop.
     */
    private void showNumberPickDialog() {
        DialogTools dialog = new DialogTools();
        dialog.ShowDialog(this, R.layout.dialog_time_select, Gravity.BOTTOM);
        dialog.getDialogView().findViewById(R.id.btFinish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.getDialog().dismiss();
                if (targetDevice == null) {
                    UIUtil.showToast(R.string.conn_device_first);
                    return;
                }
                if (progressBar.getVisibility() == View.VISIBLE) return;

                // The minutes become milliseconds for the countdown, e.g. 15 gives 900000 ms,
                // shown as "15:00" by sdf.
                initTime = selectedMinutes * 60L * 1000L;

                String time = sdf.format(new Date(initTime));
                tvTime.setVisibility(View.VISIBLE);
                tvTime.setText(getString(R.string.stop_countdown) + time);

                // When the device is not running, only the selection is kept; the next start in
                // onStartState then sends cmdStopDelay instead of cmdStart.
                if (mControllerView.getIsRunning() && targetDevice != null && targetDevice.bindSR != null) {
                    targetDevice.getShakeDeviceHandle().cmdStopDelay(selectedMinutes);
                    // Stored under the mac address key. onDeviceState reads an int under the same
                    // key to label the button after a reconnect.
                    AndroidUtil.putInt(macAddress, selectedMinutes);
                }
            }
        });
        TextView tvTitle = dialog.getDialogView().findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.stop_delay2));
        dialog.getDialogView().findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.getDialog().dismiss();
            }
        });
        MyWheelView view = dialog.getDialogView().findViewById(R.id.myWheelView);

        List<String> lists = new ArrayList<>();

        // Labels for 5, 10, 15, 20, 25 and 30 minutes; their order matches the position-to-minutes
        // rule below.
        for (int i = 1; i <= 6; i++) {
            lists.add(i * 5 + getString(R.string.minute));
        }

        //自定义view内容
        view.setLabels(lists);
        view.setOnWheelItemSelectedListener(new MyWheelView.WheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, String label) {
                // Position 0 gives 5 minutes and position 5 gives 30.
                selectedMinutes = (position + 1) * 5;
            }
        });

        try {
            //设置可见item数量
            view.setWheelSize(6);
        } catch (MyWheelView.MyWheelViewAdapterException e) {
            e.printStackTrace();
        }
        //设置是否循环滚动
        view.setCycleEnable(false);
        //设置默认选中项
        view.setSelection(1);
        //设置透明度渐变，效果更好。
        view.setAlphaGradual(.6f);
        //设置分割线
        view.setDivider(getResources().getColor(R.color.f6f),2);
        //设置实心圆并指定颜色
        view.setSolid(Color.WHITE, Color.WHITE);
        //设置label颜色，不设置默认和分割线颜色一样
        view.setLabelColor(getResources().getColor(R.color.def_bg_color));
        //设置label文字选中颜色
        view.setLabelSelectColor(getResources().getColor(R.color.black));
    }

    //点击去连接
    public void onDoConnClick(View view) {
        // Manual connect: needs Bluetooth on and no linked device, and refuses while a scan is
        // already running.
        if (!BleScanner.getInstance(getApplicationContext()).isBLEEnable()) {
            UIUtil.showToast(R.string.open_ble);
            return;
        }
        if (targetDevice != null) return;
        if (progressBar.getVisibility() == View.VISIBLE) {
            UIUtil.showToast(getString(R.string.prompt_scaning));
            return;
        }
        tvConnStatus.setText(R.string.scanning);
        progressBar.setVisibility(View.VISIBLE);
        BleScanner.getInstance(getApplicationContext()).startBleScan();
    }

    /**
     * Picks one of six battery images in steps of 20 percent, with the lowest split at 10. For
     * example 55 gives battery4, 15 gives battery2 and 9 gives battery1.
     */
    private void initPower(float power) {
        linePower.setVisibility(View.VISIBLE);
        // The text is truncated, not rounded, so 85.7 shows as "85%".
        tvPower.setText((int) power + "%");
        if (power > 80) {
            imgPower.setBackgroundResource(R.mipmap.battery6);
        } else if (power <= 80 && power > 60) {
            imgPower.setBackgroundResource(R.mipmap.battery5);
        } else if (power <= 60 && power > 40) {
            imgPower.setBackgroundResource(R.mipmap.battery4);
        } else if (power <= 40 && power > 20) {
            imgPower.setBackgroundResource(R.mipmap.battery3);
        } else if (power <= 20 && power >= 10) {
            imgPower.setBackgroundResource(R.mipmap.battery2);
        } else if (power < 10) {
            imgPower.setBackgroundResource(R.mipmap.battery1);
        }
    }

    @Override
    public void onBackPressed() {
        // The connection listener is removed before disconnecting, so the disconnect does not call
        // connDisConnected here and start a new scan.
        if (targetDevice != null)
            targetDevice.getShakeDeviceHandle().setBleConnListener(null);
        if (targetDevice != null)
            targetDevice.disConn();
        BleConnDevice.getInstance().reMoveConnDevice(targetDevice);
        setResult(RESULT_OK);
        // type is non-null when the intent carried it, and then MainActivity is started before
        // this screen closes.
        if (type != null) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }


    /**
     * Asks before closing. If the link is fully connected, it waits 1000 ms behind a progress
     * dialog, then unregisters, detaches the listener, disconnects and finishes with RESULT_OK;
     * otherwise it just finishes.
     */
    private void initBackDialog() {
        showMsgDialog("提示", "关闭设备退出吗？", getString(R.string.ok), getString(R.string.do_not_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (targetDevice!=null&&targetDevice.getConnectState() == BleDevice.MyBluetoothProfile.STATE_REAL_CONNECTED) {
                    showProgressDialog();
                    UIUtil.postRunDelayOnMain(new Runnable() {
                        @Override
                        public void run() {
                            BleConnDevice.getInstance().reMoveConnDevice(targetDevice);
                            targetDevice.getShakeDeviceHandle().setBleConnListener(null);
                            targetDevice.disConn();
                            dismissProgressDialog();
                            setResult(RESULT_OK);
                            finish();
                        }
                    }, 1000);
                } else {
                    finish();
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    public void onClickControllerViewBean(ControllerViewBean bean) {
        if (targetDevice == null) {
            UIUtil.showToast(R.string.conn_device_first);
            return;
        }
        if (progressBar.getVisibility() == View.VISIBLE) return;

        if (isGetState) return;

        currentMode = bean.getMode();//1-8
        // The mode is sent only while running; when stopped it is only stored, and cmdStart sends
        // it later.
        if (mControllerView.getIsRunning() && targetDevice != null && targetDevice.bindSR != null) {
            targetDevice.getShakeDeviceHandle().cmdSetMode(currentMode);
        }

    }

    //开始或停止
    @Override
    public void onStartState(boolean isStartState) {
        // isStartState is the ring's current state: true means running, so the press stops the
        // device; false means the press starts it.
        if (targetDevice == null) {
            UIUtil.showToast(R.string.conn_device_first);
            return;
        }
        if (progressBar.getVisibility() == View.VISIBLE) return;

        if (targetDevice != null && targetDevice.bindSR != null) {
            if (!isStartState) {
                // With a delay chosen, cmdStopDelay is sent first, and the cmd 7 success branch in
                // onCommonResult then sends cmdStart if the ring is not running.
                if (selectedMinutes == 0)
                    targetDevice.getShakeDeviceHandle().cmdStart(currentMode, currentLevel);
                else
                    targetDevice.getShakeDeviceHandle().cmdStopDelay(selectedMinutes);
            } else {
                // The wave and countdown stop at once, without waiting for a reply.
                targetDevice.getShakeDeviceHandle().cmdStop();
                mControllerView.stopWave();
                UIUtil.handler.removeCallbacks(countdownRunnable);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // tvOnBack follows the same path as onBackPressed; lineMe opens the detail screen.
        switch (v.getId()) {
            case R.id.tvOnBack:
                if (targetDevice != null)
                    targetDevice.getShakeDeviceHandle().setBleConnListener(null);
                if (targetDevice != null)
                    targetDevice.disConn();
                BleConnDevice.getInstance().reMoveConnDevice(targetDevice);
                setResult(RESULT_OK);
                if (type != null) {
                    startActivity(new Intent(this, MainActivity.class));
                }
                finish();
                break;
            case R.id.lineMe:
                // Keeps connDisConnected from scanning while the detail screen is in front; the
                // 111 result or onNewIntent restarts scanning.
                isActivityVisible = false;
                startActivityForResult(new Intent(this, DeviceShakeMeActivity.class)
                        .putExtra("logo", getIntent().getStringExtra("logo"))
                        .putExtra("deviceName", getIntent().getStringExtra("deviceName"))
                        .putExtra("macAddress", macAddress), 111);
                overridePendingTransition(0, 0);
                break;
            default:
                break;
        }

    }

    @Override
    public void scanResult(Map<String, BleDevice> map) {
        // The map is keyed by address; unrelated results return early, and the scan stops as soon
        // as the target appears.
        targetDevice = map.get(macAddress);
        if (targetDevice == null) return;
        BleScanner.getInstance(getApplicationContext()).stopBleScan();

        // The status text acts as the connect guard, so repeated scan results during connecting or
        // after connecting do not call conn again.
        if (!tvConnStatus.getText().toString().equals(getString(R.string.connecting)) && !tvConnStatus.getText().toString().equals(getString(R.string.connected))) {
            // Posted to the UI thread because scan results may arrive off the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvConnStatus.setText(R.string.connecting);
                }
            });

            targetDevice.conn();
            targetDevice.getShakeDeviceHandle().setBleConnListener(this);
            targetDevice.getShakeDeviceHandle().setCallback(this);
        }

    }

    @Override
    public void scanFail(int failCode) {
        // Ends the scan state so that the click guards that check progressBar work again.
        progressBar.setVisibility(View.GONE);
        tvConnStatus.setText(R.string.un_connected);
        tvConnStatus.setBackgroundResource(R.drawable.conn_state_bg2);
        UIUtil.showToast(R.string.scan_fail);
    }

    @Override
    public void connRealConnected(String conn_mac) {
        // Events for other addresses are ignored; this device is then registered as a shake device
        // and the UI switches to connected.
        if (!macAddress.equals(conn_mac)) return;
        BleConnDevice.getInstance().addConnDevice(targetDevice, BleDevice.DEVICE_TYPE_SHAKE);
        card_ConnDevice.setVisibility(View.INVISIBLE);
        mControllerView.setIsBleConn(true);
        tvConnStatus.setText(R.string.connected);
        tvConnStatus.setBackgroundResource(R.drawable.conn_state_bg);
        progressBar.setVisibility(View.GONE);

        showProgressDialog(getString(R.string.get_device_state), true);
        // The first power query runs after one second, and onResultPower then keeps the power
        // query repeating.
        UIUtil.postRunDelayOnMain(getPower, 1000);

        targetDevice.getShakeDeviceHandle().setBleConnListener(this);
        targetDevice.getShakeDeviceHandle().setCallback(this);
    }

    @Override
    public void connDisConnected(String conn_mac) {
        // Resets the UI, countdown and power display, clears targetDevice, and scans again only if
        // this screen is visible.
        if (!macAddress.equals(conn_mac)) return;
        card_ConnDevice.setVisibility(View.VISIBLE);
        mControllerView.setIsBleConn(false);
        tvConnStatus.setText(R.string.un_connected);
        tvConnStatus.setBackgroundResource(R.drawable.conn_state_bg2);
        progressBar.setVisibility(View.GONE);
        UIUtil.handler.removeCallbacks(countdownRunnable);
        mControllerView.stopWave();
        linePower.setVisibility(View.GONE);
        UIUtil.handler.removeCallbacks(countdownRunnable);

        BleConnDevice.getInstance().reMoveConnDevice(targetDevice);
        targetDevice = null;
        if (isActivityVisible)
            scanBle();
    }

    @Override
    public void connFailConnected(String conn_mac) {
        // A failed connect for this address simply starts another scan.
        if (!macAddress.equals(conn_mac)) return;
        scanBle();
    }

    @Override
    public void onDataResult(byte[] data) {

    }

    @Override
    public void onCommonResult(int cmd, int cmdResult) {
        LogUtil.e("蓝牙指令", "命令=" + cmd);
        // cmd 5 success starts the wave, resets the "tableid" preference to -1, and records the
        // start time.
        if (cmd == 5 && cmdResult == 0) {
            getSharedPreferences().edit().putInt("tableid", -1).commit();
            mControllerView.startWave();
            UIUtil.showToastShort(getString(R.string.operation_succeeded));

            startTime = DateUtils.getCurrentTimeMillis();
            // The start time is persisted so that later stop reports can still supply it when the
            // field here is 0.
            AndroidUtil.putLong("startTime", startTime);

            StatisticsModel model = new StatisticsModel();
            model.setMacAddress(macAddress);
            model.setGearVibration(currentLevel);
            model.setMode(currentMode);
            model.setType(1);
            sendReport(model);

        } else if (cmd == 7 && cmdResult == 0) {

            // cmd 7 success sends cmdStart if the ring is idle, which completes the delayed-start
            // path from onStartState.
            if (!mControllerView.getIsRunning()) {
                targetDevice.getShakeDeviceHandle().cmdStart(currentMode, currentLevel);
            } else UIUtil.showToastShort(getString(R.string.operation_succeeded));

            // round the remaining time to whole minutes
            long count = initTime / 1000 / 60;
            // Rounds to the nearest minute, with exactly 30 s rounding down. For example 151000 ms
            // gives 2 minutes with 31 s left over, so 3; 150000 ms stays 2.
            long remainder = initTime % 60000;
            if (remainder / 1000 > 30) {
                count++;
            }
            // Any remainder below one minute becomes at least 1, e.g. 20000 ms gives count 1.
            if (count == 0 && remainder > 0) {
                count++;
            }

            UIUtil.handler.removeCallbacks(countdownRunnable);
            // Any earlier countdown is removed first so that only one ticks each second.
            UIUtil.handler.postDelayed(countdownRunnable, 1000);
            // The countdown restarts from the rounded value, e.g. 3 minutes is 180000 ms, shown as
            // "03:00".
            initTime = count * 60L * 1000L;
            String time = sdf.format(new Date(initTime));
            tvTime.setVisibility(View.VISIBLE);
            tvTime.setText(getString(R.string.stop_countdown) + time);
            btStopDelay.setText(getString(R.string.stop_delay, selectedMinutes));

            //上报
            StatisticsModel model = new StatisticsModel();
            model.setMacAddress(macAddress);
            model.setStartTime(DateUtils.getCurrentTimeMillis());
            model.setGearVibration(currentLevel);
            model.setMode(currentMode);
            model.setType(4);
            // The end time reported is the expected stop time, now plus the rounded countdown.
            model.setEndTime(DateUtils.getCurrentTimeMillis() + initTime);
            sendReport(model);

        } else if (cmd == 6 && cmdResult == 0) {
            // Recomputes selectedMinutes from what is left, using the same rounding as cmd 7.
            if (initTime != 0) {
                // Uses the same rounding as cmd 7, e.g. 95000 ms left gives 1 with 35 s, so
                // selectedMinutes becomes 2.
                long count = initTime / 1000 / 60;
                long remainder = initTime % 60000;
                if (remainder / 1000 > 30) {
                    count++;
                }
                if (count == 0 && remainder > 0) {
                    count++;
                }
                selectedMinutes = Math.toIntExact(count);
            }

            //上报
            StatisticsModel model = new StatisticsModel();
            model.setMacAddress(macAddress);
            model.setGearVibration(currentLevel);
            model.setMode(currentMode);
            // Falls back to the start time saved by the cmd 5 branch when this instance never saw
            // it.
            if (startTime == 0)
                startTime = AndroidUtil.getSPLong("startTime");
            model.setStartTime(startTime);
            model.setEndTime(DateUtils.getCurrentTimeMillis());
            model.setType(4);
            sendReport(model);
        } else if (cmd == 4 && cmdResult == 0) {
            UIUtil.showToastShort(getString(R.string.operation_succeeded));
            //上报
            StatisticsModel model = new StatisticsModel();
            model.setMacAddress(macAddress);
            model.setGearVibration(currentLevel);
            model.setType(3);
            sendReport(model);
        } else if (cmd == 3 && cmdResult == 0) {
            UIUtil.showToastShort(getString(R.string.operation_succeeded));
            //上报
            StatisticsModel model = new StatisticsModel();
            model.setMacAddress(macAddress);
            model.setMode(currentMode);
            model.setType(2);
            sendReport(model);
        }
        // Any command with a nonzero result shows the failure toast, including cmd numbers not
        // handled above.
        if (cmdResult != 0) {
            UIUtil.showToastShort(getString(R.string.operation_failed));
        }
    }

    @Override
    public void onDeviceState(int cmd, int startState, int mode, int level, String healthMinutes) {
        LogUtil.e("蓝牙指令", "命令=" + cmd);
        dismissProgressDialog();
        if (startState == 1) {
            //已开始
            currentMode = mode;
            currentLevel = level;
            // Reverses the seekBar listener's +4, e.g. level 7 selects progress 3.
            seekBar.setSelectProgress(currentLevel - 4);
            mControllerView.setSelectItem(currentMode);
            mControllerView.startWave();

            // healthMinutes is hexadecimal and halved into seconds, e.g. "78" is 120, giving 60 s,
            // so initTime is 60000 ms and the text shows "01:00".
            int delay = Integer.parseInt(healthMinutes, 16);
            if (delay != 0) {
                initTime = ((long) (delay / 2)) * 1000;
                String time = sdf.format(new Date(initTime));
                tvTime.setVisibility(View.VISIBLE);
                tvTime.setText(getString(R.string.stop_countdown) + time);
                // The button label uses the minutes saved when the delay was chosen, or 0 if none
                // was saved.
                btStopDelay.setText(getString(R.string.stop_delay, getSharedPreferences().getInt(macAddress, 0)));
                UIUtil.handler.removeCallbacks(countdownRunnable);
                UIUtil.handler.postDelayed(countdownRunnable, 1000);
            }
        }
        // Cleared last, after the UI has been set from the device's state.
        isGetState = false;
    }

    @Override
    public void onResultPower(float power) {
        UIUtil.handler.removeCallbacks(timeRunnable);
        initPower(power);
        UIUtil.postRunDelayOnMain(getPower, 60 * 1000);
        UIUtil.postRunOnMain(timeRunnable);
        // The first power reply after a connect or reset also asks for the running state.
        if (isFist) {
            targetDevice.getShakeDeviceHandle().cmdGetState();
            isFist = false;
        }

    }

    @Override
    public void onStopRun() {
        UIUtil.handler.removeCallbacks(countdownRunnable);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvTime.setVisibility(View.GONE);
                btStopDelay.setText(getString(R.string.stop_delay2));
                mControllerView.stopWave();
                selectedMinutes = 0;
                initTime = 0;
            }
        });
        //上报
        StatisticsModel model = new StatisticsModel();
        model.setMacAddress(macAddress);
        model.setGearVibration(currentLevel);
        model.setMode(currentMode);
        if (startTime == 0)
            startTime = AndroidUtil.getSPLong("startTime");
        model.setStartTime(startTime);
        model.setEndTime(DateUtils.getCurrentTimeMillis());
        model.setType(4);
        sendReport(model);
    }


    /**
     * Formats remaining milliseconds as minutes and seconds, e.g. 90000 gives "01:30".
     */
    final SimpleDateFormat sdf = new SimpleDateFormat(("mm:ss"));
    /**
     * initTime is the remaining countdown in ms; selectedMinutes is 0 when no delayed stop is
     * chosen.
     */
    long initTime = 0;
    int selectedMinutes;
    /**
     * Ticks once a second by posting itself again, taking 1000 ms off each time.
     */
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            initTime = initTime - 1000;
            // When the countdown reaches 0, the timer text is hidden, the wave stops and the delay
            // state is reset, and the runnable stops posting itself. For example 2000 ms shows
            // "00:01" and ends on the next tick.
            if (initTime <= 0) {
                tvTime.setVisibility(View.GONE);
                btStopDelay.setText(getString(R.string.stop_delay2));
                mControllerView.stopWave();
                selectedMinutes = 0;
                initTime = 0;
                return;
            }
            String time = sdf.format(new Date(initTime));
            tvTime.setText(getString(R.string.stop_countdown) + time);
            UIUtil.handler.postDelayed(this, 1000);
        }
    };

    /**
     * Asks for power while linked and counts one timeRunnable run each time; the next call is
     * posted by onResultPower.
     */
    Runnable getPower = new Runnable() {
        @Override
        public void run() {
            if (targetDevice != null) {
                targetDevice.getShakeDeviceHandle().cmdGetPower();
                UIUtil.postRunOnMain(timeRunnable);
            }
        }
    };

    /**
     * Counts timeRunnable runs across calls, not seconds.
     */
    int time = 0;
    /**
     * Runs only when posted, never by itself. On the sixth count it closes the progress dialog,
     * asks for power again and resets to 0.
     */
    Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            time++;
            if (time > 5) {
                dismissProgressDialog();
                targetDevice.getShakeDeviceHandle().cmdGetPower();
                time = 0;
            }
        }
    };


    /**
     * Starts a scan when Bluetooth is on; otherwise a dialog offers to turn it on, and the
     * receiver's onOpened then scans.
     */
    private void scanBle() {

        //蓝牙开启了，就搜索。  没有开启就提示开启
        if (BleScanner.getInstance(getApplicationContext()).isBLEEnable()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvConnStatus.setText(R.string.scanning);
                    progressBar.setVisibility(View.VISIBLE);
                }
            });

            BleScanner.getInstance(getApplicationContext()).startBleScan();
        } else {
            // openBle is requested from the dialog's button; scanning starts later through
            // bleReceiver.
            showMsgDialog(R.string.get_permission_fail, R.string.open_ble, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BleScanner.getInstance(getApplicationContext()).openBle();
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate; it is skipped when onCreate returned
        // early before creating the receiver.
        if (bleReceiver != null)
            unregisterReceiver(bleReceiver);
    }

    /**
     * Serializes the model with Gson into a JSON POST body and sends it asynchronously through
     * StatisticsModule.report.
     */
    private void sendReport(StatisticsModel model) {
        LogUtil.e("开始", new Gson().toJson(model));
        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), new Gson().toJson(model));
        NetHelper.getInstance().getNetModule(StatisticsModule.class).report(body).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> myResponse) {
                // Any response closes the progress dialog, which is how a dialog opened for a
                // state query can end here.
                dismissProgressDialog();
                CommonModel mCommonModel = myResponse.getInstance(CommonModel.class);
                if (mCommonModel.getCode() == 0) {
                    LogUtil.e("上报开始", "上报成功");
                } else {
                    LogUtil.e("上报开始", "上报失败");
                }
            }

            @Override
            public void onMyFailure(Throwable t) {

            }
        });
    }
}
