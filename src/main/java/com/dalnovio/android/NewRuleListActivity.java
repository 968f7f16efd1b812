/*
 * Lets the user create a new timed rule for a device, or edit an existing one, and posts it as
 * JSON to the rule service. The hour and minute wheels write straight into selectedHour and
 * selectedMinutes. The repeat, equipment, vibration mode, working hours and gear pickers open
 * bottom dialogs that hold a choice in press fields and copy it to the selected fields only on
 * Finish. In edit mode, init fills the selected fields and labels from the JSON item passed in the
 * intent; otherwise only the device address and name come from the intent. Tapping the right title
 * button checks the selected fields, then calls editRule or addRule, and both finish with
 * RESULT_OK when the reply's code is 0.
 */
package com.dalnovio.android;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalnovio.android.dialog.DialogTools;
import com.dalnovio.android.myview.MyListView;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.AddRuleModel;
import com.dalnovio.android.net.model.CommonModel;
import com.dalnovio.android.net.model.EditRuleModel;
import com.dalnovio.android.net.model.RuleBean;
import com.dalnovio.android.net.model.RuleListModel;
import com.dalnovio.android.net.module.RuleListModule;
import com.dalnovio.android.utils.UIUtil;
import com.dalnovio.android.view.seekbar.NumTipSeekBar;
import com.dalnovio.android.view.wheelview.MyWheelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class NewRuleListActivity extends BaseAppCompatActivity implements View.OnClickListener {

    /**
     * Written by the wheel listeners whenever a wheel settles, and overwritten from the loaded
     * item in edit mode. Both start at 0, so a new rule whose wheels are never moved is sent as
     * 00:00; neither value is checked before sending.
     */
    int selectedHour, selectedMinutes;

    /**
     * The press values hold what is picked inside an open dialog. They are copied to the matching
     * selected value only on Finish, so Cancel leaves the committed choice untouched. The mode,
     * work time and gear dialogs start them at the committed value, so Finish with no new tap
     * keeps it; the equipment value is not reset between openings.
     */
    private String pressWeek = "", pressEquipment = "", pressVibrationModeStr = "";
    /**
     * selectedWeek holds day numbers 1 to 7 in the form Arrays.toString produces, e.g. "[1, 3,
     * 7]"; setWeek and the repeat dialog read it with contains. ruleName is refreshed from the
     * text box on every save.
     */
    private String selectedWeek = "", selectedEquipment = "", selectedVibrationModeStr = "", ruleName = "";
    /**
     * 0 means "not chosen yet": addRule and editRule refuse to send while any of these is 0. The
     * mode runs 1 to 8 and matches the branches of getVibrationMode.
     */
    private int selectedWorkHour = 0, selectedVibrationGear = 0, selectedVibrationMode = 0;
    private int pressWorkHour = 0, pressVibrationGear = 0, pressVibrationMode = 0;
    /**
     * Built by setMyWheelViewHour and setMyWheelViewMinutes, which must run before init calls
     * setSelection on them.
     */
    MyWheelView myWheelViewHour, myWheelViewMinutes;
    private TextView tvRepeat, tvEquipment, tvVibrationMode, tvHeatingTemperature, tvWorkingHours, tvVibrationDGar;
    TextView tvRightTitle;
    /**
     * The content view of the most recently opened dialog. The equipment and vibration mode tap
     * handlers find their rows through this field, so they act on whichever dialog was opened
     * last.
     */
    View dialogView;
    /**
     * isDetail picks edit over add when saving. isOpen is read only from the loaded item and sent
     * back unchanged on edit; new rules are always sent with false.
     */
    private boolean isDetail, isOpen;
    EditText editRuleName;
    /**
     * The rule parsed from the "itemData" extra; set only in edit mode and read only inside init.
     */
    RuleListModel.DatasBean datasBean;
    private String macAddress, deviceName;
    /**
     * Server id of the rule being edited, sent only by editRule; it stays 0 for a new rule.
     */
    private int tableid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_rule_list);

        // Must run after setContentView, because init looks up every view by id in that layout.
        init();
    }

    private void init() {
        editRuleName = findViewById(R.id.editRuleName);
        tvRepeat = findViewById(R.id.tvRepeat);
        tvEquipment = findViewById(R.id.tvEquipment);
        tvVibrationMode = findViewById(R.id.tvVibrationMode);
        tvHeatingTemperature = findViewById(R.id.tvHeatingTemperature);
        tvWorkingHours = findViewById(R.id.tvWorkingHours);
        tvVibrationDGar = findViewById(R.id.tvVibrationDGar);
        tvRightTitle = findViewById(R.id.tvRightTitle);

        // The right-hand title text is the save button: tvRightTitle routes its click to onClick
        // below.
        setTitle(getString(R.string.cancel), getString(R.string.rule_list),
                getString(R.string.preservation));
        tvRightTitle.setOnClickListener(this);

        // The wheels are built before the edit-mode branch, so setSelection below runs on wheels
        // that already have their labels and listeners.
        setMyWheelViewHour();
        setMyWheelViewMinutes();

        // The caller passes "isDetail" and, when it is true, the rule as a JSON string under
        // "itemData". Gson returns null for a null string, so "itemData" must be present whenever
        // "isDetail" is true, or the getters below fail.
        isDetail = getIntent().getBooleanExtra("isDetail", false);
        if (isDetail) {
            datasBean = new Gson().fromJson(getIntent().getStringExtra("itemData"), RuleListModel.DatasBean.class);
            selectedHour = datasBean.getHour();
            selectedMinutes = datasBean.getMinute();
            selectedVibrationGear = datasBean.getGearVibration();
            selectedWeek = datasBean.getRepetition();
            selectedVibrationMode = datasBean.getVibrationMode();
            ruleName = datasBean.getRuleName();
            tableid = datasBean.getTableid();
            macAddress = datasBean.getMacAddress();
            deviceName = datasBean.getDeviceName();
            selectedWorkHour = datasBean.getWorkHours();
            isOpen = datasBean.isIsOpen();

            // Hour labels run "0" to "23", so the hour is also its index, e.g. hour 8 selects
            // index 8.
            myWheelViewHour.setSelection(selectedHour);
            // Minute labels "00" to "59" are likewise in index order, so minute 45 selects index
            // 45.
            myWheelViewMinutes.setSelection(selectedMinutes);
            editRuleName.setText(ruleName);
            // These labels use the same formatting as each dialog's Finish handler, so a loaded
            // rule looks the same as one picked by hand, e.g. work hours 30 shows as "30" followed
            // by the minute string.
            tvRepeat.setText(setWeek());
            tvVibrationMode.setText(getVibrationMode());
            tvWorkingHours.setText(selectedWorkHour + getString(R.string.minute));
            tvVibrationDGar.setText(selectedVibrationGear + getString(R.string.gear));
        } else {
            // A new rule takes only the device identity from the intent; every other field keeps
            // its default and must be set through the dialogs before validation lets it through.
            macAddress = getIntent().getStringExtra("macAddress");
            deviceName = getIntent().getStringExtra("deviceName");
        }
    }

    /**
     * Builds the repeat label by testing each digit 1 to 7 against selectedWeek, so day order is
     * always Monday first, whatever order the string holds. For "[1, 3, 7]" the result is the
     * monday, wednesday and sunday strings joined by commas. An empty selectedWeek, or one holding
     * none of these digits, returns "".
     */
    private String setWeek() {
        String s = "";
        if (selectedWeek.contains("1")) s += getString(R.string.monday) + ",";
        if (selectedWeek.contains("2")) s += getString(R.string.tuesday) + ",";
        if (selectedWeek.contains("3")) s += getString(R.string.wednesday) + ",";
        if (selectedWeek.contains("4")) s += getString(R.string.thursday) + ",";
        if (selectedWeek.contains("5")) s += getString(R.string.friday) + ",";
        if (selectedWeek.contains("6")) s += getString(R.string.saturday) + ",";
        if (selectedWeek.contains("7")) s += getString(R.string.sunday) + ",";
        // Drop the trailing comma
        return s.isEmpty() ? s : s.substring(0, s.length() - 1);
    }

    /**
     * Maps the mode number 1 to 8 to its display string; any other value, including the unset 0,
     * gives "". The vibration mode dialog also uses this to seed its pending label.
     */
    private String getVibrationMode() {
        if (selectedVibrationMode == 1) {
            return getString(R.string.shutong);
        } else if (selectedVibrationMode == 2) {
            return getString(R.string.tingba);
        } else if (selectedVibrationMode == 3) {
            return getString(R.string.fengxiong);
        } else if (selectedVibrationMode == 4) {
            return getString(R.string.jianya);
        } else if (selectedVibrationMode == 5) {
            return getString(R.string.tila);
        } else if (selectedVibrationMode == 6) {
            return getString(R.string.tuina);
        } else if (selectedVibrationMode == 7) {
            return getString(R.string.dianrou);
        } else if (selectedVibrationMode == 8) {
            return getString(R.string.massage_);
        }
        return "";
    }

    /**
     * Sets up the hour wheel with 24 non-cyclic labels, a listener that parses the chosen label
     * into selectedHour, and its styling; it starts at index 0.
     */
    private void setMyWheelViewHour() {
        myWheelViewHour = findViewById(R.id.myWheelViewHour);
        List<String> list = new ArrayList<>();
        // Hours are offered as 0 to 23, the clock's hours that the rule list compares with. The
        // label text is parsed back in the listener, so labels must stay plain integers.
        for (int i = 0; i < 24; i++) {
            list.add(i + "");
        }
        myWheelViewHour.setLabels(list);
        myWheelViewHour.setOnWheelItemSelectedListener(new MyWheelView.WheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, String label) {
                selectedHour = Integer.parseInt(label);
            }
        });
        try {
            // A failure here is only logged, so the rest of the setup still runs.
            myWheelViewHour.setWheelSize(list.size());
        } catch (MyWheelView.MyWheelViewAdapterException e) {
            e.printStackTrace();
        }
        myWheelViewHour.setCycleEnable(false);
        myWheelViewHour.setSelection(0);
        myWheelViewHour.setAlphaGradual(0.6f);
        myWheelViewHour.setDivider(getResources().getColor(R.color.transparent), 0);
        myWheelViewHour.setSolid(0xFFFFFFFF, 0xFFFFFFFF);
        myWheelViewHour.setLabelColor(getResources().getColor(R.color.ffd));
        myWheelViewHour.setLabelSelectColor(getResources().getColor(R.color.colorAccent));
    }

    /**
     * Sets up the minute wheel the same way with 60 labels zero-padded to two digits, e.g. index 7
     * is "07".
     */
    private void setMyWheelViewMinutes() {
        myWheelViewMinutes = findViewById(R.id.myWheelViewMinutes);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            if (i < 10) {
                list.add("0" + i);
            } else {
                list.add(i + "");
            }
        }
        myWheelViewMinutes.setLabels(list);
        myWheelViewMinutes.setOnWheelItemSelectedListener(new MyWheelView.WheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, String label) {
                // Integer.parseInt ignores the leading zero, so "07" gives 7, matching the index.
                selectedMinutes = Integer.parseInt(label);
            }
        });
        try {
            myWheelViewMinutes.setWheelSize(list.size());
        } catch (MyWheelView.MyWheelViewAdapterException e) {
            e.printStackTrace();
        }
        myWheelViewMinutes.setCycleEnable(false);
        myWheelViewMinutes.setSelection(0);
        myWheelViewMinutes.setAlphaGradual(0.6f);
        myWheelViewMinutes.setDivider(getResources().getColor(R.color.transparent), 3);
        myWheelViewMinutes.setSolid(0xFFFFFFFF, 0xFFFFFFFF);
        myWheelViewMinutes.setLabelColor(getResources().getColor(R.color.ffd));
        myWheelViewMinutes.setLabelSelectColor(getResources().getColor(R.color.colorAccent));
    }

    @Override
    public void onClick(View view) {
        // Only tvRightTitle is registered with this listener in the shown code; the mode flag set
        // in init decides which request is built.
        switch (view.getId()) {
            case R.id.tvRightTitle:
                if (isDetail) {
                    editRule();
                } else {
                    addRule();
                }
                break;
        }
    }

    /**
     * Checks that the repeat days, gear, work time, mode and name are all set, showing one shared
     * prompt otherwise, then copies the selected fields into an AddRuleModel. The model is posted
     * as UTF-8 JSON. The progress dialog opened before the call is closed in both the response and
     * the failure callback, so it never stays up after the call ends.
     */
    private void addRule() {
        ruleName = editRuleName.getText().toString();
        if (selectedWeek.equals("") || selectedVibrationGear == 0 || selectedWorkHour == 0 || selectedVibrationMode == 0 || ruleName.equals("")) {
            UIUtil.showToast(getString(R.string.rule_prompt));
            return;
        }

        AddRuleModel model = new AddRuleModel();
        model.setMacAddress(macAddress);
        model.setDeviceName(deviceName);
        model.setGearVibration(selectedVibrationGear);
        model.setHour(selectedHour);
        model.setMinute(selectedMinutes);
        model.setRepetition(selectedWeek);
        model.setWorkHours(selectedWorkHour);
        model.setVibrationMode(selectedVibrationMode);
        model.setRuleName(ruleName);
        model.setIsOpen(false);

        showProgressDialog();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                new Gson().toJson(model));

        NetHelper.getInstance().getNetModule(RuleListModule.class)
                .addRule(requestBody)
                .enqueue(new MyCallBack<String>(TAG) {
                    @Override
                    public void onMyResponse(MyResponse<String> response) {
                        dismissProgressDialog();
                        CommonModel commonModel = response.getInstance(CommonModel.class);
                        // Code 0 counts as success: the caller gets RESULT_OK and this screen
                        // closes. Any other code keeps the screen open with the add-failed toast.
                        // A transport failure only closes the progress dialog, with no message.
                        if (commonModel.getCode() == 0) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            UIUtil.showToast(getString(R.string.add_rule_fail));
                        }
                    }

                    @Override
                    public void onMyFailure(Throwable throwable) {
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Same checks and flow as addRule, but the body also carries the loaded tableid and the rule's
     * existing isOpen state, and a non-zero code shows the edit-failed toast.
     */
    private void editRule() {
        ruleName = editRuleName.getText().toString();
        if (selectedWeek.equals("") || selectedVibrationGear == 0 || selectedWorkHour == 0 || selectedVibrationMode == 0 || ruleName.equals("")) {
            UIUtil.showToast(getString(R.string.rule_prompt));
            return;
        }

        EditRuleModel model = new EditRuleModel();
        model.setMacAddress(macAddress);
        model.setDeviceName(deviceName);
        model.setGearVibration(selectedVibrationGear);
        model.setHour(selectedHour);
        model.setMinute(selectedMinutes);
        model.setRepetition(selectedWeek);
        model.setWorkHours(selectedWorkHour);
        model.setVibrationMode(selectedVibrationMode);
        model.setRuleName(ruleName);
        model.setTableid(tableid);
        model.setIsOpen(isOpen);

        showProgressDialog();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                new Gson().toJson(model));

        NetHelper.getInstance().getNetModule(RuleListModule.class)
                .addRule(requestBody)
                .enqueue(new MyCallBack<String>(TAG) {
                    @Override
                    public void onMyResponse(MyResponse<String> response) {
                        dismissProgressDialog();
                        CommonModel commonModel = response.getInstance(CommonModel.class);
                        if (commonModel.getCode() == 0) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            UIUtil.showToast(getString(R.string.edit_rule_fail));
                        }
                    }

                    @Override
                    public void onMyFailure(Throwable throwable) {
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * A public method taking one View, the signature Android requires of a handler named by
     * android:onClick. Each settings row opens its own bottom dialog; ids not listed are ignored.
     */
    public void onClickListener(View view) {
        switch (view.getId()) {
            case R.id.relativeRepeat:
                initRepeatDialog();
                break;
            case R.id.relativeEquipment:
                initEquipmentDialog();
                break;
            case R.id.relativeVibrationMode:
                initVibrationModeDialog();
                break;
            case R.id.relativeWorkingHours:
                initWorkingHoursDialog();
                break;
            case R.id.relativeVibrationDGar:
                initVibrationDGarDialog();
                break;
        }
    }

    /**
     * Builds seven fresh day entries, Monday to Sunday, each time the dialog opens, and ticks the
     * ones found in selectedWeek. Because the list is local to this call, Cancel or closing the
     * dialog throws the ticks away, and only Finish turns them back into the stored string.
     */
    private void initRepeatDialog() {
        DialogTools dialog = new DialogTools();
        dialog.ShowDialog(this, R.layout.dialog_repeat, Gravity.BOTTOM);
        dialogView = dialog.getDialogView();
        LayoutInflater layoutInflater = getLayoutInflater();
        MyListView myListView = dialogView.findViewById(R.id.myListView);
        List<RuleBean> beanList = new ArrayList<>();
        RuleBean bean = new RuleBean();
        bean.setName(getString(R.string.monday));
        bean.setSelect(false);
        beanList.add(bean);
        RuleBean bean2 = new RuleBean();
        bean2.setName(getString(R.string.tuesday));
        bean2.setSelect(false);
        beanList.add(bean2);
        RuleBean bean3 = new RuleBean();
        bean3.setName(getString(R.string.wednesday));
        bean3.setSelect(false);
        beanList.add(bean3);
        RuleBean bean4 = new RuleBean();
        bean4.setName(getString(R.string.thursday));
        bean4.setSelect(false);
        beanList.add(bean4);
        RuleBean bean5 = new RuleBean();
        bean5.setName(getString(R.string.friday));
        bean5.setSelect(false);
        beanList.add(bean5);
        RuleBean bean6 = new RuleBean();
        bean6.setName(getString(R.string.saturday));
        bean6.setSelect(false);
        beanList.add(bean6);
        RuleBean bean7 = new RuleBean();
        bean7.setName(getString(R.string.sunday));
        bean7.setSelect(false);
        beanList.add(bean7);

        // Days are stored as 1..7, list positions as 0..6
        for (int i = 1; i <= beanList.size(); i++) {
            // e.g. selectedWeek "[2, 5]" ticks positions 1 and 4, Tuesday and Friday.
            if (selectedWeek.contains(String.valueOf(i))) {
                beanList.get(i - 1).setSelect(true);
            }
        }


        myListView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return beanList.size();
            }

            @Override
            public Object getItem(int position) {
                return beanList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are reused, so the name, radio state and click listener are all set again
                // on every call rather than only when a row is first inflated.
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.item_rule_repeat_vb_mode, parent, false);
                }
                RuleBean itemData = beanList.get(position);
                RelativeLayout relativeItem = convertView.findViewById(R.id.relativeItem);
                TextView tvName = convertView.findViewById(R.id.tvName);
                tvName.setText(itemData.getName());
                RadioButton rbSelect = convertView.findViewById(R.id.rbSelect);
                rbSelect.setChecked(itemData.isSelect());
                relativeItem.setTag(itemData);
                relativeItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tap flips the day's flag in its RuleBean, which is what Finish
                        // reads, and the radio button only mirrors it. notifyDataSetChanged then
                        // redraws the rows from the beans.
                        if (rbSelect.isChecked()) {
                            itemData.setSelect(false);
                            rbSelect.setChecked(false);
                        } else {
                            itemData.setSelect(true);
                            rbSelect.setChecked(true);
                        }
                        notifyDataSetChanged();
                    }
                });
                return convertView;
            }
        });

        dialogView.findViewById(R.id.btFinish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.getDialog().dismiss();
                // Collects the 1-based numbers of ticked days in list order, so they are always
                // ascending, e.g. Tuesday and Friday give [2, 5].
                List<Integer> integers = new ArrayList<>();
                for (int i = 0; i < beanList.size(); i++) {
                    if (beanList.get(i).isSelect()) {
                        integers.add(i + 1);
                    }
                }
                String[] strs = new String[integers.size()];
                for (int i = 0; i < integers.size(); i++) {
                    strs[i] = integers.get(i).toString();
                }

                // Arrays.toString turns {"2", "5"} into "[2, 5]"; with no day ticked it gives
                // "[]", which setWeek renders as an empty label.
                pressWeek = Arrays.toString(strs);
                selectedWeek = pressWeek;
                tvRepeat.setText(setWeek());
            }
        });
        dialog.getDialogView().findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.getDialog().dismiss();
            }
        });
    }

    /**
     * Marks the row whose text matches the committed equipment, by comparing it with the two
     * equipment strings. Finish copies pressEquipment, which onEquipmentListener sets, into
     * selectedEquipment and its label; with no tap it copies whatever value the last tap left, or
     * "" if none.
     */
    private void initEquipmentDialog() {
        DialogTools dialog = new DialogTools();
        dialog.ShowDialog(this, R.layout.dialog_equipment, Gravity.BOTTOM);
        dialogView = dialog.getDialogView();

        if (selectedEquipment.equals(getString(R.string.neiyi))) {
            dialogView.findViewById(R.id.tv2).setBackgroundResource(R.mipmap.ic_repeat_true);
        } else if (selectedEquipment.equals(getString(R.string.neiku))) {
            dialogView.findViewById(R.id.tv4).setBackgroundResource(R.mipmap.ic_repeat_true);
        }

        dialogView.findViewById(R.id.btFinish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.getDialog().dismiss();
                selectedEquipment = pressEquipment;
                tvEquipment.setText(selectedEquipment);
            }
        });
        dialog.getDialogView().findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.getDialog().dismiss();
            }
        });
    }

    /**
     * Handler for the two rows of the equipment dialog, reached through the shared dialogView. It
     * clears both markers (tv2 and tv4), then marks the tapped row and takes that row's label text
     * (tv1 or tv3) as the pending equipment.
     */
    public void onEquipmentListener(View view) {
        dialogView.findViewById(R.id.tv2).setBackgroundResource(R.mipmap.ic_repeat);
        dialogView.findViewById(R.id.tv4).setBackgroundResource(R.mipmap.ic_repeat);
        switch (view.getId()) {
            case R.id.relative1:
                dialogView.findViewById(R.id.tv2).setBackgroundResource(R.mipmap.ic_repeat_true);
                pressEquipment = ((TextView) dialogView.findViewById(R.id.tv1)).getText().toString();
                break;
            case R.id.relative2:
                dialogView.findViewById(R.id.tv4).setBackgroundResource(R.mipmap.ic_repeat_true);
                pressEquipment = ((TextView) dialogView.findViewById(R.id.tv3)).getText().toString();
                break;
        }
    }

    /**
     * Seeds the pending mode and its label from the committed mode before any tap, so Finish with
     * no new tap keeps the same mode. It then marks the matching one of the eight rows; an unset
     * mode 0 marks none.
     */
    private void initVibrationModeDialog() {
        DialogTools dialog = new DialogTools();
        dialog.ShowDialog(this, R.layout.dialog_vibration_mode, Gravity.BOTTOM);
        dialogView = dialog.getDialogView();

        pressVibrationMode = selectedVibrationMode;
        pressVibrationModeStr = getVibrationMode();
        if (selectedVibrationMode == 1) {
            dialogView.findViewById(R.id.tvDay1).setBackgroundResource(R.mipmap.ic_repeat_true);
        } else if (selectedVibrationMode == 2) {
            dialogView.findViewById(R.id.tvDay2).setBackgroundResource(R.mipmap.ic_repeat_true);
        } else if (selectedVibrationMode == 3) {
            dialogView.findViewById(R.id.tvDay3).setBackgroundResource(R.mipmap.ic_repeat_true);
        } else if (selectedVibrationMode == 4) {
            dialogView.findViewById(R.id.tvDay4).setBackgroundResource(R.mipmap.ic_repeat_true);
        } else if (selectedVibrationMode == 5) {
            dialogView.findViewById(R.id.tvDay5).setBackgroundResource(R.mipmap.ic_repeat_true);
        } else if (selectedVibrationMode == 6) {
            dialogView.findViewById(R.id.tvDay6).setBackgroundResource(R.mipmap.ic_repeat_true);
        } else if (selectedVibrationMode == 7) {
            dialogView.findViewById(R.id.tvDay7).setBackgroundResource(R.mipmap.ic_repeat_true);
        } else if (selectedVibrationMode == 8) {
            dialogView.findViewById(R.id.tvDay8).setBackgroundResource(R.mipmap.ic_repeat_true);
        }

        dialogView.findViewById(R.id.btFinish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.getDialog().dismiss();
                // The label copied here is the tapped row's own text, or the getVibrationMode
                // string when no row was tapped.
                selectedVibrationModeStr = pressVibrationModeStr;
                selectedVibrationMode = pressVibrationMode;
                tvVibrationMode.setText(selectedVibrationModeStr);
            }
        });
        dialog.getDialogView().findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.getDialog().dismiss();
            }
        });
    }

    /**
     * Handler for the eight rows of the vibration mode dialog. It clears all eight markers so only
     * one can ever be marked, then records the tapped row's number 1 to 8 and its label text as
     * the pending choice. Rows day1 to day8 map to marker tvDay1 to tvDay8 and label tv1 to tv8 in
     * that dialog.
     */
    public void onVibrationModeListener(View view) {
        dialogView.findViewById(R.id.tvDay1).setBackgroundResource(R.mipmap.ic_repeat);
        dialogView.findViewById(R.id.tvDay2).setBackgroundResource(R.mipmap.ic_repeat);
        dialogView.findViewById(R.id.tvDay3).setBackgroundResource(R.mipmap.ic_repeat);
        dialogView.findViewById(R.id.tvDay4).setBackgroundResource(R.mipmap.ic_repeat);
        dialogView.findViewById(R.id.tvDay5).setBackgroundResource(R.mipmap.ic_repeat);
        dialogView.findViewById(R.id.tvDay6).setBackgroundResource(R.mipmap.ic_repeat);
        dialogView.findViewById(R.id.tvDay7).setBackgroundResource(R.mipmap.ic_repeat);
        dialogView.findViewById(R.id.tvDay8).setBackgroundResource(R.mipmap.ic_repeat);
        switch (view.getId()) {
            case R.id.day1:
                dialogView.findViewById(R.id.tvDay1).setBackgroundResource(R.mipmap.ic_repeat_true);
                pressVibrationModeStr = ((TextView) dialogView.findViewById(R.id.tv1)).getText().toString();
                pressVibrationMode = 1;
                break;
            case R.id.day2:
                dialogView.findViewById(R.id.tvDay2).setBackgroundResource(R.mipmap.ic_repeat_true);
                pressVibrationModeStr = ((TextView) dialogView.findViewById(R.id.tv2)).getText().toString();
                pressVibrationMode = 2;
                break;
            case R.id.day3:
                dialogView.findViewById(R.id.tvDay3).setBackgroundResource(R.mipmap.ic_repeat_true);
                pressVibrationModeStr = ((TextView) dialogView.findViewById(R.id.tv3)).getText().toString();
                pressVibrationMode = 3;
                break;
            case R.id.day4:
                dialogView.findViewById(R.id.tvDay4).setBackgroundResource(R.mipmap.ic_repeat_true);
                pressVibrationModeStr = ((TextView) dialogView.findViewById(R.id.tv4)).getText().toString();
                pressVibrationMode = 4;
                break;
            case R.id.day5:
                dialogView.findViewById(R.id.tvDay5).setBackgroundResource(R.mipmap.ic_repeat_true);
                pressVibrationModeStr = ((TextView) dialogView.findViewById(R.id.tv5)).getText().toString();
                pressVibrationMode = 5;
                break;
            case R.id.day6:
                dialogView.findViewById(R.id.tvDay6).setBackgroundResource(R.mipmap.ic_repeat_true);
                pressVibrationModeStr = ((TextView) dialogView.findViewById(R.id.tv6)).getText().toString();
                pressVibrationMode = 6;
                break;
            case R.id.day7:
                dialogView.findViewById(R.id.tvDay7).setBackgroundResource(R.mipmap.ic_repeat_true);
                pressVibrationModeStr = ((TextView) dialogView.findViewById(R.id.tv7)).getText().toString();
                pressVibrationMode = 7;
                break;
            case R.id.day8:
                dialogView.findViewById(R.id.tvDay8).setBackgroundResource(R.mipmap.ic_repeat_true);
                pressVibrationModeStr = ((TextView) dialogView.findViewById(R.id.tv8)).getText().toString();
                pressVibrationMode = 8;
                break;
        }
    }

    /**
     * Shows the committed work time on the seek bar and commits the bar's value on Finish. The
     * value is shown with the minute suffix.
     */
    private void initWorkingHoursDialog() {
        DialogTools dialog = new DialogTools();
        dialog.ShowDialog(this, R.layout.dialog_work_hour, Gravity.BOTTOM);
        dialogView = dialog.getDialogView();

        NumTipSeekBar seekBar = dialogView.findViewById(R.id.seekBar);
        // The change listener is attached only after this call, so the initial progress never
        // reaches pressWorkHour, which starts at the committed value. Only a user change updates
        // it.
        seekBar.setSelectProgress(selectedWorkHour);
        pressWorkHour = selectedWorkHour;

        seekBar.setOnProgressChangeListener(new NumTipSeekBar.OnProgressChangeListener() {
            @Override
            public void onChange(int progress, int maxProgress) {
                // The raw progress is stored as is, with no offset, unlike the gear dialog.
                pressWorkHour = progress;
            }
        });

        dialogView.findViewById(R.id.btFinish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.getDialog().dismiss();
                selectedWorkHour = pressWorkHour;
                tvWorkingHours.setText(selectedWorkHour + getString(R.string.minute));
            }
        });
        dialog.getDialogView().findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.getDialog().dismiss();
            }
        });
    }

    /**
     * Two buttons step the bar down or up by one from its current progress. The committed gear is
     * shown, and the pending gear follows the bar until Finish commits it.
     */
    private void initVibrationDGarDialog() {
        DialogTools dialog = new DialogTools();
        dialog.ShowDialog(this, R.layout.dialog_vibration_gear, Gravity.BOTTOM);
        dialogView = dialog.getDialogView();

        NumTipSeekBar seekBar = dialogView.findViewById(R.id.seekBar);
        dialogView.findViewById(R.id.tvJianruo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No limit check is done here; the bar's own setSelectProgress decides what
                // happens below its first step or above its last.
                int progress = seekBar.getSelectProgress() - 1;
                seekBar.setSelectProgress(progress, true);
            }
        });
        dialogView.findViewById(R.id.tvZengqiang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int progress = seekBar.getSelectProgress() + 1;
                seekBar.setSelectProgress(progress, true);
            }
        });

        // Gears are 1-based, seek bar progress is 0-based
        seekBar.setSelectProgress(selectedVibrationGear - 1);
        // Seeded from the committed gear, not from the bar, so Finish with no change keeps the
        // gear even when the bar reported nothing.
        pressVibrationGear = selectedVibrationGear;
        seekBar.setOnProgressChangeListener(new NumTipSeekBar.OnProgressChangeListener() {
            @Override
            public void onChange(int progress, int maxProgress) {
                // e.g. progress 2 becomes gear 3, the value shown as "3" plus the gear suffix.
                pressVibrationGear = progress + 1;
            }
        });

        dialogView.findViewById(R.id.btFinish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.getDialog().dismiss();
                selectedVibrationGear = pressVibrationGear;
                tvVibrationDGar.setText(selectedVibrationGear + getString(R.string.gear));
            }
        });
        dialog.getDialogView().findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.getDialog().dismiss();
            }
        });
    }
}
