/*
 * Shows the schedule rules of one Bluetooth vibration device, named by the "macAddress" intent
 * extra, and lets the user switch rules on or off or delete them. The list is fetched from the
 * server into ruleListModels and the raw reply is cached in shared preferences. The activity
 * registers itself on the device handle for connection events and command results. After each list
 * reply, a state query runs; its answer in onDeviceState marks the stored running rule as open.
 * Starting a rule goes from startRule to device commands whose acknowledgements in onCommonResult
 * mark the row open and store the running rule's tableid.
 */
package com.dalnovio.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.dalnovio.android.ble.BaseBleHandle;
import com.dalnovio.android.ble.BleConnDevice;
import com.dalnovio.android.ble.BleDevice;
import com.dalnovio.android.ble.ShakeDeviceHandle;
import com.dalnovio.android.myview.MyListView;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.CommonModel;
import com.dalnovio.android.net.model.RuleListModel;
import com.dalnovio.android.net.module.RuleListModule;
import com.dalnovio.android.utils.DateUtils;
import com.dalnovio.android.utils.UIUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class RuleListActivity extends BaseAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener,
        View.OnClickListener, ShakeDeviceHandle.Callback, BaseBleHandle.BleConnListener {
    SwipeRefreshLayout srlContainer;
    BaseAdapter baseAdapter;
    TextView tvRightTitle;
    List<RuleListModel.DatasBean> ruleListModels = new ArrayList<>();
    /**
     * 1 is the normal view with switches; 2 is edit mode, entered from the right title, where
     * closed rows show a delete option and tapping a row opens the rule editor.
     */
    private int mode = 1;
    /**
     * Paging values sent with each list request; nothing in this class changes them, so every
     * request asks for page 1 of 10 rules.
     */
    private int pageIndex = 1;
    private int pageSize = 10;
    /**
     * Position in ruleListModels of the row last started or stopped, -1 when none; command
     * acknowledgements read the row through it.
     */
    private int index = -1;
    private boolean isStart = false; // 是否开始标记
    /**
     * True when the device was found in BleConnDevice at init or has reconnected; startRule sends
     * no command while it is false.
     */
    private boolean isDeviceConn = false; // 判断设备是否在线
    private TextView title;
    private ImageView tvOnBack;
    private TextView tvLeftTitle;
    private BleDevice targetDevice;
    /**
     * tableid of the rule being run; -1 means none, and that is the value onStopRun and stop code
     * 6 write to the "tableid" preference.
     */
    private int tableid = -1;
    /**
     * Overwritten by the "type" extra in init, which may be null; a non-null value makes leaving
     * the screen open DeviceShakeActivity instead of returning a result.
     */
    private String type = "";
    private String macAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule_list);
        init();
    }

    @Override
    public void onStopRun() {
        // The device reports it stopped running, so the stored running rule is cleared to -1,
        // which makes onDeviceState ignore later state replies.
        tableid = -1;
        getSharedPreferences().edit().putInt("tableid", tableid).commit();
    }

    @Override
    public void onResultPower(float power) {

    }

    /**
     * 当连接设备重连成功时，该方法用于回调用户。
     */
    @Override
    public void connRealConnected(String key) {
        // Connection events can concern any device; only those for this screen's macAddress change
        // isDeviceConn.
        if (!macAddress.equals(key)) {
            return;
        }
        isDeviceConn = true;
    }

    /**
     * 当连接断开时，该方法用于回调用户。
     */
    @Override
    public void connDisConnected(String key) {
        if (!macAddress.equals(key)) {
            return;
        }
        isDeviceConn = false;
        // Besides marking the device offline, the dropped device is passed to BleConnDevice's
        // reMoveConnDevice.
        BleConnDevice.getInstance().reMoveConnDevice(targetDevice);
    }

    @Override
    public void connFailConnected(String key) {
        if (!macAddress.equals(key)) {
            return;
        }
    }

    @Override
    public void onDataResult(byte[] bytes) {

    }

    /**
     * 设备指令执行结果回调
     *
     * @param cmd
     */
    @Override
    public void onCommonResult(int cmd, int result) {
        if (result == 0) { //成功
            // Codes 5 and 7 both read the row at index, so startRule must have set index before
            // these acknowledgements arrive.
            switch (cmd) {
                case 5:   //启动成功
                    isStart = true;
                    dismissProgressDialog();
                    ruleListModels.get(index).setIsOpen(true);
                    baseAdapter.notifyDataSetChanged();
                    UIUtil.showToast(getString(R.string.operation_succeeded));
                    // Storing tableid lets onDeviceState mark this rule open on a later visit, and
                    // the rule's work hours are saved under the device's MAC address as key.
                    getSharedPreferences().edit().putInt("tableid", tableid).commit();
                    getSharedPreferences().edit().putInt(macAddress, ruleListModels.get(index).getWorkHours()).commit();
                    break;
                case 6:
                    // Stop acknowledged: the running rule is cleared in memory and in preferences,
                    // so state replies no longer mark any row open.
                    isStart = false;
                    index = -1;
                    tableid = -1;
                    getSharedPreferences().edit().putInt("tableid", tableid).commit();
                    UIUtil.showToast(getString(R.string.operation_succeeded));
                    break;
                case 7:   // 追加启动命令
                    // Sends the start command for the row at index, with its vibration mode and
                    // gear.
                    targetDevice.getShakeDeviceHandle().cmdStart(ruleListModels.get(index).getVibrationMode(), ruleListModels.get(index).getGearVibration());
                    break;
                case 9:   // 停止设备成功
                    // Marks the row at index closed and redraws it.
                    isStart = false;
                    ruleListModels.get(index).setIsOpen(false);
                    baseAdapter.notifyDataSetChanged();
                    break;
            }

        } else {
            // Any nonzero result counts as a failure, whatever the command.
            UIUtil.showToast(getString(R.string.operation_failed));
        }
    }

    /**
     * 当收到设备状态返回
     *
     * @param cmd
     * @param startState
     * @param vibrationMode
     * @param level
     * @param time
     */
    @Override
    public void onDeviceState(int cmd, int startState, int vibrationMode,
                              int level, String time) {
        // The running rule comes from preferences rather than the field, so a rule started on an
        // earlier visit is still found; with nothing stored the default 0 is read.
        tableid = getSharedPreferences().getInt("tableid", 0);

        if (tableid == -1) {
            return;
        }

        // 运行状态才，属于规则执行成功。
        // 0x1 运行
        if (startState == 1 && Integer.parseInt(time, 16) != 0) {

            // Every row with the matching tableid is marked open; this method never marks a row
            // closed.
            for (RuleListModel.DatasBean bean : ruleListModels) {
                if (bean.getTableid() == tableid) {
                    bean.setIsOpen(true);
                }
            }
            baseAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Runs once from onCreate. The list request is only enqueued here, so the cached list loaded
     * at the end fills the screen first, and the server reply replaces it when its callback runs.
     */
    private void init() {
        setTitle(getString(R.string.rule_list), getString(R.string.edit));
        macAddress = getIntent().getStringExtra("macAddress");
        type = getIntent().getStringExtra("type");
        // The device must already be registered in BleConnDevice; otherwise no callbacks are set
        // and isDeviceConn stays false, so switching a rule on only shows the offline dialog.
        targetDevice = BleConnDevice.getInstance().getDevice(macAddress);
        if (targetDevice != null) {
            isDeviceConn = true;
            targetDevice.getShakeDeviceHandle().setBleConnListener(this);
            targetDevice.getShakeDeviceHandle().setCallback(this);
        }

        srlContainer = findViewById(R.id.srlContainer);
        tvRightTitle = findViewById(R.id.tvRightTitle);
        tvOnBack = findViewById(R.id.tvOnBack);
        tvOnBack.setOnClickListener(this);
        tvLeftTitle = findViewById(R.id.tvLeftTitle);
        title = findViewById(R.id.tvAllTitle);
        tvLeftTitle.setOnClickListener(this);
        tvRightTitle.setOnClickListener(this);
        srlContainer.setColorSchemeResources(R.color.mainColor);
        srlContainer.setOnRefreshListener(this);
        final LayoutInflater layoutInflater = getLayoutInflater();
        MyListView deviceListView = findViewById(R.id.deviceListView);
        deviceListView.setOnScrollListener(this);
        deviceListView.setAdapter(baseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // getCount guards against a null list so the adapter reports zero rows instead of
                // failing.
                return ruleListModels == null ? 0 : ruleListModels.size();
            }

            @Override
            public Object getItem(int position) {
                return ruleListModels == null ? 0 : ruleListModels.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.item_rule_list, parent, false);
                }
                final RuleListModel.DatasBean itemData = ruleListModels.get(position);
                TextView tvTime = convertView.findViewById(R.id.tvTime); // 时间
                TextView tvBrand = convertView.findViewById(R.id.tvBrand); // 设备 名称
                TextView tvTitle = convertView.findViewById(R.id.tvTitle); // 规则 名称
                TextView tvMode = convertView.findViewById(R.id.tvMode); // 设置的振动模式
                final CheckBox switchBox = convertView.findViewById(R.id.tvSwitch); // 开关 Checkbox
                TextView tvDelete = convertView.findViewById(R.id.tvDelete); // 删除选项
                RelativeLayout relativeItem = convertView.findViewById(R.id.relativeItem); // 布局

                tvTitle.setText(itemData.getRuleName());

                // Closed rows show the switch in mode 1 and the delete option in mode 2; open rows
                // in mode 2 show the switch, so a running rule offers no delete.
                if (!itemData.isIsOpen()) {
                    if (mode == 1) {
                        tvDelete.setVisibility(View.GONE);
                        switchBox.setVisibility(View.VISIBLE);
                    } else {
                        tvDelete.setVisibility(View.VISIBLE);
                        switchBox.setVisibility(View.GONE);
                    }
                } else {
                    if (mode == 2) {
                        tvDelete.setVisibility(View.GONE);
                        switchBox.setVisibility(View.VISIBLE);
                    }
                }

                // workHours is shown as whole hours: 2 becomes "2:00".
                tvTime.setText(itemData.getWorkHours() + ":00");
                switchBox.setChecked(itemData.isIsOpen());

                tvBrand.setText(itemData.getDeviceName());

                // Each vibration mode from 1 to 8 maps to its own string resource; for any other
                // value no text is set here.
                switch (itemData.getVibrationMode()) {
                    case 1:
                        tvMode.setText(getString(R.string.shutong));
                        break;
                    case 2:
                        tvMode.setText(getString(R.string.tingba));
                        break;
                    case 3:
                        tvMode.setText(getString(R.string.fengxiong));
                        break;
                    case 4:
                        tvMode.setText(getString(R.string.jianya));
                        break;
                    case 5:
                        tvMode.setText(getString(R.string.tila));
                        break;
                    case 6:
                        tvMode.setText(getString(R.string.tuina));
                        break;
                    case 7:
                        tvMode.setText(getString(R.string.dianrou));
                        break;
                    case 8:
                        tvMode.setText(getString(R.string.massage_));
                        break;
                }

                relativeItem.setTag(itemData);
                // A tap opens NewRuleListActivity only in mode 2 and only for a closed rule,
                // passing the rule as JSON with isDetail set; request code 11 makes
                // onActivityResult reload the list on RESULT_OK.
                relativeItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mode == 1) {
                            // 选择性操作
                            return;
                        }

                        if (itemData.isIsOpen()) {
                            return; // 操作性非法
                        }

                        RuleListModel.DatasBean tag = (RuleListModel.DatasBean) v.getTag();
                        startActivityForResult(new Intent(getActivity(), NewRuleListActivity.class)
                                .putExtra("itemData", new Gson().toJson(tag))
                                .putExtra("isDetail", true), 11);

                    }
                });

                switchBox.setTag(itemData);
                switchBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RuleListModel.DatasBean item = (RuleListModel.DatasBean) v.getTag();
                        // Turning a rule off marks it closed right away, without waiting for the
                        // stop acknowledgement. With no device, only the local row changes. index
                        // names the row stopped, as startRule names the row started, also for a
                        // rule shown running from the device state.
                        if (item.isIsOpen()) {
                            index = position;
                            if (targetDevice != null) {
                                targetDevice.getShakeDeviceHandle().cmdStop();
                            }
                            item.setIsOpen(false);
                            notifyDataSetChanged();
                        } else {
                            // Switching on goes through startRule, which checks the connection and
                            // the schedule before any command is sent.
                            startRule(item, position);
                        }
                    }
                });

                tvDelete.setTag(itemData);
                tvDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletes by the rule's tableid straight away, with no confirmation step.
                        deletedRule(itemData.getTableid());
                    }
                });

                return convertView;
            }
        });

        // 获取规则列表
        getRuleList();
        // 初始化 规则列表 数据
        initRuleListData();
    }

    // 初始化 规则列表 数据
    private void initRuleListData() {
        // The cache holds the raw JSON body of the last reply with code 0, written by getRuleList;
        // an empty string means nothing is cached yet.
        String string = getSharedPreferences().getString("rule_list_data", "");
        if (!string.equals("")) {
            ruleListModels = new Gson().fromJson(string, RuleListModel.class).getDatas();
            // A cached reply without rules has no list: an empty one stands for it.
            if (ruleListModels == null) {
                ruleListModels = new ArrayList<>();
            }
            baseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 获取规则列表
     */
    private void getRuleList() {
        showProgressDialog();
        // The MAC address from the intent selects whose rules the server returns.
        NetHelper.getInstance().getNetModule(RuleListModule.class).getRuleList(getIntent().getStringExtra("macAddress"), pageIndex, pageSize).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                RuleListModel ruleListModel = response.getInstance(RuleListModel.class);
                // Only code 0 replaces the rows and the cache; any other code keeps the rows
                // shown.
                if (ruleListModel.getCode() == 0) {
                    // The raw body is cached so initRuleListData can show it the next time the
                    // screen opens.
                    getSharedPreferences().edit().putString("rule_list_data", response.body()).commit();
                    ruleListModels = ruleListModel.getDatas();
                    if (ruleListModels != null) {
                        baseAdapter.notifyDataSetChanged();
                    } else {
                        // No rules come as no list: an empty one clears the rows, and the state
                        // and edit-mode loops walk nothing.
                        ruleListModels = new ArrayList<>();
                        baseAdapter.notifyDataSetChanged();
                        UIUtil.showToast(R.string.no_rule);
                    }
                }

                // The state query is sent after every reply, whatever its code, so a running rule
                // is marked open once the device answers.
                if (null != targetDevice) {
                    // 获取设备状态，结果通过 onDeviceState 回调
                    targetDevice.getShakeDeviceHandle().cmdGetState();
                }
                // Ends the pull-to-refresh spinner whether the refresh or a direct call started
                // the request.
                srlContainer.setRefreshing(false);

            }

            @Override
            public void onMyFailure(Throwable t) {
                // On a network failure the current rows stay and only the progress indicators are
                // closed.
                dismissProgressDialog();
                srlContainer.setRefreshing(false);
            }
        });
    }

    @Override
    public void onRefresh() {
        getRuleList();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Pull-to-refresh is enabled only when the first row is visible and its top is at the
        // list's top, so a swipe down inside the scrolled list scrolls instead of refreshing.
        View c = view.getChildAt(firstVisibleItem);
        if (firstVisibleItem == 0 && (c == null || c.getTop() == 0)) {
            srlContainer.setEnabled(true);
        } else {
            srlContainer.setEnabled(false);
        }
    }


    @Override
    public void onClick(View view) {
        // The right title toggles between modes 1 and 2, the left title cancels edit mode, and the
        // back icon leaves the screen like the back key.
        switch (view.getId()) {
            case R.id.tvRightTitle:
                if (mode == 1) {
                    mode = 2;
                    setTitle(getString(R.string.delete_rule), getString(R.string.preservation));
                    tvLeftTitle.setText(getString(R.string.cancel));
                    tvLeftTitle.setVisibility(View.VISIBLE);
                    tvOnBack.setVisibility(View.GONE);
                } else if (mode == 2) {
                    initMode();
                }
                baseAdapter.notifyDataSetChanged();
                break;
            case R.id.tvLeftTitle:
                initMode();
                baseAdapter.notifyDataSetChanged();
                break;
            case R.id.tvOnBack:
                // With a type extra, leaving opens DeviceShakeActivity with type "notice";
                // otherwise RESULT_OK is set only while tableid is not -1, and the screen closes
                // in both cases.
                if (type != null) {
                    startActivity(new Intent(this, DeviceShakeActivity.class)
                            .putExtra("type", "notice")
                            .putExtra("macAddress", macAddress));
                } else if (tableid != -1) {
                    setResult(RESULT_OK);
                }
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Same exit rule as the back icon: a type extra leads to DeviceShakeActivity, otherwise
        // RESULT_OK is set only while tableid is not -1.
        if (type != null) {
            startActivity(new Intent(this, DeviceShakeActivity.class)
                    .putExtra("type", "notice")
                    .putExtra("macAddress", macAddress));
        } else if (tableid != -1) {
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * Returns to mode 1 and clears every row's selection flag; each caller refreshes the adapter
     * afterwards so rows show their switches again.
     */
    private void initMode() {
        mode = 1;
        setTitle(getString(R.string.rule_list), getString(R.string.edit));

        for (RuleListModel.DatasBean bean: ruleListModels) {
            bean.setSelect(false);
        }

        tvLeftTitle.setText("");
        tvLeftTitle.setVisibility(View.GONE);
        tvOnBack.setVisibility(View.VISIBLE);
    }

    private void deletedRule(int tableid) {
        // The server takes a JSON array of ids; tableid 42 gives the body "[42]".
        String s = "[" + tableid + "]";
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), s);
        NetHelper.getInstance().getNetModule(RuleListModule.class).delRule(requestBody).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                CommonModel instance = response.getInstance(CommonModel.class);
                if (instance.getCode() == 0) {
                    // Success reloads the list from the server instead of removing the row
                    // locally, so the rows match the server.
                    getRuleList();
                }else {
                    UIUtil.showToast(getString(R.string.edit_failed));
                }
            }

            @Override
            public void onMyFailure(Throwable t) {
                dismissProgressDialog();
            }
        });
    }

    /**
     * 开启规则
     *
     * @param model
     */
    private void startRule(RuleListModel.DatasBean model, int position) {
        // tableid and index are set before the checks, so they name this row even when the start
        // is refused.
        tableid = model.getTableid();
        index = position;

        // With the device offline, the row is switched back off and a dialog is shown whose button
        // leaves the screen by the same exit rule as back.
        if (!isDeviceConn) { // 当前设备不在线
            model.setIsOpen(false);
            baseAdapter.notifyDataSetChanged();
            showMsgDialog(getString(R.string.not_un_conn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (type != null) {
                        startActivity(new Intent(RuleListActivity.this, DeviceShakeActivity.class)
                                .putExtra("type", "notice")
                                .putExtra("macAddress", macAddress));
                    } else if (tableid != -1) {
                        setResult(RESULT_OK);
                    }
                    finish();
                }
            });
            return;
        }

        // Both checks must pass: the time of day has reached the rule's start (a rule at 08:30
        // can start from 08:30 on), and the weekday number appears as text in the repetition string.
        if (Integer.parseInt(DateUtils.getStringDate("HH")) * 60 + Integer.parseInt(DateUtils.getStringDate("mm"))
                >= model.getHour() * 60 + model.getMinute() &&
                model.getRepetition().contains(String.valueOf(DateUtils.getDateChinaWeekInt()))) {
            // Both checks passed: a delay command with the rule's work hours is sent first, and
            // the row is marked open only when acknowledgement code 5 arrives.
            showProgressDialog();
            if (targetDevice != null)
                targetDevice.getShakeDeviceHandle().cmdStopDelay(ruleListModels.get(index).getWorkHours());
        } else {
            // Outside the rule's time or weekday, the switch is reverted and a toast explains that
            // the rule cannot start now.
            model.setIsOpen(false);
            baseAdapter.notifyDataSetChanged();
            UIUtil.showToast(getString(R.string.not_rule));
        }

    }

    /**
     * Public with a View parameter, the form a layout onClick attribute needs; opens the editor
     * for a new rule with this device's MAC address and name under request code 11.
     */
    public void skipActivity(View view) {
        startActivityForResult(new Intent(getApplicationContext(), NewRuleListActivity.class)
                        .putExtra("macAddress", getIntent().getStringExtra("macAddress"))
                        .putExtra("deviceName", getIntent().getStringExtra("deviceName")),
                11);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 11 is used for both new and edited rules, so a RESULT_OK from either
        // reloads the list.
        if (resultCode == RESULT_OK && requestCode == 11) {
            getRuleList();
        }
    }
}
