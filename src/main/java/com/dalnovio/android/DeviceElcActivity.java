/*
 * Screen for one Bluetooth LE electrotherapy device, chosen by the MAC address in the launching
 * intent. It finds and connects that device, lets the user pick one of four modes and a level from
 * 1 to 20, starts and stops sessions, and shows the battery level and a stop countdown. User taps
 * call command methods on the device's ELCDeviceHandle, but the screen changes state only when the
 * handle calls back, chiefly through onCommonResult with an order code. After a connection the
 * calls chain: a power request goes out, its first reply asks for the device state, and from then
 * on power is polled every minute. The fields mode, level, isStart, isFist and initTime are shared
 * by taps, callbacks and Runnables posted on the main handler. Each step of a session is sent to
 * the statistics module as a JSON report.
 */
package com.dalnovio.android;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalnovio.android.ble.BaseBleHandle;
import com.dalnovio.android.ble.BleConnDevice;
import com.dalnovio.android.ble.BleDevice;
import com.dalnovio.android.ble.BleScanner;
import com.dalnovio.android.ble.ELCDeviceHandle;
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
import com.scwang.wave.MultiWaveHeader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class DeviceElcActivity extends BaseAppCompatActivity implements BaseBleHandle.BleConnListener, ELCDeviceHandle.Callback, View.OnClickListener, BleScanner.ScanListener {

    ImageView imgPower, ibtPress, ibtPercussion, ibtKneading, ibtMassage;
    TextView tvConnStatus, tvTips, tvPower, tvMode, tvLevel, btTurnOff;
    ImageView tvOnBack, btConnDevice;
    LinearLayout linePower;
    ProgressBar progressBar;
    /**
     * Target device address from the intent; every connection callback ignores events whose
     * address differs from this one.
     */
    String macAddress;
    /**
     * mode 0 means no mode is chosen yet, and doTurnOff refuses to start while it stays 0. Modes 1
     * to 4 match the kneading, percussion, massage and press icons, as showMode maps them. level
     * is the value sent to the device and shownLevel the one displayed; both run from 1 to 20.
     */
    int shownLevel = 1, level = 1, mode = 0;
    /**
     * Null whenever no device is linked; every command tap tests it before sending anything.
     */
    BleDevice targetBleDevice;
    private MultiWaveHeader waveHeader;
    BLEReceiver bleReceiver;
    /**
     * Set by a mode tap during a running session and kept until the device confirms the mode.
     * While it is set, the level reply in onCommonResult sends the mode command instead of showing
     * success.
     */
    boolean isChangeMode = false;
    /**
     * 0 means no start has been seen on this screen; stop reports then fall back to the value
     * stored under startTime.
     */
    private long startTime = 0;

    /**
     * Resets all four mode icons to their unselected images. When called from a tap on the main
     * thread, runOnUiThread runs the reset at once, so a highlight set right after it in
     * doChangeMode is not undone.
     */
    private void set4ButtonDefault() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(ids[0]).setBackgroundResource(R.mipmap.ic_anya);
                findViewById(ids[1]).setBackgroundResource(R.mipmap.ic_qiaoji);
                findViewById(ids[2]).setBackgroundResource(R.mipmap.ic_rounie);
                findViewById(ids[3]).setBackgroundResource(R.mipmap.ic_tuina);
            }
        });
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        LogUtil.e("onCreate", "onCreate");
        setContentView(R.layout.activity_device_elc);
        // ids is a field initializer, so it is already set here, and findViewById can find the
        // icons only after setContentView.
        set4ButtonDefault();
        macAddress = getIntent().getStringExtra("macAddress");
        // Without an address there is nothing to connect. Finishing here, before the receiver is
        // registered, is why onDestroy checks bleReceiver for null.
        if (macAddress == null) {
            LogUtil.e(TAG, "macAddress is null");
            finish();
            return;
        }
        getWindow().setStatusBarColor(Color.parseColor("#BB9DFF"));
        tvConnStatus = findViewById(R.id.tvConnStatus);
        progressBar = findViewById(R.id.progressBar);
        tvTips = findViewById(R.id.tvTips);
        tvPower = findViewById(R.id.tvPower);
        tvMode = findViewById(R.id.tvMode);
        tvLevel = findViewById(R.id.tvLevel);
        btConnDevice = findViewById(R.id.btConnDevice);
        btTurnOff = findViewById(R.id.btTurnOff);
        linePower = findViewById(R.id.linePower);
        imgPower = findViewById(R.id.imgPower);
        ibtPress = findViewById(R.id.ibtPress);
        ibtPercussion = findViewById(R.id.ibtPercussion);
        ibtKneading = findViewById(R.id.ibtKneading);
        ibtMassage = findViewById(R.id.ibtMassage);
        tvOnBack = findViewById(R.id.tvOnBack);
        tvOnBack.setOnClickListener(this);
        tvMode.setText( getIntent().getStringExtra("title"));
        //扫描
        BleScanner.getInstance(getMyApplication()).setScanListener(this);
        // When the caller has already connected, the device comes from the BleConnDevice registry
        // and no scan runs. getPower fires after one second, and because isFist is still true, its
        // power reply goes on to ask for the device state.
        if (getIntent().getBooleanExtra("isConn", false)) {
            //说明是刚才已经连接上了
            targetBleDevice = BleConnDevice.getInstance().getDevice(macAddress);
            targetBleDevice.getELCDeviceHandle().setBleConnListener(this);
            targetBleDevice.getELCDeviceHandle().setCallback(this);
            showProgressDialog(getString(R.string.get_device_state), true);
            UIUtil.postRunDelayOnMain(getPower, 1000);
            btConnDevice.setVisibility(View.INVISIBLE);
            tvConnStatus.setText(R.string.connected);
            tvConnStatus.setBackgroundResource(R.drawable.conn_status_bg_red);
            progressBar.setVisibility(View.GONE);
        }
        // Follows the Bluetooth adapter switch. Turning it on starts a scan; turning it off
        // unregisters and disconnects the device, clears targetBleDevice and stops scanning.
        bleReceiver = new BLEReceiver(){
            @Override
            protected void onOpened() {//打开
                scanBle();
            }

            @Override
            protected void onClosed() {//关闭
                if (targetBleDevice != null) {
                    BleConnDevice.getInstance().reMoveConnDevice(targetBleDevice);
                    targetBleDevice.disConn();
                    targetBleDevice = null;
                }
                BleScanner.getInstance(getApplicationContext()).stopBleScan();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bleReceiver, intentFilter);
        waveHeader = findViewById(R.id.waveHeader);
        // The waves stay still until a session runs; their speed then follows the level through
        // setVelocity.
        waveHeader.setWaves("0,0,1,1,25\n" + "90,0,1,1,25");
        waveHeader.stop();
    }

    /**
     * Every mode row lands here and is told apart by the tapped view's id. The tapped icon is
     * highlighted even when that mode is already selected, because all four were just reset; only
     * a different mode goes further. A new mode resets the countdown to ten minutes and the level
     * to 1.
     */
    public void doChangeMode(View view) {
        set4ButtonDefault();
        if (targetBleDevice != null && targetBleDevice.getELCDeviceHandle().connStatus == BleDevice.MyBluetoothProfile.STATE_REAL_CONNECTED) {
            switch (view.getId()) {
                case R.id.linePercussion:
                    ibtPercussion.setBackgroundResource(R.mipmap.ic_qiaoji_true);
                    if (mode == 2) return;
                    mode = 2;
                    break;

                case R.id.lineKneading:
                    ibtKneading.setBackgroundResource(R.mipmap.ic_rounie_true);
                    if (mode == 1) return;
                    mode = 1;
                    break;
                case R.id.lineMassage:
                    ibtMassage.setBackgroundResource(R.mipmap.ic_tuina_true);
                    if (mode == 3) return;
                    mode = 3;
                    break;
                case R.id.linePress:
                    ibtPress.setBackgroundResource(R.mipmap.ic_anya_true);
                    if (mode == 4) return;
                    mode = 4;
                    break;
            }
            initTime = 10 * 60 * 1000;//10分钟
            level = 1;
            shownLevel = 1;
            tvLevel.setText("" + shownLevel);
            // When idle, only the fields change, and the next cmdStart uses them. When running,
            // the level goes back to 1 first; onCommonResult order 4 then sends the mode, because
            // isChangeMode is set.
            if (isStart) {
                targetBleDevice.getELCDeviceHandle().cmdShakeLevelChange(level);
                isChangeMode = true;
            }
        } else {
            UIUtil.showToast(R.string.conn_device_first);
        }
    }

    /**
     * Lowers the level by one. The command goes out only while a session runs; otherwise the new
     * level waits for the next cmdStart.
     */
    public void doJianruo(View view) {
        if (targetBleDevice != null && targetBleDevice.getELCDeviceHandle().connStatus == BleDevice.MyBluetoothProfile.STATE_REAL_CONNECTED) {
            // The level stays within 1 to 20, and level and shownLevel move together. At a bound
            // both are clamped, a toast is shown and no command is sent.
            if (--shownLevel < 1) {
                level = shownLevel = 1;
                UIUtil.showToast(getString(R.string.min_gear));
            } else {
                level--;
                if (isStart) {
                    targetBleDevice.getELCDeviceHandle().cmdWeaken(level);
                }
                tvLevel.setText("" + shownLevel);
            }
        } else {
            UIUtil.showToast(R.string.conn_device_first);
        }
    }

    /**
     * Mirror of doJianruo. For example, at 20 a tap raises shownLevel to 21, which is clamped back
     * to 20 together with level, and only the max toast is shown.
     */
    public void doZengqiang(View view) {
        if (targetBleDevice != null && targetBleDevice.getELCDeviceHandle().connStatus == BleDevice.MyBluetoothProfile.STATE_REAL_CONNECTED) {
            if (++shownLevel > 20) {
                shownLevel = level = 20;
                UIUtil.showToast(getString(R.string.max_gear));
            } else {
                level++;
                if (isStart) {
                    targetBleDevice.getELCDeviceHandle().cmdAdd(level);
                }
                tvLevel.setText("" + shownLevel);
            }
        } else {
            UIUtil.showToast(R.string.conn_device_first);
        }
    }

    /**
     * The button's current text is the session state. While it reads open, a tap sends
     * cmdDelayStop(10), but only after a mode was chosen; any other text sends cmdStop. The label
     * flips only when the device confirms, in order 5 or 6 of onCommonResult, and the cmdStart
     * itself goes out from order 7.
     */
    public void doTurnOff(View view) {
        if (targetBleDevice != null && targetBleDevice.getELCDeviceHandle().connStatus == BleDevice.MyBluetoothProfile.STATE_REAL_CONNECTED) {
            if (((TextView) view).getText().toString().equals(getString(R.string.open))) {
                if (mode == 0) {
                    UIUtil.showToast(getString(R.string.select_electrotherapy_mode));
                    return;
                }
                targetBleDevice.getELCDeviceHandle().cmdDelayStop(10);
            } else {
                targetBleDevice.getELCDeviceHandle().cmdStop();
            }
        } else {
            UIUtil.showToast(R.string.conn_device_first);
        }
    }


    /**
     * Starts a scan by hand unless a device is already held or a scan is already shown. The
     * visible progress bar serves as the scanning flag, and scanResult does the connecting.
     */
    public void doConnDevice(View view) {
        if (targetBleDevice != null) return;
        if (progressBar.getVisibility() == View.VISIBLE) {
            UIUtil.showToast(getString(R.string.prompt_scaning));
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvConnStatus.setText(R.string.scanning);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        BleScanner.getInstance(getApplicationContext()).startBleScan();
    }

    /**
     * Clears the connection listener first, so this finishing screen stops hearing connection
     * events such as the disconnect it is about to cause. It then returns RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        if (targetBleDevice != null && targetBleDevice.getELCDeviceHandle() != null) {
            targetBleDevice.getELCDeviceHandle().setBleConnListener(null);
        }
        if (targetBleDevice != null) {
            targetBleDevice.disConn();
        }
        BleConnDevice.getInstance().reMoveConnDevice(targetBleDevice);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Asks whether to switch the device off on leaving; both buttons finish the screen. Confirming
     * cancels the countdown, waits one second behind a progress dialog, then unregisters and
     * disconnects the device and finishes with RESULT_OK. Declining finishes at once and leaves
     * the link up.
     */
    private void initBackDialog() {
        showMsgDialog("提示", "关闭设备退出吗？", getString(R.string.ok), getString(R.string.do_not_close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (targetBleDevice == null || targetBleDevice.getELCDeviceHandle() == null) {
                            finish();
                            return;
                        }
                        showProgressDialog();
                        UIUtil.handler.removeCallbacks(countdownRunnable);
                        UIUtil.postRunDelayOnMain(new Runnable() {
                            @Override
                            public void run() {
                                BleConnDevice.getInstance().reMoveConnDevice(targetBleDevice);
                                targetBleDevice.getELCDeviceHandle().setBleConnListener(null);
                                targetBleDevice.disConn();
                                dismissProgressDialog();
                                setResult(RESULT_OK);
                                finish();
                            }
                        }, 1000);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        finish();
                    }
                }
        );
    }

    /**
     * Picks one of six battery images by band: above 80, over 60 to 80, over 40 to 60, over 20 to
     * 40, 10 to 20 inclusive, and below 10. The label truncates the value, so 80.5 shows 80% with
     * battery6.
     */
    private void initPower(float power) {
        linePower.setVisibility(View.VISIBLE);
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

    /**
     * Runs once the link to this address is fully up. The device joins the shared registry as an
     * ELC device and the state dialog opens. The power request goes out after 500 ms; its reply in
     * onResultPower starts the minute poll and, through isFist, the state query.
     */
    @Override
    public void connRealConnected(String mac) {
        if (!mac.equals(macAddress)) return;
        BleConnDevice.getInstance().addConnDevice(targetBleDevice, BleDevice.DEVICE_TYPE_ELC);
        btConnDevice.setVisibility(View.INVISIBLE);
        tvConnStatus.setText(R.string.connected);
        tvConnStatus.setBackgroundResource(R.drawable.conn_status_bg_red);
        progressBar.setVisibility(View.GONE);
        showProgressDialog(getString(R.string.get_device_state), true);
        // 连接成功后获取电量、机器状态
        UIUtil.postRunDelayOnMain(new Runnable() {
            @Override
            public void run() {
                targetBleDevice.getELCDeviceHandle().cmdGetPower();
            }
        }, 500);//查询电量
        targetBleDevice.getELCDeviceHandle().setBleConnListener(this);
        targetBleDevice.getELCDeviceHandle().setCallback(this);
    }

    @Override
    public void connDisConnected(String mac) {
        if (!mac.equals(macAddress)) return;
        waveHeader.stop();
        BleConnDevice.getInstance().reMoveConnDevice(targetBleDevice);
        tvConnStatus.setText(R.string.un_connected);
        tvConnStatus.setBackgroundResource(R.drawable.conn_state_bg2);
        progressBar.setVisibility(View.GONE);
        btConnDevice.setVisibility(View.VISIBLE);
        UIUtil.handler.removeCallbacks(countdownRunnable);
        // The power poll uses the device, which is dropped below; the next connection starts it
        // again and, as the first one did, asks the device's state. No session runs on a dropped link.
        UIUtil.handler.removeCallbacks(getPower);
        UIUtil.handler.removeCallbacks(timeRunnable);
        isStart = false;
        isFist = true;
        btTurnOff.setText(getString(R.string.open));
        btTurnOff.setBackgroundResource(R.drawable.bt_violet_radio);
        linePower.setVisibility(View.GONE);
        tvTips.setVisibility(View.GONE);
        // Cleared before scanBle, so scanResult can assign and connect the device again from fresh
        // results.
        targetBleDevice = null;
        scanBle();
    }

    /**
     * A failed attempt simply scans again, and scanResult reassigns targetBleDevice from the new
     * results.
     */
    @Override
    public void connFailConnected(String mac) {
        if (!mac.equals(macAddress)) return;
        scanBle();
    }

    /**
     * Handles the device's reply to a command; a non-zero success only shows a failure toast and
     * changes nothing. A start arrives as order 7 and then 5, and a mode change during a session
     * as 4 and then 3.
     */
    @Override
    public void onCommonResult(int order, int success) {//指令结果反馈
        if (success == 0) {
            switch (order) {
                case 3:// mode switched
                    // tvMode follows the confirmed mode, so the title changes only after the
                    // device accepts it, not when the icon is tapped.
                    switch (mode) {
                        case 1:
                            tvMode.setText(R.string.mode_rounie);
                            break;
                        case 2:
                            tvMode.setText(R.string.mode_qiaoji);
                            break;
                        case 3:
                            tvMode.setText(R.string.mode_tuina);
                            break;
                        case 4:
                            tvMode.setText(R.string.mode_anya);
                            break;
                    }
                    if (isStart) {
                        isChangeMode = false;
                        UIUtil.showToast(getString(R.string.operation_succeeded));
                        waveHeader.setVelocity(level);
                        StatisticsModel model = new StatisticsModel();
                        model.setMacAddress(macAddress);
                        //1.按、2.敲、3.揉捏、4.推拿
                        if (mode == 1) {
                            model.setMode(3);
                        } else if (mode == 2) {
                            model.setMode(2);
                        } else if (mode == 3) {
                            model.setMode(4);
                        } else if (mode == 4) {
                            model.setMode(1);
                        }
                        // Type 2 goes out after a confirmed mode switch; types 1, 3 and 4 go with
                        // the start, level and timed reports.
                        model.setType(2);
                        sendReport(model);
                    }
                    break;
                case 4:// level changed
                    if (isStart) {
                        // In a mode change, resetting the level is only the first step. The mode
                        // command goes out now, and its order 3 reply shows success and sends the
                        // report.
                        if (isChangeMode) {
                            targetBleDevice.getELCDeviceHandle().cmdSetMode(mode);
                        } else {
                            UIUtil.showToast(getString(R.string.operation_succeeded));
                            waveHeader.setVelocity(level);
                        }
                        StatisticsModel model = new StatisticsModel();
                        model.setMacAddress(macAddress);
                        model.setGearVibration(level);
                        model.setType(3);
                        sendReport(model);
                    }
                    break;
                case 5:// running with countdown
                    isStart = true;
                    UIUtil.showToast(getString(R.string.operation_succeeded));
                    tvTips.setVisibility(View.VISIBLE);
                    // initTime holds the full ten minutes, a value taken from the device state, or
                    // the rounded minutes left after the last stop.
                    String s = sdf.format(new Date(initTime));
                    tvTips.setText(getString(R.string.stop_countdown) + s);
                    // Removing any pending run first keeps a single countdown chain, so repeated
                    // confirmations cannot make the clock tick faster.
                    UIUtil.handler.removeCallbacks(countdownRunnable);
                    UIUtil.handler.postDelayed(countdownRunnable, 1000);
                    btTurnOff.setText(getString(R.string.close));
                    btTurnOff.setBackgroundResource(R.drawable.bt_color);
                    waveHeader.setVelocity(level);
                    waveHeader.start();
                    // Recorded here so the later stop report can carry the session's start.
                    startTime = DateUtils.getCurrentTimeMillis();
                    StatisticsModel model = new StatisticsModel();
                    model.setMacAddress(macAddress);
                    model.setGearVibration(level);
                    //1.按、2.敲、3.揉捏、4.推拿
                    if (mode == 1) {
                        model.setMode(3);
                    } else if (mode == 2) {
                        model.setMode(2);
                    } else if (mode == 3) {
                        model.setMode(4);
                    } else if (mode == 4) {
                        model.setMode(1);
                    }
                    model.setType(1);
                    sendReport(model);
                    break;
                case 6:// stopped
                    isStart = false;
                    UIUtil.showToast(getString(R.string.operation_succeeded));
                    UIUtil.handler.removeCallbacks(countdownRunnable);
                    tvTips.setVisibility(View.GONE);
                    btTurnOff.setText(getString(R.string.open));
                    btTurnOff.setBackgroundResource(R.drawable.bt_violet_radio);
                    // Rounds the remaining time to whole minutes, so a later start resumes from
                    // there. For example, 272000 ms is 4 min with 32 s over, which is above 30, so
                    // 5 min; 245000 ms stays 4 min; 20000 ms becomes 1 min instead of 0. Exactly
                    // 30 s over rounds down.
                    if (initTime != 0) {
                        long lefTime = initTime;
                        long m = 60 * 1000;
                        long minutes = lefTime / m;
                        long yushu = lefTime % m;
                        if (yushu / 1000 > 30) {
                            minutes++;
                        }
                        if (minutes == 0 && yushu > 0) minutes++;
                        initTime = minutes * 60 * 1000;
                    }
                    waveHeader.stop();
                    StatisticsModel statisticsModel = new StatisticsModel();
                    statisticsModel.setMacAddress(macAddress);
                    statisticsModel.setGearVibration(level);
                    //1.按、2.敲、3.揉捏、4.推拿
                    if (mode == 1) {
                        statisticsModel.setMode(3);
                    } else if (mode == 2) {
                        statisticsModel.setMode(2);
                    } else if (mode == 3) {
                        statisticsModel.setMode(4);
                    } else if (mode == 4) {
                        statisticsModel.setMode(1);
                    }
                    // Uses the stored value when no start was seen on this screen.
                    if (startTime == 0) {
                        startTime = AndroidUtil.getSPLong("startTime");
                    }
                    statisticsModel.setStartTime(startTime);
                    statisticsModel.setEndTime(DateUtils.getCurrentTimeMillis());
                    statisticsModel.setType(4);
                    sendReport(statisticsModel);
                    break;
                case 7:// send the start command
                    targetBleDevice.getELCDeviceHandle().cmdStart(mode, level);
                    StatisticsModel startModel = new StatisticsModel();
                    startModel.setMacAddress(macAddress);
                    startModel.setGearVibration(level);
                    //1.按、2.敲、3.揉捏、4.推拿
                    if (mode == 1) {
                        startModel.setMode(3);
                    } else if (mode == 2) {
                        startModel.setMode(2);
                    } else if (mode == 3) {
                        startModel.setMode(4);
                    } else if (mode == 4) {
                        startModel.setMode(1);
                    }
                    // This type 4 report carries a planned window: it starts now and ends 600000
                    // ms, ten minutes, later.
                    startModel.setStartTime(DateUtils.getCurrentTimeMillis());
                    startModel.setEndTime(DateUtils.getCurrentTimeMillis() + 600000L);
                    startModel.setType(4);
                    sendReport(startModel);
                    break;
            }
        } else {
            UIUtil.showToast(getString(R.string.operation_failed));
        }
    }

    int time = 0;

    /**
     * Reply to the state query. When the device reports a running session, its mode, level and
     * time left replace the local values and the screen resumes that session; otherwise only the
     * progress dialog closes.
     */
    @Override
    public void onDeviceState(int commandType, int isRun, int mode, int level, String leftTime) {
        dismissProgressDialog();
        if (isRun == 1) {
            isStart = true;
            this.mode = mode;
            this.level = level;
            btTurnOff.setText(getString(R.string.close));
            btTurnOff.setBackgroundResource(R.drawable.bt_color);
            showMode(mode);
            showLevel(level);
            // leftTime is hex, and the parsed value is halved and taken as seconds: for example,
            // "4B0" is 1200, which gives 600 s, or 600000 ms. This local time hides the field of
            // the same name, so the power retry counter is untouched, and 0 starts no countdown.
            int time = Integer.parseInt(leftTime, 16);
            if (time != 0) {//把剩余时间传递过来
                initTime = time / 2L * 1000L;
                String s = sdf.format(new Date(initTime));
                tvTips.setVisibility(View.VISIBLE);
                tvTips.setText(getString(R.string.stop_countdown) + s);
                UIUtil.handler.removeCallbacks(countdownRunnable);
                UIUtil.handler.postDelayed(countdownRunnable, 1000);
            }
            waveHeader.start();
            waveHeader.setVelocity(level);
        }
        LogUtil.e("onDeviceState", "isRun =" + isRun + " 模式=" + mode + " 强度=" + level);

    }

    /**
     * Updates only the displayed copy; onDeviceState sets level itself.
     */
    private void showLevel(int level) {
        shownLevel = level;
        tvLevel.setText("" + shownLevel);
    }

    /**
     * Highlights one icon without clearing the other three, so it relies on the reset done earlier
     * in onCreate.
     */
    private void showMode(int mode) {
        switch (mode) {
            case 1://揉捏
                ibtKneading.setBackgroundResource(R.mipmap.ic_rounie_true);
                break;
            case 2://敲击
                ibtPercussion.setBackgroundResource(R.mipmap.ic_qiaoji_true);
                break;
            case 3://推拿
                ibtMassage.setBackgroundResource(R.mipmap.ic_tuina_true);
                break;
            case 4://按
                ibtPress.setBackgroundResource(R.mipmap.ic_anya_true);
                break;
        }
    }

    /**
     * Each power reply restarts the poll. Pending runs are removed so only one chain exists, the
     * next request is due in 60 s, and timeRunnable ticks once. The first reply after a connection
     * also asks for the device state, and that state reply is what closes the state dialog.
     */
    @Override
    public void onResultPower(float power) {//电量
        UIUtil.handler.removeCallbacks(getPower);
        UIUtil.handler.removeCallbacks(timeRunnable);
        initPower(power);
        UIUtil.postRunDelayOnMain(getPower, 60 * 1000);
        UIUtil.postRunOnMain(timeRunnable);
        if (isFist) {
            targetBleDevice.getELCDeviceHandle().cmdGetDeviceState();
            isFist = false;
        }
    }

    /**
     * Requests power and ticks timeRunnable. It does not repost itself; onResultPower does, so the
     * poll repeats only while replies keep coming back.
     */
    Runnable getPower = new Runnable() {
        @Override
        public void run() {
            targetBleDevice.getELCDeviceHandle().cmdGetPower();
            UIUtil.postRunOnMain(timeRunnable);
        }
    };

    /**
     * Ticks once on each power request and each reply, counting up in the time field. On the sixth
     * tick it closes the progress dialog, asks for power again and starts over from 0.
     */
    Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            time++;
            if (time > 5) {
                dismissProgressDialog();
                targetBleDevice.getELCDeviceHandle().cmdGetPower();
                time = 0;
            }
        }
    };

    /**
     * Milliseconds left on the session countdown, starting at ten minutes. Mode taps, the device
     * state and stops overwrite it.
     */
    long initTime = 600000;
    final SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
    /**
     * Ticks once a second while posted, taking 1000 ms off each time. Below zero, it sends cmdStop
     * and restores ten minutes without reposting. From 1000 ms it shows the zero label once, then
     * stops on the following tick.
     */
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            initTime -= 1000;
            if (initTime < 0) {//自动发送停止指令
                if (targetBleDevice.getELCDeviceHandle() != null) {
                    targetBleDevice.getELCDeviceHandle().cmdStop();
                }
                initTime = 600000;
            } else {
                String s = sdf.format(new Date(initTime));
                tvTips.setText(getString(R.string.stop_countdown) + s);
                UIUtil.handler.postDelayed(countdownRunnable, 1000);
            }
        }
    };

    /**
     * isFist stays true until the first power reply after a connection asks for the device state.
     * isStart is true while the device runs a session, and it decides whether level and mode taps
     * send commands.
     */
    boolean isFist = true, isStart = false;

    /**
     * Unlike order 6, which keeps the rounded minutes left, this resets the countdown to the full
     * ten minutes, then sends the same type 4 stop report with start and end times.
     */
    @Override
    public void onStopRun() {
        isStart = false;
        UIUtil.handler.removeCallbacks(countdownRunnable);
        tvTips.setVisibility(View.GONE);
        btTurnOff.setText(getString(R.string.open));
        btTurnOff.setBackgroundResource(R.drawable.bt_violet_radio);
        initTime = 600000;
        waveHeader.stop();
        StatisticsModel statisticsModel = new StatisticsModel();
        statisticsModel.setMacAddress(macAddress);
        statisticsModel.setGearVibration(level);
        //1.按、2.敲、3.揉捏、4.推拿
        if (mode == 1) {
            statisticsModel.setMode(3);
        } else if (mode == 2) {
            statisticsModel.setMode(2);
        } else if (mode == 3) {
            statisticsModel.setMode(4);
        } else if (mode == 4) {
            statisticsModel.setMode(1);
        }
        if (startTime == 0) {
            startTime = AndroidUtil.getSPLong("startTime");
        }
        statisticsModel.setStartTime(startTime);
        statisticsModel.setEndTime(DateUtils.getCurrentTimeMillis());
        statisticsModel.setType(4);
        sendReport(statisticsModel);
    }

    /**
     * onCreate registers tvOnBack with this listener, and a click leaves the screen the same way
     * onBackPressed does.
     */
    @Override
    public void onClick(View view) {
        if (targetBleDevice != null && targetBleDevice.getELCDeviceHandle() != null) {
            targetBleDevice.getELCDeviceHandle().setBleConnListener(null);
        }
        if (targetBleDevice != null) {
            targetBleDevice.disConn();
        }
        BleConnDevice.getInstance().reMoveConnDevice(targetBleDevice);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Order matches the icons in set4ButtonDefault: press, percussion, kneading, massage. As a
     * field initializer it is set before onCreate runs.
     */
    final int[] ids = {R.id.ibtPress, R.id.ibtPercussion, R.id.ibtKneading, R.id.ibtMassage};

    //扫描蓝牙
    private void scanBle() {
        // With Bluetooth on, it shows scanning and starts a scan whose results reach scanResult.
        // Otherwise it offers to turn Bluetooth on, and the receiver's onOpened scans once the
        // adapter is on.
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
            showMsgDialog(R.string.get_permission_fail, R.string.open_ble, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BleScanner.getInstance(getApplicationContext()).openBle();
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Picks the target from each batch of results by address; when it is absent, the screen waits
     * for a later batch. The status text doubles as connection state: when it reads connecting or
     * connected, the scan is stopped instead of connecting twice. targetBleDevice is overwritten
     * in that case too.
     */
    @Override
    public void scanResult(Map<String, BleDevice> foundDevices) {
        targetBleDevice = foundDevices.get(macAddress);
        if (targetBleDevice == null) {
            LogUtil.d(TAG, "找不到指定设备 mac : " + macAddress);
            return;
        }
        if (tvConnStatus.getText().toString().equals(getString(R.string.connecting)) || tvConnStatus.getText().toString().equals(getString(R.string.connected))) {
            BleScanner.getInstance(getApplicationContext()).stopBleScan();
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvConnStatus.setText(R.string.connecting);
            }
        });
        LogUtil.e("scanResult", "开始连接");
        targetBleDevice.conn();
        targetBleDevice.getELCDeviceHandle().setBleConnListener(this);
        targetBleDevice.getELCDeviceHandle().setCallback(this);
    }

    /**
     * Resets the status to unconnected; no retry is scheduled here.
     */
    @Override
    public void scanFail(int errorCode) {
        progressBar.setVisibility(View.GONE);
        tvConnStatus.setText(R.string.un_connected);
        tvConnStatus.setBackgroundResource(R.drawable.conn_state_bg2);
        UIUtil.showToast(R.string.scan_fail);
    }

    /**
     * bleReceiver is null only when onCreate finished early because the address was missing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bleReceiver != null) {
            unregisterReceiver(bleReceiver);
        }
    }

    /**
     * Passes the intent's deviceName and logo through unchanged and turns off the transition
     * animation.
     */
    public void goMe(View view) {
        String deviceName = getIntent().getStringExtra("deviceName");
        String logo = getIntent().getStringExtra("logo");
        startActivity(new Intent(getActivity(), DeviceElcMeActivity.class).putExtra("deviceName", deviceName).putExtra("logo", logo));
        overridePendingTransition(0, 0);
    }

    /**
     * Serializes the model with Gson and posts it as a JSON body through the statistics module,
     * asynchronously. onMyFailure does nothing. A response closes any progress dialog and logs
     * whether the returned code is 0.
     */
    private void sendReport(final StatisticsModel model) {
        LogUtil.e("开始", new Gson().toJson(model));
        final RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), new Gson().toJson(model));
        NetHelper.getInstance().getNetModule(StatisticsModule.class).startReport(body).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyFailure(Throwable t) {

            }

            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();

                CommonModel commonModel = response.getInstance(CommonModel.class);
                if (commonModel.getCode() == 0) {
                    LogUtil.e("上报开始", "上报成功");
                } else {
                    LogUtil.e("上报开始", "上报失败");
                }
            }
        });
    }
}
