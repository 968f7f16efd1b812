/*
 * Shows the signed-in user's bound BLE devices as a list and keeps each row's reachability and
 * battery state current from scan advertisements, rechecked once a second by runnable. Rows come
 * from a cached server reply at view creation, then from the server on every resume, pull, rename
 * or unbind. Edit mode opens a bottom popup for delete, rename and drag reordering, which is saved
 * as weights. Tapping a row connects by device type and opens that device's screen. Shake devices
 * first ask the server for firmware and may run a two-file OTA update through OTA_Main, whose
 * listeners report to a dialog, or to notifications while the fragment is paused.
 */
package com.dalnovio.android.ui.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.jpush.android.api.JPushInterface;

import com.talnevik.ota_library.Ble.BleServiceListener;
import com.talnevik.ota_library.OTA.ErrorReportListener;
import com.talnevik.ota_library.OTA.NotificationListener;
import com.talnevik.ota_library.OTA.OTA_Main;
import com.talnevik.ota_library.OTA.ProcedureListener;
import com.talnevik.ota_library.OTA.ServiceConnectionListener;
import com.talnevik.ota_library.OTA.TransferringDirectionListener;
import com.talnevik.ota_library.Tools.Log;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalnovio.android.BaseFragment;
import com.dalnovio.android.BrandProductInfosActivity;
import com.dalnovio.android.DeviceElcActivity;
import com.dalnovio.android.DeviceQBraActivity;
import com.dalnovio.android.DeviceQMeterActivity;
import com.dalnovio.android.DeviceShakeActivity;
import com.dalnovio.android.MainActivity;
import com.dalnovio.android.ProductDetailActivity;
import com.dalnovio.android.R;
import com.dalnovio.android.ScanActivity;
import com.dalnovio.android.ble.BaseBleHandle;
import com.dalnovio.android.ble.BleConnDevice;
import com.dalnovio.android.ble.BleDevice;
import com.dalnovio.android.ble.BleScanner;
import com.dalnovio.android.ble.BleScannerQBra;
import com.dalnovio.android.dialog.DialogTools;
import com.dalnovio.android.dialog.ErrorDialog;
import com.dalnovio.android.listener.DownloadListener;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.CommonModel;
import com.dalnovio.android.net.model.DeviceModel;
import com.dalnovio.android.net.model.DeviceUpDataModel;
import com.dalnovio.android.net.model.MoveDevice;
import com.dalnovio.android.net.module.DeviceModule;
import com.dalnovio.android.net.module.DeviceUpDataModule;
import com.dalnovio.android.receiver.BLEReceiver;
import com.dalnovio.android.service.KeepBGService;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.CommonUitl;
import com.dalnovio.android.utils.DateUtils;
import com.dalnovio.android.utils.DownloadUtil;
import com.dalnovio.android.utils.FileTools;
import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.SpacesItemDecoration;
import com.dalnovio.android.utils.UIUtil;
import com.dalnovio.android.utils.Validator;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Is its own BleScanner listener and the edit button's click and key listener. Most state is plain
 * fields shared between the list code, the once-a-second poll and the OTA listeners further down.
 */
public class HomeFragment extends BaseFragment implements BleScanner.ScanListener, View.OnClickListener, View.OnKeyListener {

    SwipeRefreshLayout srlContainer;
    TextView tvDeviceCount;

    private TextView tvEdit;
    private ImageView imgStretch;
    private View root;

    private RecyclerView listView;
    private PopupWindow popupWindow;
    /**
     * Row that delete and rename act on. Entering edit mode sets it to the first row, and a
     * checkbox tap sets it to the tapped row.
     */
    private DeviceModel deviceModel;
    /**
     * Kept in a field so reName can dismiss the rename dialog once the server accepts the new
     * name.
     */
    private DialogTools dialog;

    MyAdapter adapter;
    /**
     * Latest scan results keyed by MAC. scanResult swaps in the scanner's own map, so after the
     * first result this is whatever map type the scanner hands over.
     */
    private Map<String, BleDevice> devices = new ConcurrentHashMap<>();
    /**
     * The same list object is passed to MyAdapter, so the clear and addAll calls here change what
     * the adapter shows after a notify. Drag reordering swaps entries in this list directly.
     */
    List<DeviceModel> datas = new ArrayList<>();
    /**
     * Device the next connection or OTA step works on. It is looked up from devices or from the
     * connected list when a row is tapped, and cleared when a child screen returns RESULT_OK.
     */
    BleDevice targetDevice;//当前选中设备

    /**
     * Counts consecutive scan failures; scanFail retries while it stays below 3 and scanResult
     * resets it to 0.
     */
    int reScan = 0;//连续扫描失败次数
    private boolean isEdit = false;//是否是编辑模式
    private boolean isMove = false;//是否是移动模式
    private boolean isShowMac = false;//是否显示mac地址
    private boolean isShowList = true;//是否显示列表

    /**
     * True between a finger going down and up on the list, so the poll skips rebinding rows under
     * the user's finger.
     */
    private boolean isActionDown = false;
    /**
     * Set when a drag ends. The Finish button then saves the new order through setWeight instead
     * of just leaving edit mode.
     */
    private boolean isItemMove = false;

    /**
     * Whether runnable has been posted for the current scan. scanBle's delayed start clears it, so
     * the first scanResult after each scan start posts the poll again.
     */
    boolean isRefresh = false;
    /**
     * Once a second, recomputes every row's connectable flag and battery fields from the newest
     * advertisement of its MAC, marks connected devices connectable, and rebinds the list.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {

            // A row without a MAC, such as the placeholder added for an account with no devices,
            // ends the whole pass here, before the repost at the bottom.
            for (int i = 0; i < datas.size(); i++) {
                DeviceModel data = datas.get(i);
                if (data.getMacAddress() == null) {
                    return;
                }
                BleDevice bleDevice = devices.get(data.getMacAddress());
                if (bleDevice != null) {
                    // A device counts as reachable only if it was heard within the last 5 s.
                    // Example: heard at 10000 ms, now 16000 ms, so 6000 > 5000 and the row is
                    // unreachable, and its battery fields keep their last values.
                    if (DateUtils.getCurrentTimeMillis() - bleDevice.scanTime > 5000) {
                        data.setCanConn(false);
                        continue;
                    } else {
                        data.setCanConn(true);
                    }
                    // The raw advertisement is turned into hex text so the row's MAC can be found
                    // inside it. The MAC is lowercased and stripped of colons to match.
                    byte[] bytes = bleDevice.bindSR.getScanRecord().getBytes();
                    String string = BleConnDevice.getInstance().bytesToHex(bytes);
                    // The MAC is 12 hex characters, so adding 12 moves past it, and halving turns
                    // a character offset into a byte offset when each byte is two characters.
                    // Example: MAC found at character 20 gives (20 + 12) / 2 = 16, the byte right
                    // after the six MAC bytes.
                    int index = string.indexOf(data.getMacAddress().toLowerCase().replaceAll(":", "")) + 12;
                    index = index / 2;

                    // The byte after the MAC is the charge type, and a value of 1 marks the device
                    // as charging. Row taps refuse charging devices.
                    if (bytes[index] == 1) {
                        data.setCharge(true);
                    } else {
                        data.setCharge(false);
                    }
                    data.setChargeType(bytes[index]);
                    // The following byte is read as the battery level that initPower maps to an
                    // icon.
                    data.setPower(bytes[index + 1]);
                } else {
                    // Not in the current scan map at all, so the row is shown dimmed and taps are
                    // refused unless it is a QBra device.
                    data.setCanConn(false);
                }
            }

            //连接的设备一直可用
            for (DeviceModel data : datas) {
                // Devices already connected through BleConnDevice stay connectable even when their
                // advertisement is stale or missing from the scan map.
                List<BleDevice> list = BleConnDevice.getInstance().getConnList();
                for (BleDevice bleDevice : list) {
                    if (bleDevice.bindSR.getDevice().getAddress().equals(data.getMacAddress())) {
                        data.setCanConn(true);
                    }
                }
            }

            if(getMainActivity() != null) {
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rebinding during a touch would redraw rows under the finger, so this
                        // tick skips it; the next tick refreshes them.
                        if (!isActionDown) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
            // Reposts itself, so the poll runs until something removes runnable from
            // UIUtil.handler: onPause, Bluetooth turning off, a row tap, or a new list fetch.
            UIUtil.postRunDelayOnMain(runnable, 1000);
        }
    };

    /**
     * Server id of the firmware release being installed, sent back by upFinish when the update
     * succeeds.
     */
    int tableId = 0;
    /**
     * Index of the firmware file being downloaded; only 0 and 1 are used, and it is reset to 0
     * once both files are in.
     */
    int downCounter = 0;
    /**
     * Download paths of the firmware files, split from the server's comma-separated path string.
     */
    List<String> listPath = new ArrayList<>();
    /**
     * MAC of the Shake device being updated, used by every OTA connect and reconnect.
     */
    private String mMacAddress;

    /**
     * Receiver for Bluetooth adapter on/off changes, replaced on every resume and unregistered in
     * onDestroy.
     */
    private BLEReceiver bleReceiver;

