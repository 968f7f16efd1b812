/*
 * Shows one month of cycle records as a seven-column calendar grid, with a detail panel for the
 * selected day, and edits that day through dialogs and child screens. initData(Calendar) lays out
 * the blank leading cells and the day labels in date, then getMainPeriod fetches the month's
 * records into modelList. modelList is padded with weekDay placeholders so that a list index
 * equals a grid cell. After a reply, the no-argument initData fills the panel from selectEntity,
 * which a reply or itemClick must set first. Each edit posts to the server and then reloads the
 * month; getTemp separately loads graph data that is handed on to the analysis screen.
 */
package com.dalnovio.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.dalnovio.android.dialog.DialogTools;
import com.dalnovio.android.myview.MyViewHolder;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.DefaultModel;
import com.dalnovio.android.net.model.HealthInformationModel;
import com.dalnovio.android.net.model.HealthSelect;
import com.dalnovio.android.net.model.MenstrualCycleModel;
import com.dalnovio.android.net.model.TempDiagramModel;
import com.dalnovio.android.net.module.MenstrualCycleModule;
import com.dalnovio.android.utils.CommonUitl;
import com.dalnovio.android.utils.DateUtils;
import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.UIUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Listens, as this activity, to the health checkboxes (onCheckedChanged), to the rows of the
 * ovulation dialog (onClick) and to touches on the grid (onTouch); the ovulation checkboxes use
 * the separate ovulationListener instead.
 */
public class MenstrualCycleActivity extends BaseAppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, View.OnTouchListener {

    private TextView tvDateTitle, tvMemorandum, tvPeriod, tvTemperature, tvSet_ovulation_day, tvHealth_information,
            tvWeight, tvPrompt, tvEndDanger;
    private RecyclerView rvCalendar;
    /**
     * Draws in one of two modes, chosen in getItemCount: with modelList empty it draws the plain
     * labels in date, otherwise the fetched entities.
     */
    private RecyclerView.Adapter adapter;

