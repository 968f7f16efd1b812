/*
 * Shows a device's logo and name, links to an about page and runs a firmware update of the device
 * over Bluetooth LE through the OTA_Main library. A tap on the update card asks the server for the
 * latest version. If the server returns data, the method builds a fresh OTA_Main with all its
 * listeners, downloads up to two files one after another and keeps their paths in preferences
 * under "VibrationPath1" and "VibrationPath2". It then drops the app's own link to the device and
 * either starts the update or binds the BLE service, and the listener callbacks then handle
 * reconnecting, Flow 2 binary hand-off, progress and error dialogs. While the activity is paused
 * and notifications are allowed, progress and results go to notification id 1 instead of dialogs.
 * On success the files are deleted and the server is told; onDestroy stops every handler, timer
 * and listener.
 */
package com.dalnovio.android;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;

import com.talnevik.ota_library.Ble.BleServiceListener;
import com.talnevik.ota_library.OTA.ErrorReportListener;
import com.talnevik.ota_library.OTA.NotificationListener;
import com.talnevik.ota_library.OTA.OTA_Main;
import com.talnevik.ota_library.OTA.ProcedureListener;
import com.talnevik.ota_library.OTA.ServiceConnectionListener;
import com.talnevik.ota_library.OTA.TransferringDirectionListener;
import com.talnevik.ota_library.Tools.Log;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.dalnovio.android.ble.BleConnDevice;
import com.dalnovio.android.ble.BleDevice;
import com.dalnovio.android.dialog.DialogTools;
import com.dalnovio.android.dialog.ErrorDialog;
import com.dalnovio.android.listener.DownloadListener;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.DeviceModel;
import com.dalnovio.android.net.model.DeviceUpDataModel;
import com.dalnovio.android.net.module.DeviceUpDataModule;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.DownloadUtil;
import com.dalnovio.android.utils.FileTools;
import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.UIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceShakeMeActivity extends BaseAppCompatActivity implements View.OnClickListener {
    /**
     * Static, so it outlives a single activity instance; a new instance replaces it on each update
     * attempt in initDialog, and onDestroy stops it, detaches its six listeners and unbinds the
     * service.
     */
    private static OTA_Main ota_main;
    /**
     * Public static flag set to true by the Bluetooth-off checker when it turns the adapter back
     * on; initialVariables puts it back to false for each attempt.
     */
    public static boolean RecoverGatt = false;
    /**
     * When true, the next onDisconnected closes the GATT before anything else; onDisconnected
     * always sets it back to false.
     */
    private boolean isActiveDisconnect = false;
    /**
     * Set in onDestroy and checked by both timeout chains, so a late timer does not show a dialog
     * on a destroyed activity.
     */
    private boolean onDestroyed = false;
    /**
     * Only the first onConnected after initialVariables starts the 10-second service-discovery
     * watchdog; later reconnects skip it.
     */
    private boolean isFirstConnect = true;
    /**
     * Set from the watchdog's onTick and cleared in its onFinish; while it is true, onConnected
     * does not start a second watchdog.
     */
    private boolean serviceDiscoverCountDownFlag = false;
    private static String checkDeviceAddress = "";
    private boolean bleSwitchStatus = true;
    /**
     * Delay in milliseconds between connect attempts in the connection-timeout chain. With the
     * chain's limit of two attempts, the timeout dialog appears about 2 × 11000 = 22000 ms after
     * the service connects if no connection came up.
     */
    private long fstConnRetryCountdownTime = 11000;
    /**
     * Refreshed from the adapter's bonded devices on every onDisconnected, which then looks for
     * the target MAC in it.
     */
    public static Set<BluetoothDevice> pairedDevices;
    /**
     * False until the first disconnect. After that, onServiceConnected skips the timeout chain and
     * makes one direct connect call; onDestroy clears it again.
     */
    private boolean continueOnDisconnectedProcedure = false;
    /**
     * Set by the three severe error codes so that onDisconnected makes no reconnect attempt;
     * onConnected clears it.
     */
    private boolean remoteSevereErrorOccurred = false;
    private boolean progressCdFlag = true;
    /**
     * Set when the downloads finish and the update is started or the service binding begins. In
     * Flow 2, a "ready for BIN2" report starts the second file only when this is true; otherwise
     * the device is asked to re-run OTA.
     */
    private boolean startUpdatingFlag = false;
    /**
     * Seconds counted while the adapter is off during the procedure. At 30, 60, 90 and so on, the
     * checker asks the adapter to enable again; it returns to 0 once Bluetooth is back on.
     */
    private int timerCounter = 0;
    /**
     * Compared after the downloads finish, only to pick which log line to write.
     */
    private int OTAFlow2Status = OTA_Main.ENABLING_OTA_FUNCTION;
    /**
     * True while the reset-Bluetooth dialog is on screen; the once-a-second checker does nothing
     * while it is up, so it does not re-enable the adapter the user is being asked to reset.
     */
    private boolean btResetDialogPopped = false;
    /**
     * Each of these three counters is 0 when its severe-error dialog is not showing; it goes up
     * when the dialog is shown and down in its onDismiss, so each severe code has at most one
     * dialog open at a time.
     */
    private int severeDialog01Popped = 0;
    private int severeDialog02Popped = 0;
    private int severeDialog03Popped = 0;
    Handler fstConnHandler = new Handler();
    /**
     * Set on the first disconnect of a spell, which also resets the disconnect seconds counter;
     * cleared on connect and when the reset-Bluetooth prompt is shown.
     */
    private boolean startCountDownFlag = false;
    /**
     * contentIntent opens DeviceShakeActivity with extra "up" = "finish" and is used for the
     * success notification; currentPend reopens this activity and is used for progress and failure
     * notifications.
     */
    private PendingIntent contentIntent, currentPend;
    private NotificationCompat.Builder builder;
    private NotificationManager manager;
    private Intent notificationIntent, currentIntent;
    /**
     * Which of the two Flow 2 binaries is being written (1 or 2); it is shown as "(n/2)" in the
     * progress notification title.
     */
    private int upIndex = 0;

    /**
     * The app's own connection object for this MAC, looked up in init; it may be null, and it is
     * disconnected right before the OTA procedure starts.
     */
    BleDevice targetDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_shake_me);
        init();
    }

    /**
     * Reads the "logo", "deviceName" and "macAddress" extras from the launching intent. The MAC is
     * used later for every connect call and both server requests.
     */
    private void init() {
        setTitle(getString(R.string.title_me));
        imgLogo = findViewById(R.id.imgLogo);
        tvDeviceName = findViewById(R.id.tvDeviceName);
        cardAboutWe = findViewById(R.id.cardAboutWe);
        cardHardwareUp = findViewById(R.id.cardHardwareUp);
        lineAnmo = findViewById(R.id.lineAnmo);
        lineAnmo.setOnClickListener(this);
        cardAboutWe.setOnClickListener(this);
        cardHardwareUp.setOnClickListener(this);
        AndroidUtil.setImageView(this, imgLogo, getIntent().getStringExtra("logo"));
        tvDeviceName.setText(getIntent().getStringExtra("deviceName"));
        macAddress = getIntent().getStringExtra("macAddress");
        // May return null when no connection for this MAC is registered; the download finish step
        // checks for that before disconnecting.
        targetDevice = BleConnDevice.getInstance().getDevice(macAddress);
    }

    @Override
    public void onBackPressed() {
        // Closes the screen with no transition animation; the connection-timeout dialog also ends
        // here through getActivity().onBackPressed().
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lineAnmo:
                finish();
                overridePendingTransition(0, 0);
                break;
            case R.id.cardAboutWe:
                startActivity(new Intent(getActivity(), AboutDeviceActivity.class));
                break;
            case R.id.cardHardwareUp:
                // Shows a progress dialog while the server request runs; getDeviceVersionLatest
                // dismisses it in both its response and failure callbacks.
                showProgressDialog(getString(R.string.check_device_update), false);
                getDeviceVersionLatest();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back in the foreground, so results go to dialogs again; the next progress update also
        // cancels any progress notification.
        pauseUpdating = false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Teardown order: mark destroyed first so pending timeout chains stop, then clear handlers
        // and timers, then notifications, then the OTA procedure, and last the wake lock.
        super.onDestroy();

        Log.e(TAG, "[[[[onDestroy()]]]]");

        onDestroyed = true;
        // Stops the self-reposting disconnect counter runnable posted on this handler.
        timerTaskHandler.removeCallbacksAndMessages(null);
        onConnectedRemovingThreads();
        continueOnDisconnectedProcedure = false;
        onDestroyRemovingAllThread();

        //Stop all the notifications from the notification listener.
        if (manager != null) manager.cancelAll();

        //Stop OTA procedure.
        if (ota_main != null) {
            ota_main.StopUpdateProcedure();

            //Remove the listeners of the procedure, they are no longer usable.
            ota_main.setBleServiceListener(null);
            ota_main.setErrorReportListener(null);
            ota_main.setOTAMainProcedureListener(null);
            ota_main.setServiceConnectionListener(null);
            ota_main.setTransferringDirectionListener(null);
            ota_main.setNotificationListener(null);

            if (ota_main.isServiceConnected()) {
                //Unbind ble service from OTA_main.
                ota_main.getBleManager().setConnectionState(0);
                ota_main.unBindBleService();
            }
        }

        //Release wakeLock
        if (wl != null) wl.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseUpdating = true;
    }

    public void bindBleService() {
        // Requires initDialog to have created ota_main. When the service connects,
        // serviceConnectionListener.onServiceConnected starts the connect sequence.
        ota_main.bindBleService();
    }

    /**
     * Imports the downloaded file whose path is stored in preferences for slot 1 or slot 2; any
     * other file number imports nothing. onRemoteDeviceInformationChecked calls it for both slots
     * before it acts on the device state.
     */
    private void initialChooseFileBtnText(int Flow, int file_Number) {
        Log.e(TAG, "initialChooseFileBtnText(" + file_Number + ")");

        String filePath = Environment.getExternalStorageDirectory() + "/DownloadFile" ;

        if (file_Number == 1) {
            File file = new File(AndroidUtil.getSPString("VibrationPath1"));
            ota_main.importFile(file, 1);
        } else if (file_Number == 2) {
            File file = new File(AndroidUtil.getSPString("VibrationPath2"));
            ota_main.importFile(file, 2);
        }
    }

    /**
     * Full stop of everything timed, used only by onDestroy: the three handlers, the same timers
     * onConnectedRemovingThreads cancels, and the java.util Timer and its task.
     */
    private void onDestroyRemovingAllThread() {
        hTimeoutChecker.removeCallbacksAndMessages(null);
        hBleSwitchChecker.removeCallbacksAndMessages(null);
        fstConnHandler.removeCallbacksAndMessages(null);
        // The connection-timeout runnable reposts itself on connectHandler, so clearing this
        // handler is what stops its pending runs; the interrupt below only drops the thread
        // reference.
        connectHandler.removeCallbacksAndMessages(null);
        if (firstScanAndReconnect != null) {
            firstScanAndReconnect.cancel();
            firstScanAndReconnect = null;
        }
        if (secondScanAndReconnect != null) {
            secondScanAndReconnect.cancel();
            secondScanAndReconnect = null;
        }
        if (discoverServiceCountDown != null) {
            discoverServiceCountDown.cancel();
            discoverServiceCountDown = null;
        }
        if (connectionTimeoutCountDown != null) {
            connectionTimeoutCountDown.interrupt();
            connectionTimeoutCountDown = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Cancels the reconnect and discovery countdowns and drops the timeout thread. onConnected
     * runs this before it creates a fresh discovery watchdog, so at most one watchdog instance is
     * kept.
     */
    private void onConnectedRemovingThreads() {
        if (firstScanAndReconnect != null) {
            firstScanAndReconnect.cancel();
            firstScanAndReconnect = null;
        }
        if (secondScanAndReconnect != null) {
            secondScanAndReconnect.cancel();
            secondScanAndReconnect = null;
        }
        if (discoverServiceCountDown != null) {
            discoverServiceCountDown.cancel();
            discoverServiceCountDown = null;
        }
        if (connectionTimeoutCountDown != null) {
            connectionTimeoutCountDown.interrupt();
            connectionTimeoutCountDown = null;
        }
    }

    /*************************initialization*********************************/
    private void initialVariables() {
        onDestroyed = false;
        isFirstConnect = true;
        serviceDiscoverCountDownFlag = false;
        checkDeviceAddress = "";
        timerCounter = 0;
        bleSwitchStatus = true;
        RecoverGatt = false;
        pauseUpdating = false;
        firstScanAndReconnect = null;
        secondScanAndReconnect = null;
    }

    /**
     * Asks the user to reset Bluetooth, by notification when paused with notifications allowed,
     * otherwise by dialog. If the dialog is dismissed while the adapter is on, the adapter is
     * disabled. The once-a-second checker then sees it off and enables it again (RecoverGatt =
     * true). On the next tick after the adapter is back on, it unbinds, waits 5 s and rebinds the
     * service.
     */
    private void PopTheResetBlutoothDialog() {
        Log.e(TAG, "PopTheResetBlutoothDialog()");
        if (procedureEndDialog != null) {
            // In notification mode an open procedure-end dialog is kept, because the user is not
            // looking at the screen; it is dropped only when the screen is in the foreground.
            if (pauseUpdating && manager.areNotificationsEnabled()) {
            } else {
                procedureEndDialog.dismiss();
                procedureEndDialog = null;
            }
        }
        // Stops the disconnect seconds display; the next onDisconnected starts counting again from
        // 0.
        startCountDownFlag = false;
        if (pauseUpdating && manager.areNotificationsEnabled()) {
            builder.setContentTitle(getResources().getText(R.string.bt_reset_notifying_title))
                    .setContentText(getResources().getText(R.string.bt_reset_notifying));
            Notification notification = builder.build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            builder.setContentIntent(currentPend);
            // Uses id 1, the same id as the progress and result notifications, so this notice
            // replaces the progress bar in the shade.
            manager.notify(1, notification);
        } else {
            // Set before the dialog is shown and cleared in onDismiss, so the Bluetooth-off
            // checker stays idle for as long as the dialog is open.
            btResetDialogPopped = true;
            ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
                @Override
                public void onDismiss() {
                    btResetDialogPopped = false;
                    if (ota_main.getBleManager().getBluetoothAdapter().isEnabled()) {
                        Log.e(TAG, "Disable bluetooth");
                        ota_main.getBleManager().getBluetoothAdapter().disable();
                    }
                }
            }, R.string.reset_bt_notification, false)
                    .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
        }
    }

    /**
     * Builds the two PendingIntents and a notification builder on channel "1". On Android O and
     * later the channel is created only if it does not exist yet, with lights, vibration and sound
     * turned off, so progress updates are silent.
     */
    private void initialNotification() {
        manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationIntent = new Intent(getActivity(), DeviceShakeActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("up", "finish");
        // FLAG_UPDATE_CURRENT makes a later call for the same intent refresh the extras of the
        // existing PendingIntent instead of keeping the old ones.
        contentIntent = PendingIntent.getActivity(getActivity(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        currentIntent = new Intent(getActivity(), DeviceShakeMeActivity.class);
        currentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        currentPend = PendingIntent.getActivity(getActivity(), 0, currentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder = new NotificationCompat.Builder(this, "1");
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (manager.getNotificationChannel("1") == null) {
                NotificationChannel mChannel = new NotificationChannel("1", "CN-temp", NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.enableLights(false);
                mChannel.enableVibration(false);
                mChannel.setSound(null, null);
                manager.createNotificationChannel(mChannel);
            }
        }
    }

    /**
     * Prepares one update attempt: a new OTA_Main, a screen wake lock, the Bluetooth-off checker,
     * the listeners, speed mode 1, fresh flags, notification support and the non-cancelable
     * progress dialog. getDeviceVersionLatest calls it only after the server reports a newer
     * version.
     */
    private void initDialog() {
        ota_main = new OTA_Main(getActivity());
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // A new try (after a failed one) lets the last try's wake lock go and keeps one checker.
        if (wl != null) wl.release();
        // Acquired with no timeout, so the lock is held until the next attempt releases it here or
        // onDestroy releases it.
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        wl.acquire();

        // Removing before posting keeps one chain of the once-a-second checker, even when a later
        // attempt calls initDialog again.
        hBleSwitchChecker.removeCallbacks(rBleSwitchChecker);
        hBleSwitchChecker.postDelayed(rBleSwitchChecker, 1000);
        recordDataTransferred = new ArrayList<byte[]>();

        //create a new procedure
        ota_main.newProcedure();

        //Set each of the listeners into OTA_main.
        ota_main.setBleServiceListener(bleServiceListener);
        ota_main.setErrorReportListener(errorReportListener);
        ota_main.setOTAMainProcedureListener(procedureListener);
        ota_main.setServiceConnectionListener(serviceConnectionListener);
        ota_main.setTransferringDirectionListener(transferringDirectionListener);
        ota_main.setNotificationListener(notificationListener);

        //define the speed mode
        ota_main.SpeedModeSetting(1);

        //initialize variable
        initialVariables();

        //initialize notification related functions
        initialNotification();

        DialogTools dialogTools = new DialogTools();
        dialogTools.ShowDialog(this, R.layout.dialog_device_up, Gravity.CENTER);
        View view = dialogTools.getDialogView();
        dialog = dialogTools.getDialog();
        // The dialog cannot be dismissed by back or by a tap outside; it is closed in code on
        // success, on download failure and on a critically low battery.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        pgbProgress = view.findViewById(R.id.progress); //进度条
        tvStatusBar = view.findViewById(R.id.tvPrompt);
    }

    /**
     * Queries the latest firmware for this MAC and device type. A response with code 0 and data
     * starts the attempt. Code 0 without data shows a "latest version" toast. Any other code, or a
     * failure, only dismisses the progress dialog.
     */
    private void getDeviceVersionLatest() {
        NetHelper.getInstance().getNetModule(DeviceUpDataModule.class)
                .getDeviceVersionLatest("1.0", DeviceModel.DT_Shake, macAddress)
                .enqueue(new MyCallBack<String>(TAG) {
                    @Override
                    public void onMyResponse(MyResponse<String> response) {
                        dismissProgressDialog();
                        DeviceUpDataModel model = response.getInstance(DeviceUpDataModel.class);
                        if (model.getCode() == 0) {
                            if (model.getDatas() != null) {
                                initDialog();
                                tableId = model.getDatas().getTableId();
                                // The server sends the file paths as one comma-separated string;
                                // for example "a.bin,b.bin" gives two entries, and the status
                                // reads the first-file text followed by "2)".
                                listPath = Arrays.asList(model.getDatas().getPath().split(","));
                                tvStatusBar.setText(getString(R.string.down_up_file, 1) + listPath.size() + ")");
                                pgbProgress.setMax(100);
                                pgbProgress.setVisibility(View.VISIBLE);
                                // downCounter is 0 here, because the last download of the previous
                                // attempt set it back to 0.
                                downloadFile(listPath.get(downCounter), downCounter);
                            } else {
                                UIUtil.showToast(getString(R.string.last_version));
                            }
                        }
                    }

                    @Override
                    public void onMyFailure(Throwable e) {
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Downloads one file with NetHelper.FILE_SCHEME in front of the server path. Each callback
     * switches to the UI thread before it touches views, and onFinish chains the next download or
     * starts the update.
     */
    private void downloadFile(String item, final int code) {
        DownloadUtil downloadUtil = new DownloadUtil();
        downloadUtil.downloadFile(this, NetHelper.FILE_SCHEME + item, code, new DownloadListener() {
            @Override
            public void onStart() {
                Log.e(TAG, "onStart: ");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onProgress(final int currentLength) {
                Log.e(TAG, "onLoading: " + currentLength);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The progress bar maximum is 100 during downloads; onProgressInit
                        // replaces it with the OTA size once transfer begins.
                        pgbProgress.setProgress(currentLength);
                    }
                });
            }

            @Override
            public void onFinish(final String localPath) {
                Log.e(TAG, "onFinish: " + localPath);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.e("下载", "下载完成");
                        // The slot is chosen by download index: index 0 goes to "VibrationPath1"
                        // and index 1 to "VibrationPath2", the same keys initialChooseFileBtnText
                        // and onProcedureFinished read.
                        if (downCounter == 0) {
                            AndroidUtil.putString("VibrationPath1", localPath);
                        } else if (downCounter == 1) {
                            AndroidUtil.putString("VibrationPath2", localPath);
                        }
                        downCounter++;
                        // A second file only when the server named one.
                        if (downCounter <= 1 && downCounter < listPath.size()) {
                            tvStatusBar.setText(getString(R.string.down_up_file, 2) + listPath.size() + ")");
                            pgbProgress.setMax(100);
                            downloadFile(listPath.get(downCounter), downCounter);
                        } else {
                            tvStatusBar.setText(getString(R.string.update_file_preparation));
                            pgbProgress.setProgress(0);
                            // Reset so that the next attempt starts its downloads at index 0.
                            downCounter = 0;
                            if (targetDevice != null) {
                                // Drops the app's own link to the device before the OTA library
                                // connects to the same MAC.
                                targetDevice.disConn();
                            }

                            if (ota_main.isServiceConnected()) {
                                // Only an already-bound service is started directly. Otherwise the
                                // flag is set first and binding runs the chain onServiceConnected,
                                // then connect, then onRemoteDeviceInformationChecked, which calls
                                // StartUpdate.
                                if (ota_main.StartUpdate()) {
                                    startUpdatingFlag = true;
                                    if (ota_main.getFlowType() == OTA_Main.FLOW_OTA_2) {
                                        if (OTAFlow2Status == OTA_Main.FLOW2_DEVICE_IS_READY_FOR_BIN1) {
                                            LogUtil.e(TAG, "loading Lib.bin");
                                        } else if (OTAFlow2Status == OTA_Main.FLOW2_DEVICE_IS_READY_FOR_BIN2) {
                                            LogUtil.e(TAG, "第一个文件done，loading App.bin");
                                        }
                                    }
                                }
                            } else {
                                startUpdatingFlag = true;
                                bindBleService();
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(final String erroInfo) {
                Log.e(TAG, "onFailure: " + erroInfo);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed download closes the update dialog and shows the error text as a
                        // toast; downCounter and the wake lock are left as they are.
                        if (dialog != null) dialog.dismiss();
                        Toast.makeText(DeviceShakeMeActivity.this, erroInfo, Toast.LENGTH_SHORT).show();
                    }
                });
            }

        });
    }

    /**
     * Tells the server that the update for this MAC and the tableId from the version response has
     * finished; both response callbacks do nothing.
     */
    private void upFinish() {
        NetHelper.getInstance().getNetModule(DeviceUpDataModule.class)
                .setDeviceVersionCallback(macAddress, tableId)
                .enqueue(new MyCallBack<String>(TAG) {
                    @Override
                    public void onMyResponse(MyResponse<String> response) {

                    }

                    @Override
                    public void onMyFailure(Throwable e) {

                    }
                });
    }

    /*************************timertask**************************************/
    Handler hTimeoutChecker = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    connectionTimeoutDialog = ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
                        @Override
                        public void onDismiss() {
                            getActivity().onBackPressed();
                        }
                    }, R.string.connection_timeout, false);
                    connectionTimeoutDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    break;
                case 2:
                    serviceDiscoveryTimeoutDialog = ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
                        @Override
                        public void onDismiss() {
                        }
                    }, R.string.service_discovering_timeout, true);
                    serviceDiscoveryTimeoutDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private TimerTask timerTask;
    private Timer timer;

    Handler hBleSwitchChecker = new Handler();
    /**
     * Runs once a second from initDialog until onDestroy, and acts only while the OTA service is
     * bound. If the adapter is off and no reset dialog is open, it forces state 0, shows the
     * seconds and asks the adapter to enable, on the first pass and again every 30 s. When the
     * adapter is on again after that, it rebinds the service.
     */
    Runnable rBleSwitchChecker = new Runnable() {
        @Override
        public void run() {
            if (ota_main.isServiceConnected()) {
                if (!ota_main.getBleManager().getBluetoothAdapter().isEnabled()) {
                    Log.e(TAG, "Bluetooth disabled, waiting: " + timerCounter);
                    if (!btResetDialogPopped) {
                        ota_main.getBleManager().setConnectionState(0);
                        tvStatusBar.setText(getString(R.string.bluetooth_shut_down) + timerCounter + "s)");
                        // The timerCounter > 0 test skips the first pass. A count of 30 gives 30 %
                        // 30 = 0, so enable is requested again at 30, 60, 90 and so on.
                        if (timerCounter > 0 && timerCounter % 30 == 0) {
                            Log.e(TAG, "Waiting too long time, enable again.");
                            ota_main.getBleManager().getBluetoothAdapter().enable();
                        }
                        //Bluetooth off during procedure, reset Bluetooth adapter.
                        if (bleSwitchStatus) {
                            Log.e(TAG, "bluetooth OFF, trying to recover it.");
                            RecoverGatt = true;
                            bleSwitchStatus = false;
                            //Reset Bluetooth adapter after closing.
                            ota_main.getBleManager().getBluetoothAdapter().enable();
                        }
                        timerCounter++;
                    }
                } else {
                    if (!bleSwitchStatus) {
                        Log.e(TAG, "bluetooth ON");
                        timerCounter = 0;
                        bleSwitchStatus = true;
                        // The 5-second wait runs on a separate thread so the main thread does not
                        // block. Rebinding then runs onServiceConnected again, which, after a
                        // disconnect, makes a direct connect call.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ota_main.unBindBleService();
                                try {
                                    Thread.sleep(5000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                bindBleService();
                            }
                        }).start();
                    }
                }
            }
            // Reposted at the end of every run, whatever branch was taken, so the checker keeps
            // polling until onDestroy removes it.
            hBleSwitchChecker.postDelayed(this, 1000);
        }
    };

    /**
     * Number of connect attempts made by the current timeout chain; onServiceConnected resets it
     * to 0 before each new chain.
     */
    int connectionTimeoutCountDownCounter = 0;
    private Thread connectionTimeoutCountDown;

    Handler connectHandler = new Handler();
    private ServiceConnectionListener serviceConnectionListener = new ServiceConnectionListener() {
        @Override
        public void onServiceConnected() {
            Log.e(TAG, "onServiceConnected()");
            Log.e(TAG, "continueOnDisconnectedProcedure: " + continueOnDisconnectedProcedure);
            if (!continueOnDisconnectedProcedure) {
                // Helper thread that only posts message 1 to hTimeoutChecker; the chain starts it
                // at most once, when the attempts have run out.
                final Thread mthread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        msg.what = 1;
                        hTimeoutChecker.sendMessage(msg);
                    }
                });
                connectionTimeoutCountDownCounter = 0;

                // The Thread object is posted as a Runnable, so its run method executes on the
                // main thread. Inside it, this refers to the inner Runnable, which is what
                // postDelayed reposts. Trace: at count 0 it connects and schedules a retry 11 s
                // later. At count 1 it connects again, shows "(1)" and schedules once more. At
                // count 2, if the state is still not 2, it starts the timeout message thread.
                connectionTimeoutCountDown = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (connectionTimeoutCountDownCounter < 2) {
                                Log.e(TAG, "counter: " + connectionTimeoutCountDownCounter);
                                Log.e(TAG, "ota_main.getBleManager().getConnectionState() : " + ota_main.getBleManager().getConnectionState());
                                // Connection state 2 ends the chain with no further attempts and
                                // no dialog.
                                if (ota_main.getBleManager().getConnectionState() == 2) {
                                    return;
                                } else {
                                    ota_main.getBleManager().connect(getActivity(), macAddress);
                                    if (connectionTimeoutCountDownCounter > 0) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tvStatusBar.setText(getString(R.string.disconnected) + "(" + connectionTimeoutCountDownCounter + ")");
                                            }
                                        });
                                    }
                                    connectionTimeoutCountDownCounter++;
                                    connectHandler.postDelayed(this, fstConnRetryCountdownTime);
                                }
                            } else if (connectionTimeoutCountDownCounter >= 2) {
                                if (ota_main.getBleManager().getConnectionState() == 2) {
                                    return;
                                } else {
                                    if (!onDestroyed) {
                                        mthread.start();
                                    } else {
                                        Log.e(TAG, "UpdatedFragment has destroyed.");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                connectHandler.post(connectionTimeoutCountDown);
            } else {
                ota_main.getBleManager().connect(getActivity(), macAddress);
            }
        }

        @Override
        public void onServiceDisconnected() {

        }
    };

    private TransferringDirectionListener transferringDirectionListener = new TransferringDirectionListener() {
        @Override
        public void PacketTransferring(int record) {
        }
    };

    ErrorDialog connectionTimeoutDialog;
    private ErrorDialog severeErrorDialog01, severeErrorDialog02, severeErrorDialog03;
    Dialog dialog;
    List<byte[]> recordDataTransferred;
    private ErrorReportListener errorReportListener = new ErrorReportListener() {
        // Runs on the UI thread. Some codes first show the library's own message, others show a
        // single dialog for one of three severe codes, and a last switch maps the remaining codes
        // to string resources. Codes that map to 0, or that no switch lists, show nothing.
        @Override
        public void ErrorReport(int errorCode, String TypeChecker) {
            Log.e(TAG, "ErrorReport(" + errorCode + "," + TypeChecker + ")");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // These three codes show the library's message with the dialog flag true; the
                    // next two codes use false. A null message shows nothing.
                    if (errorCode == OTA_Main.WRONG_PROCEDURE_DETECTED ||
                            errorCode == OTA_Main.CHECKSUM_ERROR ||
                            errorCode == OTA_Main.PRESERVE_DATA_PROGRESS_UPDATE) {
                        if (TypeChecker != null) {
                            ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
                                @Override
                                public void onDismiss() {
                                }
                            }, TypeChecker, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        }
                    } else if (errorCode == OTA_Main.PRESERVE_DATA_HAS_BEEN_ELIMINATED ||
                            errorCode == OTA_Main.PRESERVE_DATA_ADDRESS_INVALID) {
                        if (TypeChecker != null) {
                            ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
                                @Override
                                public void onDismiss() {
                                }
                            }, TypeChecker, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        }
                    }
                    int mErrorMessage = 0;
                    switch (errorCode) {
                        case OTA_Main.THE_BATTERY_CHARGE_IS_CRITICALLY_LOW_LEVEL:
                            // A critically low battery closes the update dialog as well as
                            // flagging a severe error, so no reconnect is tried after the next
                            // disconnect.
                            if (dialog != null) dialog.dismiss();
                            remoteSevereErrorOccurred = true;
                            // The dialog is rebuilt only when the library gives a message text.
                            if (TypeChecker != null)
                                severeErrorDialog01 = ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
                                    @Override
                                    public void onDismiss() {
                                        severeDialog01Popped--;
                                    }
                                }, TypeChecker, false);

                            // The counter gate keeps repeated reports of the same code from
                            // stacking dialogs; dismissing the dialog lowers the counter and, for
                            // the two address and format codes, makes a fresh connect call.
                            if (severeDialog01Popped == 0) {
                                severeDialog01Popped++;
                                severeErrorDialog01.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                            }
                            break;
                        case OTA_Main.SEVERE_ERROR_START_ADDRESS_MISMATCH:
                            remoteSevereErrorOccurred = true;
                            if (TypeChecker != null)
                                severeErrorDialog02 = ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
                                    @Override
                                    public void onDismiss() {
                                        severeDialog02Popped--;
                                        ota_main.getBleManager().connect(getActivity(), macAddress);
                                    }
                                }, TypeChecker, false);

                            if (severeDialog02Popped == 0) {
                                severeDialog02Popped++;
                                severeErrorDialog02.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                            }
                            break;
                        case OTA_Main.SEVERE_UNKNOWN_WRITING_DATA_FORMAT_OR_MISS_ADDRESS:
                            remoteSevereErrorOccurred = true;
                            if (TypeChecker != null)
                                severeErrorDialog03 = ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
                                    @Override
                                    public void onDismiss() {
                                        severeDialog03Popped--;
                                        ota_main.getBleManager().connect(getActivity(), macAddress);
                                    }
                                }, TypeChecker, false);

                            if (severeDialog03Popped == 0) {
                                severeDialog03Popped++;
                                severeErrorDialog03.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                            }
                            break;
                    }
                    switch (errorCode) {
                        case OTA_Main.BOTH_SERVICES_EXIST:
                            mErrorMessage = R.string.both_ota_service_exist;
                            break;
                        case OTA_Main.DESCRIPTOR_OTA_DATA_NOT_EXIST:
                            mErrorMessage = R.string.descriptor_ota_data_not_found;
                            break;
                        case OTA_Main.DESCRIPTOR_OTA_CMD_NOT_EXIST:
                            mErrorMessage = R.string.descriptor_ota_cmd_not_found;
                            break;
                        case OTA_Main.SERVICE_NOT_FOUND:
                            mErrorMessage = R.string.service_error_uuid;
                            break;
                        case OTA_Main.CHARACTERISTIC_RESPONSE_NOT_FOUND:
                            mErrorMessage = R.string.resp_error_uuid;
                            break;
                        case OTA_Main.CHARACTERISTIC_RESPONSE_PROPERTY_NOT_FOUND:
                            mErrorMessage = R.string.resp_error_property;
                            break;
                        case OTA_Main.CHARACTERISTIC_WRITE_NOT_FOUND:
                            mErrorMessage = R.string.write_error_uuid;
                            break;
                        case OTA_Main.CHARACTERISTIC_WRITE_PROPERTY_NOT_FOUND:
                            mErrorMessage = R.string.write_error_property;
                            break;
                        case OTA_Main.DEVICE_FILE_INCORRECT:
                            mErrorMessage = R.string.error_device_file_incorrect;
                            break;
                        case OTA_Main.CODE_TYPE_INCORRECT:
                            mErrorMessage = R.string.error_code_type;
                            break;
                        case OTA_Main.CODE_SIZE_INCORRECT:
                            mErrorMessage = R.string.error_code_size;
                            break;
                        case OTA_Main.FILE_NO_HEADER:
                            mErrorMessage = R.string.error_no_header;
                            break;
                        case OTA_Main.FILE_IS_NOT_YET_CHOSEN:
                            mErrorMessage = R.string.select_file;
                            break;
                        case OTA_Main.SLOW_MODE_CHANGE:
                            mErrorMessage = 0;
                            // A slow-mode change is handled by re-applying speed mode 1, the same
                            // mode initDialog sets, with no dialog.
                            ota_main.SpeedModeSetting(1);
                            break;
                        case OTA_Main.INCORRECT_DATA_LENGTH:
                            mErrorMessage = R.string.error_incorrect_data_length;
                            break;
                        case OTA_Main.FLOW2_IGNORE_PROCEDURE_CHANGED:
                            mErrorMessage = 0;
                            LogUtil.e(TAG, "最后app.bin应用程序-更新已中止，过程将从此开始。");
                            // In this case the update is restarted, so the procedure begins again
                            // from the start.
                            ota_main.StartUpdate();
                            break;
                        case OTA_Main.ERROR_START_ADDRESS_MISMATCH:
                            mErrorMessage = R.string.start_address_mismatch;
                            break;
                        case OTA_Main.ERROR_UNKNOWN_DATA_FORMAT:
                            mErrorMessage = R.string.error_unknown_data_format;
                            break;
                        case OTA_Main.ERROR_TERMINATE_PROCEDURE_UNSUCCESSFULLY:
                            mErrorMessage = R.string.error_terminate_unsuccessfully;
                            break;
                        case OTA_Main.ERROR_NO_VERSION_VALUE_FOUND:
                            mErrorMessage = R.string.error_no_version_found;
                            break;
                        case OTA_Main.ERROR_PROCEDURE_NOT_COMPLETE:
                            mErrorMessage = R.string.error_procedure_not_complete;
                            break;
                        case OTA_Main.NOT_MATCH_CUSTOMER_VERSION:
                            mErrorMessage = R.string.error_match_customer;
                            break;
                        case OTA_Main.NOT_MATCH_PRODUCT_VERSION:
                            mErrorMessage = R.string.error_match_product;
                            break;
                        case OTA_Main.NOT_MATCH_FIRMWARE_VERSION:
                            mErrorMessage = R.string.error_match_firmware;
                            break;
                        case OTA_Main.IGNORE_RESET_CONNECTION_INTERVAL:
                            mErrorMessage = 0;
                            Log.e(TAG, "IGNORE_RESET_CONNECTION_INTERVAL");
                            break;
                        case OTA_Main.DEVICE_DOESNT_CHANGE_STATUS:
                            mErrorMessage = R.string.update_incompletely;
                            break;
                        default:
                            break;
                    }
                    // Only codes mapped to a non-zero string resource reach the user here; the
                    // codes handled silently above keep 0.
                    if (mErrorMessage != 0)
                        ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
                            @Override
                            public void onDismiss() {
                            }
                        }, mErrorMessage, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                }
            });
        }
    };

    /**
     * True between onPause and onResume. Together with areNotificationsEnabled(), it decides
     * whether results go to notification id 1 or to dialogs and the status line.
     */
    private boolean pauseUpdating = false;
    private ProcedureListener procedureListener = new ProcedureListener() {
        @Override
        public void onOTAModeChoosing() {
            Log.e(TAG, "onOTAModeChoosing()");
            // Procedure 0 is chosen automatically, with no user prompt.
            ota_main.ProcedureChoose(0);
        }

        @Override
        public void onProgressInit(final int Max) {
            Log.e(TAG, "onProgressInit(" + Max + ")");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Initialize the max value of progress bar and set to 0.
                    pgbProgress.setProgress(0);
                    pgbProgress.setMax(Max);
                }
            });
        }

        // Only Flow 2 is handled. Both downloaded files are imported on every report, and then the
        // device's reported state decides the step. For BIN1 the first file is started. For BIN2
        // the second file is started if this attempt began the update; otherwise a re-OTA is
        // requested. Completion is only logged.
        @Override
        public void onRemoteDeviceInformationChecked(int OTAFlow, int CheckStatus, BluetoothGattService OTAService) {
            Log.e(TAG, "onRemoteDeviceInformationChecked(" + OTAFlow + ", " + CheckStatus + ")");

            if (OTAFlow == 2) {
                initialChooseFileBtnText(OTAFlow, 1);
                initialChooseFileBtnText(OTAFlow, 2);
                if (CheckStatus == OTA_Main.ENABLING_OTA_FUNCTION) {
                    //OTA function is still being enabled, nothing to do yet.
                } else if (CheckStatus == OTA_Main.FLOW2_DEVICE_IS_READY_FOR_BIN1) {
                    //This is the first binary file.
                    upIndex = 1;
                    tvStatusBar.setText(getString(R.string.update_device, 1));
                    LogUtil.e(TAG, "loading Lib.bin");
                    ota_main.StartUpdate();
                } else if (CheckStatus == OTA_Main.FLOW2_DEVICE_IS_READY_FOR_BIN2) {
                    if (startUpdatingFlag) {
                        upIndex = 2;
                        tvStatusBar.setText(getString(R.string.update_device, 2));
                        LogUtil.e(TAG, "loading App.bin");
                        ota_main.StartUpdate();
                    } else {
                        ota_main.reOTARequest();
                        Log.e(TAG, "Process re-ota");
                    }
                } else if (CheckStatus == OTA_Main.UPDATE_IS_COMPLETE) {
                    LogUtil.e(TAG, "done");
                }
            }
        }

        // On the UI thread, it moves the dialog's bar and either updates the notification or
        // clears it. For example, Progress 512 of max 2048 gives (int)(0.25 × 100) = 25, so the
        // notification shows "25%" and the title ends "(1/2)" while the first binary is being
        // written.
        @Override
        public void onProgressUpdate(final double Progress, final double max) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pgbProgress.setProgress((int) Progress); //进度查看

                    if (pauseUpdating && manager.areNotificationsEnabled()) {
                        String info = (int) (Progress / max * 100) + "%";
                        builder.setProgress((int) max, (int) Progress, false).setContentText(info);
                        builder.setContentTitle(getString(R.string.notification_title) + "（" + upIndex + "/2）");
                        builder.setContentIntent(currentPend);
                        manager.notify(1, builder.build());
                    } else {
                        // In the foreground, any progress notification left from a pause is
                        // removed, so the dialog is the only progress display.
                        manager.cancelAll();
                    }
                }
            });

        }

        @Override
        public void FeatureSupported(int Feature) {
            Log.e(TAG, "FeatureSupported(" + Feature + ")");
            if (Feature == OTA_Main.FEATURE_TYPE_FLOW_SELECT) {
                ota_main.selectFlow(OTA_Main.FLOW_OTA_2);
            }
        }

        @Override
        public void onProcedureFinished(final boolean success) {
            Log.e(TAG, "onProcedureFinished(" + success + ")");
            if (success) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ota_main.getBleManager().close();
                        File file = new File(AndroidUtil.getSPString("VibrationPath1"));
                        File file2 = new File(AndroidUtil.getSPString("VibrationPath2"));
                        if (FileTools.isFileExists(file)) {
                            //删除文件
                            if (file.delete()) {
                                LogUtil.e("删除", "文件删除成");
                            }
                        }
                        if (FileTools.isFileExists(file2)) {
                            //删除文件
                            if (file2.delete()) {
                                LogUtil.e("删除", "文件删除成");
                            }
                        }
                        upFinish();
                        if (dialog != null) dialog.dismiss();
                        if (pauseUpdating && manager.areNotificationsEnabled()) {
                            builder.setContentTitle(getResources().getText(R.string.notification_title))
                                    .setContentText(getResources().getText(R.string.update_successfully))
                                    .setContentIntent(contentIntent);
                            Notification pushNotification = builder.build();
                            // The vibration pattern waits 0 ms, vibrates 1000 ms, pauses 1000 ms
                            // and vibrates 1000 ms again; the LED blinks green, 1000 ms on and
                            // 1000 ms off.
                            pushNotification.vibrate = new long[]{0, 1000, 1000, 1000};
                            pushNotification.ledARGB = Color.GREEN;
                            pushNotification.ledOnMS = 1000;
                            pushNotification.ledOffMS = 1000;
                            pushNotification.flags = Notification.FLAG_SHOW_LIGHTS;
                            pushNotification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                            pushNotification.defaults = Notification.DEFAULT_ALL;
                            pushNotification.flags = Notification.FLAG_AUTO_CANCEL;
                            manager.notify(1, pushNotification);
                        } else {
                            ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
                                @Override
                                public void onDismiss() {
                                    // RESULT_OK is set before finish, so the activity that started
                                    // this screen learns that the update succeeded.
                                    setResult(RESULT_OK);
                                    finish(); //结束升级
                                    overridePendingTransition(0, 0);
                                }
                            }, R.string.update_successfully, false)
                                    .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        }
                    }
                });
            } else {
                Log.e(TAG, "After update, if the version doesn't match, that means update failed.");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pauseUpdating && manager.areNotificationsEnabled()) {
                            builder.setContentTitle(getResources().getText(R.string.notification_title))
                                    .setContentText(getResources().getText(R.string.update_unsuccessfully))
                                    .setContentIntent(currentPend);
                            Notification notification = builder.build();
                            notification.flags = Notification.FLAG_AUTO_CANCEL;
                            manager.notify(1, notification);
                        } else {
                            ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
                                @Override
                                public void onDismiss() {
                                }
                            }, R.string.update_unsuccessfully, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        }
                    }
                });
            }

        }

        @Override
        public void onProcedureEnd() {
            Log.e(TAG, "onProcedureEnd()");
            // The status line is written only when the screen is the display channel, the same
            // test, negated, that the other callbacks use for notification mode.
            if (!pauseUpdating || !manager.areNotificationsEnabled()) {
                tvStatusBar.setText(R.string.procedure_end_message);
            }
        }
    };

    private ErrorDialog procedureEndDialog;
    ErrorDialog serviceDiscoveryTimeoutDialog;
    private NotificationListener notificationListener = new NotificationListener() {
        @Override
        public void ModifyTitle(CharSequence Title) {
            builder.setContentTitle(Title);
        }

        @Override
        public void SetAndShow(CharSequence title, CharSequence message) {
            // Posts the library's message on id 1 with contentIntent, so tapping it opens
            // DeviceShakeActivity with "up" = "finish".
            builder.setContentTitle(title).setContentText(message).setContentIntent(contentIntent);
            Notification pushNotification = builder.build();
            pushNotification.flags = Notification.FLAG_AUTO_CANCEL;
            manager.notify(1, pushNotification);
        }

        @Override
        public void SetProgress(String progress) {
            Log.e(TAG, "SetProgress(" + progress + ")");
        }
    };
    public CountDownTimer firstScanAndReconnect, secondScanAndReconnect, discoverServiceCountDown;
    private BleServiceListener bleServiceListener = new BleServiceListener() {
        @Override
        public void onConnected() {
            Log.e(TAG, "onConnected()");
            startCountDownFlag = false;
            remoteSevereErrorOccurred = false;
            // onConnected removes this chain from connectHandler, so a connection that comes up
            // between attempts stops the retries.
            connectHandler.removeCallbacksAndMessages(null);
            onConnectedRemovingThreads();
            if (connectionTimeoutDialog != null) connectionTimeoutDialog.dismiss();
            if (procedureEndDialog != null) {
                if (pauseUpdating && manager.areNotificationsEnabled()) {
                } else {
                    procedureEndDialog.dismiss();
                    procedureEndDialog = null;
                }
            }
            // A reconnect resets the bar to 0, so onDisconnected treats a following drop as
            // outside a transfer until progress arrives again.
            pgbProgress.setProgress(0);
            if (isFirstConnect) {
                final Thread mthread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        msg.what = 2;
                        hTimeoutChecker.sendMessage(msg);
                    }
                });
                if (!serviceDiscoverCountDownFlag) {
                    // Duration and tick interval are both 10000 ms; the real work is in onFinish,
                    // about 10 s after start.
                    discoverServiceCountDown = new CountDownTimer(10000, 10000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            serviceDiscoverCountDownFlag = true;
                        }

                        @Override
                        public void onFinish() {
                            if (ota_main.getBleManager().getGattState() != 0) {
                                if (!onDestroyed) {
                                    mthread.start();
                                } else {
                                    Log.e(TAG, "UpdatedFragment has destroyed.");
                                }
                            } else {
                                Log.e(TAG, "Discover successfully.");
                            }
                            serviceDiscoverCountDownFlag = false;
                        }
                    };
                    discoverServiceCountDown.start();
                }
                isFirstConnect = false;
            }
        }

        @Override
        public void onDisconnected() {
            Log.e(TAG, "onDisconnected()");
            if (isActiveDisconnect) ota_main.getBleManager().close();
            isActiveDisconnect = false;
            if (!startCountDownFlag) {
                startCountDownFlag = true;
                disconnectedCountDownTimer = 0;
            }
            if (pgbProgress.getProgress() > 0 && pgbProgress.getProgress() < pgbProgress.getMax()) {
                Log.e(TAG, "Unknown reason abort from the remote device, re-construct gatt object.");
                ota_main.getBleManager().close();
                tvStatusBar.setText("2131820754" + getResources().getString(R.string.update_unsuccessfully));
            } else {
                tvStatusBar.setText(R.string.disconnected);
            }
            // Reconnect logic: a bonded target in state 0 connects inside the loop. A target that
            // is not bonded, or is bonded but not in state 0, leaves canConnect false and connects
            // below, so each case makes exactly one connect call.
            if (!remoteSevereErrorOccurred) {
                boolean canConnect = false;
                pairedDevices = ota_main.getBluetoothAdapter().getBondedDevices();
                for (BluetoothDevice device : pairedDevices) {
                    if (macAddress.equals(device.getAddress())) {
                        Log.e(TAG, "Target device has been paired.");
                        if (ota_main.getBleManager().getConnectionState() == 0) {
                            ota_main.getBleManager().connect(getActivity(), macAddress);
                            canConnect = true;
                        }
                        break;
                    }
                }
                if (!canConnect) {
                    ota_main.getBleManager().connect(getActivity(), macAddress);
                }
            }

            // From now on, a rebinding of the service makes a direct connect call instead of
            // starting the timeout chain.
            continueOnDisconnectedProcedure = true;
        }

        @Override
        public void onServiceDiscovered() {
            Log.e(TAG, "onServiceDiscovered()");
            if (discoverServiceCountDown != null) {
                discoverServiceCountDown.cancel();
                discoverServiceCountDown = null;
            }
            if (serviceDiscoveryTimeoutDialog != null) {
                serviceDiscoveryTimeoutDialog.dismiss();
            }
        }

        @Override
        public void onDataAvailable(String characteristicUUID, String Type, String Status, byte[] value) {
        }
    };

    /**
     * Seconds since the current disconnect began; reset to 0 when startCountDownFlag is set in
     * onDisconnected.
     */
    private int disconnectedCountDownTimer = 0;
    /**
     * Posted on timerTaskHandler as a Runnable that reposts itself each second. While a disconnect
     * count runs, it shows the seconds and, at 30, 60, 90 and so on, prompts for a Bluetooth
     * reset. A count of 30 gives 30 % 30 = 0, which meets both tests.
     */
    Thread countDown = new Thread(new Runnable() {
        @Override
        public void run() {
            if (startCountDownFlag) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String str = getString(R.string.disconnected) + "(" + disconnectedCountDownTimer + "s)\n";
                        tvStatusBar.setText(str);
                    }
                });
                disconnectedCountDownTimer++;
                // PopTheResetBlutoothDialog clears startCountDownFlag, so counting stops until the
                // next onDisconnected starts it again from 0.
                if ((disconnectedCountDownTimer % 30 == 0) && (disconnectedCountDownTimer % 30 < 3))
                    PopTheResetBlutoothDialog();
            }
            // Reposted whether or not a count is running; onDestroy removes it with the handler's
            // other callbacks.
            timerTaskHandler.postDelayed(countDown, 1000);
        }
    });

    private Handler timerTaskHandler = new Handler();

    /**
     * Record id from the version response; upFinish sends it back with the MAC when the update
     * succeeds.
     */
    int tableId = 0;
    /**
     * Index into listPath of the file being downloaded, either 0 or 1; it also picks the
     * preference key for the saved path.
     */
    int downCounter = 0;
    /**
     * Server file paths split at commas; only the first two entries are ever downloaded.
     */
    List<String> listPath = new ArrayList<>();
    private String macAddress;
    private ImageView imgLogo;
    private TextView tvDeviceName, tvStatusBar;
    private NumberProgressBar pgbProgress;
    private LinearLayout lineAnmo;
    private CardView cardAboutWe, cardHardwareUp;
    /**
     * Screen-dim wake lock for one update attempt; initDialog releases any previous one before
     * taking a new one, and onDestroy releases it.
     */
    private PowerManager.WakeLock wl;
}