    /**
     * Re-arms everything that onPause stops or that may have changed while away: key focus, the
     * Bluetooth receiver, the list fetch and scan, and the notification objects. It also finishes
     * a reconnect that a background OTA success left pending.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The root view must hold focus to get the back key that closes the edit popup.
        getFocus();

        // Back in the foreground, OTA progress and results go to the dialog instead of
        // notifications.
        pauseUpdating = false;

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The previous receiver is unregistered first so each resume leaves exactly one
        // registered.
        if (bleReceiver != null) {//先注销上次注册的接收器
            getMainActivity().unregisterReceiver(bleReceiver);
        }
        // When Bluetooth comes on the scan restarts. When it goes off the poll and scan stop,
        // since there is nothing to refresh.
        bleReceiver = new BLEReceiver() {
            @Override
            protected void onOpened() {
                scanBle();
            }

            @Override
            protected void onClosed() {
                UIUtil.handler.removeCallbacks(runnable);
                BleScanner.getInstance(getMainActivity()).stopBleScan();
            }
        };
        // Registers the stored phone number as this device's push alias, with 2 as the request's
        // sequence number.
        JPushInterface.setAlias(getMainActivity(), 2,
                AndroidUtil.getSPString("phone"));
        getMainActivity().registerReceiver(bleReceiver, filter);
        getMainActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.home_status_bar_color));
        // srlContainer is null only before onCreateView has run. Otherwise this fetch also starts
        // a scan and shows the spinner until the reply arrives.
        if (srlContainer != null) {
            srlContainer.setRefreshing(true);
            getDeviceDatasFromNetwork();
        }

        // Recreated on each resume so the manager and builder used by the OTA listeners exist even
        // before an update starts.
        initialNotification();
        // Set by onProcedureFinished when an update succeeded while the app was in the background.
        // Here that notification is cleared and the device is reconnected after 1 s.
        if (AndroidUtil.getSPBoolean("upDate")) {
            AndroidUtil.putBoolean("upDate", false);
            if (manager != null) {
                manager.cancelAll();
            }
            getMainActivity().showProgressDialog(getString(R.string.scanning_ble), false);
            //延时连接
            UIUtil.postRunDelayOnMain(new Runnable() {
                @Override
                public void run() {
                    connShake();
                }
            }, 1000);
        }

    }


    /**
     * initAdapter must run first because initHomeData uses the adapter, the refresh layout and the
     * count label it finds.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_home, container, false);
        initAdapter(root);
        initHomeData();
        return root;
    }

    /**
     * Shows the last successful device reply stored under home_data so the list appears before the
     * network answers. With no cache, nothing is shown until getDeviceDatasFromNetwork returns.
     */
    private void initHomeData() {
        SharedPreferences sp = AndroidUtil.getSharedPreferences();
        String home_data = sp.getString("home_data", "");
        if(!home_data.equals("")) {
            DeviceModel deviceModel = new Gson().fromJson(home_data, DeviceModel.class);
            datas.clear();
            datas.addAll(deviceModel.getDatas());
            adapter.notifyDataSetChanged();
            srlContainer.setRefreshing(false);
            tvDeviceCount.setText(getString(R.string.my_device) + "(" + datas.size() + ")");
            // Tapping the device count toggles MAC display on every row.
            tvDeviceCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isShowMac) {
                        isShowMac = false;
                    } else {
                        isShowMac = true;
                    }
                    adapter.notifyDataSetChanged();
                }
            });
            // QBra MACs from the cache are handed to DeviceQBraActivity straight away, before the
            // fresh reply replaces the scanner targets.
            if(deviceModel.getDatas() != null && deviceModel.getDatas().size() > 0) {
                for (DeviceModel data : deviceModel.getDatas()) {
                    if(data.getDeviceType() == DeviceModel.DT_QBra) {
                        DeviceQBraActivity.addTargetQBra(data.getMacAddress());
                    }
                }
            }
        }
    }

    /**
     * Finds the header, list and buttons, and wires pull-to-refresh, the collapse toggle, scroll
     * handling, touch tracking, drag reordering and the add-device button.
     */
    private void initAdapter(View root) {
        int r = UIUtil.dip2px(50);
        SharedPreferences sp = AndroidUtil.getSharedPreferences();
        String avatar = sp.getString("avatar", "");
        AndroidUtil.setAvatarImageViewCircle(this, root.findViewById(R.id.ivAvatar), avatar, r, r);

        tvDeviceCount = root.findViewById(R.id.deviceCount);
        imgStretch = root.findViewById(R.id.imgStretch);

        tvEdit = root.findViewById(R.id.tvEdit);
        tvEdit.setOnClickListener(this);
        tvEdit.setOnKeyListener(this);

        TextView tvUserId = root.findViewById(R.id.userId);
        String nickName = sp.getString("nickName", "");
        String phone = sp.getString("phone", "");
        // Shows the nickname when one is stored, otherwise the stored phone number passed through
        // Validator.hidePhone.
        if (!CommonUitl.isEmpty(nickName)) {
            tvUserId.setText(nickName);
        } else {
            tvUserId.setText(Validator.hidePhone(phone));
        }

        srlContainer = root.findViewById(R.id.srlContainer);
        srlContainer.setColorSchemeResources(R.color.mainColor);
        // A pull reloads from the server, which also restarts the scan.
        srlContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDeviceDatasFromNetwork();
            }
        });

        listView = root.findViewById(R.id.deviceListView);
        listView.setLayoutManager(new LinearLayoutManager(getMainActivity()));

        SpacesItemDecoration decoration = new SpacesItemDecoration(UIUtil.dip2px(12));
        listView.addItemDecoration(decoration);

        imgStretch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Drawable drawableDown = ContextCompat.getDrawable(getContext(), R.mipmap.ic_home_device_down);
                Drawable drawableUp = ContextCompat.getDrawable(getContext(), R.mipmap.ic_home_device_up);
                // Collapsing slides the list up by its own height in 200 ms, and GONE is applied
                // only after those 200 ms so the animation is seen.
                if (isShowList) {
                    isShowList = false;
                    TranslateAnimation upAni = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, -1);
                    upAni.setDuration(200);
                    listView.setAnimation(upAni);
                    UIUtil.postRunDelayOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listView.setVisibility(View.GONE);
                        }
                    }, 200);
                    imgStretch.setImageDrawable(drawableUp);
                } else {
                    isShowList = true;
                    // Expanding makes the list visible first, then slides it down from one height
                    // above into place.
                    TranslateAnimation upAni = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, -1,
                            Animation.RELATIVE_TO_SELF, -0);
                    upAni.setRepeatMode(Animation.REVERSE);
                    upAni.setDuration(200);
                    listView.setVisibility(View.VISIBLE);
                    listView.setAnimation(upAni);
                    imgStretch.setImageDrawable(drawableDown);

                }

            }
        });

        listView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh is allowed only when the first visible row's top is not above
                // the list. Example: top -40 means scrolled down, so it is disabled; top 0 means
                // at the top, so it is enabled.
                int topRowVerticalPosition = (recyclerView == null || recyclerView.getChildCount() == 0)
                        ? 0 : recyclerView.getChildAt(0).getTop();
                srlContainer.setEnabled(topRowVerticalPosition >= 0);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });


        adapter = new MyAdapter(datas);
        listView.setAdapter(adapter);
        // Only records finger down and up for the poll. Returning false never takes touch events
        // away from the rows.
        listView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isActionDown = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        isActionDown = false;
                        break;
                    default:
                        break;
                }
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
        // Drag reordering; MyItemTouchCallback allows drags only in edit and move mode.
        ItemTouchHelper helper = new ItemTouchHelper(new MyItemTouchCallback(adapter));
        helper.attachToRecyclerView(listView);


        // Opens the scanner screen to bind a new device.
        root.findViewById(R.id.ivGoScanDeviceButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ScanActivity.class));
            }
        });
    }


    /**
     * Back key release while the edit popup is open closes it and leaves edit and move mode. True
     * consumes the key so the activity stays; otherwise the key passes on.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP){
            if(popupWindow != null && popupWindow.isShowing()){
                popupWindow.dismiss();
                isEdit = false;
                tvEdit.setText(getString(R.string.edit));
                srlContainer.setEnabled(true);
                isMove = false;
                adapter.notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the root view focusable in touch mode and takes focus, so back key releases reach it.
     * The listener does the same as onKey.
     */
    private void getFocus() {
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if(popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        isEdit = false;
                        tvEdit.setText(getString(R.string.edit));
                        srlContainer.setEnabled(true);
                        isMove = false;
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Shows the battery icon for a row. Type 1 uses charging icons plus the text "charging"
     * followed by the percent, and type 0 uses plain battery icons with no text.
     */
    private void initPower(ImageView imgCharge, TextView tvCharge, float power, int type) {
        imgCharge.setVisibility(View.VISIBLE);
        // Bands: above 80, 61–80, 41–60, 21–40, 10–20, below 10. Example: power 45 falls in 41–60
        // and gets the fourth icon, ic_charge4 or battery4. Any other type makes the icon visible
        // but keeps its earlier background and text.
        if (type == 1) {
            tvCharge.setVisibility(View.VISIBLE);
            tvCharge.setText("充电中" + (int) power + "%");
            if (power > 80) {
                imgCharge.setBackgroundResource(R.mipmap.ic_charge6);
            } else if (power <= 80 && power > 60) {
                imgCharge.setBackgroundResource(R.mipmap.ic_charge5);
            } else if (power <= 60 && power > 40) {
                imgCharge.setBackgroundResource(R.mipmap.ic_charge4);
            } else if (power <= 40 && power > 20) {
                imgCharge.setBackgroundResource(R.mipmap.ic_charge3);
            } else if (power <= 20 && power >= 10) {
                imgCharge.setBackgroundResource(R.mipmap.ic_charge2);
            } else if (power < 10) {
                imgCharge.setBackgroundResource(R.mipmap.ic_charge1);
            }
        } else if (type == 0) {
            tvCharge.setVisibility(View.GONE);
            tvCharge.setText("");
            if (power > 80) {
                imgCharge.setBackgroundResource(R.mipmap.battery6);
            } else if (power <= 80 && power > 60) {
                imgCharge.setBackgroundResource(R.mipmap.battery5);
            } else if (power <= 60 && power > 40) {
                imgCharge.setBackgroundResource(R.mipmap.battery4);
            } else if (power <= 40 && power > 20) {
                imgCharge.setBackgroundResource(R.mipmap.battery3);
            } else if (power <= 20 && power >= 10) {
                imgCharge.setBackgroundResource(R.mipmap.battery2);
            } else if (power < 10) {
                imgCharge.setBackgroundResource(R.mipmap.battery1);
            }
        }
    }

    /**
     * Asks the server to unbind the MAC while a progress dialog shows. The dialog is dismissed on
     * reply and on failure.
     */
    private void unbindDevice(String mac) {
        getMainActivity().showProgressDialog();
        NetHelper.getInstance().getNetModule(DeviceModule.class)
                .doBindDevice(mac, "2").enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                getMainActivity().dismissProgressDialog();
                CommonModel model = response.getInstance(CommonModel.class);
                // On success the stored title for this MAC is cleared, the MAC leaves the QBra
                // target list and any live QBra connection, and the list is reloaded.
                if (model.getCode() == 0) {
                    AndroidUtil.putString(mac + "title", "");
                    UIUtil.showToast(R.string.delete_succ);
                    removeTargetQBra(mac);
                    UIUtil.postRunOnMain(new Runnable() {
                        @Override
                        public void run() {
                            srlContainer.setRefreshing(true);
                            getDeviceDatasFromNetwork();
                        }
                    });
                } else {
                    UIUtil.showToast(model.getMsg());
                }
            }

            @Override
            public void onMyFailure(Throwable e) {
                getMainActivity().dismissProgressDialog();
            }
        });
    }

    /**
     * Any child screen returning RESULT_OK drops the selected device and reloads the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            targetDevice = null;
            getDeviceDatasFromNetwork();
        }
    }

    /**
     * Restarts the scan and stops the poll, then replaces the rows with the server's list. The
     * poll resumes on the next scanResult, because scanBle's delayed start clears isRefresh.
     */
    private void getDeviceDatasFromNetwork() {
        scanBle();
        UIUtil.handler.removeCallbacks(runnable);
        NetHelper.getInstance().getNetModule(DeviceModule.class)
                .getUserDevices().enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                srlContainer.setRefreshing(false);
                // A reply arriving after the fragment was detached is dropped; the next resume
                // fetches again.
                if (!isAdded()) return;//界面已关闭，下次打开时重新获取
                DeviceModel model = new Gson().fromJson(response.body(), DeviceModel.class);
                if (model.getCode() == 0) {
                    // The raw reply is cached for initHomeData on the next view creation.
                    AndroidUtil.getSharedPreferences().edit().putString("home_data", response.body()).commit();
                    datas.clear();
                    datas.addAll(model.getDatas());
                    adapter.notifyDataSetChanged();
                    tvDeviceCount.setText(getString(R.string.my_device) + "(" + datas.size() + ")");

                    AndroidUtil.getSharedPreferences().edit().putInt("deviceCount", datas.size()).commit();
                    if (model.getDatas() != null && model.getDatas().size() > 0) {
                        tvEdit.setVisibility(View.VISIBLE);
                        imgStretch.setVisibility(View.VISIBLE);
                        // The QBra MACs of this reply replace the QBra scanner's targets, so an
                        // account with none passes an empty list. The qbra preference is rewritten
                        // each time one is added and ends holding the full list, and is left as it
                        // was when there are none.
                        List<String> macQBra = new ArrayList<>();
                        for (DeviceModel data : model.getDatas()) {
                            if (data.getDeviceType() == DeviceModel.DT_QBra) {
                                macQBra.add(data.getMacAddress());
                                String s = new Gson().toJson(macQBra);
                                AndroidUtil.getSharedPreferences().edit().putString("qbra", s).commit();
                            }
                        }
                        BleScannerQBra.getInstance(UIUtil.myApplication).addTargetMacAfterClear(macQBra);
                    } else {
                        if (popupWindow != null) {
                            if (popupWindow.isShowing()) {
                                popupWindow.dismiss();
                            }
                        }
                        // An empty account gets one blank row. MyAdapter draws a single row with
                        // no MAC as the add-device card, and edit tools are hidden and edit mode
                        // is reset.
                        DeviceModel deviceModel = new DeviceModel();
                        datas.add(deviceModel);

                        tvEdit.setVisibility(View.GONE);
                        imgStretch.setVisibility(View.GONE);

                        isEdit = false;
                        tvEdit.setText(getString(R.string.edit));
                        isMove = false;
                    }
                }
            }

            @Override
            public void onMyFailure(Throwable e) {
                srlContainer.setRefreshing(false);
            }
        });
    }

    /**
     * 移除QBra数据
     */
    public static void removeTargetQBra(String mac) {
        // Takes the MAC out of the stored qbra JSON list, drops any background QBra connection to
        // it, and resets the QBra scanner's targets to what is left. When no qbra list is stored,
        // nothing happens.
        String qbra = AndroidUtil.getSharedPreferences().getString("qbra", null);
        if (qbra != null) {
            Type listType = new TypeToken<List<String>>() {
            }.getType();
            List<String> list = new Gson().fromJson(qbra, listType);
            // An empty list is stored as null, which SharedPreferences treats as removing the key.
            if (list.contains(mac)) {
                list.remove(mac);
                if(list.size() > 0) {
                    String json = new Gson().toJson(list);
                    AndroidUtil.getSharedPreferences().edit().putString("qbra", json).commit();
                } else {
                    AndroidUtil.getSharedPreferences().edit().putString("qbra", null).commit();
                }
            }
            KeepBGService.initMacList();
            List<BleDevice> connDevice = KeepBGService.getConnDevice();
            // Background connections whose QBra handle has this MAC are disconnected.
            for (BleDevice bleDevice : connDevice) {
                if (bleDevice.getQBraDeviceHandle().getMacAddress().equals(mac)) {
                    bleDevice.disConn();
                }
            }

            //重新保存连接屏蔽数据
            BleScannerQBra.getInstance(UIUtil.myApplication).addTargetMacAfterClear(list);
        }
    }

    /**
     * 开始扫描
     */
    private void startBleScan() {
        // This fragment becomes the scan listener, so results and failures arrive in scanResult
        // and scanFail.
        BleScanner.getInstance(getMainActivity()).setScanListener(this);
        BleScanner.getInstance(getMainActivity()).startBleScan();
    }

    /**
     * 扫描ble
     */
    private void scanBle() {
        // The scan starts 1 s later and clears isRefresh just before, so the next result reposts
        // the poll. With Bluetooth off, a dialog offers to turn it on instead of scanning.
        if (BleScanner.getInstance(getMainActivity()).isBLEEnable()) {
            UIUtil.postRunDelayOnMain(new Runnable() {
                @Override
                public void run() {
                    isRefresh = false;
                    startBleScan();
                }
            }, 1000);
        } else {
            getMainActivity().showMsgDialog(R.string.get_permission_fail, R.string.open_ble, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BleScanner.getInstance(getMainActivity()).openBle();
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Scan callback. Each result resets the failure count and replaces the map that runnable
     * reads.
     */
    @Override
    public void scanResult(Map<String, BleDevice> list) {
        reScan = 0;
        devices = list;
        // With no rows there is nothing to update, so the poll is not started.
        if (datas == null || datas.size() == 0) {
            return;
        }

        // Only the first result after a scan start posts the poll; later results just refresh the
        // map it reads each second.
        if (!isRefresh) {
            isRefresh = true;
            UIUtil.postRunOnMain(runnable);
        }
    }

    /**
     * Stops the scan, detaches this fragment as its listener, and stops the poll. OTA progress
     * shown after this goes to notifications.
     */
    @Override
    public void onPause() {
        super.onPause();
        BleScanner.getInstance(getMainActivity()).stopBleScan();
        BleScanner.getInstance(getMainActivity()).setScanListener(null);
        UIUtil.handler.removeCallbacks(runnable);
        pauseUpdating = true;
    }

    /**
     * Retries until the third failure in a row. Example: failures 1 and 2 rescan, failure 3 shows
     * the toast and resets the count to 0.
     */
    @Override
    public void scanFail(int errorCode) {
        reScan++;
        if (reScan < 3) {
            scanBle();
        } else {
            UIUtil.showToast(getString(R.string.scan_fail));
            reScan = 0;
        }
    }

    /**
     * Only the edit label is handled. It toggles edit mode and always rebinds rows afterwards, so
     * checkboxes and battery icons switch.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvEdit:
                if (isEdit) {
                    // After a drag, the new order is saved first. Edit mode ends in setWeight's
                    // success callback, not here.
                    if (isItemMove) {
                        setWeight();
                    } else {
                        isEdit = false;
                        tvEdit.setText(getString(R.string.edit));
                        popupWindow.dismiss();
                        srlContainer.setEnabled(true);
                        isMove = false;
                    }
                    // Removes the bottom space added while the popup was showing.
                    setRecyclerViewMargins(0);
                } else {
                    // Entering edit mode preselects the first row, so delete and rename have a
                    // target at once.
                    isEdit = true;
                    if (datas.size() != 0) {
                        datas.get(0).setEdit(true);
                        deviceModel = datas.get(0);
                    }
                    // Pull-to-refresh is off while editing so a reload cannot replace the rows
                    // being edited.
                    srlContainer.setEnabled(false);
                    tvEdit.setText(getString(R.string.finish));
                    createPopupWindow();
                    popupWindow.showAtLocation(root, Gravity.BOTTOM, 0, 0);
                    // Gives the list 55 dp of bottom margin while the popup sits at the bottom.
                    setRecyclerViewMargins(55);
                }
                break;

        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces the list's layout params with full-width, wrap-content LinearLayout params and the
     * given bottom margin in dp, so the list's parent must be a LinearLayout.
     */
    private void setRecyclerViewMargins(int margin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(UIUtil.dip2px(0), UIUtil.dip2px(0), UIUtil.dip2px(0), UIUtil.dip2px(margin));
        listView.setLayoutParams(params);
    }

    /**
     * 创建和初始化PopupWindow
     */
    public void createPopupWindow() {
        // A new popup is built on each entry to edit mode, so the move option's visibility matches
        // the current row count.
        if (popupWindow != null) {
            popupWindow = null;
        }
        popupWindow = new PopupWindow();
        View contentView = LayoutInflater.from(getMainActivity()).inflate(R.layout.dialog_home_device, null);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置PopupWindow是否能响应外部点击事件
        popupWindow.setOutsideTouchable(false);
        popupWindow.setContentView(contentView);
        popupWindow.setAnimationStyle(R.style.main_menu_animStyle);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                LogUtil.e(TAG, "pop win dismiss");
            }
        });

        // Delete needs a selected row; deviceModel alone is not enough, its edit flag must also be
        // set. After confirmation the MAC is unbound.
        contentView.findViewById(R.id.lineDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deviceModel == null || !deviceModel.isEdit()) {
                    UIUtil.showToast(getString(R.string.selected_device));
                } else {
                    getMainActivity().showMsgDialog(R.string.tips, R.string.sure_delete_device, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            unbindDevice(deviceModel.getMacAddress());
                            dialog.dismiss();
                        }
                    });
                }
            }
        });

        // Cancel leaves edit and move mode and rebinds rows.
        contentView.findViewById(R.id.lineCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isEdit = false;
                tvEdit.setText(getString(R.string.edit));
                adapter.notifyDataSetChanged();
                popupWindow.dismiss();
                isMove = false;
            }
        });

        // Rename needs the same selected row as delete.
        contentView.findViewById(R.id.lineRename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deviceModel == null || !deviceModel.isEdit()) {
                    UIUtil.showToast(getString(R.string.selected_device));
                } else {
                    initHomeRenameDialog();
                }
            }
        });

        // Reordering needs at least two rows, so the move option is hidden below that.
        if (datas.size() < 2) {
            contentView.findViewById(R.id.lineMove).setVisibility(View.GONE);
        } else {
            contentView.findViewById(R.id.lineMove).setVisibility(View.VISIBLE);
        }

        // Toggling move mode rebinds rows to show or hide the drag handles. MyItemTouchCallback
        // allows dragging only while this is on.
        contentView.findViewById(R.id.lineMove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isMove) {
                    isMove = false;
                } else {
                    isMove = true;
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 弹出修改设备名称弹窗
     */
    private void initHomeRenameDialog() {
        // Shows the rename dialog with the current name as hint. Finish rejects empty text;
        // otherwise it sends the name through reName, which closes the dialog on success.
        dialog = new DialogTools();
        dialog.ShowDialog(getMainActivity(), R.layout.dialog_home_rename, Gravity.CENTER);
        View view = dialog.getDialogView();
        EditText editRename = view.findViewById(R.id.editRename);
        editRename.setHint(deviceModel.getDeviceRemarkName());
        dialog.getDialog().setCanceledOnTouchOutside(false);

        view.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.getDialog().dismiss();
            }
        });

        dialog.getDialogView().findViewById(R.id.btFinish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editRename.getText().toString().isEmpty()) {
                    UIUtil.showToast(getString(R.string.input_device_name));
                    return;
                }
                reName(editRename.getText().toString());
            }
        });
    }

    /**
     * 设置权重
     */
    private void setWeight() {

        // Sends the on-screen order as weights counting down from the row count. Example with 3
        // rows: the first gets 3, the second 2, the last 1.
        List<MoveDevice> moveDeviceList = new ArrayList<>();
        for (int i = 0; i < datas.size(); i++) {
            MoveDevice moveDevice = new MoveDevice();
            moveDevice.setMacAddress(datas.get(i).getMacAddress());
            int weight = datas.size() - i;
            moveDevice.setWeight(weight);
            moveDeviceList.add(moveDevice);
        }

        String route = new Gson().toJson(moveDeviceList);

        // The MoveDevice list goes out as a JSON request body.
        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), route);
        NetHelper.getInstance().getNetModule(DeviceModule.class)
                .setWeight(body).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                CommonModel model = response.getInstance(CommonModel.class);
                // Success ends edit mode. On a server error a toast shows and edit mode stays with
                // isItemMove set, so Finish tries again.
                if (model.getCode() == 0) {
                    isItemMove = false;
                    isEdit = false;
                    tvEdit.setText(getString(R.string.edit));
                    popupWindow.dismiss();
                    srlContainer.setEnabled(true);
                    isMove = false;
                } else {
                    UIUtil.showToast(getString(R.string.edit_failed));
                }
            }

            @Override
            public void onMyFailure(Throwable e) {
                getMainActivity().dismissProgressDialog();
            }
        });
    }

    /**
     * 设置设备名称
     */
    private void reName(String remarkName) {
        // Renames deviceModel's device. On success the dialog closes and the list reloads so the
        // new name shows.
        getMainActivity().showProgressDialog();
        NetHelper.getInstance().getNetModule(DeviceModule.class)
                .setDeviceName(remarkName, deviceModel.getMacAddress()).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                getMainActivity().dismissProgressDialog();
                CommonModel model = response.getInstance(CommonModel.class);
                if (model.getCode() == 0) {
                    dialog.getDialog().dismiss();
                    srlContainer.setRefreshing(true);
                    getDeviceDatasFromNetwork();
                } else {
                    UIUtil.showToast(getString(R.string.edit_failed));
                }
            }

            @Override
            public void onMyFailure(Throwable e) {
                getMainActivity().dismissProgressDialog();
            }
        });

    }


    /**
     * Connects to the Shake device saved under itemData and opens DeviceShakeActivity once it is
     * really connected. It runs after a successful OTA update and when no update is available.
     */
    private void connShake() {
        String itemData = AndroidUtil.getSPString("itemData");
        DeviceModel deviceModel = new Gson().fromJson(itemData, DeviceModel.class);
        String deviceName = deviceModel.getDeviceRemarkName();
        String macAddress = deviceModel.getMacAddress();
        String logo = deviceModel.getBrandLogoUrl();
        String deviceTitle = deviceModel.getDeviceTitle();
        LogUtil.e("连接", deviceModel.toString());
        // A scan filtered to this MAC and Shake type. Results come back to the inner listener, not
        // to scanResult.
        BleScanner.getInstance(getMainActivity()).startBleScan(macAddress, BleDevice.DEVICE_TYPE_SHAKE, new BleScanner.ScanListener() {
            @Override
            public void scanResult(Map<String, BleDevice> list) {
                targetDevice = list.get(macAddress);

                if (targetDevice != null) {
                    // The scanner's single-device mode is cleared once the device turns up.
                    BleScanner.getInstance(getMainActivity()).setJustConnThisDeviceMac(null);
                    getMainActivity().showProgressDialog(getString(R.string.prompt_dialog_load), false);

                    targetDevice.getShakeDeviceHandle().setBleConnListener(new BaseBleHandle.BleConnListener() {
                        @Override
                        public void connRealConnected(String mac) {
                            // Callbacks for other MACs are ignored; only this device's connect
                            // result matters.
                            if (!mac.equals(targetDevice.getShakeDeviceHandle().getMacAddress())) {
                                return;
                            }
                            // Once connected, the device is registered with BleConnDevice and the
                            // listener detached, so later callbacks don't reach this screen.
                            BleConnDevice.getInstance().addConnDevice(targetDevice, BleDevice.DEVICE_TYPE_SHAKE);
                            if(targetDevice.getShakeDeviceHandle() != null) {
                                targetDevice.getShakeDeviceHandle().setBleConnListener(null);
                            }
                            Intent intent = new Intent(getMainActivity(), DeviceShakeActivity.class);
                            intent.putExtra("macAddress", macAddress);
                            intent.putExtra("deviceName", deviceName);
                            intent.putExtra("isConn", true);
                            intent.putExtra("logo", logo);
                            intent.putExtra("title", deviceTitle);

                            // The screen opens 1 s after connecting, and the progress dialog
                            // closes at the same moment.
                            UIUtil.postRunDelayOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    getMainActivity().dismissProgressDialog();
                                    startActivity(intent);
                                }
                            }, 1000);
                        }

                        @Override
                        public void connDisConnected(String mac) {
                            if (!mac.equals(targetDevice.getShakeDeviceHandle().getMacAddress())) {
                                return;
                            }
                            getMainActivity().dismissProgressDialog();
                        }

                        @Override
                        public void connFailConnected(String mac) {
                            // A failed connect closes the progress dialog and shows a toast.
                            if (!mac.equals(targetDevice.getShakeDeviceHandle().getMacAddress())) {
                                return;
                            }
                            getMainActivity().dismissProgressDialog();
                            UIUtil.showToast(getString(R.string.connFail));
                        }
                    });
                    if (targetDevice != null) {
                        targetDevice.conn();
                    }
                }
            }

            @Override
            public void scanFail(int i) {
                UIUtil.showToast(R.string.scan_fail);
                getMainActivity().dismissProgressDialog();
            }
        });
    }


    /**
     * Asks the server for a newer firmware for this device. If one exists, the OTA session is set
     * up and file downloads start; if not, the device is connected directly through connShake.
     */
    private void getDeviceVersionLatest(int deviceType, String macAddress) {
        getMainActivity().showProgressDialog(getString(R.string.check_device_update), false);
        NetHelper.getInstance().getNetModule(DeviceUpDataModule.class)
                .getDeviceVersionLatest("1.0", deviceType, macAddress).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                getMainActivity().dismissProgressDialog();
                DeviceUpDataModel model = response.getInstance(DeviceUpDataModel.class);
                if (model.getCode() == 0) {
                    // Non-null data means an update exists. initDialog must come first because it
                    // creates tvStatusBar and pgbProgress, which the next lines use.
                    if (model.getDatas() != null ) {
                        initDialog();
                        mMacAddress = macAddress;

                        tableId = model.getDatas().getTableId();
                        // Paths come comma-separated. Example: "a.bin,b.bin" gives two entries,
                        // downloaded in that order.
                        listPath = Arrays.asList(model.getDatas().getPath().split(","));
                        tvStatusBar.setText(getString(R.string.down_up_file, 1) + listPath.size() + ")");
                        pgbProgress.setMax(100);
                        pgbProgress.setVisibility(View.VISIBLE);
                        // Starts with downCounter, which is 0 here because the last finished
                        // download run reset it.
                        downloadFile(listPath.get(downCounter), downCounter);
                    } else {
                        // No update, so the phone connects to the device as usual.
                        getMainActivity().showProgressDialog(getString(R.string.scanning_ble), false);
                        connShake();
                    }
                }
            }

            @Override
            public void onMyFailure(Throwable e) {
                getMainActivity().dismissProgressDialog();
            }
        });
    }


    /**
     * True while the 10 s service-discovery timer runs, so a second connect does not start
     * another.
     */
    private boolean serviceDiscoverCountDownFlag = false;
    List<byte[]> recordDataTransferred;
    /**
     * Flow 2 stage checked after StartUpdate to pick the log line. In the shown code it keeps its
     * ENABLING_OTA_FUNCTION start value.
     */
    private int OTAFlow2Status = OTA_Main.ENABLING_OTA_FUNCTION;
    /**
     * Which firmware file, 1 or 2, is being written. It is shown as "(upIndex/2)" in the progress
     * notification title.
     */
    private int upIndex = 0;

    private Timer timer;
    private TimerTask timerTask;
    /**
     * Non-cancellable update dialog holding the progress bar and status text. It is closed on
     * success, download failure or critical battery.
     */
    private Dialog upDateDialog;

    /**
     * Sets up one OTA session: a new OTA_Main with all listeners, a wake lock, the once-a-second
     * Bluetooth checker, fresh session flags and notification objects, and the update dialog.
     */
    private void initDialog() {
        // ota_main is static, so the newest session replaces any earlier one for all instances of
        // this fragment.
        ota_main = new OTA_Main(getActivity()); // Initiate object
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // A screen-dim wake lock, held until the update ends, fails at download, hits a critically
        // low battery, or the fragment is destroyed.
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        wl.acquire();
        // The checker's first run is 1 s away, after the dialog views below have been found.
        hBleSwitchChecker.postDelayed(rBleSwitchChecker,1000);
        recordDataTransferred = new ArrayList<byte[]>();
        ota_main.newProcedure();
        ota_main.setBleServiceListener(bleServiceListener);
        ota_main.setErrorReportListener(errorReportListener);
        ota_main.setOTAMainProcedureListener(procedureListener);
        ota_main.setServiceConnectionListener(serviceConnectionListener);
        ota_main.setTransferringDirectionListener(transferringDirectionListener);
        ota_main.setNotificationListener(notificationListener);
        ota_main.SpeedModeSetting(1);
        // Clears flags left by an earlier session before this one begins.
        initialVariables();
        initialNotification();

        DialogTools dialogTools = new DialogTools();
        dialogTools.ShowDialog(getMainActivity(), R.layout.dialog_device_up, Gravity.CENTER);
        View view = dialogTools.getDialogView();
        upDateDialog = dialogTools.getDialog();
        // The dialog can't be dismissed by back or outside touch, so only the OTA flow closes it.
        upDateDialog.setCancelable(false);
        upDateDialog.setCanceledOnTouchOutside(false);
        pgbProgress = view.findViewById(R.id.progress);
        tvStatusBar = view.findViewById(R.id.tvPrompt);
    }

    /**
     * Downloads one firmware file and, when both are in, hands over to OTA_Main. Progress and
     * finish callbacks are moved to the UI thread before touching views.
     */
    private void downloadFile(String url, final int index) {
        DownloadUtil downloadUtil = new DownloadUtil();
        downloadUtil.downloadFile(getMainActivity(), NetHelper.FILE_SCHEME + url, index, new DownloadListener() {

            @Override
            public void onStart() {
                Log.e(TAG, "onStart: ");
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onProgress(int currentLength) {
                // The bar's max is 100 for downloads, so the reported value is read as a
                // percentage.
                Log.e(TAG, "onLoading: " + currentLength);
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pgbProgress.setProgress(currentLength);
                    }
                });
            }

            @Override
            public void onFinish(String localPath) {
                Log.e(TAG, "onFinish: " + localPath);
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        LogUtil.e("下载", "下载完成");
                        // The first file's local path is saved as VibrationPath1 and the second as
                        // VibrationPath2, where initialChooseFileBtnText reads them.
                        if (downCounter == 0) {
                            AndroidUtil.putString("VibrationPath1", localPath);
                        } else if (downCounter == 1) {
                            AndroidUtil.putString("VibrationPath2", localPath);
                        }
                        downCounter++;

                        // Exactly two files are fetched. Example: after the first finishes, the
                        // counter is 1 and the second starts; after the second, it is 2 and the
                        // update begins. Any third path is not downloaded.
                        if (downCounter <= 1) {
                            tvStatusBar.setText(getString(R.string.down_up_file, 2) + listPath.size() + ")");
                            pgbProgress.setMax(100);
                            downloadFile(listPath.get(downCounter), downCounter);
                        } else {
                            tvStatusBar.setText(getString(R.string.update_file_preparation));
                            pgbProgress.setProgress(0);
                            // Reset so the next update session starts from the first file again.
                            downCounter = 0;


                            // The app's own connection to the device is dropped so OTA_Main can
                            // connect to it.
                            if (targetDevice != null) {
                                targetDevice.disConn();
                            }

                            // If the OTA service isn't bound yet, it is bound now. The update then
                            // starts from onRemoteDeviceInformationChecked, which sees
                            // startUpdatingFlag set.
                            if (!ota_main.isServiceConnected()) {
                                startUpdatingFlag = true;
                                bindBleService();
                                return;
                            }
                            // Already bound, so the update starts at once. The flag tells the
                            // information callback this session began the update.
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
                        }
                    }
                });
            }

            @Override
            public void onFailure(String erroInfo) {
                // 下载失败
                Log.e(TAG, "onFailure: " + erroInfo);
                // Shows the downloader's error text as a toast on the UI thread.
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (upDateDialog != null) {
                            upDateDialog.dismiss();
                        }
                        // The update ends here: its Bluetooth checker and wake lock, from initDialog, go too.
                        hBleSwitchChecker.removeCallbacks(rBleSwitchChecker);
                        if (wl.isHeld()) {
                            wl.release();
                        }
                        Toast.makeText(getMainActivity(), erroInfo, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Reports the installed release to the server by MAC and tableId; the reply is ignored.
     */
    private void upFinish() {
        NetHelper.getInstance().getNetModule(DeviceUpDataModule.class)
                .setDeviceVersionCallback(mMacAddress, tableId).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {

            }

            @Override
            public void onMyFailure(Throwable e) {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Define variables
     */
    private static OTA_Main ota_main = null;
    /**
     * Bonded devices, filled on each disconnect to see whether the target is paired.
     */
    public static Set<BluetoothDevice> pairedDevices;
    /**
     * Cleared to an empty string by initialVariables at the start of each session.
     */
    private static String checkDeviceAddress = "";
    /**
     * Wake lock from initDialog, released on update end or failure and in onDestroy if still held.
     */
    private PowerManager.WakeLock wl;




    /**
     * Unregisters the Bluetooth receiver, stops every OTA handler, timer and retry, and lets go of
     * a wake lock still held.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bleReceiver != null) {//关闭广播接收
            getMainActivity().unregisterReceiver(bleReceiver);
        }
        onDestroyRemovingAllThread();
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        Log.e(TAG,"[[[[onDestroy()]]]]");
    }




    /**
     * Binds OTA_Main's BLE service; connection then goes on in serviceConnectionListener.
     * initDialog must have created ota_main first.
     */
    public void bindBleService() {
        ota_main.bindBleService();
    }

    /**
     * Hands a downloaded firmware file to OTA_Main. Order 1 imports VibrationPath1 as file 1,
     * order 2 imports VibrationPath2 as file 2, and other orders do nothing.
     */
    private void initialChooseFileBtnText(int mode, int fileORder) {
        Log.e(TAG, "initialChooseFileBtnText(" + fileORder + ")");

        String androidPath = Environment.getExternalStorageDirectory() + "/DownloadFile";

        if (fileORder == 1) {
            File file1 = new File(AndroidUtil.getSPString("VibrationPath1"));
            ota_main.importFile(file1, 1);
        } else if (fileORder == 2) {
            File file2 = new File(AndroidUtil.getSPString("VibrationPath2"));
            ota_main.importFile(file2, 2);
        }
    }





    /**
     * Scan-and-reconnect timers and the 10 s service-discovery timer, all cancelled in the cleanup
     * methods below.
     */
    public CountDownTimer firstScanAndReconnect, secondScanAndReconnect, discoverServiceCountDown;
    /**
     * Kept so onConnected and onServiceDiscovered can dismiss their dialogs once the condition
     * clears.
     */
    ErrorDialog connectionTimeoutDialog, serviceDiscoveryTimeoutDialog;
    /**
     * The severe dialogs are reused by the popped counters below so only one of each shows at a
     * time.
     */
    private ErrorDialog procedureEndDialog, severeErrorDialog01, severeErrorDialog02, severeErrorDialog03;
    /**
     * Timeout dialogs are not shown when this is set.
     */
    private boolean onDestroyed = false;
    /**
     * Only the first connection of a session starts the service-discovery timer.
     */
    private boolean isFirstConnect = true;
    private boolean isActiveDisconnect = false;
    /**
     * Set true when the Bluetooth checker first finds the adapter off during an update, and false
     * at each session start.
     */
    public static boolean RecoverGatt;

    /**
     * Wait in ms between the OTA connection attempts made by the retry loop in onServiceConnected.
     */
    private long fstConnRetryCountdownTime = 11000;
    /**
     * True after any disconnect. The next service connection then connects directly instead of
     * running the timed retry loop.
     */
    private boolean continueOnDisconnectedProcedure = false;
    /**
     * Set by severe device errors so onDisconnected does not reconnect by itself.
     */
    private boolean remoteSevereErrorOccurred = false;
    private boolean progressCdFlag = true;

    /** Variables for the flow 2 */
    private boolean startUpdatingFlag = false;
    /**
     * Seconds the Bluetooth adapter has been seen off; every 30 s the checker tries to enable it
     * again.
     */
    private int timerCounter = 0;

    /**
     * Timed connection retry posted on connectHandler; removing connectHandler's callbacks is what
     * stops it.
     */
    private Thread connectionTimeoutCountDown;
    Handler fstConnHandler = new Handler();

    /**
     * Reset bluetooth dialog
     */
    private boolean btResetDialogPopped = false;
    /**
     * One counter per severe dialog: 0 allows showing, showing adds 1, dismissing subtracts 1.
     */
    private int severeDialog01Popped = 0;
    private int severeDialog02Popped = 0;
    private int severeDialog03Popped = 0;

    /**
     * False after the checker finds Bluetooth off and true again once it comes back on, which
     * triggers the service rebind.
     */
    private boolean bleSwitchStatus = true;

    /** Time spent while disconnected */
    private int disconnectedCountDownTimer = 0;

    /**
     * True from a disconnect until the next connect; countDown counts only while it is set.
     */
    private boolean startCountDownFlag = false;

    private TextView tvStatusBar;
    private NumberProgressBar pgbProgress;

    /**
     * Counts OTA connection attempts; after two failed ones the connection-timeout dialog appears.
     */
    int connectionTimeoutCountDownCounter = 0;

    /**
     * 连接超时与重连
     */
    @SuppressLint("HandlerLeak")
    Handler hTimeoutChecker = new Handler() {
        // Runs on the main thread, so background threads send it message 1 or 2 to show a timeout
        // dialog.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Connection timeout: closing the dialog tries to connect to mMacAddress again.
                case 1: {
                    connectionTimeoutDialog = ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
                        @Override
                        public void onDismiss() {
                            ota_main.getBleManager().connect(getActivity(), mMacAddress);
                        }
                    }, R.string.connection_timeout, false);
                    connectionTimeoutDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                } break;
                // Service discovery timeout: closing the dialog binds the BLE service again, which
                // restarts the connection.
                case 2: {
                    serviceDiscoveryTimeoutDialog = ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
                        @Override
                        public void onDismiss() {
                            bindBleService();
                        }
                    }, R.string.service_discovering_timeout, true);
                    serviceDiscoveryTimeoutDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                } break;
            }
            super.handleMessage(msg);
        }
    };


    Handler hBleSwitchChecker = new Handler();
    /**
     * Runs every second from initDialog until removed, watching the adapter while the OTA service
     * is bound. Off is reported and the adapter re-enabled; back on triggers a full service
     * rebind.
     */
    Runnable rBleSwitchChecker = new Runnable() {
        @Override
        public void run() {

            if (ota_main.isServiceConnected()) {
                /** Bluetooth is powered off or on */
                if (!ota_main.getBleManager().getBluetoothAdapter().isEnabled()) {
                    Log.e(TAG, "Bluetooth disabled, waiting: " + timerCounter);
                    // While the reset dialog is up, the user is being asked to cycle Bluetooth, so
                    // the checker leaves the adapter alone.
                    if (!btResetDialogPopped) {
                        ota_main.getBleManager().setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
                        tvStatusBar.setText(getString(R.string.bluetooth_shut_down) + timerCounter + "s)");

                        // Re-enables every 30 s while still off. Example: counts 30, 60 and 90
                        // call enable, while 0 and 29 don't.
                        if (timerCounter > 0 && (timerCounter % 30) == 0) {
                            Log.e(TAG, "Waiting too long time, enable again.");
                            ota_main.getBleManager().getBluetoothAdapter().enable();
                        }

                        // The first time the adapter is seen off, it is re-enabled at once and
                        // RecoverGatt marks that the GATT must be rebuilt.
                        if (bleSwitchStatus) {
                            Log.e(TAG, "bluetooth OFF, trying to recover it.");
                            RecoverGatt = true;
                            bleSwitchStatus = false;
                            ota_main.getBleManager().getBluetoothAdapter().enable();
                        }

                        timerCounter++;
                    }

                } else {
                    // Fires once when the adapter comes back after being seen off.
                    if (!bleSwitchStatus) {
                        Log.e(TAG, "bluetooth ON");
                        timerCounter = 0;
                        bleSwitchStatus = true;

                        // Unbinding, waiting 5 s and rebinding happen on a worker thread so the
                        // main thread isn't blocked. The rebind sends the flow through
                        // onServiceConnected again.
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

            hBleSwitchChecker.postDelayed(this, 1000);
        }
    };

    /**
     * Runs the connection retry loop; clearing its queue in onConnected stops further attempts.
     */
    Handler connectHandler = new Handler();

    /**
     * Notification objects built by initialNotification and used whenever the fragment is paused
     * during an update.
     */
    private NotificationCompat.Builder builder;
    private NotificationManager manager;
    private Intent currentIntent;
    private PendingIntent currentPend;

    /**
     *  Service connection event-related listener.
     */
    private ServiceConnectionListener serviceConnectionListener = new ServiceConnectionListener() {
        // Once the BLE service is bound, the OTA connection starts. A fresh session uses the timed
        // retry loop; after a disconnect it connects at once.
        @Override
        public void onServiceConnected() {
            Log.e(TAG, "onServiceConnected()");
            Log.e(TAG, "continueOnDisconnectedProcedure: " + continueOnDisconnectedProcedure);
            if (!continueOnDisconnectedProcedure) {
                // Started at most once, after the retries run out. It sends message 1 so the
                // timeout dialog opens on the main thread.
                final Thread mthread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        msg.what = 1;
                        hTimeoutChecker.sendMessage(msg);
                    }
                });
                connectionTimeoutCountDownCounter = 0;
                // A Thread used only as a Runnable on connectHandler. It runs on connectHandler's
                // thread, and its body reposts itself after each attempt.
                connectionTimeoutCountDown = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Trace: at 0 s it connects and the counter becomes 1. At 11 s, if
                            // still not connected, it connects again, shows "(1)" and the counter
                            // becomes 2. At 22 s, if still not connected, the timeout dialog is
                            // started.
                            if (connectionTimeoutCountDownCounter < 2) {
                                Log.e(TAG, "counter: " + connectionTimeoutCountDownCounter);
                                Log.e(TAG, "ota_main.getBleManager().getConnectionState() : " + ota_main.getBleManager().getConnectionState());
                                // Already connected, so the loop ends without reposting.
                                if (ota_main.getBleManager().getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                                    return;
                                } else {
                                    ota_main.getBleManager().connect(getActivity(), mMacAddress);
                                    // The first attempt shows no status; later ones show the
                                    // attempt number beside the disconnected text.
                                    if (connectionTimeoutCountDownCounter > 0) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                String statusBar = getString(R.string.disconnected) + "(" + connectionTimeoutCountDownCounter + ")";
                                                tvStatusBar.setText(statusBar);
                                            }
                                        });
                                    }
                                    connectionTimeoutCountDownCounter++;
                                    connectHandler.postDelayed(this, fstConnRetryCountdownTime);
                                }
                            } else if (connectionTimeoutCountDownCounter >= 2
                                        && ota_main.getBleManager().getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
                                // No dialog once the fragment is marked destroyed.
                                if (!onDestroyed) {
                                    mthread.start();
                                } else {
                                    Log.e(TAG, "UpdatedFragment has destroyed.");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                connectHandler.post(connectionTimeoutCountDown);
            } else {
                // After a disconnect, connect immediately; onDisconnected has already started its
                // own counting.
                ota_main.getBleManager().connect(getActivity(), mMacAddress);
            }
        }
        @Override
        public void onServiceDisconnected() { }
    };

    /**
     *  Declare the direction of data packet transmission (Read, Write, Waiting...).
     */
    private TransferringDirectionListener transferringDirectionListener = new TransferringDirectionListener() {
        // Direction reports from OTA_Main are ignored.
        @Override
        public void PacketTransferring(int index) {
        }
    };

    /**
     *  Error messages report to application.
     */
    private ErrorReportListener errorReportListener = new ErrorReportListener() {
        // Error reports can arrive off the UI thread, so all dialogs are shown from runOnUiThread.
        // Three stages follow: dialogs carrying the device's own message, fixed messages by code,
        // and severe errors that may end the update.
        @Override
        public void ErrorReport(final int errorCode, final String remoteError) {
            Log.e(TAG, "ErrorReport(" + errorCode + "," + remoteError + ")");
            final int code = errorCode;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int toastText = 0;
                    // These codes show the device's own message and only when one was sent. The
                    // boolean passed to newInstance differs between these two groups.
                    if (errorCode == OTA_Main.WRONG_PROCEDURE_DETECTED ||
                            errorCode == OTA_Main.CHECKSUM_ERROR ||
                            errorCode == OTA_Main.PRESERVE_DATA_PROGRESS_UPDATE) {
                        if (remoteError != null) {
                            ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
                                @Override
                                public void onDismiss() {

                                }
                            }, remoteError, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        }
                    } else if (errorCode == OTA_Main.PRESERVE_DATA_HAS_BEEN_ELIMINATED ||
                            errorCode == OTA_Main.PRESERVE_DATA_ADDRESS_INVALID) {
                        if (remoteError != null) {
                            ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
                                @Override
                                public void onDismiss() {

                                }
                            }, remoteError, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        }
                    }

                    // Maps the remaining codes to a string resource. Codes with no entry, or with
                    // handling only, leave toastText at 0 and show nothing.
                    switch (errorCode) {
                        case OTA_Main.BOTH_SERVICES_EXIST: {
                            toastText = R.string.both_ota_service_exist;
                        } break;
                        case OTA_Main.DESCRIPTOR_OTA_DATA_NOT_EXIST: {
                            toastText = R.string.descriptor_ota_data_not_found;
                        } break;
                        case OTA_Main.DESCRIPTOR_OTA_CMD_NOT_EXIST: {
                            toastText = R.string.descriptor_ota_cmd_not_found;
                        } break;
                        case OTA_Main.SERVICE_NOT_FOUND: {
                            toastText = R.string.service_error_uuid;
                        } break;
                        case OTA_Main.CHARACTERISTIC_RESPONSE_NOT_FOUND: {
                            toastText = R.string.resp_error_uuid;
                        } break;
                        case OTA_Main.CHARACTERISTIC_RESPONSE_PROPERTY_NOT_FOUND: {
                            toastText = R.string.resp_error_property;
                        } break;
                        case OTA_Main.CHARACTERISTIC_WRITE_NOT_FOUND: {
                            toastText = R.string.write_error_uuid;
                        } break;
                        case OTA_Main.CHARACTERISTIC_WRITE_PROPERTY_NOT_FOUND: {
                            toastText = R.string.write_error_property;
                        } break;
                        case OTA_Main.DEVICE_FILE_INCORRECT: {
                            toastText = R.string.error_device_file_incorrect;
                        } break;
                        case OTA_Main.CODE_TYPE_INCORRECT: {
                            toastText = R.string.error_code_type;
                        } break;
                        case OTA_Main.CODE_SIZE_INCORRECT: {
                            toastText = R.string.error_code_size;
                        } break;
                        case OTA_Main.FILE_NO_HEADER: {
                            toastText = R.string.error_no_header;
                        } break;
                        case OTA_Main.FILE_IS_NOT_YET_CHOSEN: {
                            toastText = R.string.select_file;
                        } break;
                        // Speed mode 1 is applied again, the same setting initDialog starts with.
                        case OTA_Main.SLOW_MODE_CHANGE: {
                            ota_main.SpeedModeSetting(1);
                        } break;
                        case OTA_Main.INCORRECT_DATA_LENGTH: {
                            toastText = R.string.error_incorrect_data_length;
                        } break;
                        // The update restarts from here.
                        case OTA_Main.FLOW2_IGNORE_PROCEDURE_CHANGED: {
                            LogUtil.e(TAG,"最后app.bin应用程序-更新已中止，过程将从此开始。");
                            ota_main.StartUpdate();
                        } break;
                        case OTA_Main.ERROR_START_ADDRESS_MISMATCH: {
                            toastText = R.string.start_address_mismatch;
                        } break;
                        case OTA_Main.ERROR_UNKNOWN_DATA_FORMAT: {
                            toastText = R.string.error_unknown_data_format;
                        } break;
                        case OTA_Main.ERROR_TERMINATE_PROCEDURE_UNSUCCESSFULLY: {
                            toastText = R.string.error_terminate_unsuccessfully;
                        } break;
                        case OTA_Main.ERROR_NO_VERSION_VALUE_FOUND: {
                            toastText = R.string.error_no_version_found;
                        } break;
                        case OTA_Main.ERROR_PROCEDURE_NOT_COMPLETE: {
                            toastText = R.string.error_procedure_not_complete;
                        } break;
                        case OTA_Main.NOT_MATCH_CUSTOMER_VERSION: {
                            toastText = R.string.error_match_customer;
                        } break;
                        case OTA_Main.NOT_MATCH_PRODUCT_VERSION: {
                            toastText = R.string.error_match_product;
                        } break;
                        case OTA_Main.NOT_MATCH_FIRMWARE_VERSION: {
                            toastText = R.string.error_match_firmware;
                        } break;
                        case OTA_Main.IGNORE_RESET_CONNECTION_INTERVAL: {
                            Log.e(TAG, "IGNORE_RESET_CONNECTION_INTERVAL");
                        } break;
                        case OTA_Main.DEVICE_DOESNT_CHANGE_STATUS: {
                            toastText = R.string.update_incompletely;
                        } break;
                    }
                    // Despite its name, toastText opens an ErrorDialog, not a toast.
                    if (toastText != 0) {
                        ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
                            @Override
                            public void onDismiss() {
                            }
                        }, toastText, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    }

                    switch (code) {
                        // Critically low battery ends the update: dialog closed, Bluetooth checker
                        // stopped and wake lock released.
                        case OTA_Main.THE_BATTERY_CHARGE_IS_CRITICALLY_LOW_LEVEL: {
                            if (upDateDialog != null) {
                                upDateDialog.dismiss();
                            }
                            hBleSwitchChecker.removeCallbacks(rBleSwitchChecker);
                            if (wl.isHeld()) {
                                wl.release();
                            }
                            // Each severe error stops automatic reconnection in onDisconnected
                            // until the next successful connect clears the flag.
                            remoteSevereErrorOccurred = true;
                            if (remoteError != null) {
                                severeErrorDialog01 = ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
                                    @Override
                                    public void onDismiss() {
                                        --severeDialog01Popped;
                                    }
                                }, remoteError, false);
                            }
                            // Shown only if the same dialog isn't already up, so repeated reports
                            // don't stack dialogs.
                            if (severeDialog01Popped == 0) {
                                ++severeDialog01Popped;
                                severeErrorDialog01.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                            }
                            break;
                        }
                        case OTA_Main.SEVERE_ERROR_START_ADDRESS_MISMATCH: {
                            remoteSevereErrorOccurred = true;
                            if (remoteError != null) {
                                severeErrorDialog02 = ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
                                    @Override
                                    public void onDismiss() {
                                        --severeDialog02Popped;
                                        // Dismissing the second and third severe dialogs
                                        // reconnects to the device to carry on.
                                        ota_main.getBleManager().connect(getActivity(), mMacAddress);
                                    }
                                }, remoteError, false);
                            }
                            if (severeDialog02Popped == 0) {
                                ++severeDialog02Popped;
                                severeErrorDialog02.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                            }
                            break;
                        }
                        case OTA_Main.SEVERE_UNKNOWN_WRITING_DATA_FORMAT_OR_MISS_ADDRESS: {
                            remoteSevereErrorOccurred = true;
                            if (remoteError != null) {
                                severeErrorDialog03 = ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
                                    @Override
                                    public void onDismiss() {
                                        --severeDialog03Popped;
                                        ota_main.getBleManager().connect(getActivity(), mMacAddress);
                                    }
                                }, remoteError, false);
                            }
                            if (severeDialog03Popped == 0) {
                                ++severeDialog03Popped;
                                severeErrorDialog03.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                            }
                            break;
                        }
                    }
                }
            });
        }
    };

    /**
     * Drives the update steps OTA_Main asks for and mirrors progress and results to the dialog or,
     * when paused, notifications.
     */
    private ProcedureListener procedureListener = new ProcedureListener() {
        @Override
        public void onOTAModeChoosing() {
            Log.e(TAG, "onOTAModeChoosing()");
            // Answers the mode question with procedure 0.
            ota_main.ProcedureChoose(0);
        }

        @Override
        public void onProgressInit(final int countPacket) {
            Log.e(TAG, "onProgressInit(" + countPacket + ")");
            // From here the bar counts packets, not percent. Example: 600 packets set max 600.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pgbProgress.setProgress(0);
                    pgbProgress.setMax(countPacket);
                }
            });
        }

        @Override
        public void onProgressUpdate(final double progress, final double max) {
            // In the background with notifications allowed, progress goes to notification 1;
            // otherwise the dialog bar is enough, so notifications are cleared.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pgbProgress.setProgress((int) progress);
                    if (pauseUpdating && manager.areNotificationsEnabled()) {
                        // Example: 150 of 600 packets gives (150 / 600) * 100 = 25, so the text is
                        // "25%".
                        int percentage = (int) ((progress / max) * 100);
                        String percent = percentage + "%";
                        builder.setProgress((int) max, (int) progress, false).setContentText(percent);
                        builder.setContentTitle(getString(R.string.notification_title) + "（" + String.valueOf(upIndex) + "/2）");
                        builder.setContentIntent(currentPend);
                        manager.notify(1, builder.build());
                    } else {
                        manager.cancelAll();
                    }
                }
            });
        }

        @Override
        public void FeatureSupported(int feature) {
            Log.e(TAG, "FeatureSupported(" + feature + ")");
            // When the device can choose a flow, flow 2, the two-file update, is always picked.
            if (feature == OTA_Main.FEATURE_TYPE_FLOW_SELECT) {
                ota_main.selectFlow(OTA_Main.FLOW_OTA_2);
            }
        }

        @Override
        public void onProcedureFinished(final boolean finished) {
            Log.e(TAG, "onProcedureFinished(" + finished + ")");
            if (finished) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success cleanup order: stop timers and retries, then stop the procedure
                        // and detach every listener so late callbacks don't reach this fragment,
                        // then close and unbind the BLE link.
                        timerTaskHandler.removeCallbacksAndMessages(null);
                        onConnectedRemovingThreads();
                        continueOnDisconnectedProcedure = false;
                        onDestroyRemovingAllThread();
                        if (manager != null) {
                            manager.cancelAll();
                        }
                        if (ota_main != null) {
                            ota_main.StopUpdateProcedure();
                            ota_main.setBleServiceListener(null);
                            ota_main.setErrorReportListener(null);
                            ota_main.setOTAMainProcedureListener(null);
                            ota_main.setServiceConnectionListener(null);
                            ota_main.setTransferringDirectionListener(null);
                            ota_main.setNotificationListener(null);
                            if (ota_main.isServiceConnected()) {
                                ota_main.getBleManager().setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
                                ota_main.getBleManager().close();
                                ota_main.unBindBleService();
                            }
                        }
                        if (wl != null) {
                            wl.release();
                        }


                        // Both downloaded firmware files are deleted once installed.
                        File file1 = new File(AndroidUtil.getSPString("VibrationPath1"));
                        File file2 = new File(AndroidUtil.getSPString("VibrationPath2"));
                        if (FileTools.isFileExists(file1)) {
                            file1.delete();
                        }
                        if (FileTools.isFileExists(file2)) {
                            file2.delete();
                        }

                        // The server is told about the installed release before the dialog closes.
                        upFinish();
                        if (upDateDialog != null) {
                            upDateDialog.dismiss();
                        }
                        // In the background, the success notification is posted and the upDate
                        // flag set, so onResume reconnects the device later.
                        if (pauseUpdating && manager.areNotificationsEnabled()) {
                            AndroidUtil.putBoolean("upDate", true);
                            builder.setContentTitle(getResources().getText(R.string.notification_title)).setContentText(getResources().getText(R.string.update_successfully)).setContentIntent(currentPend);
                            Notification notification = builder.build();
                            // Vibration pattern: no delay, 1000 ms on, 1000 ms off, 1000 ms on.
                            // The LED is green and blinks 1000 ms on, 1000 ms off.
                            notification.vibrate = new long[]{0, 1000, 1000, 1000};
                            notification.ledARGB = Color.GREEN;
                            notification.ledOnMS = 1000;
                            notification.ledOffMS = 1000;
                            notification.flags = Notification.FLAG_SHOW_LIGHTS;
                            notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                            notification.defaults = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE | Notification.DEFAULT_ALL;
                            notification.flags = Notification.FLAG_AUTO_CANCEL;
                            manager.notify(1, notification);
                        } else {
                            // In the foreground, the device is reconnected 1 s later and its
                            // screen opened through connShake.
                            AndroidUtil.putBoolean("upDate", false);
                            getMainActivity().showProgressDialog(getString(R.string.scanning_ble), false);
                            //延时连接
                            UIUtil.postRunDelayOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    connShake();
                                }
                            }, 1000);
                            UIUtil.showToast(R.string.update_successfully);
                        }
                    }
                });
            } else {
                Log.e(TAG, "After update, if the version doesn't match, that means update failed.");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed update is reported the same way: a notification if paused with
                        // notifications on, otherwise a dialog.
                        if (pauseUpdating && manager.areNotificationsEnabled()) {
                            builder.setContentTitle(getResources().getText(R.string.notification_title)).setContentText(getResources().getText(R.string.update_unsuccessfully)).setContentIntent(currentPend);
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
            // The status text is updated only in the foreground; in the background nothing
            // happens.
            if (pauseUpdating && manager.areNotificationsEnabled()) { } else {
                tvStatusBar.setText(R.string.procedure_end_message);
            }
        }

        @Override
        public void onRemoteDeviceInformationChecked(int flow, int version, BluetoothGattService service) {
            Log.e(TAG, "onRemoteDeviceInformationChecked(" + flow + ", " + version + ")");
            // Only flow 2 is handled. Both files are imported each time so OTA_Main has whichever
            // one the device asks for next.
            if (flow == OTA_Main.FLOW_OTA_2) {
                initialChooseFileBtnText(flow, 1);
                initialChooseFileBtnText(flow, 2);
                if (version != OTA_Main.ENABLING_OTA_FUNCTION) {
                    // Ready for the first file: the update starts with it. This needs no session
                    // flag, since bin 1 begins every update.
                    if (version == OTA_Main.FLOW2_DEVICE_IS_READY_FOR_BIN1) {
                        upIndex = 1;
                        tvStatusBar.setText(getString(R.string.update_device, 1));
                        LogUtil.e(TAG, "loading Lib.bin");
                        ota_main.StartUpdate();
                    } else if (version == OTA_Main.FLOW2_DEVICE_IS_READY_FOR_BIN2) {
                        // Ready for the second file: continue only if this session started the
                        // update. Otherwise reOTARequest is sent instead.
                        if (startUpdatingFlag) {
                            upIndex = 2;
                            tvStatusBar.setText(getString(R.string.update_device, 2));
                            LogUtil.e(TAG, "loading App.bin");
                            ota_main.StartUpdate();
                        } else {
                            ota_main.reOTARequest();
                            Log.e(TAG, "Process re-ota");
                        }
                    } else if (version == OTA_Main.UPDATE_IS_COMPLETE) {
                        // Complete: only logged. Finishing is handled by onProcedureFinished.
                        LogUtil.e(TAG, "done");
                    }
                }
            }
        }
    };

    /**
     * Lets OTA_Main write notification 1 itself; uses the builder and manager from
     * initialNotification.
     */
    private NotificationListener notificationListener = new NotificationListener() {
        @Override
        public void ModifyTitle(CharSequence title) {
            builder.setContentTitle(title);
        }

        @Override
        public void SetAndShow(CharSequence title, CharSequence info) {
            // Uses id 1 like the progress notification, so it replaces it, and auto-cancel removes
            // it when tapped.
            builder.setContentTitle(title).setContentText(info).setContentIntent(currentPend);
            Notification notification = builder.build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            manager.notify(1, notification);
        }

        @Override
        public void SetProgress(String percentage) {
            Log.e(TAG, "SetProgress(" + percentage + ")");
        }
    };

    /**
     * Resets per-session state; called by initDialog before the update dialog appears.
     */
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

    /* ----------------------------------  Dialog module  ------------------------------------ */
    /**
     * About popping dialog.
     */
    private void PopTheResetBlutoothDialog() {
        // Asks the user to reset Bluetooth after long disconnection: a notification in the
        // background, otherwise a dialog.
        Log.e(TAG, "PopTheResetBlutoothDialog()");
        if (procedureEndDialog != null) {
            if (pauseUpdating && manager.areNotificationsEnabled()) { } else {
                procedureEndDialog.dismiss();
                procedureEndDialog = null;
            }
        }
        // Disconnect counting stops while the reset prompt is out.
        startCountDownFlag = false;

        if (pauseUpdating && manager.areNotificationsEnabled()) {
            builder.setContentTitle(getResources().getText(R.string.bt_reset_notifying_title)).setContentText(getResources().getText(R.string.bt_reset_notifying));
            Notification notification = builder.build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            builder.setContentIntent(currentPend);
            manager.notify(1, notification);
        } else {
            // While set, the Bluetooth checker leaves the adapter alone.
            btResetDialogPopped = true;
            ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
                @Override
                public void onDismiss() {
                    btResetDialogPopped = false;
                    // Dismissing turns Bluetooth off. The checker then sees it off with the dialog
                    // gone and turns it back on, giving a full reset.
                    if (ota_main.getBleManager().getBluetoothAdapter().isEnabled()) {
                        Log.e(TAG, "Disable bluetooth");
                        ota_main.getBleManager().getBluetoothAdapter().disable();
                    }
                }
            }, R.string.reset_bt_notification, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
        }
    }

    /**
     * Builds the manager, a builder on channel "1", and a pending intent that reopens
     * MainActivity.
     */
    private void initialNotification() {
        manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // NEW_TASK with CLEAR_TOP brings the existing MainActivity forward instead of stacking a
        // new one.
        currentIntent = new Intent(getActivity(), MainActivity.class);
        currentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        currentPend = PendingIntent.getActivity(getActivity(), 0, currentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder = new NotificationCompat.Builder(getMainActivity(), "1");
        builder.setSmallIcon(R.mipmap.ic_launcher).setWhen(System.currentTimeMillis());
        // The channel is created once, on API 26 and up, with lights, vibration and sound off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("1") == null) {
            NotificationChannel channel = new NotificationChannel("1", "CN-temp", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Full stop for OTA background work: clears every handler queue, including the Bluetooth
     * checker, and cancels all timers.
     */
    private void onDestroyRemovingAllThread() {
        hTimeoutChecker.removeCallbacksAndMessages(null);
        hBleSwitchChecker.removeCallbacksAndMessages(null);
        fstConnHandler.removeCallbacksAndMessages(null);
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
     * Lighter cleanup on connect: cancels reconnection and discovery timers but leaves the
     * Bluetooth checker and handlers running.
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

    /**
     * Runs countDown; its queue is cleared when the update finishes.
     */
    private Handler timerTaskHandler = new Handler();

    /**
     * Every second, while a disconnect is in progress, shows how long the link has been down and
     * prompts a Bluetooth reset at each 30 s mark. It reposts itself every second whether or not
     * counting is on.
     */
    Thread countDown = new Thread(new Runnable() {
        @Override
        public void run() {
            /** To get the total time since disconnected */
            if (startCountDownFlag) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String statusBar = getString(R.string.disconnected) + "(" + disconnectedCountDownTimer + "s)\n";
                        tvStatusBar.setText(statusBar);
                    }
                });
                // Example: a tick that moves the count from 29 to 30 makes 30 % 30 == 0, so the
                // reset prompt appears; the same happens at 60 and 90.
                disconnectedCountDownTimer++;
                if ((disconnectedCountDownTimer % 30) == 0 && (disconnectedCountDownTimer % 30) < 3) {
                    PopTheResetBlutoothDialog();
                }
            }
            timerTaskHandler.postDelayed(countDown, 1000);
        }
    });

    /**
     * Reacts to the OTA link itself: connect clears retries and timeouts, disconnect starts
     * counting and reconnects, service discovery ends the discovery timer.
     */
    private BleServiceListener bleServiceListener = new BleServiceListener() {
        @Override
        public void onConnected() {
            Log.e(TAG, "onConnected()");
            // The link is up again, so disconnect counting stops and automatic reconnection is
            // allowed.
            startCountDownFlag = false;
            remoteSevereErrorOccurred = false;

            // Stops the timed retry loop from onServiceConnected.
            connectHandler.removeCallbacksAndMessages(null);
            onConnectedRemovingThreads();
            if (connectionTimeoutDialog != null) {
                connectionTimeoutDialog.dismiss();
            }
            if (procedureEndDialog != null) {
                if (pauseUpdating && manager.areNotificationsEnabled()) {
                } else {
                    procedureEndDialog.dismiss();
                    procedureEndDialog = null;
                }
            }

            // The bar starts from zero on each connection; onDisconnected reads it to tell a
            // broken transfer.
            pgbProgress.setProgress(0);
            // The first connection of a session waits 10 s for service discovery, which
            // onServiceDiscovered cancels when it arrives.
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
                    // The interval equals the total, so onTick fires once at the start and marks
                    // the timer running, and onFinish comes 10 s later.
                    discoverServiceCountDown = new CountDownTimer(10000, 10000) {
                        @Override
                        public void onTick(long l) {
                            serviceDiscoverCountDownFlag = true;
                        }
                        @Override
                        public void onFinish() {
                            // If the timer was not cancelled and the GATT state is not
                            // DISCONNECTED, the worker sends message 2 for the discovery-timeout
                            // dialog.
                            if (ota_main.getBleManager().getGattState() != BluetoothProfile.STATE_DISCONNECTED) {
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
                    }.start();
                }
                isFirstConnect = false;
            }
        }

        @Override
        public void onDisconnected() {
            Log.e(TAG, "onDisconnected()");
            // Records the disconnect, rebuilds the link if it broke mid-transfer, and reconnects
            // unless a severe device error was reported.
            boolean reconnected = false;
            if (isActiveDisconnect) {
                ota_main.getBleManager().close();
            }
            // The next service connection then connects directly instead of running the timed
            // retry loop.
            continueOnDisconnectedProcedure = true;
            isActiveDisconnect = false;
            /** Get the time after disconnected */
            if (!startCountDownFlag) {
                // The first disconnect of a run starts the seconds count from 0; later ones keep
                // counting.
                startCountDownFlag = true;
                disconnectedCountDownTimer = 0;
            }

            // A bar strictly between 0 and max means writing was cut off. Example: 300 of 600
            // packets. The GATT is closed and a new connection opened to the MAC stored in
            // itemData.
            if (pgbProgress.getProgress() > 0
                    && pgbProgress.getProgress() < pgbProgress.getMax()) {
                Log.e(TAG, "Unknown reason abort from the remote device, re-construct gatt object.");
                ota_main.getBleManager().close();
                DeviceModel itemData = new Gson().fromJson(AndroidUtil.getSPString("itemData"), DeviceModel.class);
                ota_main.getBleManager().connect(getMainActivity(), itemData.getMacAddress());
                tvStatusBar.setText(getResources().getString(R.string.update_unsuccessfully) + getString(R.string.disconnected));
            } else {
                tvStatusBar.setText(R.string.disconnected);
            }

            // If the target is among bonded devices and shows disconnected, it is reconnected and
            // marked. Otherwise a plain connect is made after the loop.
            if (!remoteSevereErrorOccurred) {
                pairedDevices = ota_main.getBluetoothAdapter().getBondedDevices();
                for (BluetoothDevice bluetoothDevice : pairedDevices) {
                    if (mMacAddress.equals(bluetoothDevice.getAddress())) {
                        Log.e(TAG, "Target device has been paired.");
                        if (ota_main.getBleManager().getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                            ota_main.getBleManager().connect(getActivity(), mMacAddress);
                            reconnected = true;
                        }
                        break;
                    }
                }
                if (!reconnected) {
                    ota_main.getBleManager().connect(getActivity(), mMacAddress);
                }
            }
        }
        @Override
        public void onServiceDiscovered() {
            Log.e(TAG, "onServiceDiscovered()");

            // Discovery arrived, so the 10 s timeout is cancelled and any timeout dialog closed.
            if (discoverServiceCountDown != null) {
                discoverServiceCountDown.cancel();
                discoverServiceCountDown = null;
            }
            if (serviceDiscoveryTimeoutDialog != null) {
                serviceDiscoveryTimeoutDialog.dismiss();
            }
        }
        @Override
        public void onDataAvailable(String type, String mac, String serial, byte[] value) { }
    };

    /**
     * True from onPause to onResume. Together with notifications being enabled, it sends OTA
     * progress and results to notifications instead of the dialog.
     */
    private boolean pauseUpdating = false;

    /**
     * Lets rows be dragged vertically while edit and move mode are both on, reordering datas in
     * place.
     */
    public class MyItemTouchCallback extends ItemTouchHelper.Callback {
        private final MyAdapter adapter;

        public MyItemTouchCallback(MyAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Only vertical drags, only in edit plus move mode, and never swipes.
            if (isEdit && isMove) {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }
            return makeMovementFlags(0, 0);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            // Swaps the two entries in the fragment's list, which the adapter shares, then
            // animates the move. Example: dragging row 2 over row 1 swaps positions 1 and 2.
            Collections.swap(datas, viewHolder.getAdapterPosition(), target.getAdapterPosition());
            recyclerView.getAdapter().notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Marks that the order changed, so Finish saves it through setWeight.
            isItemMove = true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        }
    }

    /**
     * Binds each DeviceModel to a card. The card shows the add-device placeholder, edit
     * checkboxes, battery state and taps that open the device by type.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        List<DeviceModel> datas;

        public MyAdapter(List<DeviceModel> datas) {
            // Keeps the list it is given, so it reads the fragment's datas directly.
            this.datas = datas;
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.device_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            DeviceModel itemData = datas.get(position);
            // A single row without a MAC is the placeholder from getDeviceDatasFromNetwork; its
            // card opens the scanner instead.
            if (datas.size() == 1 && itemData.getMacAddress() == null) {
                holder.normalData.setVisibility(View.VISIBLE);
                holder.cardViewEdit.setVisibility(View.GONE);
                holder.normalData.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getActivity(), ScanActivity.class));
                    }
                });
                return;
            }
            holder.normalData.setVisibility(View.GONE);
            holder.cardViewEdit.setVisibility(View.VISIBLE);
            holder.tvMac.setText(itemData.getMacAddress());
            // The count label toggles whether MACs show.
            if (isShowMac) {
                holder.tvMac.setVisibility(View.VISIBLE);
            } else {
                holder.tvMac.setVisibility(View.GONE);
            }
            // In edit mode checkboxes replace the battery icon, and drag handles show only in move
            // mode.
            if (isEdit) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.imgCharge.setVisibility(View.GONE);
                if (isMove) {
                    holder.lineMove.setVisibility(View.VISIBLE);
                } else {
                    holder.lineMove.setVisibility(View.GONE);
                }
            } else {
                holder.lineMove.setVisibility(View.GONE);
                // Leaving edit mode clears each row's selection as it is rebound.
                itemData.setEdit(false);
                holder.checkBox.setVisibility(View.GONE);
                // Battery is drawn only for reachable non-QBra rows; unreachable rows hide icon
                // and text.
                if (itemData.isCanConn()) {
                    if (itemData.getDeviceType() != DeviceModel.DT_QBra) {
                        initPower(holder.imgCharge, holder.tvCharge, itemData.getPower(), itemData.getChargeType());
                    }
                } else {
                    holder.imgCharge.setVisibility(View.GONE);
                    holder.tvCharge.setText("");
                    holder.tvCharge.setVisibility(View.GONE);
                }
            }
            // Single selection: the tapped row toggles and every other row is cleared. deviceModel
            // follows the tapped row even when toggled off, so delete and rename then refuse it.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deviceModel = itemData;
                    for (DeviceModel data : MyAdapter.this.datas) {
                        if (itemData.getMacAddress().equals(data.getMacAddress())) {
                            if (data.isEdit()) {
                                data.setEdit(false);
                            } else {
                                data.setEdit(true);
                            }
                        } else {
                            data.setEdit(false);
                        }
                    }
                    MyAdapter.this.notifyDataSetChanged();
                }
            });
            holder.checkBox.setChecked(itemData.isEdit());
            holder.tvCompanyName.setText(itemData.getBrandName());
            holder.tvCompanyName.setTag(itemData);
            // QBra and reachable rows are bold in the main color. Unreachable ones get a grey
            // button and the tvMantle overlay.
            if (itemData.getDeviceType() == DeviceModel.DT_QBra) {
                holder.tvMantle.setVisibility(View.GONE);
                holder.btGoProductDetail.setTextColor(getResources().getColor(R.color.mainColor));
                holder.tvCompanyName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else if (itemData.isCanConn()) {
                holder.tvMantle.setVisibility(View.GONE);
                holder.btGoProductDetail.setTextColor(getResources().getColor(R.color.mainColor));
                holder.tvCompanyName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                holder.tvMantle.setVisibility(View.VISIBLE);
                holder.btGoProductDetail.setTextColor(getResources().getColor(R.color.nine_eight_nine));
                holder.tvCompanyName.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            // Opens the brand's page unless in edit mode.
            holder.tvCompanyName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isEdit) {
                        return;
                    }
                    DeviceModel tag = (DeviceModel) v.getTag();
                    startActivity(new Intent(getActivity(), BrandProductInfosActivity.class)
                            .putExtra("brandId", tag.getBrandId())
                            .putExtra("brandLogo", tag.getBrandLogoUrl())
                            .putExtra("brandName", tag.getCompanyName()));
                }
            });
            holder.tvProductName.setText(itemData.getDeviceRemarkName());
            int r = UIUtil.dip2px(50);
            AndroidUtil.setAvatarImageViewCircle(HomeFragment.this, holder.ivBrandLogo, itemData.getBrandLogoUrl(), r, r);
            holder.goHandleDeviceView.setTag(itemData);
            String deviceTitle = itemData.getDeviceTitle();
            // Opens or connects to the device. It stops first if in edit mode, with Bluetooth off,
            // when the device is unreachable (QBra exempt), or while it charges.
            holder.goHandleDeviceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isEdit) {
                        return;
                    }
                    if (!BleScanner.getInstance(getContext().getApplicationContext()).isBLEEnable()) {
                        UIUtil.showToast(R.string.open_ble);
                        return;
                    }
                    if (!itemData.isCanConn() && itemData.getDeviceType() != DeviceModel.DT_QBra) {
                        UIUtil.showToast(getString(R.string.no_find_device));
                        return;
                    }
                    if (itemData.isCharge()) {
                        UIUtil.showToast(getString(R.string.isCharge));
                        return;
                    }
                    DeviceModel tag = (DeviceModel) v.getTag();
                    // itemData saved here is read later by connShake and by onDisconnected's OTA
                    // reconnect.
                    AndroidUtil.putString("itemData", new Gson().toJson(tag));
                    // The poll and scan stop so neither runs while connecting.
                    UIUtil.handler.removeCallbacks(runnable);
                    BleScanner.getInstance(getMainActivity()).stopBleScan();
                    String deviceName = tag.getDeviceRemarkName();
                    String macAddress = tag.getMacAddress();
                    String logo = tag.getBrandLogoUrl();
                    if (tag.getMacAddress() != null) {
                        AndroidUtil.putString("selectMacAddress", tag.getMacAddress());
                    } else {
                        AndroidUtil.putString("selectMacAddress", "");
                    }
                    if (tag.getBrandName() != null) {
                        AndroidUtil.putString("brandName", tag.getBrandName());
                    } else {
                        AndroidUtil.putString("brandName", "");
                    }
                    if (tag.getCompanyId() != null) {
                        AndroidUtil.putInt("companyId", tag.getCompanyId());
                    } else {
                        AndroidUtil.putInt("companyId", 0);
                    }
                    AndroidUtil.putString(macAddress + "title", deviceTitle);
                    // Taken from the latest scan map; QBra may replace it with a background
                    // connection below.
                    targetDevice = devices.get(macAddress);
                    switch (tag.getDeviceType()) {
                        // QBra: if the background service already holds a connection, its screen
                        // opens as connected. Otherwise it opens unconnected.
                        case DeviceModel.DT_QBra: {
                            List<BleDevice> connDevice = KeepBGService.getConnDevice();
                            if (connDevice.size() > 0) {
                                for (BleDevice bleDevice : connDevice) {
                                    if (bleDevice.getQBraDeviceHandle().getMacAddress().equals(macAddress)) {
                                        targetDevice = bleDevice;
                                        startActivity(new Intent(getActivity(), DeviceQBraActivity.class)
                                                .putExtra("macAddress", macAddress).putExtra("isConn", true)
                                                .putExtra("deviceName", deviceName).putExtra("logo", logo)
                                                .putExtra("title", deviceTitle));
                                        return;
                                    }
                                }
                                startActivity(new Intent(getActivity(), DeviceQBraActivity.class)
                                        .putExtra("macAddress", macAddress).putExtra("isConn", false)
                                        .putExtra("deviceName", deviceName).putExtra("logo", logo)
                                        .putExtra("title", deviceTitle));
                            } else {
                                startActivity(new Intent(getActivity(), DeviceQBraActivity.class)
                                        .putExtra("macAddress", macAddress).putExtra("deviceName", deviceName)
                                        .putExtra("isConn", false).putExtra("logo", logo)
                                        .putExtra("title", deviceTitle));
                            }
                        } break;
                        case DeviceModel.DT_Elc: {
                            // Elc: if not already connected through BleConnDevice, connect and
                            // open its screen 1 s after a real connection. If already connected,
                            // open at once.
                            if (BleConnDevice.getInstance().getDevice(macAddress) == null) {
                                targetDevice.getELCDeviceHandle().setBleConnListener(new BaseBleHandle.BleConnListener() {
                                    @Override
                                    public void connRealConnected(String mac) {
                                        if (!mac.equals(targetDevice.getELCDeviceHandle().getMacAddress())) {
                                            return;
                                        }
                                        BleConnDevice.getInstance().addConnDevice(targetDevice, BleDevice.DEVICE_TYPE_ELC);
                                        if (targetDevice != null) {
                                            targetDevice.getELCDeviceHandle().setBleConnListener(null);
                                        }
                                        UIUtil.postRunDelayOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                getMainActivity().dismissProgressDialog();
                                                startActivity(new Intent(getActivity(), DeviceElcActivity.class)
                                                        .putExtra("macAddress", macAddress).putExtra("isConn", true)
                                                        .putExtra("deviceName", deviceName).putExtra("logo", logo)
                                                        .putExtra("title", deviceTitle));
                                            }
                                        }, 1000);
                                    }

                                    @Override
                                    public void connDisConnected(String mac) {
                                        if (!mac.equals(targetDevice.getELCDeviceHandle().getMacAddress())) {
                                            return;
                                        }
                                        getMainActivity().dismissProgressDialog();
                                    }

                                    @Override
                                    public void connFailConnected(String mac) {
                                        if (!mac.equals(targetDevice.getELCDeviceHandle().getMacAddress())) {
                                            return;
                                        }
                                        getMainActivity().dismissProgressDialog();
                                        UIUtil.showToast(getString(R.string.connFail));
                                    }
                                });
                                if (targetDevice != null) {
                                    targetDevice.conn();
                                    getMainActivity().showProgressDialog(getString(R.string.prompt_dialog_load), false);
                                }
                            } else {
                                getMainActivity().dismissProgressDialog();
                                startActivity(new Intent(getActivity(), DeviceElcActivity.class)
                                        .putExtra("macAddress", macAddress).putExtra("isConn", true)
                                        .putExtra("deviceName", deviceName).putExtra("logo", logo)
                                        .putExtra("title", deviceTitle));
                            }
                        } break;
                        case DeviceModel.DT_Shake: {
                            // Shake: check for firmware first; getDeviceVersionLatest then either
                            // updates or connects through connShake.
                            getDeviceVersionLatest(tag.getDeviceType(), macAddress);
                        } break;
                        case DeviceModel.DT_QMeter: {
                            // QMeter: connect and open its screen 1 s after a real connection; its
                            // listener is removed once connected.
                            targetDevice.getQMeterDeviceHandle().setBleConnListener(new BaseBleHandle.BleConnListener() {
                                @Override
                                public void connRealConnected(String mac) {
                                    if (!mac.equals(targetDevice.getQMeterDeviceHandle().getMacAddress())) {
                                        return;
                                    }
                                    targetDevice.getQMeterDeviceHandle().setBleConnListener(null);
                                    UIUtil.postRunDelayOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            getMainActivity().dismissProgressDialog();
                                            startActivity(new Intent(getActivity(), DeviceQMeterActivity.class)
                                                    .putExtra("macAddress", macAddress).putExtra("isConn", true)
                                                    .putExtra("title", deviceTitle));
                                        }
                                    }, 1000);
                                }

                                @Override
                                public void connDisConnected(String mac) {
                                    if (!mac.equals(targetDevice.getQMeterDeviceHandle().getMacAddress())) {
                                        return;
                                    }
                                    getMainActivity().dismissProgressDialog();
                                }

                                @Override
                                public void connFailConnected(String mac) {
                                    if (!mac.equals(targetDevice.getQMeterDeviceHandle().getMacAddress())) {
                                        return;
                                    }
                                    getMainActivity().dismissProgressDialog();
                                    UIUtil.showToast(getString(R.string.connFail));
                                }
                            });
                            if (targetDevice != null) {
                                targetDevice.conn();
                                getMainActivity().showProgressDialog(getString(R.string.prompt_dialog_load), false);
                            }
                        } break;
                    }
                }
            });
            // Opens the product page unless in edit mode.
            holder.btGoProductDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isEdit) {
                        return;
                    }
                    startActivity(new Intent(getActivity(), ProductDetailActivity.class)
                            .putExtra("productId", itemData.getProductId())
                            .putExtra("productName", itemData.getCompanyName()));
                }
            });
        }

        /**
         * Holds one row's views. goHandleDeviceView and cardViewEdit are the same view, so a tap
         * anywhere on the card opens the device.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvCompanyName;
            Button btGoProductDetail;
            ImageView imgCharge;
            TextView tvCharge;
            CheckBox checkBox;
            TextView tvMac;
            TextView tvMantle;
            TextView tvProductName;
            ImageView ivBrandLogo;
            View goHandleDeviceView;
            LinearLayout lineMove;
            CardView normalData;
            CardView cardViewEdit;

            public ViewHolder(View itemView) {
                super(itemView);
                tvCompanyName = itemView.findViewById(R.id.tvCompanyName);
                btGoProductDetail = itemView.findViewById(R.id.btProductDetail);
                imgCharge = itemView.findViewById(R.id.imgCharge);
                tvCharge = itemView.findViewById(R.id.tvCharge);
                checkBox = itemView.findViewById(R.id.checkbox);
                tvMac = itemView.findViewById(R.id.tvMac);
                tvMantle = itemView.findViewById(R.id.tvMantle);
                tvProductName = itemView.findViewById(R.id.tvProductName);
                ivBrandLogo = itemView.findViewById(R.id.ivBrandLogo);
                goHandleDeviceView = itemView.findViewById(R.id.cardViewEdit);
                lineMove = itemView.findViewById(R.id.lineMove);
                normalData = itemView.findViewById(R.id.normalData);
                cardViewEdit = itemView.findViewById(R.id.cardViewEdit);
            }
        }
    }

}
