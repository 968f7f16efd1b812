/*
 * Shows one month of a device's daily temperature readings as a seven-column calendar grid and
 * lets the user page between months. The adapter's list `datas` holds `weekDay` padding cells
 * followed by one cell per day. `initData` fills it with placeholders at once.
 * `getDayTempFromNetwork` replaces it with the server's day records when the reply has code 0,
 * then refreshes the adapter. `currCalendar` is the month paged from, and `doLeft` and `doRight`
 * move it in place before loading. Tapping a dated cell shows its mean temperature in
 * `tvTodayTemp` and sends a usage report through `qbraReport`, while the other handlers open
 * further screens or close this one without animation.
 */
package com.dalnovio.android;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.dalnovio.android.myview.MyViewHolder;
import com.dalnovio.android.myview.PointImageView;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.CalendarStatus;
import com.dalnovio.android.net.model.CommonModel;
import com.dalnovio.android.net.model.DayStatusListModel;
import com.dalnovio.android.net.model.QbraStatisticsModel;
import com.dalnovio.android.net.module.StatisticsModule;
import com.dalnovio.android.net.module.UserModule;
import com.dalnovio.android.utils.CommonUitl;
import com.dalnovio.android.utils.DateUtils;
import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.UIUtil;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 *
 * @explain: 日历数据
 */

public class BraHistoryActivity extends BaseAppCompatActivity {

