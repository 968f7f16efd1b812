/*
 * Runs the screen for one paired temperature-sensing device, picked by the macAddress extra. It
 * finds or connects that device over BLE, shows its power and connection state, and draws its 30
 * readings on a PointImageView in three switchable modes. Readings arrive through
 * bleNotifyListener and are kept in lastTemps. The current pager page sets currentMode, and
 * setPointViewOnChangeMode or setPointViewOnChangeMode2 then filters and counts the points against
 * fixed thresholds or server-supplied averages. The device handle's connection callbacks, the
 * QBraConn broadcast, scanBle and the scan listener all lead to doAfterRealConnected once
 * connected. Card taps and page changes are reported to a statistics endpoint, and a wheel dialog
 * chooses the sampling interval written to the device.
 */
package com.dalnovio.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalnovio.android.ble.BaseBleHandle;
import com.dalnovio.android.ble.BleDevice;
import com.dalnovio.android.ble.BleScanner;
import com.dalnovio.android.ble.BleScannerQBra;
import com.dalnovio.android.ble.QBraDeviceHandle;
import com.dalnovio.android.dialog.DialogTools;
import com.dalnovio.android.myview.PointImageView;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.AIModel;
import com.dalnovio.android.net.model.CommonModel;
import com.dalnovio.android.net.model.DayCountModel;
import com.dalnovio.android.net.model.QbraStatisticsModel;
import com.dalnovio.android.net.module.DeviceModule;
import com.dalnovio.android.net.module.StatisticsModule;
import com.dalnovio.android.receiver.BLEReceiver;
import com.dalnovio.android.receiver.QBraConnReceiver;
import com.dalnovio.android.service.KeepBGService;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.CommonUitl;
import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.UIUtil;
import com.dalnovio.android.utils.Validator;
import com.dalnovio.android.view.viewpage.NoScrollViewPager;
import com.dalnovio.android.view.wheelview.MyWheelView;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Registers itself as the PointImageView's point and data-change listener and as the click handler
 * for the back and right-hand title images; the connection, notify, scan and broadcast callbacks
 * are held in fields further down instead.
 */