    private LinearLayout linearWeijilu;
    private RelativeLayout relativeYijilu;
    private int shownYearMonth = 0;
    /**
     * Ranges from 0 to 6 with Sunday as 0, and counts the blank cells before day 1; both date and
     * modelList start with this many placeholders.
     */
    private int weekDay = 0;//每个月的第一天是星期几
    /**
     * Grid labels for the plain mode: weekDay empty strings, then "1" up to the month's day count.
     */
    private List<String> date = new ArrayList();
    /**
     * currentDay, currentMonth and currentYear come from DateUtils.getStringDate at start-up;
     * changeMonth (1 to 12) and changeYear hold the shown month, and the adapter compares the two
     * sets to mark today in plain mode.
     */
    private int currentDay = 0, currentMonth = 0, currentYear = 0, changeMonth = 0, changeYear = 0;
    private Calendar currCalendar;
    private List<MenstrualCycleModel.RecordsEntity> modelList = new ArrayList<>();//日历中每天的记录，前面补空白项
    /**
     * The record whose details fill the panel; dialogs and child screens read its recordDate, so
     * getMainPeriod or itemClick has to set it before they open.
     */
    private MenstrualCycleModel.RecordsEntity selectEntity;
    /**
     * First day of the shown month, set by initData(Calendar); getMainPeriod and the adapter take
     * its year and month.
     */
    private String currentSelectDate = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enstrual_cycle);
        init();
    }

    /**
     * Binds views and builds the grid, then starts the first load; the adapter must be set before
     * initData(Calendar) runs, because that method calls notifyDataSetChanged on it.
     */
    private void init() {
        setTitle(getString(R.string.physiological_cycle));
        currentDay = Integer.parseInt(DateUtils.getStringDate("dd"));
        currentMonth = Integer.parseInt(DateUtils.getStringDate("MM"));
        currentYear = Integer.parseInt(DateUtils.getStringDate("yyyy"));
        tvDateTitle = findViewById(R.id.tvDateTitle);
        linearWeijilu = findViewById(R.id.linearWeijilu);
        relativeYijilu = findViewById(R.id.relativeYijilu);
        tvMemorandum = findViewById(R.id.tvMemorandum);
        tvPeriod = findViewById(R.id.tvPeriod);
        tvTemperature = findViewById(R.id.tvTemperature);
        tvSet_ovulation_day = findViewById(R.id.tvSet_ovulation_day);
        tvHealth_information = findViewById(R.id.tvHealth_information);
        tvWeight = findViewById(R.id.tvWeight);
        rvCalendar = findViewById(R.id.rvCalendar);
        tvPrompt = findViewById(R.id.tvPrompt);
        tvEndDanger = findViewById(R.id.tvEndDanger);
        // Swipes on the grid change the month; see onTouch.
        rvCalendar.setOnTouchListener(this);
        // Gives every cell the same bottom gap, dip6 pixels, from UIUtil.dip2px(6).
        rvCalendar.addItemDecoration(new RecyclerView.ItemDecoration() {
            int dip6 = UIUtil.dip2px(6.0F);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = dip6;
            }
        });
        // Lays the cells out in seven columns. With weekDay blanks in front, day d sits at
        // position weekDay + d - 1.
        rvCalendar.setLayoutManager(new GridLayoutManager(this, 7));
        adapter = new RecyclerView.Adapter() {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new MyViewHolder(layoutInflater.inflate(R.layout.item_menstrual_cycle, parent, false));
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
                final TextView view = holder.itemView.findViewById(R.id.tvDate);
                // Plain mode, used before the month's records arrive or when none came back.
                if (modelList.size() == 0) {
                    // Greys the cells before today's cell in the current month. Example: weekDay 3
                    // and currentDay 10 put today at position 12, so positions 0 to 11 are grey,
                    // the blank ones included.
                    if (position < currentDay + weekDay - 1 && currentMonth == changeMonth && currentYear == changeYear) {
                        view.setTextColor(getResources().getColor(R.color.nine));
                    } else {
                        view.setTextColor(getResources().getColor(R.color.three_three));
                    }
                    // Blank cells are checked first because Integer.parseInt("") would throw
                    // NumberFormatException.
                    if (!date.get(position).isEmpty() && Integer.parseInt(date.get(position)) == currentDay && currentMonth == changeMonth && currentYear == changeYear) {
                        view.setText(getString(R.string.today));
                        view.setTextColor(getResources().getColor(R.color.mainColor));
                        view.setBackgroundResource(R.drawable.dot_hollow_red);
                    } else
                        view.setText(date.get(position));
                } else {
                    // The first weekDay entries are the placeholders added by getMainPeriod. They
                    // have no recordDate, so they are emptied and disabled without reading one.
                    // The placeholder and record branches both set text, colour, background and
                    // enabled state, because holders are reused across positions.
                    if (position < weekDay) {
                        view.setText("");
                        view.setTextColor(getResources().getColor(R.color.three_three));
                        view.setBackgroundResource(R.color.transparent);
                        view.setEnabled(false);
                    } else {
                        MenstrualCycleModel.RecordsEntity entity = modelList.get(position);
                        String recordDate = entity.getRecordDate();
                        // Going through an int drops a leading zero, so "05" shows as 5.
                        view.setText(Integer.parseInt(DateUtils.getDateConversion(recordDate, "dd")) + "");
                        // The selected day gets the hollow red dot whatever its status.
                        if (entity.isSelect()) {
                            view.setTextColor(getResources().getColor(R.color.mainColor));
                            view.setBackgroundResource(R.drawable.dot_hollow_red);
                        } else {
                            view.setBackgroundResource(R.color.transparent);
                            view.setTextColor(getResources().getColor(R.color.three_three));
                            // Greys a record whose year and month differ from the shown month.
                            if (!DateUtils.getDateConversion(recordDate, "yyyyMM").equals(DateUtils.getDateConversion(currentSelectDate, "yyyyMM"))) {
                                view.setTextColor(getResources().getColor(R.color.nine));
                            } else if (DateUtils.getStringDate("yyyyMM").equals(DateUtils.getDateConversion(currentSelectDate, "yyyyMM"))) {
                                if (Integer.parseInt(DateUtils.getDateConversion(recordDate, "yyyyMMdd")) < Integer.parseInt(DateUtils.getStringDate("yyyyMMdd"))) {
                                    view.setTextColor(getResources().getColor(R.color.nine));
                                }
                            }
                            // A status of null or "0" keeps the plain look; "1" to "4" each choose
                            // a coloured dot with white text; any other value gives white text on
                            // a transparent background.
                            if (entity.getDayStatus() != null && !entity.getDayStatus().equals("0")) {
                                view.setTextColor(getResources().getColor(R.color.white));
                                if (entity.getDayStatus().equals("1"))
                                    view.setBackgroundResource(R.drawable.dot_red);
                                else if (entity.getDayStatus().equals("2"))
                                    view.setBackgroundResource(R.drawable.dot_blue);
                                else if (entity.getDayStatus().equals("3"))
                                    view.setBackgroundResource(R.drawable.dot_yellow);
                                else if (entity.getDayStatus().equals("4"))
                                    view.setBackgroundResource(R.drawable.dot_violet);
                            }
                        }
                        // Runs after the colouring, so today's cell shows the today label on top
                        // of its status dot.
                        if (recordDate.equals(DateUtils.getStringDate("yyyy-MM-dd")))
                            view.setText(getString(R.string.today));
                        view.setEnabled(true);
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // position is the list index, which matches modelList because of
                                // the placeholders.
                                itemClick(position);
                            }
                        });
                    }
                }
            }

            @Override
            public int getItemCount() {
                // With no records yet, the count follows date so that the plain grid still shows.
                int size = modelList.size();
                return size == 0 ? date.size() : size;
            }
        };
        rvCalendar.setAdapter(adapter);
        currCalendar = Calendar.getInstance();
        initData(currCalendar);
        getTemp();
    }

    /**
     * Moves the given calendar to day 1 of its month, so after a call currCalendar also points at
     * day 1. Example: a month that starts on a Wednesday gives DAY_OF_WEEK 4, so weekDay is 3 and
     * date becomes three blanks followed by "1" up to the last day. If parsing fails, weekDay
     * keeps its previous value.
     */
    private void initData(Calendar calendar) {
        int month = calendar.get(Calendar.MONTH) + 1;
        int currYear = calendar.get(Calendar.YEAR);
        tvDateTitle.setText(month + getString(R.string.month) + currYear);
        changeYear = calendar.get(Calendar.YEAR);
        changeMonth = calendar.get(Calendar.MONTH) + 1;
        int currDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);//得到这月的天数
        String dateStr = changeYear + "-" + CommonUitl.one2Two(changeMonth) + "-01";
        shownYearMonth = Integer.parseInt(changeYear + CommonUitl.one2Two(changeMonth));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            calendar.setTime(sdf.parse(dateStr));
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives the
            // number of blank cells in a Sunday-first row.
            weekDay = calendar.get(Calendar.DAY_OF_WEEK);
            weekDay = weekDay - 1;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // date is rebuilt on every call. When modelList is empty the grid draws from date straight
        // away, before the fetch below returns.
        date.clear();
        if (weekDay > 0)
            for (int i = 0; i < weekDay; i++)
                date.add("");
        for (int i = 0; i < currDay; i++)
            date.add(i + 1 + "");
        adapter.notifyDataSetChanged();
        // Set before getMainPeriod, which reads it to build the request range.
        currentSelectDate = dateStr;
        getMainPeriod();
    }

    /**
     * Steps back one month. modelList is emptied first so the grid falls back to the plain labels
     * until the new month's records arrive; January wraps to December of the year before.
     */
    public void doLeft(View view) {
        modelList.clear();
        int month = currCalendar.get(Calendar.MONTH) + 1;
        int currYear = currCalendar.get(Calendar.YEAR);
        tvDateTitle.setText(month + getString(R.string.month) + currYear);
        int newMonth = currCalendar.get(Calendar.MONTH) + 1;
        int year = currCalendar.get(Calendar.YEAR);
        if (newMonth == 1) {
            year = year - 1;
            newMonth = 12;
        } else
            newMonth--;
        // Parsing with "yyyy-MM" yields day 1 of that month, so initData reads the right weekday.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        String dateStr = year + "-" + CommonUitl.one2Two(newMonth);
        try {
            currCalendar.setTime(sdf.parse(dateStr));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        initData(currCalendar);
        adapter.notifyDataSetChanged();
    }

    /**
     * Steps forward one month, the mirror of doLeft: December wraps to January of the next year,
     * and modelList is cleared first.
     */
    public void doRight(View view) {
        modelList.clear();
        int month = currCalendar.get(Calendar.MONTH) + 1;
        int currYear = currCalendar.get(Calendar.YEAR);
        tvDateTitle.setText(month + getString(R.string.month) + currYear);
        int newMonth = currCalendar.get(Calendar.MONTH) + 1;
        int year = currCalendar.get(Calendar.YEAR);
        if (newMonth == 12) {
            year = year + 1;
            newMonth = 1;
        } else
            newMonth++;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        String dateStr = year + "-" + CommonUitl.one2Two(newMonth);
        try {
            currCalendar.setTime(sdf.parse(dateStr));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        initData(currCalendar);
        adapter.notifyDataSetChanged();
    }

    /**
     * Closes with no transition animation, since overridePendingTransition(0, 0) turns it off.
     */
    public void finish(View view) {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Opens the ovulation-way dialog for selectEntity's date. The checkbox fields are reassigned
     * on every opening, so the listeners below always act on the boxes of the current dialog. The
     * title is the set_ovulation_day string with its last character cut off.
     */
    public void setOvulation(View view) {
        final DialogTools dialog = new DialogTools();
        dialog.ShowDialog(getActivity(), R.layout.dialog_ovulation, Gravity.CENTER);
        View dialogView = dialog.getDialogView();
        ((TextView) dialogView.findViewById(R.id.tvTitle)).setText(getString(R.string.set_ovulation_day).substring(0, getString(R.string.set_ovulation_day).length() - 1));
        RelativeLayout relativeB_ultrasound_examination = dialogView.findViewById(R.id.relativeB_ultrasound_examination);
        RelativeLayout relativeOvulation_test_paper = dialogView.findViewById(R.id.relativeOvulation_test_paper);
        RelativeLayout relativeCervical_mucus = dialogView.findViewById(R.id.relativeCervical_mucus);
        RelativeLayout relativeBasic_body_temperature = dialogView.findViewById(R.id.relativeBasic_body_temperature);
        RelativeLayout relativeOther = dialogView.findViewById(R.id.relativeOther);
        RelativeLayout relativeRemove = dialogView.findViewById(R.id.relativeRemove);
        relativeRemove.setOnClickListener(this);
        relativeB_ultrasound_examination.setOnClickListener(this);
        relativeOvulation_test_paper.setOnClickListener(this);
        relativeOvulation_test_paper.setOnClickListener(this);
        relativeCervical_mucus.setOnClickListener(this);
        relativeBasic_body_temperature.setOnClickListener(this);
        relativeOther.setOnClickListener(this);
        cbB_ultrasound_examination = dialogView.findViewById(R.id.cbB_ultrasound_examination);
        cbOvulation_test_paper = dialogView.findViewById(R.id.cbOvulation_test_paper);
        cbCervical_mucus = dialogView.findViewById(R.id.cbCervical_mucus);
        cbBasic_body_temperature = dialogView.findViewById(R.id.cbBasic_body_temperature);
        cbOther = dialogView.findViewById(R.id.cbOther);
        cbRemove = dialogView.findViewById(R.id.cbRemove);
        // The panel text holds the day's current way, written by the no-argument initData.
        String currentSelectOvulation = tvSet_ovulation_day.getText().toString();
        // Saving without a tap keeps the day's way, not what an earlier dialog was tapped to.
        ovulation = currentSelectOvulation;
        // Boxes are pre-ticked before ovulationListener is attached, so these calls do not run the
        // listener.
        if (currentSelectOvulation.equals(getString(R.string.B_ultrasound_examination)))
            cbB_ultrasound_examination.setChecked(true);
        else if (currentSelectOvulation.equals(getString(R.string.Ovulation_test_paper)))
            cbOvulation_test_paper.setChecked(true);
        else if (currentSelectOvulation.equals(getString(R.string.cervical_mucus)))
            cbCervical_mucus.setChecked(true);
        else if (currentSelectOvulation.equals(getString(R.string.Basic_body_temperature)))
            cbBasic_body_temperature.setChecked(true);
        else if (currentSelectOvulation.equals(getString(R.string.other)))
            cbOther.setChecked(true);

        // Attached to all six boxes, so ticking one clears the others.
        cbB_ultrasound_examination.setOnCheckedChangeListener(ovulationListener);
        cbOvulation_test_paper.setOnCheckedChangeListener(ovulationListener);
        cbCervical_mucus.setOnCheckedChangeListener(ovulationListener);
        cbBasic_body_temperature.setOnCheckedChangeListener(ovulationListener);
        cbOther.setOnCheckedChangeListener(ovulationListener);
        cbRemove.setOnCheckedChangeListener(ovulationListener);

        // Both branches read selectEntity's recordDate, so it must be set here; each branch posts
        // and, on success, reloads the month.
        dialogView.findViewById(R.id.tvSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.getDialog().dismiss();
                // ovulation starts at the day's way and is changed only by the row taps in
                // onClick, not by ticking a checkbox directly. The "remove" label cancels the
                // mark; any other value, including "", is sent as the way.
                if (ovulation.equals(getString(R.string.removeMark))) {
                    cancelPeriodOrOvulation(selectEntity.getRecordDate());
                } else
                    setPeriodOrOvulation(selectEntity.getRecordDate(), ovulation);
            }
        });
        dialogView.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.getDialog().dismiss();
            }
        });
    }

    /**
     * Opens the health-information dialog for selectEntity's date. Save sends only the names held
     * in healthyList, matched by text against the lists filled by the getBodyStatus call at the
     * end of this method; that call, given true, also ticks the saved boxes. If Save is tapped
     * before the reply arrives, it matches against whatever lists held before.
     */
    public void setMemorandum(View view) {
        final DialogTools dialog = new DialogTools();
        dialog.ShowDialog(getActivity(), R.layout.dialog_health_information, Gravity.CENTER);
        View dialogView = dialog.getDialogView();
        ((TextView) dialogView.findViewById(R.id.tvTitle)).setText(getString(R.string.health_information).substring(0, getString(R.string.health_information).length() - 1));
        CheckBox cbHeadache = dialogView.findViewById(R.id.cbHeadache);
        CheckBox cbVertigo = dialogView.findViewById(R.id.cbVertigo);
        CheckBox cbColdDrink = dialogView.findViewById(R.id.cbColdDrink);
        CheckBox cbSpicy = dialogView.findViewById(R.id.cbSpicy);
        CheckBox cbLossOfAppetite = dialogView.findViewById(R.id.cbLossOfAppetite);
        CheckBox cbAbdominalDistension = dialogView.findViewById(R.id.cbAbdominalDistension);
        CheckBox cbDiarrhea = dialogView.findViewById(R.id.cbDiarrhea);
        CheckBox cbConstipation = dialogView.findViewById(R.id.cbConstipation);
        CheckBox cbFever = dialogView.findViewById(R.id.cbFever);
        CheckBox cbBodyAche = dialogView.findViewById(R.id.cbBodyAche);
        CheckBox cbDreaminess = dialogView.findViewById(R.id.cbDreaminess);
        CheckBox cbInsomnia = dialogView.findViewById(R.id.cbInsomnia);
        CheckBox cbHighPressure = dialogView.findViewById(R.id.cbHighPressure);
        CheckBox cbVeryExcited = dialogView.findViewById(R.id.cbVeryExcited);
        CheckBox cbGet_up_late = dialogView.findViewById(R.id.cbGet_up_late);
        CheckBox cbStayUpLate = dialogView.findViewById(R.id.cbStayUpLate);
        CheckBox cbDrinkWine = dialogView.findViewById(R.id.cbDrinkWine);
        CheckBox cbTravel = dialogView.findViewById(R.id.cbTravel);
        CheckBox cbJetLag = dialogView.findViewById(R.id.cbJetLag);
        CheckBox cbIrregularLifeOnHolidays = dialogView.findViewById(R.id.cbIrregularLifeOnHolidays);
        CheckBox cbClimateChange = dialogView.findViewById(R.id.cbClimateChange);
        // boxList lets setDefCheck tick boxes by their text once the reply is in.
        boxList.add(cbHeadache);
        boxList.add(cbVertigo);
        boxList.add(cbColdDrink);
        boxList.add(cbSpicy);
        boxList.add(cbLossOfAppetite);
        boxList.add(cbAbdominalDistension);
        boxList.add(cbDiarrhea);
        boxList.add(cbConstipation);
        boxList.add(cbFever);
        boxList.add(cbBodyAche);
        boxList.add(cbDreaminess);
        boxList.add(cbInsomnia);
        boxList.add(cbHighPressure);
        boxList.add(cbVeryExcited);
        boxList.add(cbGet_up_late);
        boxList.add(cbStayUpLate);
        boxList.add(cbDrinkWine);
        boxList.add(cbTravel);
        boxList.add(cbJetLag);
        boxList.add(cbIrregularLifeOnHolidays);
        boxList.add(cbClimateChange);
        // Each box keeps healthyList up to date through onCheckedChanged below.
        cbHeadache.setOnCheckedChangeListener(this);
        cbVertigo.setOnCheckedChangeListener(this);
        cbColdDrink.setOnCheckedChangeListener(this);
        cbSpicy.setOnCheckedChangeListener(this);
        cbLossOfAppetite.setOnCheckedChangeListener(this);
        cbAbdominalDistension.setOnCheckedChangeListener(this);
        cbDiarrhea.setOnCheckedChangeListener(this);
        cbConstipation.setOnCheckedChangeListener(this);
        cbFever.setOnCheckedChangeListener(this);
        cbBodyAche.setOnCheckedChangeListener(this);
        cbDreaminess.setOnCheckedChangeListener(this);
        cbInsomnia.setOnCheckedChangeListener(this);
        cbHighPressure.setOnCheckedChangeListener(this);
        cbVeryExcited.setOnCheckedChangeListener(this);
        cbGet_up_late.setOnCheckedChangeListener(this);
        cbStayUpLate.setOnCheckedChangeListener(this);
        cbDrinkWine.setOnCheckedChangeListener(this);
        cbTravel.setOnCheckedChangeListener(this);
        cbJetLag.setOnCheckedChangeListener(this);
        cbIrregularLifeOnHolidays.setOnCheckedChangeListener(this);
        cbClimateChange.setOnCheckedChangeListener(this);
        dialogView.findViewById(R.id.tvSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the request from the server's own entries. An entry is sent as selected,
                // with its position, when its HName equals the text of a ticked box, so a label
                // that differs from every HName is never sent. Example: if healthyList holds one
                // label that matches one entry, one BodyStatusEntity goes out.
                HealthSelect healthSelect = new HealthSelect();
                healthSelect.setDate(selectEntity.getRecordDate());
                List<HealthSelect.BodyStatusEntity> selectBodyStatuses = new ArrayList<>();
                for (int i = 0; i < lists.size(); i++) {
                    list = lists.get(i);
                    for (HealthInformationModel.DatasEntity.BodyStatusEntity bodyStatusEntity : list) {
                        for (String s : healthyList) {
                            if (bodyStatusEntity.getHName().equals(s)) {
                                HealthSelect.BodyStatusEntity selectBodyStatus = new HealthSelect.BodyStatusEntity();
                                selectBodyStatus.setIsSelected(true);
                                selectBodyStatus.setPosition(bodyStatusEntity.getPosition());
                                selectBodyStatuses.add(selectBodyStatus);
                            }
                        }
                        healthSelect.setBodyStatus(selectBodyStatuses);
                    }
                }
                // The panel text changes only after the server accepts the change; see
                // setBodyStatus.
                setBodyStatus(healthSelect);
                dialog.getDialog().dismiss();
            }
        });

        dialogView.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.getDialog().dismiss();
            }
        });
        // Passing true makes the reply tick the day's saved boxes instead of writing the panel.
        getBodyStatus(selectEntity.getRecordDate(),true);
    }

    /**
     * Keeps healthyList equal to the texts of the ticked health boxes. The contains checks stop a
     * label from being added twice when setDefCheck ticks a box whose label is already in the
     * list.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String healthyName = buttonView.getText().toString();
        if (isChecked) {
            if (!healthyList.contains(healthyName))
                healthyList.add(healthyName);
        } else {
            if (healthyList.contains(healthyName))
                healthyList.remove(healthyName);
        }

    }

    /**
     * The way that Save in setOvulation sends; it is set from the panel text when the dialog opens
     * and then by row taps in onClick.
     */
    String ovulation = "";
    /**
     * Checkboxes of the health dialog, read by setDefCheck.
     */
    List<CheckBox> boxList = new ArrayList<>();
    /**
     * Labels of the ticked health entries, shared by the dialog, getBodyStatus and setBodyStatus.
     */
    List<String> healthyList = new ArrayList<>();

    /**
     * Boxes of the open ovulation dialog, assigned in setOvulation before any listener can fire.
     */
    CheckBox cbB_ultrasound_examination, cbOvulation_test_paper, cbCervical_mucus, cbBasic_body_temperature, cbOther, cbRemove;
    /**
     * Clears every box, then sets the source box back to the state it was switched to, so all the
     * other boxes end up unticked. Nested calls fire only for boxes whose state actually changes,
     * and those calls also only clear boxes.
     */
    private CompoundButton.OnCheckedChangeListener ovulationListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            cbB_ultrasound_examination.setChecked(false);
            cbOvulation_test_paper.setChecked(false);
            cbCervical_mucus.setChecked(false);
            cbBasic_body_temperature.setChecked(false);
            cbOther.setChecked(false);
            cbRemove.setChecked(false);
            switch (buttonView.getId()) {
                case R.id.cbB_ultrasound_examination:
                    cbB_ultrasound_examination.setChecked(isChecked);
                    break;
                case R.id.cbOvulation_test_paper:
                    cbOvulation_test_paper.setChecked(isChecked);
                    break;
                case R.id.cbBasic_body_temperature:
                    cbBasic_body_temperature.setChecked(isChecked);
                    break;
                case R.id.cbCervical_mucus:
                    cbCervical_mucus.setChecked(isChecked);
                    break;
                case R.id.cbOther:
                    cbOther.setChecked(isChecked);
                    break;
                case R.id.cbRemove:
                    cbRemove.setChecked(isChecked);
                    break;

            }
        }
    };

    /**
     * Handles taps on the dialog rows. ovulation is reset first, so tapping a row whose box is
     * ticked unticks it and leaves ovulation empty. Tapping an unticked row ticks its box, which
     * unticks the others through ovulationListener, and sets ovulation to that row's label.
     */
    @Override
    public void onClick(View v) {
        ovulation = "";
        switch (v.getId()) {
            case R.id.relativeB_ultrasound_examination:
                if (cbB_ultrasound_examination.isChecked())
                    cbB_ultrasound_examination.setChecked(false);
                else {
                    cbB_ultrasound_examination.setChecked(true);
                    ovulation = getString(R.string.B_ultrasound_examination);
                }
                break;
            case R.id.relativeOvulation_test_paper:
                if (cbOvulation_test_paper.isChecked())
                    cbOvulation_test_paper.setChecked(false);
                else {
                    cbOvulation_test_paper.setChecked(true);
                    ovulation = getString(R.string.Ovulation_test_paper);
                }
                break;
            case R.id.relativeCervical_mucus:
                if (cbCervical_mucus.isChecked())
                    cbCervical_mucus.setChecked(false);
                else {
                    cbCervical_mucus.setChecked(true);
                    ovulation = getString(R.string.cervical_mucus);
                }
                break;
            case R.id.relativeBasic_body_temperature:
                if (cbBasic_body_temperature.isChecked())
                    cbBasic_body_temperature.setChecked(false);
                else {
                    cbBasic_body_temperature.setChecked(true);
                    ovulation = getString(R.string.Basic_body_temperature);
                }
                break;
            case R.id.relativeOther:
                if (cbOther.isChecked())
                    cbOther.setChecked(false);
                else {
                    cbOther.setChecked(true);
                    ovulation = getString(R.string.other);
                }
                break;
            case R.id.relativeRemove:
                if (cbRemove.isChecked())
                    cbRemove.setChecked(false);
                else {
                    cbRemove.setChecked(true);
                    ovulation = getString(R.string.removeMark);
                }
                break;
        }
    }

    /**
     * Uses request code 113. A RESULT_OK reply reloads both the month and the graph, and result
     * code 1 also closes this screen; see onActivityResult.
     */
    public void goTemperatureSetActivity(View view) {
        startActivityForResult(new Intent(this, TemperatureSetActivity.class)
                .putExtra("date", selectEntity.getRecordDate()), 113);
    }

    /**
     * The weight and period screens share code 112, which is answered by reloading the month.
     */
    public void goWeightSetActivity(View view) {
        startActivityForResult(new Intent(this, WeightSetActivity.class), 112);
    }

    public void goPeriodSetActivity(View view) {
        startActivityForResult(new Intent(this, PeriodSetActivity.class), 112);
    }

    /**
     * Temperature per record date, filled by getTemp and capped at 37.5.
     */
    Map<String, Float> value = new HashMap<>();
    /**
     * Record dates in reply order, one per graph entry.
     */
    List<String> xValue = new ArrayList<>();
    /**
     * Day status per graph entry, in the same order as xValue.
     */
    List<String> barChartValue = new ArrayList<>();

    /**
     * Sends the graph data as JSON strings. Before getTemp's reply arrives, the three collections
     * are empty.
     */
    public void goHealthAnalysisActivity(View view) {
        startActivity(new Intent(this, HealthAnalysisActivity.class)
                .putExtra("value", new Gson().toJson(value))
                .putExtra("xValue", new Gson().toJson(xValue))
                .putExtra("barChartValue", new Gson().toJson(barChartValue))
        );
    }

    /**
     * Forwards the deviceName and logo extras this screen was opened with, then closes itself
     * without animation so the new screen takes its place.
     */
    public void goMe(View v) {
        startActivity(new Intent(getActivity(), DeviceQBraMeActivity.class)
                .putExtra("deviceName", getIntent().getStringExtra("deviceName"))
                .putExtra("logo", getIntent().getStringExtra("logo"))
        );
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Same hand-off as goMe, to the history screen.
     */
    public void goHistory(View v) {
        String deviceName = getIntent().getStringExtra("deviceName");
        String logo = getIntent().getStringExtra("logo");
        startActivity(new Intent(getActivity(), BraHistoryActivity.class)
                .putExtra("deviceName", deviceName)
                .putExtra("logo", logo)
        );
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Sends the current memo text and selectEntity's date to the memo screen under code 111.
     */
    public void goMemorandum(View view) {
        String memorandum = tvMemorandum.getText().toString();
        startActivityForResult(new Intent(getActivity(), MemorandumActivity.class)
                .putExtra("memorandum", memorandum)
                .putExtra("date", selectEntity.getRecordDate()), 111);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 111) {
                // Code 111 updates the memo in place instead of reloading. data is read without a
                // null check, so the memo screen must return an Intent along with RESULT_OK.
                tvMemorandum.setText(data.getStringExtra("memorandum"));
                selectEntity.setMemo(data.getStringExtra("memorandum"));
                // Copies the memo to each entry with the same date. The loop starts at weekDay so
                // the placeholders, which have no date, are skipped.
                for (int i = weekDay; i < modelList.size(); i++) {
                    MenstrualCycleModel.RecordsEntity model = modelList.get(i);
                    if (model.getRecordDate().equals(selectEntity.getRecordDate()))
                        model.setMemo(selectEntity.getMemo());
                }
            } else if (requestCode == 112) {
                getMainPeriod();
            } else if (requestCode == 113) {
                getMainPeriod();
                getTemp();
            }
        }
        // Checked apart from RESULT_OK, because the temperature screen can return 1 to close this
        // screen as well.
        if (requestCode == 113 && resultCode == 1) {
            finish();
        }
    }

    int dayWeek = 0;
    /**
     * The swipe's end points, both passed through UIUtil.px2dip, so the 100 threshold in onTouch
     * is in that unit.
     */
    int downX = 0, upX = 0;
    float downY = 0;

    /**
     * Turns a horizontal swipe on the grid into a month change. A drag of more than 100 to the
     * left shows the next month and one to the right shows the previous month; for example, down
     * at 300 and up at 150 differ by 150 and call doRight. Returning false leaves the event to the
     * RecyclerView, so scrolling and cell taps still work.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = UIUtil.px2dip(event.getX());
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = event.getX();
                float moveY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                upX = UIUtil.px2dip(event.getX());
                if (downX - upX > 100) {
                    //左滑：下个月
                    doRight(null);
                } else if (upX - downX > 100) {
                    //右滑：上个月
                    doLeft(null);
                }
                break;
        }
        return false;
    }

    /**
     * Loads the shown month's records and rebuilds modelList. Example: for a 30-day month the
     * range runs from "-01" to "-30" of the month taken from currentSelectDate. On success,
     * weekDay empty entities go first and the old selection flags are lost with the old entities.
     * Today's record, if present, becomes selectEntity; otherwise selectEntity keeps what it held
     * before. A failure or a nonzero code leaves modelList as it was.
     */
    private void getMainPeriod() {
        String dateConversion = DateUtils.getDateConversion(currentSelectDate, "yyyy-MM");
        String firstDay = dateConversion + "-01";
        dayWeek = DateUtils.getDayWeek(dateConversion, true);
        int monthLastDay = DateUtils.getMonthLastDay(dateConversion);
        String lastDay = dateConversion + "-" + monthLastDay;
        showProgressDialog();
        NetHelper.getInstance().getNetModule(MenstrualCycleModule.class).getMainPeriod(firstDay, lastDay).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                MenstrualCycleModel menstrualCycleModel = response.getInstance(MenstrualCycleModel.class);
                if (menstrualCycleModel.getCode() == 0) {
                    modelList.clear();
                    for (int i = 0; i < weekDay; i++) {
                        MenstrualCycleModel.RecordsEntity entity = new MenstrualCycleModel.RecordsEntity();
                        modelList.add(entity);
                    }
                    modelList.addAll(menstrualCycleModel.getDatas().getRecords());
                    // Chooses between the two panels and splits leftTopString at its first ASCII
                    // or full-width comma. With neither comma, index stays 0, so tvPrompt is empty
                    // and tvEndDanger gets the text without its first character.
                    if (menstrualCycleModel.getDatas().isUserSettedPeriod()) {
                        relativeYijilu.setVisibility(View.VISIBLE);
                        linearWeijilu.setVisibility(View.GONE);
                        int index = 0;
                        String leftTopString = menstrualCycleModel.getDatas().getLeftTopString();
                        if (leftTopString.contains(","))
                            index = leftTopString.indexOf(",");
                        else if (leftTopString.contains("，"))
                            index = leftTopString.indexOf("，");
                        tvPrompt.setText(leftTopString.substring(0, index));
                        tvEndDanger.setText(leftTopString.substring(index + 1));
                    } else {
                        linearWeijilu.setVisibility(View.VISIBLE);
                        relativeYijilu.setVisibility(View.GONE);
                    }
                    // Starts at weekDay because the placeholders have no recordDate, and equals
                    // would be called on null.
                    for (int i = weekDay; i < modelList.size(); i++) {
                        MenstrualCycleModel.RecordsEntity recordsEntity = modelList.get(i);
                        if (recordsEntity.getRecordDate().equals(DateUtils.getStringDate("yyyy-MM-dd"))) {
                            recordsEntity.setSelect(true);
                            selectEntity = recordsEntity;
                            break;
                        }
                    }
                    // selectEntity must be non-null by now, because initData reads its fields.
                    initData();
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onMyFailure(Throwable error) {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Marks only the tapped entry as selected, makes it selectEntity, then refreshes the panel and
     * the grid. Placeholder cells are disabled in the adapter, so position here points at a real
     * record.
     */
    private void itemClick(int position) {
        for (int i = 0; i < modelList.size(); i++) {
            MenstrualCycleModel.RecordsEntity recordsEntity = modelList.get(i);
            if (i == position) {
                LogUtil.e("日期", position + " 日期=" + recordsEntity.getRecordDate());
                recordsEntity.setSelect(true);
                selectEntity = modelList.get(i);
            } else
                recordsEntity.setSelect(false);
        }
        initData();
        adapter.notifyDataSetChanged();
    }

    /**
     * Fills the detail panel from selectEntity. Every field is cleared first, so a value from the
     * previously selected day does not remain when the new day lacks it.
     */
    private void initData() {
        tvTemperature.setText("");
        tvSet_ovulation_day.setText("");
        tvHealth_information.setText("");
        tvWeight.setText("");
        tvMemorandum.setText("");
        String temperature = selectEntity.getBodyTemperatureStr();
        if (temperature != null) {
            // A point, not the device's decimal separator, since parseFloat reads the text back.
            DecimalFormat decimalFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
            // Divides the stored integer by 10000 and rounds to one decimal with "0.0", then
            // parses the result back so the text before the ℃ sign is Float's own form; for
            // example, "368000" shows as 36.8℃.
            temperature = Float.parseFloat(decimalFormat.format(Integer.parseInt(temperature) / 10000.0f)) + "℃";
            tvTemperature.setText(temperature);
        }
        String ovuWay = selectEntity.getOvuWay();
        if (ovuWay != null)
            tvSet_ovulation_day.setText(ovuWay);
        // The health names are not held in the record itself. A non-null bodyStatus starts a
        // separate fetch, which writes tvHealth_information when it returns.
        if (selectEntity.getBodyStatus() != null) {
            getBodyStatus(selectEntity.getRecordDate(), false);
        }
        String weight = selectEntity.getWeightStr();
        if (weight != null) {
            // Drops the last four characters of weightStr before adding kg; a weightStr shorter
            // than four characters would throw StringIndexOutOfBoundsException.
            weight = weight.substring(0, weight.length() - 4);
            tvWeight.setText(weight + "kg");
        }
        String memo = selectEntity.getMemo();
        if (memo != null)
            tvMemorandum.setText(memo);
    }

    /**
     * Posts ovulationWay for date with the argument "4", the same value that
     * cancelPeriodOrOvulation passes. On code 0 the month is reloaded so the grid and panel show
     * the server's data; otherwise the server's msg is shown. A failure only hides the progress
     * dialog.
     */
    private void setPeriodOrOvulation(String date, String ovulationWay) {
        showProgressDialog();
        NetHelper.getInstance().getNetModule(MenstrualCycleModule.class).setPeriodOrOvulation(date, "4", ovulationWay).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                DefaultModel model = response.getInstance(DefaultModel.class);
                if (model.getCode() == 0)
                    getMainPeriod();
                else
                    UIUtil.showToast(model.getMsg());
            }

            @Override
            public void onMyFailure(Throwable error) {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Clears the mark for date, with the same reply handling as setPeriodOrOvulation.
     */
    public void cancelPeriodOrOvulation(String date) {
        showProgressDialog();
        NetHelper.getInstance().getNetModule(MenstrualCycleModule.class).cancelPeriodOrOvulation(date, "4").enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                DefaultModel model = response.getInstance(DefaultModel.class);
                if (model.getCode() == 0) {
                    getMainPeriod();
                } else
                    UIUtil.showToast(model.getMsg());
            }

            @Override
            public void onMyFailure(Throwable error) {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Sends healthSelect as a JSON body. Only after code 0 does the panel show healthyList joined
     * by commas: for example, labels x and y become "x,y", and an empty list gives empty text.
     */
    private void setBodyStatus(HealthSelect healthSelect) {
        showProgressDialog();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), new Gson().toJson(healthSelect));
        NetHelper.getInstance().getNetModule(MenstrualCycleModule.class).setBodyStatus(requestBody).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                DefaultModel model = response.getInstance(DefaultModel.class);
                if (model.getCode() == 0) {
                    String name = "";
                    for (int i = 0; i < healthyList.size(); i++) {
                        if (i == 0)
                            name = healthyList.get(i);
                        else
                            name += "," + healthyList.get(i);
                    }
                    tvHealth_information.setText(name);
                } else
                    UIUtil.showToast(model.getMsg());
            }

            @Override
            public void onMyFailure(Throwable error) {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Loads the temperature graph without a progress dialog; on failure nothing happens and the
     * earlier data stays.
     */
    private void getTemp() {
        NetHelper.getInstance().getNetModule(MenstrualCycleModule.class).graph().enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                TempDiagramModel tempDiagramModel = response.getInstance(TempDiagramModel.class);
                if (tempDiagramModel.getCode() == 0) {
                    // Each reply holds the whole graph, so it replaces what an earlier one gave.
                    xValue.clear();
                    value.clear();
                    barChartValue.clear();
                    for (TempDiagramModel temp : tempDiagramModel.getDatas()) {
                        xValue.add(temp.getRecordDate());
                        String bodytemperature = temp.getBodytemperature();
                        // A missing reading is stored as 0.0.
                        float parseFloat = 0.0f;
                        if (bodytemperature == null) {
                        } else {
                            DecimalFormat decimalFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
                            // Same 10000 scale and point as the detail panel. For example,
                            // "372000" gives 37.2.
                            parseFloat = Float.parseFloat(decimalFormat.format(Integer.parseInt(bodytemperature) / 10000.0f));
                        }
                        // Values above 37.5 are stored as 37.5; lower values, including the 0.0
                        // for a missing reading, stay as they are.
                        if (parseFloat > 37.5f)
                            parseFloat = 37.5f;
                        // Keyed by date, so a repeated date keeps its last value, while xValue and
                        // barChartValue keep every entry.
                        value.put(temp.getRecordDate(), parseFloat);
                        barChartValue.add(temp.getDayStatus());
                    }
                } else
                    UIUtil.showToast(tempDiagramModel.getMsg());
            }

            @Override
            public void onMyFailure(Throwable error) {

            }
        });
    }

    /**
     * Fetches the day's health entries and rebuilds lists and healthyList from them. With
     * isSetDefCheck false, the joined names go to the panel. With true, the day is marked as
     * having health data and the dialog's boxes are ticked to match.
     */
    private void getBodyStatus(String date, boolean isSetDefCheck) {
        showProgressDialog();
        NetHelper.getInstance().getNetModule(MenstrualCycleModule.class).getBodyStatus(date).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                HealthInformationModel healthInformationModel = response.getInstance(HealthInformationModel.class);
                if (healthInformationModel.getCode() == 0) {
                    lists.clear();
                    list.clear();
                    healthyList.clear();
                    // lists keeps the server's groups; Save in setMemorandum reads them to find
                    // each entry's position.
                    lists.addAll(healthInformationModel.getDatas().getBodyStatus());
                    for (int i = 0; i < lists.size(); i++) {
                        list = lists.get(i);
                        for (HealthInformationModel.DatasEntity.BodyStatusEntity entity : list) {
                            if (entity.isIsSelected())
                                healthyList.add(entity.getHName());
                        }
                    }
                    String name = "";
                    for (int i = 0; i < healthyList.size(); i++) {
                        if (i == 0)
                            name = healthyList.get(i);
                        else
                            name += "," + healthyList.get(i);
                    }
                    if (!isSetDefCheck)
                        tvHealth_information.setText(name);
                    else {
                        // A non-null bodyStatus is what makes initData fetch the names, so setting
                        // it here lets later panel refreshes show them.
                        selectEntity.setBodyStatus("1");
                        setDefCheck();
                    }
                } else
                    UIUtil.showToast(healthInformationModel.getMsg());
            }

            @Override
            public void onMyFailure(Throwable error) {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Ticks every box in boxList whose text is in healthyList. Each tick fires onCheckedChanged,
     * whose contains check keeps healthyList free of duplicates.
     */
    private void setDefCheck() {
        for (CheckBox checkBox : boxList) {
            for (String s : healthyList) {
                String name = checkBox.getText().toString();
                if (name.equals(s))
                    checkBox.setChecked(true);
            }
        }
    }

    /**
     * Groups of health entries from the last getBodyStatus reply.
     */
    List<List<HealthInformationModel.DatasEntity.BodyStatusEntity>> lists = new ArrayList<>();
    /**
     * A working reference to one group, reassigned while looping over lists.
     */
    List<HealthInformationModel.DatasEntity.BodyStatusEntity> list = new ArrayList<>();
}