    TextView dateTitle;
    /**
     * Month shown in the grid as a yyyyMM integer, set by initData. Cells compare it with today's
     * yyyyMM so past days are greyed only in the current month.
     */
    private int shownYearMonth = 0;
    TextView tvTodayTemp;
    RecyclerView.Adapter adapter;
    Calendar currCalendar;
    /**
     * Number of padding cells before day 1, from 0 when the month starts on Sunday to 6 when it
     * starts on Saturday. It also turns a cell position into a day number as position - weekDay +
     * 1.
     */
    int weekDay = 0;
    /**
     * The adapter's backing list. It is cleared and refilled in place, so the same list object
     * stays bound to the adapter.
     */
    List<CalendarStatus> datas = new ArrayList<>();
    /**
     * Today as yyyy-MM-dd, read once in onCreate. It picks the record whose temperature goes into
     * tvTodayTemp.
     */
    private String today;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bra_history_activity_layout);
        Calendar calendar = Calendar.getInstance();
        today = DateUtils.getStringDate("yyyy-MM-dd");
        dateTitle = findViewById(R.id.tvDateTitle);
        tvTodayTemp = findViewById(R.id.tvTodayTemp);
        // Shows 0.00° until a month reply carries a record dated today.
        tvTodayTemp.setText(getString(R.string.today_status) + "\n" +String.format("%.2f", 0D)+ "°");
        RecyclerView rvCalendar = findViewById(R.id.rvCalendar);
        rvCalendar.addItemDecoration(new RecyclerView.ItemDecoration() {

            int dip6 = UIUtil.dip2px(6);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Only the bottom offset is set, which gives a 6dp gap between grid rows.
                outRect.bottom = dip6;
            }
        });

        // Seven columns, one per weekday. Because weekDay counts from Sunday, the first column is
        // Sunday.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 7);
        rvCalendar.setLayoutManager(layoutManager);
        adapter = new RecyclerView.Adapter() {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new MyViewHolder(layoutInflater.inflate(R.layout.calander_item, parent, false));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final CalendarStatus calendarStatus = datas.get(position);
                LinearLayout dayTemp = (LinearLayout) holder.itemView.findViewById(R.id.lineDayTemp);
                // A new listener is set on every bind and replaces the one a recycled cell held,
                // so a tap always acts on the record now bound to that cell.
                dayTemp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Result -10000 marks a padding cell before day 1 or a day without
                        // data, and an empty date a day the month's reply has not filled: none
                        // has a temperature of its own.
                        if (calendarStatus.getResult() == -10000 || CommonUitl.isEmpty(calendarStatus.getDate())) {
                            tvTodayTemp.setText(getString(R.string.today_status) + "\n" +getString(R.string.mean_temperature_of_the_day));
                            return;
                        }
                        // Day temperatures arrive scaled by 10000. A daytemp of 365000 divides to
                        // 36.50 with half-up rounding and is shown as 36.5°.
                        double temp = new BigDecimal(calendarStatus.getDaytemp()).divide(new BigDecimal(10000), 2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        if(calendarStatus.getDate().equals(today)){
                            tvTodayTemp.setText(getString(R.string.today_status) + "\n" + temp + "°");
                        }else {
                            // Builds the label from characters 5-6 (month) and 8-9 (day) of the
                            // yyyy-MM-dd string, each followed by its localized unit.
                            String date = calendarStatus.getDate().substring(5, 7) + getString(R.string.month)
                                    + calendarStatus.getDate().substring(8, 10)+ getString(R.string.su);
                            tvTodayTemp.setText(date + "\n" + temp + "°");
                        }
                        // Each tap on a dated cell sends one report, with average set to 1 and the
                        // device MAC taken from the launching intent.
                        QbraStatisticsModel model = new QbraStatisticsModel();
                        model.setAverage(1);
                        String mac = getIntent().getStringExtra("macAddress");
                        model.setMacAddress(mac);
                        qbraReport(model);
                    }
                });

                TextView day = (TextView) holder.itemView.findViewById(R.id.tvDay);
                CardView cvPoint = (CardView) holder.itemView.findViewById(R.id.cvPoint);
                // An empty date means a placeholder made by initData or for an empty reply. Its
                // day number comes from the cell position: with weekDay 3, position 3 is day 1.
                // It has no point, whatever day the recycled cell showed before.
                if (CommonUitl.isEmpty(calendarStatus.getDate())) {
                    cvPoint.setVisibility(View.INVISIBLE);
                    if (calendarStatus.getResult() == -10000) {
                        // Padding cells hide their day number entirely.
                        day.setVisibility(View.GONE);
                    } else {
                        // The colour is reset first, because a recycled cell may still carry the
                        // grey of a past day.
                        day.setTextColor(getResources().getColor(R.color.three_three));
                        // Only in the current month are days before today greyed. For example,
                        // with weekDay 3 and today the 10th, positions 3 to 11 (days 1 to 9) turn
                        // grey.
                        if (shownYearMonth == Integer.parseInt(DateUtils.getStringDate("yyyyMM"))) {
                            if (position - weekDay + 1 < Integer.parseInt(DateUtils.getStringDate("dd"))) {
                                day.setTextColor(getResources().getColor(R.color.nine));
                            }
                        }
                        day.setVisibility(View.VISIBLE);
                        // One-digit days get a leading zero, so placeholders match the two-digit
                        // day of dated cells.
                        if (position - weekDay + 1 < 10) {
                            day.setText("0" + ( position - weekDay+1));
                        } else {
                            day.setText("" + (position - weekDay+1));
                        }
                    }
                } else {
                    day.setVisibility(View.VISIBLE);
                    day.setTextColor(getResources().getColor(R.color.three_three));
                    // As for placeholders, greying uses the day number derived from the cell
                    // position, not the record's date.
                    if (shownYearMonth == Integer.parseInt(DateUtils.getStringDate("yyyyMM"))) {
                        if (position - weekDay + 1 < Integer.parseInt(DateUtils.getStringDate("dd"))) {
                            day.setTextColor(getResources().getColor(R.color.nine));
                        }
                    }
                    // substring(8) keeps the dd part of a yyyy-MM-dd date.
                    day.setText(calendarStatus.getDate().substring(8));
                    if (calendarStatus.getResult() == -10000) {
                        cvPoint.setVisibility(View.INVISIBLE);
                    } else {
                        cvPoint.setVisibility(View.VISIBLE);
                        // The point colour follows result divided by 10000, the same scale as the
                        // day temperature.
                        cvPoint.setCardBackgroundColor(PointImageView.getColor((float)calendarStatus.getResult() / 10000));
                    }
                }
            }

            @Override
            public int getItemCount() {
                return datas.size();
            }
        };
        // Fills the grid with placeholders for the current month before the first reply. It also
        // sets the weekDay and shownYearMonth values that the binder and the reply handler read.
        initData(calendar);
        rvCalendar.setAdapter(adapter);
        // A second instance, also set to now, becomes the paging calendar. The instance passed to
        // initData is moved to the 1st and not used again.
        currCalendar = Calendar.getInstance();
        getDayTempFromNetwork(currCalendar);
    }

    /**
     * Steps the grid back one month: currCalendar moves to the 1st of the previous month, that
     * month's data is requested, and placeholders show in the meantime.
     */
    public void doLeft(View view) {
        // calendar is the same object as currCalendar, so setTime below moves currCalendar itself,
        // even if the request later fails.
        Calendar calendar = currCalendar;
        int datalastMonth = calendar.get(Calendar.MONTH);
        // The title first shows the month being left. initData below overwrites it with the new
        // month.
        dateTitle.setText((datalastMonth + 1) + getString(R.string.month)+calendar.get(Calendar.YEAR));
        int year = calendar.get(Calendar.YEAR);
        int thisMonth = calendar.get(Calendar.MONTH) + 1;
        // January wraps to December of the previous year; any other month just steps back by one.
        if (thisMonth == 1) {
            year = year - 1;
            thisMonth = 12;
        } else {
            --thisMonth;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");
        String firstDate = year + "-" + CommonUitl.one2Two(thisMonth);
        // Parsing yyyy-MM yields the 1st of that month at midnight. If parsing fails, no request
        // is sent and the grid below is rebuilt for the unchanged calendar.
        try {
            calendar.setTime(simpleDateFormat.parse(firstDate));//当月的1号
            getDayTempFromNetwork(calendar);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Placeholders for the new month fill the grid here. The reply handler replaces them
        // later, using the weekDay this call sets.
        initData(calendar);
        adapter.notifyDataSetChanged();
    }

    /**
     * Works like doLeft but moves one month forward. December wraps to January of the next year,
     * and currCalendar is moved in place the same way.
     */
    public void doRight(View view) {
        Calendar calendar = currCalendar;
        int datalastMonth = calendar.get(Calendar.MONTH);
        dateTitle.setText((datalastMonth + 1) + getString(R.string.month)+calendar.get(Calendar.YEAR));
        int year = calendar.get(Calendar.YEAR);
        int thisMonth = calendar.get(Calendar.MONTH) + 1;
        if (thisMonth == 12) {
            year = year + 1;
            thisMonth = 1;
        } else {
            ++thisMonth;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");
        String firstDate = year + "-" + CommonUitl.one2Two(thisMonth);
        try {
            calendar.setTime(simpleDateFormat.parse(firstDate));//当月的1号
            getDayTempFromNetwork(calendar);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        initData(calendar);
        adapter.notifyDataSetChanged();

    }

    /**
     * Rebuilds datas as weekDay padding cells (result -10000) followed by one placeholder per day
     * (result -1, empty date), so the month's day numbers show before any data arrives.
     */
    private void initData(Calendar calendar) {
        dateTitle.setText((calendar.get(Calendar.MONTH)+1) + getString(R.string.month)+calendar.get(Calendar.YEAR));

        int year = calendar.get(Calendar.YEAR);
        int thisMonth = calendar.get(Calendar.MONTH) + 1;
        // Taken before setTime, but setTime keeps the same month, so this is the length of the
        // shown month: 28 to 31.
        int endDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        String firstDate = year + "-" + CommonUitl.one2Two(thisMonth) + "-" + "01";
        // Appends the two-digit month to the year, so March gives a number ending in 03 that can
        // be compared with today's yyyyMM.
        shownYearMonth = Integer.valueOf(year + CommonUitl.one2Two(thisMonth));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            calendar.setTime(simpleDateFormat.parse(firstDate));//当月的1号
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so a month whose 1st is a
            // Wednesday gets 4 - 1 = 3 padding cells.
            weekDay = calendar.get(Calendar.DAY_OF_WEEK);
            weekDay = weekDay - 1;
            LogUtil.e(TAG, "weekDay " + weekDay);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        datas.clear();
        if(weekDay>0) {
            for (int index = 0; index < weekDay; index++) {
                datas.add(new CalendarStatus(-10000));
            }
        }

        for (int index = 0; index < endDayOfMonth; index++) {
            CalendarStatus calendarStatus = new CalendarStatus(-1);
            calendarStatus.setDate("");
            datas.add(calendarStatus);
        }
    }

    /**
     * Requests records from the 1st to the last day of the calendar's month. On code 0 it rebuilds
     * datas from them; on any other code it only shows the server message and leaves the grid as
     * it was.
     */
    private void getDayTempFromNetwork(Calendar calendar) {
        // The progress dialog is dismissed in both the success and the failure callback.
        showProgressDialog();
        int year = calendar.get(Calendar.YEAR);
        int thisMonth = calendar.get(Calendar.MONTH) + 1;
        int endDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The last day needs no zero padding, since every month has at least 28 days.
        String endDate = year + "-" + CommonUitl.one2Two(thisMonth) + "-" + endDayOfMonth;
        String firstDate = year + "-" + CommonUitl.one2Two(thisMonth) + "-" + "01";
        NetHelper.getInstance().getNetModule(UserModule.class)
                .getCalendarStatus2(firstDate, endDate)
                .enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                DayStatusListModel dayStatusListModel = response.getInstance(DayStatusListModel.class);
                if (dayStatusListModel.getCode() == 0) {
                    // currCalendar is reassigned only on success, and it is set to the same
                    // calendar the request was built from.
                    currCalendar = calendar;
                    final List<CalendarStatus> list = dayStatusListModel.getDatas();
                    datas.clear();
                    // Padding uses weekDay as it stands when the reply arrives; initData set it
                    // for the requested month.
                    if(weekDay>0) {
                        for (int index = 0; index < weekDay; index++) {
                            datas.add(new CalendarStatus(-10000));
                        }
                    }
                    // An empty record list falls back to one placeholder per day, the same as
                    // initData.
                    if (list.size() == 0) {
                        for (int index = 0; index < endDayOfMonth - list.size(); index++) {
                            CalendarStatus calendarStatus = new CalendarStatus(-1);
                            calendarStatus.setDate("");
                            datas.add(calendarStatus);
                        }
                    } else {
                        // Records are appended in the order received, one cell each after the
                        // padding. The record dated today also updates tvTodayTemp, rounded as in
                        // the click handler.
                        for (CalendarStatus calendarStatus : list) {
                            if(calendarStatus.getDate().equals(today)){
                               double temp =  new BigDecimal(calendarStatus.getDaytemp()).divide(new BigDecimal(10000), 2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                tvTodayTemp.setText(getString(R.string.today_status) + "\n" +temp + "°");
                            }

                            datas.add(calendarStatus);
                        }
                    }
                    // The adapter refresh is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    UIUtil.showToast(dayStatusListModel.getMsg());
                }
            }

            @Override
            public void onMyFailure(Throwable t) {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Reports a trajectory view for the device, then opens TempPathActivity with the clicked
     * button's text as its title and the device MAC.
     */
    public void goTempPath(View view) {
        String mac = getIntent().getStringExtra("macAddress");
        QbraStatisticsModel model = new QbraStatisticsModel();
        model.setMacAddress(mac);
        model.setTrajectory(1);
        qbraReport(model);
        // findViewById on the clicked view matches either the view itself or a child with that id.
        TextView tv = view.findViewById(R.id.btGoTempPath);
        String title = tv.getText().toString();

        startActivity(new Intent(getActivity(), TempPathActivity.class).putExtra("title", title).putExtra("macAddress",mac));
    }

    /**
     * Opens DeviceQBraMeActivity with the device name and logo passed on from this screen's
     * intent, then closes this screen. overridePendingTransition(0, 0) turns off both transition
     * animations.
     */
    public void goMe(View view) {
        startActivity(new Intent(getActivity(), DeviceQBraMeActivity.class)
                .putExtra("deviceName",getIntent().getStringExtra("deviceName"))
                .putExtra("logo",getIntent().getStringExtra("logo")));
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Click handler that closes the screen the same way as the back key, with no animation.
     */
    public void finish(View view) {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Switches to MenstrualCycleActivity with the same device name and logo, replacing this screen
     * without animation.
     */
    public void goPhysiologicalCycleActivity(View view) {
        String deviceName = getIntent().getStringExtra("deviceName");
        String logo = getIntent().getStringExtra("logo");
        startActivity(new Intent(getActivity(), MenstrualCycleActivity.class).putExtra("deviceName",deviceName).putExtra("logo",logo));
        finish();
        overridePendingTransition(0, 0);
    }
    /**qbra上报*/
    private void qbraReport(QbraStatisticsModel model){
        // Sends the model as a JSON body through StatisticsModule. The outcome is only logged,
        // with code 0 counted as success, and a failed call is ignored.
        String phoneJson= new Gson().toJson(model);
        LogUtil.e("开始",phoneJson);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"),phoneJson);
        NetHelper.getInstance().getNetModule(StatisticsModule.class).qbraReport(requestBody)
                .enqueue(new MyCallBack<String>(TAG){
                    @Override
                    public void onMyResponse(MyResponse<String> response) {

                        dismissProgressDialog();
                        CommonModel model= response.getInstance(CommonModel.class);
                        if(model.getCode()==0){
                            LogUtil.e("上报开始","上报成功");
                        }else {
                            LogUtil.e("上报开始","上报失败");
                        }
                    }

                    @Override
                    public void onMyFailure(Throwable t) {
                    }
                });
    }
}