public class DeviceQBraActivity extends BaseAppCompatActivity implements PointImageView.PointClickListener, View.OnClickListener, PointImageView.DataChangeListener {
    PointImageView pointImageView;
    TextView tvTitle;
    TextView tvDeviceName;
    ProgressBar progressBar;
    TextView tvDeviceStatus;
    private ImageView imgPower;
    TextView tvPower;
    private ImageView tvOnBack;
    private ImageView ivBra;
    LinearLayout linePower;
    TextView tvUnConn;
    LinearLayout lineRecordDay;
    Button btDoConn;
    BleDevice findedDevice;
    private LayoutInflater layoutInflater;
    private NoScrollViewPager viewPager;
    TextView tvAveTemp;
    TextView tvMaxTemp;
    TextView tvMinTemp;
    private List<String> stringList;
    TextView tvPointCount;
    TextView tvPointCount2;
    TextView tvPointCount3;
    TextView tvPointCount4;
    TextView tvAIPointCount;
    TextView tvAIPointCount2;
    TextView tvAIPointCount3;
    TextView tvAIPointCount4;
    /**
     * Mode codes held in currentMode. They do not equal the pager positions: page 0 is
     * TYPE_COMMON, page 1 TYPE_SIMPLE and page 2 TYPE_AI. The statistics report uses position + 1
     * as its mode, so page 0 reports 1 although TYPE_COMMON is 2.
     */
    int TYPE_SIMPLE = 1;
    int TYPE_COMMON = 2;
    int TYPE_AI = 3;
    /**
     * Starts as TYPE_SIMPLE to match initViews, which opens the pager on page 1.
     */
    int currentMode = TYPE_SIMPLE;
    ImageView tvRightImg;
    /**
     * Kept in a field so onDestroy and onActivityResult can unregister the instance created in
     * initViews; onDestroy also uses its being non-null to tell that initViews ran.
     */
    BLEReceiver bleReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_q_bra);
        // The address goes into a static field, so every instance of this screen and every
        // callback below compares against the address of the most recently created one. Without
        // the extra the screen closes before any view or receiver is set up.
        macAddress = getIntent().getStringExtra("macAddress");
        if (macAddress == null) {
            LogUtil.e(TAG, "macAddress is null");
            finish();
            return;
        }
        initViews();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Readings only reach the views while the screen is in the foreground: the listener is
        // attached here and detached in onPause, as long as a device has been found.
        if (findedDevice != null) {
            findedDevice.getQBraDeviceHandle().addBleNotifyListener(this.bleNotifyListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (findedDevice != null) {
            findedDevice.getQBraDeviceHandle().removeBleNotifyListener(this.bleNotifyListener);
        }
    }

    /**
     * The two AI-page panels; they are set only once page 2 has been instantiated, and getAIData
     * switches between them.
     */
    View mContainer;
    View mContainer2;
    /**
     * Per-point averages from the server, filled by getAIData and read by both point-view refresh
     * methods in AI mode.
     */
    AIModel aiModel;
    /**
     * Three pages: 0 the general thresholds page, 1 the simple summary page, 2 the AI page. Each
     * instantiateItem rebinds the label fields that the reading code writes to, so those fields
     * point at the most recently built page views.
     */
    private PagerAdapter pagerAdapter = new PagerAdapter() {

        @Override
        public float getPageWidth(int position) {
            return 1f;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged drop and re-inflate the
            // pages. That rebuild is how page 0 switches between its connected and unconnected
            // panels after a connection change.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // getCount limits position to 0..2, so one of the three inflate branches runs.
            View mainLayout = null;
            if (position == 0) {
                mainLayout = layoutInflater.inflate(R.layout.bra_mode_common_layout, container, false);
            } else if (position == 1) {
                mainLayout = layoutInflater.inflate(R.layout.bra_mode_simple_layout, container, false);
            } else if (position == 2) {
                mainLayout = layoutInflater.inflate(R.layout.bra_mode_ai_layout, container, false);
            } else {
                LogUtil.e(TAG, "position " + position);
            }
            // One report model per built page. Its mode is position + 1 (1, 2 or 3). The card
            // listeners below capture it and overwrite its general mode before each report, so the
            // four cards of a page share and change this one object.
            QbraStatisticsModel qbraStatisticsModel = new QbraStatisticsModel();
            qbraStatisticsModel.setMacAddress(macAddress);
            qbraStatisticsModel.setMode(position + 1);
            if (position == 1) {
                // The simple page's three labels receive the average, maximum and minimum computed
                // in bleNotifyListener.
                tvAveTemp = mainLayout.findViewById(R.id.tvDeviceMsg);
                tvMaxTemp = mainLayout.findViewById(R.id.tvDeviceMsg2);
                tvMinTemp = mainLayout.findViewById(R.id.tvDeviceMsg3);
            } else if (position == 0) {
                LinearLayout lineUnConn = mainLayout.findViewById(R.id.lineUnConn);
                LinearLayout lineCurrency = mainLayout.findViewById(R.id.lineCurrency);
                // The panel is chosen by whether a device was known when the page was built; it
                // changes only when the pages are rebuilt.
                if (findedDevice == null) {
                    lineCurrency.setVisibility(View.GONE);
                    lineUnConn.setVisibility(View.VISIBLE);
                } else {
                    lineCurrency.setVisibility(View.VISIBLE);
                    lineUnConn.setVisibility(View.GONE);
                }
                ((TextView) mainLayout.findViewById(R.id.tvBraMode)).setText(getString(R.string.general_mode));
                CardView cardView = mainLayout.findViewById(R.id.cardItemContainer);
                CardView cardView2 = mainLayout.findViewById(R.id.cardItemContainer2);

                CardView cardView3 = mainLayout.findViewById(R.id.cardItemContainer3);
                CardView cardView4 = mainLayout.findViewById(R.id.cardItemContainer4);
                // Passed to onCardViewClick so that a second tap on the same card can restore all
                // four base colours.
                CardView[] cvs = {cardView, cardView2, cardView3, cardView4};
                tvPointCount = mainLayout.findViewById(R.id.tvPointCount);
                tvPointCount2 = mainLayout.findViewById(R.id.tvPointCount2);
                tvPointCount3 = mainLayout.findViewById(R.id.tvPointCount3);
                tvPointCount4 = mainLayout.findViewById(R.id.tvPointCount4);
                // Each card reports its general mode (1 to 4), highlights itself and then toggles
                // the filter for its range. The card order matches the ranges in
                // setPointViewOnChangeMode: below 32, 32 to 36, above 36 up to 37, and above 37.
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        qbraStatisticsModel.setGeneralMode(1);
                        qbraReport(qbraStatisticsModel);
                        // The tapped card gets its colour with an 88 alpha byte in front, which
                        // Color.parseColor reads as #AARRGGBB, so it turns translucent while the
                        // other three get their opaque base colours.
                        cardView.setCardBackgroundColor(Color.parseColor("#88D79FFF"));
                        cardView2.setCardBackgroundColor(Color.parseColor("#A8C4F7"));
                        cardView3.setCardBackgroundColor(Color.parseColor("#FFC29F"));
                        cardView4.setCardBackgroundColor(Color.parseColor("#FF7C90"));
                        onCardViewClick(0, cvs);
                    }
                });
                cardView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        qbraStatisticsModel.setGeneralMode(2);
                        qbraReport(qbraStatisticsModel);
                        cardView.setCardBackgroundColor(Color.parseColor("#D79FFF"));
                        cardView2.setCardBackgroundColor(Color.parseColor("#88A8C4F7"));
                        cardView3.setCardBackgroundColor(Color.parseColor("#FFC29F"));
                        cardView4.setCardBackgroundColor(Color.parseColor("#FF7C90"));
                        onCardViewClick(1, cvs);
                    }
                });
                cardView3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        qbraStatisticsModel.setGeneralMode(3);
                        qbraReport(qbraStatisticsModel);
                        cardView.setCardBackgroundColor(Color.parseColor("#D79FFF"));
                        cardView2.setCardBackgroundColor(Color.parseColor("#A8C4F7"));
                        cardView3.setCardBackgroundColor(Color.parseColor("#88FFC29F"));
                        cardView4.setCardBackgroundColor(Color.parseColor("#FF7C90"));
                        onCardViewClick(2, cvs);
                    }
                });
                cardView4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        qbraStatisticsModel.setGeneralMode(4);
                        qbraReport(qbraStatisticsModel);
                        cardView.setCardBackgroundColor(Color.parseColor("#D79FFF"));
                        cardView2.setCardBackgroundColor(Color.parseColor("#A8C4F7"));
                        cardView3.setCardBackgroundColor(Color.parseColor("#FFC29F"));
                        cardView4.setCardBackgroundColor(Color.parseColor("#88FF7C90"));
                        onCardViewClick(3, cvs);
                    }
                });
            } else if (position == 2) {
                ((TextView) mainLayout.findViewById(R.id.tvBraMode)).setText(getString(R.string.AI_mode));
                // The AI page has one panel with the day count text and one with the comparison
                // cards; getAIData decides which is shown.
                mContainer = mainLayout.findViewById(R.id.container);
                mContainer2 = mainLayout.findViewById(R.id.container2);

                CardView cardView = mainLayout.findViewById(R.id.cardItemContainer);
                CardView cardView2 = mainLayout.findViewById(R.id.cardItemContainer2);
                CardView cardView3 = mainLayout.findViewById(R.id.cardItemContainer3);
                CardView cardView4 = mainLayout.findViewById(R.id.cardItemContainer4);
                CardView[] cvs = {cardView, cardView2, cardView3, cardView4};
                // The AI layout reuses the general page's view ids but binds them to separate
                // fields, so the two pages' counts do not overwrite each other.
                tvAIPointCount = mainLayout.findViewById(R.id.tvPointCount);
                tvAIPointCount2 = mainLayout.findViewById(R.id.tvPointCount2);
                tvAIPointCount3 = mainLayout.findViewById(R.id.tvPointCount3);
                tvAIPointCount4 = mainLayout.findViewById(R.id.tvPointCount4);

                // Same flow as the general page, but the selection goes to
                // currentCardViewClickPositionForAI and the ranges are measured against the
                // per-point averages.
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        qbraStatisticsModel.setGeneralMode(1);
                        qbraReport(qbraStatisticsModel);
                        cardView.setCardBackgroundColor(Color.parseColor("#88D79FFF"));
                        cardView2.setCardBackgroundColor(Color.parseColor("#A8C4F7"));
                        cardView3.setCardBackgroundColor(Color.parseColor("#FFC29F"));
                        cardView4.setCardBackgroundColor(Color.parseColor("#FF7C90"));
                        onCardViewClickForAI(0, cvs);
                    }
                });
                cardView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        qbraStatisticsModel.setGeneralMode(2);
                        qbraReport(qbraStatisticsModel);
                        cardView.setCardBackgroundColor(Color.parseColor("#D79FFF"));
                        cardView2.setCardBackgroundColor(Color.parseColor("#88A8C4F7"));
                        cardView3.setCardBackgroundColor(Color.parseColor("#FFC29F"));
                        cardView4.setCardBackgroundColor(Color.parseColor("#FF7C90"));
                        onCardViewClickForAI(1, cvs);
                    }
                });
                cardView3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        qbraStatisticsModel.setGeneralMode(3);
                        qbraReport(qbraStatisticsModel);
                        cardView.setCardBackgroundColor(Color.parseColor("#D79FFF"));
                        cardView2.setCardBackgroundColor(Color.parseColor("#A8C4F7"));
                        cardView3.setCardBackgroundColor(Color.parseColor("#88FFC29F"));
                        cardView4.setCardBackgroundColor(Color.parseColor("#FF7C90"));
                        onCardViewClickForAI(2, cvs);
                    }
                });
                cardView4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        qbraStatisticsModel.setGeneralMode(4);
                        qbraReport(qbraStatisticsModel);
                        cardView.setCardBackgroundColor(Color.parseColor("#D79FFF"));
                        cardView2.setCardBackgroundColor(Color.parseColor("#A8C4F7"));
                        cardView3.setCardBackgroundColor(Color.parseColor("#FFC29F"));
                        cardView4.setCardBackgroundColor(Color.parseColor("#88FF7C90"));
                        onCardViewClickForAI(3, cvs);
                    }
                });
            }
            // The pager needs the returned object to be the added view, because isViewFromObject
            // compares the two by identity.
            container.addView(mainLayout);
            return mainLayout;
        }
    };


    /**
     * Binds the views, fills the frequency labels, sets up the pager and its page listener, and
     * applies the initial connected or unconnected layout. It then registers the Bluetooth-state
     * and QBraConn receivers. It can run a second time from onActivityResult, which first
     * unregisters both receivers and clears the page listener so that none is registered twice.
     */
    private void initViews() {
        // Six labels in the same order as the wheel positions handled in showNumberPickDialog; a
        // stored value n selects label n - 1.
        stringList = new ArrayList<>();
        stringList.add(getString(R.string.frequency1));
        stringList.add(getString(R.string.frequency2));
        stringList.add(getString(R.string.frequency3));
        stringList.add(getString(R.string.frequency4));
        stringList.add(getString(R.string.frequency5));
        stringList.add(getString(R.string.frequency6));
        ScrollView scrollView = findViewById(R.id.scrollViewContainer);
        tvPower = findViewById(R.id.tvPower);
        imgPower = findViewById(R.id.imgPower);
        pointImageView = findViewById(R.id.ivBraPoint);
        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getIntent().getStringExtra("title"));
        tvRightImg = findViewById(R.id.tvRightImg);
        tvRightImg.setOnClickListener(this);
        pointImageView.setPointClickListener(this);
        ivBra = findViewById(R.id.ivBra);
        tvDeviceName = findViewById(R.id.tvDeviceName);
        tvDeviceName.setText(getIntent().getStringExtra("deviceName"));
        tvOnBack = findViewById(R.id.tvOnBack);
        tvOnBack.setOnClickListener(this);
        progressBar = findViewById(R.id.progressBar);
        tvDeviceStatus = findViewById(R.id.deviceStatus);
        linePower = findViewById(R.id.linePower);
        tvUnConn = findViewById(R.id.tvUnConn);
        lineRecordDay = findViewById(R.id.lineRecordDay);
        btDoConn = findViewById(R.id.btDoConn);
        layoutInflater = LayoutInflater.from(this);
        ImageView ivAvatar = findViewById(R.id.ivAvatar);
        // The greeting uses the nickname from shared preferences. When the nickname is empty it
        // falls back to the stored phone number run through Validator.hidePhone.
        String avatar = getSharedPreferences().getString("avatar", "");
        int avatarSize = UIUtil.dip2px(40);
        AndroidUtil.setAvatarImageViewCircle(getActivity(), ivAvatar, avatar, avatarSize, avatarSize);
        String nickName = getSharedPreferences().getString("nickName", "");
        String phone = getSharedPreferences().getString("phone", "");
        String name = CommonUitl.isEmpty(nickName) ? Validator.hidePhone(phone) : nickName;
        TextView tvMainTitle = findViewById(R.id.tvMainTitle);
        tvMainTitle.setText(name + getString(R.string.hello));
        viewPager = findViewById(R.id.vp2Mode);
        // The page margin, setClipChildren(false) and ScalePageTransformer together let
        // neighbouring pages show beside the current one, scaled vertically.
        viewPager.setPageMargin(UIUtil.dip2px(18));
        viewPager.setClipChildren(false);
        viewPager.setPageTransformer(true, new ScalePageTransformer());
        // Tapping the image only warns when no device is known; with a device it does nothing.
        ivBra.setOnClickListener(v -> {
            if (findedDevice == null) {
                UIUtil.showToast(getString(R.string.conn_device_first));
            }
        });
        pointImageView.setDataChangeListener(this);
        // A tap asks the device for its last readings, but only in the fully connected state. The
        // answer arrives later through bleNotifyListener.
        pointImageView.setOnClickListener(v -> {
            if (findedDevice == null) {
                UIUtil.showToast(getString(R.string.conn_device_first));
                return;
            }
            if (findedDevice.getConnectState() != BleDevice.MyBluetoothProfile.STATE_REAL_CONNECTED) {
                UIUtil.showToast(getString(R.string.conn_device_first));
                return;
            }
            findedDevice.getQBraDeviceHandle().writeX61GetLastData();
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A fresh model is built for each page change and carries only the address and the
                // mode, with no general mode.
                QbraStatisticsModel qbraStatisticsModel = new QbraStatisticsModel();
                qbraStatisticsModel.setMacAddress(macAddress);
                // Simple page: shows the unfiltered last readings and reports mode 2.
                if (position == 1) {
                    currentMode = TYPE_SIMPLE;
                    pointImageView.setPointsData(lastTemps, 2);
                    qbraStatisticsModel.setMode(position + 1);
                    qbraReport(qbraStatisticsModel);
                } else if (position == 0) {
                    currentMode = TYPE_COMMON;
                    // General page: reapplies the card filter if one is selected, otherwise only
                    // recounts the four ranges. It reports mode 1.
                    if (currentCardViewClickPosition != -1) {
                        setPointViewOnChangeMode();
                    } else {
                        setPointViewOnChangeMode2();
                    }
                    qbraStatisticsModel.setMode(position + 1);
                    qbraReport(qbraStatisticsModel);
                } else {
                    // AI page: nothing is reported here, because getAIData reports mode 3 once the
                    // server data allows the comparison view. Without a device nothing is fetched.
                    currentMode = TYPE_AI;
                    if (findedDevice != null) {
                        getAIData();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // isConn means the caller already has a connection. The device is then taken from
        // KeepBGService and the connected layout is applied without scanning.
        boolean isConn = getIntent().getBooleanExtra("isConn", false);
        if (isConn) {
            lineRecordDay.setVisibility(View.VISIBLE);
            tvUnConn.setVisibility(View.INVISIBLE);
            tvDeviceName.setVisibility(View.VISIBLE);
            btDoConn.setText(getString(R.string.Setting_temperature_acquisition_frequency));
            btDoConn.setBackgroundResource(R.drawable.bt_frame_line_select_bg);
            btDoConn.setTextColor(getResources().getColor(R.color.nine_eight_nine));
            // A stored value of 0 means no interval has been chosen yet, so the button keeps its
            // default text. Otherwise value n shows label n - 1; for example 4 shows the fourth
            // label.
            if (AndroidUtil.getSPInt(macAddress) != 0) {
                btDoConn.setText(stringList.get(AndroidUtil.getSPInt(macAddress) - 1));
            }
            findedDevice = KeepBGService.getBleDevice(macAddress);
            doAfterRealConnected();
        } else {
            btDoConn.setText(getString(R.string.conn_device));
            btDoConn.setTextColor(getResources().getColor(R.color.white));
            btDoConn.setBackgroundResource(R.drawable.bt_select);
            lineRecordDay.setVisibility(View.INVISIBLE);
            tvUnConn.setVisibility(View.VISIBLE);
            tvDeviceName.setVisibility(View.GONE);
            pointImageView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.GONE);
            tvDeviceStatus.setText(R.string.un_connected);
            tvDeviceStatus.setBackgroundResource(R.drawable.conn_state_bg2);
        }
        // The adapter is set after the connection state is known, so page 0 is first built with
        // the matching panel. Page 1 then becomes the current page, matching the initial
        // TYPE_SIMPLE.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(1);
        // Listeners are attached here only when the device came from the service; otherwise
        // scanListener, scanBle or the QBraConn receiver attaches them later.
        if (findedDevice != null) {
            findedDevice.getQBraDeviceHandle().addBleNotifyListener(this.bleNotifyListener);
            findedDevice.getQBraDeviceHandle().setBleConnListener(this.bleConnListener);
        }
        getRecordDayCount();
        // If the exemption is missing it is requested, and the result comes back in
        // onActivityResult with request code 19.
        if (!isIgnoringBatteryOptimizations()) {
            requestIgnoreBatteryOptimizations();
        }
        // When Bluetooth is turned on, a scan starts. When it is turned off, the device is
        // disconnected and forgotten and any scan is stopped, so a later connect starts from
        // scratch.
        bleReceiver = new BLEReceiver() {
            @Override
            protected void onOpened() {
                scanBle();
            }

            @Override
            protected void onClosed() {
                LogUtil.e("QBra", "close");
                if (findedDevice != null) {
                    findedDevice.disConn();
                    findedDevice = null;
                }
                BleScanner.getInstance(getApplicationContext()).stopBleScan();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bleReceiver, intentFilter);


        // Receives the QBraConn broadcast, which qBraConnReceiver uses to switch this screen to
        // the connected state.
        IntentFilter qBraConnFilter = new IntentFilter();
        qBraConnFilter.addAction("QBraConn");
        registerReceiver(qBraConnReceiver, qBraConnFilter);
        // Returning true consumes the touch, so the scroll view stays still while a point is held
        // down. onPointDown sets the flag; onPointUP or the popup dismissal clears it.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return jinzhiScroll;
            }
        });
        // Keeps the point popup aligned with the scrolled content: its offset is the value
        // captured on point-down minus the scroll. With originOffSetY 600 and scrollY 150 the
        // offset becomes 450, and an open popup is recreated at that place.
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                pointImageView.popWindowOffsetY = originOffSetY - scrollY;
                if (pointImageView.isShowPopupWindow()) {
                    pointImageView.createPopupWindow();
                }
            }
        });
    }

    /**
     * -1 means no card is selected on the general page; 0 to 3 selects the range whose points stay
     * visible.
     */
    int currentCardViewClickPosition = -1;

    /**
     * Tapping the selected card again clears the filter, paints the four base colours over the
     * highlight the click handler just set, and shows all last readings. Tapping another card
     * selects it and redraws through setPointViewOnChangeMode.
     */
    private void onCardViewClick(int position, CardView... cardViews) {
        if (currentCardViewClickPosition == position) {
            currentCardViewClickPosition = -1;
            cardViews[0].setCardBackgroundColor(Color.parseColor("#D79FFF"));
            cardViews[1].setCardBackgroundColor(Color.parseColor("#A8C4F7"));
            cardViews[2].setCardBackgroundColor(Color.parseColor("#FFC29F"));
            cardViews[3].setCardBackgroundColor(Color.parseColor("#FF7C90"));
            pointImageView.setPointsData(lastTemps, 2);
        } else {
            currentCardViewClickPosition = position;
            setPointViewOnChangeMode();
        }
    }

    int currentCardViewClickPositionForAI = -1;

    /**
     * The same toggle for the AI page, kept in its own field so the two pages hold independent
     * selections.
     */
    private void onCardViewClickForAI(int position, CardView... cardViews) {
        if (currentCardViewClickPositionForAI == position) {
            currentCardViewClickPositionForAI = -1;
            cardViews[0].setCardBackgroundColor(Color.parseColor("#D79FFF"));
            cardViews[1].setCardBackgroundColor(Color.parseColor("#A8C4F7"));
            cardViews[2].setCardBackgroundColor(Color.parseColor("#FFC29F"));
            cardViews[3].setCardBackgroundColor(Color.parseColor("#FF7C90"));
            pointImageView.setPointsData(lastTemps, 2);
        } else {
            currentCardViewClickPositionForAI = position;
            setPointViewOnChangeMode();
        }
    }

    /**
     * Shows the power as a whole-number percentage and picks one of six icons: above 80, above 60,
     * above 40, above 20, 10 to 20, and below 10. For example 85 gives battery6, 60 gives battery4
     * and 9.5 gives battery1.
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
     * Redraws the points with the selected card's filter for the current mode and refreshes that
     * page's four counts. Nothing happens before the first readings arrive. Each point is counted
     * before it is masked, so the counts cover all 30 points.
     */
    private void setPointViewOnChangeMode() {
        if (lastTemps == null) {
            return;
        }
        if (currentMode == TYPE_SIMPLE) {
            pointImageView.setPointsData(lastTemps, 2);
        } else if (currentMode == TYPE_COMMON) {
            // The copy leaves lastTemps holding the unmasked readings for later mode switches and
            // unfiltered redraws.
            float[] data = new float[30];
            // The ranges are below 32, 32 to 36 inclusive, above 36 up to 37, and above 37. For
            // example 31.9, 32.0, 36.5 and 37.2 each add one to the four counts in that order.
            int countBelow32 = 0, countBetween32And36 = 0, countBetween36And37 = 0, countAbove37 = 0;
            for (int i = 0; i < data.length; i++) {
                data[i] = lastTemps[i];
                if (data[i] < 32.0F) {
                    countBelow32++;
                } else if (data[i] >= 32.0F && data[i] <= 36.0F) {
                    countBetween32And36++;
                } else if (data[i] > 36.0F && data[i] <= 37.0F) {
                    countBetween36And37++;
                }
                // This test stands apart from the chain above, but a value above 37 matches none
                // of the earlier branches, so it is never counted twice.
                if (data[i] > 37.0F) {
                    countAbove37++;
                }

                // points outside the selected range are hidden
                if (currentCardViewClickPosition == 0) {
                    if (!(data[i] < 32.0F)) {
                        data[i] = -100.0F;
                    }
                } else if (currentCardViewClickPosition == 1) {
                    if (!(data[i] >= 32.0F && data[i] <= 36.0F)) {
                        data[i] = -100.0F;
                    }
                } else if (currentCardViewClickPosition == 2) {
                    if (!(data[i] > 36.0F && data[i] <= 37.0F)) {
                        data[i] = -100.0F;
                    }
                } else if (currentCardViewClickPosition == 3) {
                    if (!(data[i] > 37.0F)) {
                        data[i] = -100.0F;
                    }
                }
            }
            // Masked points carry -100 and keep their positions in the 30-entry array handed to
            // the view.
            pointImageView.setPointsData(data, 2);
            tvPointCount.setText(String.valueOf(countBelow32));
            tvPointCount2.setText(String.valueOf(countBetween32And36));
            tvPointCount3.setText(String.valueOf(countBetween36And37));
            tvPointCount4.setText(String.valueOf(countAbove37));
        } else if (currentMode == TYPE_AI) {

            // AI mode needs 30 server averages, one per point; with fewer or none the view and the
            // counts stay as they were.
            if (aiModel == null) {
                return;
            }
            if (aiModel.getAvgPoints() == null) {
                return;
            }
            if (aiModel.getAvgPoints().size() != 30) {
                return;
            }
            float[] data = new float[30];
            int countBelowAvg = 0, countWithin1AboveAvg = 0, count1To2AboveAvg = 0, count2AboveAvg = 0;
            for (int i = 0; i < data.length; i++) {
                // The stored averages are divided by 10000, so a stored 365000 becomes 36.5.
                float avgTemp = aiModel.getAvgPoints().get(i) / 10000F;
                data[i] = lastTemps[i];
                // The ranges are relative to each point's own average: below it, less than 1
                // above, 1 up to 2 above, and 2 or more above. With an average of 36.0, readings
                // 35.5, 36.4, 37.2 and 38.0 fall into the four counts in that order.
                if (data[i] < avgTemp) {
                    countBelowAvg++;
                } else if (data[i] - avgTemp < 1) {
                    countWithin1AboveAvg++;
                } else if (data[i] - avgTemp >= 1 && data[i] - avgTemp < 2) {
                    count1To2AboveAvg++;
                } else if ((data[i] - avgTemp >= 2)) {
                    count2AboveAvg++;
                }
                // The mask tests match the counting ranges, so a selected card shows exactly the
                // points it counts.
                if (currentCardViewClickPositionForAI == 0) {
                    if (!(data[i] < avgTemp)) {
                        data[i] = -100.0F;
                    }
                } else if (currentCardViewClickPositionForAI == 1) {
                    if (!(data[i] >= avgTemp && (data[i] - avgTemp) < 1)) {
                        data[i] = -100.0F;
                    }
                } else if (currentCardViewClickPositionForAI == 2) {
                    if (!((data[i] - avgTemp) >= 1 && (data[i] - avgTemp) < 2)) {
                        data[i] = -100.0F;
                    }
                } else if (currentCardViewClickPositionForAI == 3) {
                    if (!((data[i] - avgTemp) >= 2)) {
                        data[i] = -100.0F;
                    }
                }
            }
            pointImageView.setPointsData(data, 2);
            tvAIPointCount.setText(String.valueOf(countBelowAvg));
            tvAIPointCount2.setText(String.valueOf(countWithin1AboveAvg));
            tvAIPointCount3.setText(String.valueOf(count1To2AboveAvg));
            tvAIPointCount4.setText(String.valueOf(count2AboveAvg));
        }
    }

    /**
     * Recounts the ranges without masking any point. In general and AI mode it leaves the point
     * view alone, so callers draw the unfiltered readings themselves, as bleNotifyListener does
     * before posting it.
     */
    private void setPointViewOnChangeMode2() {
        if (lastTemps == null) {
            return;
        }
        if (currentMode == TYPE_SIMPLE) {
            pointImageView.setPointsData(lastTemps, 2);
        } else if (currentMode == TYPE_COMMON) {
            float[] data = new float[30];
            int countBelow32 = 0, countBetween32And36 = 0, countBetween36And37 = 0, countAbove37 = 0;
            for (int i = 0; i < data.length; i++) {
                data[i] = lastTemps[i];
                if (data[i] < 32.0F) {
                    countBelow32++;
                } else if (data[i] >= 32.0F && data[i] <= 36.0F) {
                    countBetween32And36++;
                } else if (data[i] > 36.0F && data[i] <= 37.0F) {
                    countBetween36And37++;
                }
                if (data[i] > 37.0F) {
                    countAbove37++;
                }
            }
            tvPointCount.setText(String.valueOf(countBelow32));
            tvPointCount2.setText(String.valueOf(countBetween32And36));
            tvPointCount3.setText(String.valueOf(countBetween36And37));
            tvPointCount4.setText(String.valueOf(countAbove37));
        } else if (currentMode == TYPE_AI) {
            if (aiModel == null) {
                return;
            }
            if (aiModel.getAvgPoints() == null) {
                return;
            }
            if (aiModel.getAvgPoints().size() != 30) {
                return;
            }
            float[] data = new float[30];
            int countBelowAvg = 0, countWithin1AboveAvg = 0, count1To2AboveAvg = 0, count2AboveAvg = 0;
            for (int i = 0; i < data.length; i++) {
                float avgTemp = aiModel.getAvgPoints().get(i) / 10000F;
                data[i] = lastTemps[i];
                if (data[i] < avgTemp) {
                    countBelowAvg++;
                } else if (data[i] - avgTemp < 1) {
                    countWithin1AboveAvg++;
                } else if (data[i] - avgTemp >= 1 && data[i] - avgTemp < 2) {
                    count1To2AboveAvg++;
                } else if ((data[i] - avgTemp >= 2)) {
                    count2AboveAvg++;
                }
            }
            tvAIPointCount.setText(String.valueOf(countBelowAvg));
            tvAIPointCount2.setText(String.valueOf(countWithin1AboveAvg));
            tvAIPointCount3.setText(String.valueOf(count1To2AboveAvg));
            tvAIPointCount4.setText(String.valueOf(count2AboveAvg));
        }
    }

    /**
     * The last 30-value reading array from the device, held by reference. It is null until the
     * first reading, and while it is null both refresh methods return early.
     */
    float[] lastTemps;

    /**
     * Runs for each reading the device handle delivers. Power is shown first. The temperature
     * array is used only if it has 30 entries, and is then stored and drawn according to
     * currentMode.
     */
    QBraDeviceHandle.BleNotifyListener bleNotifyListener = new QBraDeviceHandle.BleNotifyListener() {
        @Override
        public void onResult(String deviceData, float power, float[] temps, String macAddress) {
            initPower(power);
            // Replaces the whole-number text that initPower just set with the float value, for
            // example 85.0%.
            tvPower.setText(power + "%");
            if (temps.length != 30) {
                return;
            }
            if (currentMode == TYPE_SIMPLE) {
                lastTemps = temps;
                // max starts at 0 and min at the first reading, and the average divides the sum by
                // 30. Readings summing to 1080 show an average of 36.0°.
                float max = 0;
                float min = temps[0];
                float add = 0;
                for (float v : temps) {
                    add += v;
                    if (v > max) {
                        max = v;
                    }
                    if (v < min) {
                        min = v;
                    }
                }
                tvAveTemp.setText(String.format("%.1f", add / 30) + "°");
                tvMaxTemp.setText(max + "°");
                tvMinTemp.setText(min + "°");
                pointImageView.setPointsData(temps, 2);
            } else if (currentMode == TYPE_COMMON) {
                lastTemps = temps;
                // With no card selected, all readings are drawn at once and the recount is posted
                // to the UI thread. With a card selected, the posted redraw applies the filter and
                // recounts.
                if (currentCardViewClickPosition == -1) {
                    pointImageView.setPointsData(temps, 2);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setPointViewOnChangeMode2();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setPointViewOnChangeMode();
                        }
                    });
                }
            } else if (currentMode == TYPE_AI) {
                lastTemps = temps;
                if (currentCardViewClickPositionForAI == -1) {
                    pointImageView.setPointsData(temps, 2);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setPointViewOnChangeMode2();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setPointViewOnChangeMode();
                        }
                    });
                }
            }
        }
    };
    /**
     * Read by the listeners and callbacks through the class name, so they all see the same
     * address.
     */
    static String macAddress;
    /**
     * Callbacks from the device handle about its connection; each ignores events for any other
     * address.
     */
    BaseBleHandle.BleConnListener bleConnListener = new BaseBleHandle.BleConnListener() {
        @Override
        public void connRealConnected(String macAddress) {
            if (macAddress.equals(DeviceQBraActivity.macAddress)) {
                // The service keeps the device in its connected set, which scanBle and the scan
                // listener check before scanning for a new one.
                KeepBGService.addConnDevice(findedDevice);
                doAfterRealConnected();
            }
        }

        @Override
        public void connDisConnected(String macAddress) {
            if (macAddress.equals(DeviceQBraActivity.macAddress)) {
                KeepBGService.removeConnDevice(findedDevice);
                // A closed screen leaves the reconnecting to KeepBGService.
                if (isDestroyed()) return;
                btDoConn.setText(getString(R.string.conn_device));
                btDoConn.setTextColor(getResources().getColor(R.color.white));
                btDoConn.setBackgroundResource(R.drawable.bt_select);

                DeviceQBraActivity.this.lineRecordDay.setVisibility(View.INVISIBLE);
                DeviceQBraActivity.this.tvDeviceName.setVisibility(View.GONE);
                DeviceQBraActivity.this.tvUnConn.setVisibility(View.VISIBLE);
                DeviceQBraActivity.this.pointImageView.setVisibility(View.INVISIBLE);
                pointImageView.dismissPopupWindow();
                DeviceQBraActivity.this.linePower.setVisibility(View.GONE);
                DeviceQBraActivity.this.progressBar.setVisibility(View.VISIBLE);
                DeviceQBraActivity.this.tvDeviceStatus.setText(R.string.un_connected);
                DeviceQBraActivity.this.tvDeviceStatus.setBackgroundResource(R.drawable.conn_state_bg2);
                // Forgets the device, returns to the simple page and rebuilds the pages so that
                // page 0 shows its unconnected panel.
                DeviceQBraActivity.this.findedDevice = null;
                DeviceQBraActivity.this.viewPager.setCurrentItem(1);
                pagerAdapter.notifyDataSetChanged();
                // Scans again after 500 ms to find the device once more.
                UIUtil.postRunDelayOnMain(new Runnable() {
                    @Override
                    public void run() {
                        scanBle();
                    }
                }, 500);
            }

        }

        @Override
        public void connFailConnected(String macAddress) {
            // A failed attempt just starts another scan.
            if (macAddress.equals(DeviceQBraActivity.macAddress)) {
                scanBle();
            }
        }
    };

    /**
     * Applies the connected layout and the stored interval label, adds the address to the saved
     * list, and starts KeepBGService with cmd 1. It then asks for the last readings after a second
     * and rebuilds the pages so that page 0 shows its connected panel. Every connect path in this
     * screen ends here.
     */
    private void doAfterRealConnected() {
        this.lineRecordDay.setVisibility(View.VISIBLE);
        this.tvDeviceName.setVisibility(View.VISIBLE);
        this.tvUnConn.setVisibility(View.INVISIBLE);
        this.pointImageView.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);
        this.tvDeviceStatus.setText(getString(R.string.connected));
        btDoConn.setText(getString(R.string.Setting_temperature_acquisition_frequency));
        btDoConn.setBackgroundResource(R.drawable.bt_frame_line_select_bg);
        btDoConn.setTextColor(getResources().getColor(R.color.nine_eight_nine));
        if (AndroidUtil.getSPInt(macAddress) != 0) {
            btDoConn.setText(stringList.get(AndroidUtil.getSPInt(macAddress) - 1));
        }
        this.tvDeviceStatus.setBackgroundResource(R.drawable.conn_state_bg);
        DeviceQBraActivity.addTargetQBra(macAddress);
        startForegroundService((new Intent(getApplicationContext(), KeepBGService.class)).putExtra("cmd", 1));
        if (findedDevice != null) {
            // The delayed request reads findedDevice when the second has passed, not when it is
            // posted.
            UIUtil.postRunDelayOnMain(new Runnable() {
                @Override
                public void run() {
                    findedDevice.getQBraDeviceHandle().writeX61GetLastData();
                }
            }, 1000);
        }
        pagerAdapter.notifyDataSetChanged();
    }

    BleScannerQBra.ScanListener scanListener = new BleScannerQBra.ScanListener() {
        @Override
        public void scanResult(Map<String, BleDevice> scanList) {
            // A device the service already holds as connected takes priority over scan results:
            // the scan stops and that device is adopted without a new connection.
            if (KeepBGService.getConnDevice().size() > 0) {
                for (BleDevice bleDevice : KeepBGService.getConnDevice()) {
                    if (bleDevice.getQBraDeviceHandle().getMacAddress().equals(macAddress)) {
                        BleScannerQBra.getInstance(getMyApplication()).stopBleScan();
                        findedDevice = bleDevice;
                        findedDevice.getQBraDeviceHandle().setBleConnListener(bleConnListener);
                        findedDevice.getQBraDeviceHandle().addBleNotifyListener(bleNotifyListener);
                        doAfterRealConnected();
                        return;
                    }
                }
            }
            // Otherwise the address is looked up among the scan results, keyed by address; if it
            // is absent the method returns without stopping the scan.
            findedDevice = scanList.get(macAddress);
            if (findedDevice == null) {
                LogUtil.e(TAG, "找不到指定设备！" + macAddress);
                return;
            }
            LogUtil.e(TAG, "找到指定设备" + macAddress);
            // The status text doubles as the connection state: a result arriving while connecting
            // or connected is ignored, so conn() is not called twice.
            if (tvDeviceStatus.getText().toString().equals(getString(R.string.connecting)) || tvDeviceStatus.getText().toString().equals(getString(R.string.connected))) {
                LogUtil.d(TAG, "设备连接中或已连接");
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvDeviceStatus.setText(R.string.connecting);
                }
            });
            // The listeners go on before conn() so that no callback from the attempt is missed. If
            // conn() reports an immediate real connection the layout switches here; otherwise
            // connRealConnected does it.
            findedDevice.getQBraDeviceHandle().addBleNotifyListener(bleNotifyListener);
            findedDevice.getQBraDeviceHandle().setBleConnListener(bleConnListener);
            if (findedDevice.conn() == BleDevice.MyBluetoothProfile.STATE_REAL_CONNECTED) {
                doAfterRealConnected();
            }

        }
    };

    /**
     * The button's text selects the action. The connect label starts a scan; any other label, such
     * as the interval text shown while connected, opens the interval dialog.
     */
    public void doConn(View view) {
        String s = ((Button) view).getText().toString();
        if (s.equals(getResources().getString(R.string.conn_device))) {
            if (!BleScanner.getInstance(getApplication()).isBLEEnable()) {
                UIUtil.showToast(R.string.open_ble);
                return;
            }
            // With a device already known there is nothing to do. A visible progress bar means a
            // scan is running, so a second one is refused.
            if (findedDevice != null) {
                return;
            }
            if (this.progressBar.getVisibility() == View.VISIBLE) {
                UIUtil.showToast(getString(R.string.prompt_scaning));
                return;
            }
            this.progressBar.setVisibility(View.VISIBLE);
            tvDeviceStatus.setBackgroundResource(R.drawable.conn_state_bg2);
            tvDeviceStatus.setText(R.string.scanning);
            scanBle();
        } else {
            showNumberPickDialog();
        }
    }

    /**
     * Interval in seconds and wheel position last chosen; the wheel listener sets both and the
     * finish button reads them.
     */
    short selectedSecond = 0;
    int index = 0;

    private void showNumberPickDialog() {
        DialogTools dialogTools = new DialogTools();
        dialogTools.ShowDialog(this, R.layout.dialog_time_select, Gravity.BOTTOM);

        // Finishing sends the chosen interval to the device and stores index + 1 under the
        // address, so that 0 can mean nothing is stored. Nothing is sent without a device or while
        // a scan is running.
        dialogTools.getDialogView().findViewById(R.id.btFinish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogTools.getDialog().dismiss();
                if (findedDevice == null) {
                    UIUtil.showToast(R.string.conn_device_first);
                    return;
                }
                if (progressBar.getVisibility() == View.VISIBLE) {
                    return;
                }
                if (findedDevice != null) {
                    findedDevice.getQBraDeviceHandle().writeX66(selectedSecond);
                    AndroidUtil.putInt(macAddress, index + 1);
                    DeviceQBraActivity.this.btDoConn.setBackgroundResource(R.drawable.bt_frame_line_select_bg);
                    DeviceQBraActivity.this.btDoConn.setTextColor(DeviceQBraActivity.this.getResources().getColor(R.color.nine_eight_nine));
                    DeviceQBraActivity.this.btDoConn.setText(stringList.get(index));
                }
            }
        });
        dialogTools.getDialogView().findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogTools.getDialog().dismiss();
            }
        });
        TextView textView = dialogTools.getDialogView().findViewById(R.id.tvTitle);
        textView.setText(getString(R.string.Setting_temperature_acquisition_frequency));
        MyWheelView wheelView = dialogTools.getDialogView().findViewById(R.id.myWheelView);
        wheelView.setLabels(stringList);
        wheelView.setOnWheelItemSelectedListener(new MyWheelView.WheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, String label) {
                // Maps wheel positions to seconds: 5, 30, 60, 300, 900 and 1800, all within a
                // short. Choosing position 3 sends 300 and stores 4, and later the button shows
                // stringList entry 3.
                switch (position) {
                    case 0:
                        selectedSecond = 5;
                        break;
                    case 1:
                        selectedSecond = 30;
                        break;
                    case 2:
                        selectedSecond = 60;
                        break;
                    case 3:
                        selectedSecond = 300;
                        break;
                    case 4:
                        selectedSecond = 900;
                        break;
                    case 5:
                        selectedSecond = 1800;
                        break;
                }
                index = position;
            }
        });
        // A failure here is only printed, and the rest of the wheel setup still runs.
        try {
            wheelView.setWheelSize(6);
        } catch (MyWheelView.MyWheelViewAdapterException e) {
            e.printStackTrace();
        }
        wheelView.setCycleEnable(false);
        // Position 1 is preselected in the wheel.
        wheelView.setSelection(1);
        wheelView.setAlphaGradual(0.6f);
        wheelView.setDivider(getResources().getColor(R.color.f6f), 2);
        wheelView.setSolid(Color.WHITE, Color.WHITE);
        wheelView.setLabelColor(R.color.def_bg_color);
        wheelView.setLabelSelectColor(R.color.black);
    }

    /**
     * The popup is dismissed first, then both receivers are removed, and the scan is stopped and
     * its listener detached before the activity is torn down. Without an address onCreate finished
     * before initViews, so there is no popup and no receiver.
     */
    @Override
    protected void onDestroy() {

        if (pointImageView != null && pointImageView.isShowPopupWindow()) {
            pointImageView.dismissPopupWindow();
        }
        if (bleReceiver != null) {
            unregisterReceiver(bleReceiver);
            unregisterReceiver(qBraConnReceiver);
        }
        BleScannerQBra.getInstance(getApplication()).stopBleScan();
        BleScannerQBra.getInstance(getApplication()).removeScanListener(scanListener);
        super.onDestroy();
    }

    /**
     * Fills the record day count label when the server answers with code 0; failures are ignored.
     */
    private void getRecordDayCount() {
        NetHelper.getInstance().getNetModule(DeviceModule.class).getRecordDayCount().enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> myResponse) {
                DayCountModel dayCountModel = myResponse.getInstance(DayCountModel.class);
                if (dayCountModel.getCode() == 0) {
                    ((TextView) findViewById(R.id.tvDayCount)).setText(String.valueOf(dayCountModel.getDatas().getRecordDayCount()));
                }
            }

            @Override
            public void onMyFailure(Throwable t) {

            }
        });
    }

    /**
     * Loads the server averages behind a progress dialog, which both callbacks dismiss.
     */
    private void getAIData() {
        showProgressDialog();
        NetHelper.getInstance().getNetModule(DeviceModule.class).
                getAIData().enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> myResponse) {
                dismissProgressDialog();
                AIModel instance = myResponse.getInstance(AIModel.class);
                if (instance.getCode() == 0) {
                    aiModel = instance.getDatas();
                    DeviceQBraActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A dayCount below 1 shows the comparison panel, recounts or refilters
                            // the AI page and reports mode 3. Otherwise the other panel shows the
                            // day count text and the point view is left unchanged. Invalid
                            // averages only log an error.
                            if (aiModel.getDayCount() < 1) {
                                if (aiModel.getAvgPoints() == null) {
                                    LogUtil.e(TAG, "服务器数据异常");
                                    return;
                                }
                                if (aiModel.getAvgPoints().size() != 30) {
                                    LogUtil.e(TAG, "服务器数据异常");
                                    return;
                                }
                                mContainer.setVisibility(View.GONE);
                                mContainer2.setVisibility(View.VISIBLE);
                                if (currentCardViewClickPositionForAI != -1) {
                                    setPointViewOnChangeMode();
                                } else {
                                    setPointViewOnChangeMode2();
                                }
                                QbraStatisticsModel qbraStatisticsModel = new QbraStatisticsModel();
                                qbraStatisticsModel.setMacAddress(macAddress);
                                qbraStatisticsModel.setMode(3);
                                qbraReport(qbraStatisticsModel);
                            } else {
                                mContainer.setVisibility(View.VISIBLE);
                                ((TextView) mContainer.findViewById(R.id.tvAIModeCount)).setText(getString(R.string.ai_day) + aiModel.getDayCount() + getString(R.string.day));
                                mContainer2.setVisibility(View.GONE);
                            }
                        }
                    });

                } else {
                    UIUtil.showToast(instance.getMsg());
                }
            }

            @Override
            public void onMyFailure(Throwable t) {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Keeps a JSON array of addresses in shared preferences under qbra. A new address is appended
     * once and never duplicated, and commit writes synchronously. KeepBGService.initMacList is
     * called even when the list did not change.
     */
    public static void addTargetQBra(String macAddress) {
        String qbra = AndroidUtil.getSharedPreferences().getString("qbra", null);
        if (qbra == null) {
            List<String> macAddresses = new ArrayList<>();
            macAddresses.add(macAddress);
            String s = new Gson().toJson(macAddresses);
            AndroidUtil.getSharedPreferences().edit().putString("qbra", s).commit();
        } else {
            Type macListType = new TypeToken<List<String>>() {
            }.getType();
            List<String> macAddresses = new Gson().fromJson(qbra, macListType);
            if (!macAddresses.contains(macAddress)) {
                macAddresses.add(macAddress);
                String s = new Gson().toJson(macAddresses);
                AndroidUtil.getSharedPreferences().edit().putString("qbra", s).commit();
            }
        }
        KeepBGService.initMacList();
    }

    /**
     * Handles the connection broadcast for this screen's address: it applies the connected layout
     * and adopts the matching device held by KeepBGService. If no held device matches,
     * findedDevice keeps its earlier value and doAfterRealConnected still runs.
     */
    QBraConnReceiver qBraConnReceiver = new QBraConnReceiver() {
        @Override
        protected void onConn(String macAddress) {
            super.onConn(macAddress);
            if (macAddress.equals(DeviceQBraActivity.macAddress)) {
                DeviceQBraActivity.this.lineRecordDay.setVisibility(View.VISIBLE);
                DeviceQBraActivity.this.tvUnConn.setVisibility(View.INVISIBLE);
                DeviceQBraActivity.this.tvDeviceName.setVisibility(View.VISIBLE);
                DeviceQBraActivity.this.btDoConn.setText(getString(R.string.Setting_temperature_acquisition_frequency));
                DeviceQBraActivity.this.btDoConn.setBackgroundResource(R.drawable.bt_frame_line_select_bg);
                DeviceQBraActivity.this.btDoConn.setTextColor(getResources().getColor(R.color.nine_eight_nine));
                if (AndroidUtil.getSPInt(macAddress) != 0) {
                    btDoConn.setText(stringList.get(AndroidUtil.getSPInt(macAddress) - 1));
                }
                for (BleDevice bleDevice : KeepBGService.getConnDevice()) {
                    if (bleDevice.getQBraDeviceHandle().getMacAddress().equals(macAddress)) {
                        findedDevice = bleDevice;
                        findedDevice.getQBraDeviceHandle().addBleNotifyListener(bleNotifyListener);
                        findedDevice.getQBraDeviceHandle().setBleConnListener(bleConnListener);
                        LogUtil.e("333", "findedDevice=广播通知已连接");
                    }
                }
                doAfterRealConnected();
            }

        }
    };

    /**
     * Opens the history screen with the name, logo and this address; the zero transitions switch
     * screens without animation.
     */
    public void goHistory(View view) {
        String deviceName = getIntent().getStringExtra("deviceName");
        String logo = getIntent().getStringExtra("logo");
        startActivity(new Intent(getActivity(), BraHistoryActivity.class).
                putExtra("deviceName", deviceName).
                putExtra("logo", logo).
                putExtra("macAddress", macAddress));
        overridePendingTransition(0, 0);
    }

    /**
     * Same pattern as goHistory, but without the address.
     */
    public void goPhysiologicalCycleActivity(View view) {
        String deviceName = getIntent().getStringExtra("deviceName");
        String logo = getIntent().getStringExtra("logo");
        startActivity(new Intent(getActivity(), MenstrualCycleActivity.class).
                putExtra("deviceName", deviceName).
                putExtra("logo", logo));
        overridePendingTransition(0, 0);
    }

    public void goMe(View view) {
        String deviceName = getIntent().getStringExtra("deviceName");
        String logo = getIntent().getStringExtra("logo");
        startActivity(new Intent(getActivity(), DeviceQBraMeActivity.class).
                putExtra("deviceName", deviceName).
                putExtra("logo", logo));
        overridePendingTransition(0, 0);
    }

    private boolean isIgnoringBatteryOptimizations() {
        boolean isIgnoring = false;
        // Reports false when no PowerManager is returned, and the caller then requests the
        // exemption.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(getPackageName());
        }
        return isIgnoring;
    }

    /**
     * 请求忽略电池优化
     */
    @SuppressLint("BatteryLife")
    private void requestIgnoreBatteryOptimizations() {
        // Request code 19 is matched in onActivityResult; if the intent cannot start, the
        // exception is only printed.
        try {
            @SuppressLint("BatteryLife") Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
            startActivityForResult(intent, 19);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 19) {
            boolean ignoringBatteryOptimizations = isIgnoringBatteryOptimizations();
            // Once the exemption is granted, the whole screen setup in initViews runs again, in
            // place of the receivers and the page listener it set up the first time.
            if (ignoringBatteryOptimizations) {
                LogUtil.i(TAG, "进了安卓白名单");
                unregisterReceiver(bleReceiver);
                unregisterReceiver(qBraConnReceiver);
                viewPager.clearOnPageChangeListeners();
                initViews();
            } else {

                LogUtil.w(TAG, "没进安卓白名单");
                // Without the exemption the user can ask again, which starts the cycle over, or
                // quit, which finishes every activity through MyApplication.
                showMsgDialog(getString(R.string.tips), getString(R.string.bg_run), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestIgnoreBatteryOptimizations();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MyApplication) getApplication()).finishAll();
                    }
                });
            }

        }
    }

    /**
     * 获取AppDetails
     */
    public static void gotoAppDetailIntent(Activity activity) {
        // Opens the system app-details settings for the given activity's package.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    /**
     * True while a point is held down; it blocks scrolling through the touch listener in
     * initViews.
     */
    boolean jinzhiScroll = false;

    /**
     * Blocks scrolling and places the popup from the view's position on screen. The y position
     * goes through UIUtil.px2dip, has 44 subtracted and comes back through UIUtil.dip2px, and the
     * x offset is dip2px(13). The y result is saved as the baseline for the scroll listener.
     */
    @Override
    public void onPointDown() {
        jinzhiScroll = true;
        int[] location = new int[2];
        pointImageView.getLocationOnScreen(location);
        int y = location[1];
        pointImageView.popWindowOffsetY = UIUtil.dip2px(UIUtil.px2dip(y) - 44);
        pointImageView.popWindowOffsetX = UIUtil.dip2px(13);
        originOffSetY = pointImageView.popWindowOffsetY;
    }

    @Override
    public void onPointUP() {
        jinzhiScroll = false;
    }

    @Override
    public void onPopWinDismiss() {
        jinzhiScroll = false;
    }

    int originOffSetY = 0;

    @Override
    public void onClick(View v) {
        // The back image finishes the screen; the right image launches a mini program of release
        // type through the imported SDK.
        switch (v.getId()) {
            case R.id.tvOnBack:
                initBackDialog();
                break;
            case R.id.tvRightImg:
                String appId = "YOUR_WECHAT_APP_ID"; // 填应用AppId
                IWXAPI api = WXAPIFactory.createWXAPI(this, appId);
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = "YOUR_MINI_PROGRAM_ID"; // 填小程序原始id
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; // the served SDK spells it so
                api.sendReq(req);
                break;
        }
    }

    /**
     * The back press goes through initBackDialog, which only finishes the screen.
     */
    @Override
    public void onBackPressed() {
        initBackDialog();
    }

    private void initBackDialog() {
        finish();
    }

    /**
     * Marks the status as scanning and reuses a device KeepBGService already holds for this
     * address. Otherwise it starts a scan filtered to just this address with the bra device type.
     * With Bluetooth off it offers to turn Bluetooth on instead, and bleReceiver then starts the
     * scan once it is on.
     */
    private void scanBle() {
        if (BleScanner.getInstance(getApplicationContext()).isBLEEnable()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DeviceQBraActivity.this.tvDeviceStatus.setText(R.string.scanning);
                    DeviceQBraActivity.this.progressBar.setVisibility(View.VISIBLE);
                }
            });
            if (KeepBGService.getConnDevice().size() > 0) {
                for (BleDevice bleDevice : KeepBGService.getConnDevice()) {
                    if (bleDevice.getQBraDeviceHandle().getMacAddress().equals(macAddress)) {
                        findedDevice = bleDevice;
                        findedDevice.getQBraDeviceHandle().setBleConnListener(bleConnListener);
                        findedDevice.getQBraDeviceHandle().addBleNotifyListener(bleNotifyListener);
                        doAfterRealConnected();
                        return;
                    }
                }
            }
            List<String> macList = new ArrayList<>();
            macList.add(macAddress);
            BleScannerQBra.getInstance(getApplication()).startBleScan(scanListener, macList, BleDevice.DEVICE_TYPE_BRA);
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
     * Logs every point coordinate each time the view reports a change.
     */
    @Override
    public void onDataChange() {
        for (int i = 0; i < pointImageView.getMyPoint().length; i++) {
            LogUtil.e("坐标点", pointImageView.getMyPoint()[i].x + " | " + pointImageView.getMyPoint()[i].y);
        }
    }

    /**
     * Posts the model as a JSON body to the statistics endpoint, but only when a device is known;
     * the reply is only logged.
     */
    private void qbraReport(QbraStatisticsModel model) {
        LogUtil.e("开始", new Gson().toJson(model));
        if (findedDevice != null) {
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), new Gson().toJson(model));
            NetHelper.getInstance().getNetModule(StatisticsModule.class).qbraReport(requestBody).enqueue(new MyCallBack<String>(TAG) {
                @Override
                public void onMyResponse(MyResponse<String> myResponse) {
                    dismissProgressDialog();
                    CommonModel commonModel = myResponse.getInstance(CommonModel.class);
                    if (commonModel.getCode() == 0) {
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

    /**
     * Scales pages vertically by their distance from the centre: 1 at the centre, falling to
     * MIN_SCALE one page away. For position -0.5 the scale is 0.7 + 0.5 × 0.3 = 0.85, and it is
     * the same for 0.5.
     */
    class ScalePageTransformer implements ViewPager.PageTransformer {

        /**
         * 最小缩放比例
         */
        private static final float MIN_SCALE = 0.7f;

        @Override
        public void transformPage(View page, float position) {

            if (position <= -1) { // [-Infinity,-1]
                page.setScaleY(MIN_SCALE);
            } else if (position < 1) { // (-1,1)
                if (position < 0) { // [-1,0)
                    // position越来趋向于0，scaleY越来越大，趋向于1
                    float scaleY = MIN_SCALE + (1 + position) * (1 - MIN_SCALE);
                    page.setScaleY(scaleY);
                } else { // [0,1)
                    // position越来趋向于1，scaleY越来越小，趋向于MIN_SCALE
                    float scaleY = MIN_SCALE + (1 - position) * (1 - MIN_SCALE);
                    page.setScaleY(scaleY);
                }
            } else { // [1,+Infinity]
                page.setScaleY(MIN_SCALE);
            }

        }
    }
}
