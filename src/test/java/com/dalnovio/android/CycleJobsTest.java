/*
 * Drives the menstrual-cycle calendar through Robolectric against the test server and checks the
 * screens it launches. Each test signs in its own phone number, seeds records with
 * TestSupport.call, builds the calendar with calendar(), then taps labels and reads views through
 * the cell, row and dialog helpers. Robolectric records but does not run an activity that a screen
 * starts, so each follow-up screen is built from the intent taken with getNextStartedActivity, and
 * its result is handed back with receiveResult, after which the calendar reloads. Every date comes
 * from TODAY, fixed once when the class loads.
 */
package com.dalnovio.android;

import static com.dalnovio.android.BraJobsTest.tap;
import static com.dalnovio.android.BraJobsTest.text;
import static com.dalnovio.android.BraJobsTest.toast;
import static com.dalnovio.android.TestSupport.server;
import static com.dalnovio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnovio.android.service.KeepBGService;
import com.dalnovio.android.utils.AndroidUtil;
import com.google.gson.JsonElement;

import java.time.LocalDate;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import standin.devices.QBraDevice;

/**
 * The cycle calendar and the screens it opens, on the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CycleJobsTest {
    /**
     * Computed once when the class loads; every expected date string and every cell position below
     * is derived from it.
     */
    static final LocalDate TODAY = LocalDate.now();

    /** The cycle calendar as the bra screen opens it, once the month's records show. */
    static MenstrualCycleActivity calendar() {
        // server() is called before the activity is built, since the calendar requests the month's
        // records as soon as it starts.
        server();
        return calendar(new Intent().putExtra("deviceName", "我的文胸").putExtra("logo", ""));
    }

    static MenstrualCycleActivity calendar(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its first
        // request has been sent when this returns.
        MenstrualCycleActivity a = Robolectric.buildActivity(MenstrualCycleActivity.class, intent).setup().get();
        // today reads 今天 before the records too, so the month's reply is waited for first
        TestSupport.waitForReplies();
        waitFor(() -> text(cell(a, TODAY.getDayOfMonth()), R.id.tvDate).equals("今天"));
        return a;
    }

    /** The calendar cell of a day of the shown month, once laid out. */
    static View cell(Activity a, int day) {
        RecyclerView grid = a.findViewById(R.id.rvCalendar);
        // getValue() runs from 1 for Monday to 7 for Sunday, so % 7 turns a Sunday start into 0
        // leading blanks; the grid's weeks start on Sunday and a day sits at the blanks plus day -
        // 1. For a month starting on a Wednesday (3), day 10 is at position 3 + 9 = 12.
        int position = TODAY.withDayOfMonth(1).getDayOfWeek().getValue() % 7 + day - 1;
        // The holder stays null until the RecyclerView has laid out that position, hence the wait
        // before reading it.
        waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    static int background(View cell) {
        // Robolectric's shadow reports the drawable resource the date's background was created
        // from, so a test can compare it with R.drawable ids.
        return shadowOf(cell.findViewById(R.id.tvDate).getBackground()).getCreatedFromResId();
    }

    /** The dialog on top, the progress dialog aside. */
    static View dialog() {
        // Dialogs are walked from the most recently shown back; the first one still showing that
        // has a tvSave or btOK button is taken, passing over dialogs such as the progress dialog
        // that have neither. Its decor view is returned so that tap and findViewById search the
        // whole window.
        java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; ; i--) {
            if (shown.get(i).isShowing() && (shown.get(i).findViewById(R.id.tvSave) != null || shown.get(i).findViewById(R.id.btOK) != null)) return shown.get(i).getWindow().getDecorView();
        }
    }

    @Test
    public void calendarMarksOvulationSavesSymptomsAndTheMemo() {
        // Each test uses its own phone number, keeping its saved days apart from the other tests'.
        TestSupport.signIn("13900000821");
        // Yesterday, or tomorrow when today is the 1st, so the other day is always in the month
        // the calendar opens on.
        String other = (TODAY.getDayOfMonth() == 1 ? TODAY.plusDays(1) : TODAY.minusDays(1)).toString();
        // Seeds that day's ovulation way straight through the API, before any screen opens.
        TestSupport.call("POST", "period/setPeriodOrOvulation", "dayDate", other, "dayStatus", "4", "ovulationWay", "其他");
        DeviceQBraActivity bra = BraJobsTest.open(false);
        tap(bra.getWindow().getDecorView(), "生理周期");
        // The calendar is built from the intent the bra screen started, so it gets the extras that
        // screen really sends.
        MenstrualCycleActivity a = calendar(shadowOf(bra).getNextStartedActivity());
        shadowOf(bra).getNextStartedActivity(); // the battery-exemption request the bra screen made
        View page = a.getWindow().getDecorView();
        assertEquals("生理周期", text(page, R.id.tvAllTitle));
        assertEquals(TODAY.getMonthValue() + "月" + TODAY.getYear(), text(page, R.id.tvDateTitle));
        // Today, with no record yet, is drawn with the hollow red dot.
        assertEquals(R.drawable.dot_hollow_red, background(cell(a, TODAY.getDayOfMonth())));

        // ovulation marked on today by B-ultrasound, then removed
        tap(page, "排卵日：");
        tap(dialog(), "B超检查");
        dialog().findViewById(R.id.tvSave).performClick();
        waitFor(() -> text(page, R.id.tvSet_ovulation_day).equals("B超检查"));
        tap(page, "排卵日：");
        // Reopening the dialog shows the saved way as a checked box.
        assertTrue(((CheckBox) dialog().findViewById(R.id.cbB_ultrasound_examination)).isChecked());
        tap(dialog(), "移除标记");
        dialog().findViewById(R.id.tvSave).performClick();
        waitFor(() -> text(page, R.id.tvSet_ovulation_day).isEmpty());
        // a way tapped and cancelled is not saved on another day, which keeps its own
        tap(page, "排卵日：");
        tap(dialog(), "B超检查");
        // Cancel closes the dialog with B超检查 ticked but unsaved; tapping the other day's date then
        // shows the way seeded for it.
        dialog().findViewById(R.id.btCancel).performClick();
        // substring(8) is the two-digit day of the yyyy-MM-dd string; parseInt drops a leading
        // zero, so "05" gives 5.
        cell(a, Integer.parseInt(other.substring(8))).findViewById(R.id.tvDate).performClick();
        assertEquals("其他", text(page, R.id.tvSet_ovulation_day));
        tap(page, "排卵日：");
        // Saving the other day's dialog unchanged must leave 其他 on the server, as the GET below
        // confirms.
        dialog().findViewById(R.id.tvSave).performClick();
        waitFor(() -> text(page, R.id.tvSet_ovulation_day).isEmpty()); // reloaded, today chosen again
        assertEquals("其他", TestSupport.call("GET", "period/getWxUserPeriodInfo", "start", other, "end", other)
                .getAsJsonArray("datas").get(0).getAsJsonObject().get("ovuWay").getAsString());

        // symptoms ticked, saved and shown, and ticked again when the dialog reopens
        tap(page, "健康信息：");
        tap(dialog(), "头痛");
        tap(dialog(), "失眠");
        dialog().findViewById(R.id.tvSave).performClick();
        // The ticked symptoms come back joined with a comma.
        waitFor(() -> text(page, R.id.tvHealth_information).equals("头痛,失眠"));
        tap(page, "健康信息：");
        waitFor(() -> ((CheckBox) dialog().findViewById(R.id.cbInsomnia)).isChecked());
        dialog().findViewById(R.id.btCancel).performClick();

        // the memo: empty is refused, a text is saved and comes back to the calendar
        tap(page, "备忘录：");
        // Robolectric only records the memo screen's start, so it is built here from that intent,
        // whose date extra is today's ISO date.
        Intent toMemo = shadowOf(a).getNextStartedActivity();
        assertEquals(TODAY.toString(), toMemo.getStringExtra("date"));
        MemorandumActivity memo = Robolectric.buildActivity(MemorandumActivity.class, toMemo).setup().get();
        View memoPage = memo.getWindow().getDecorView();
        assertEquals("备忘录", text(memoPage, R.id.tvAllTitle));
        // The memo date reads the year, 年, then month and day padded to two digits with 月 and 日.
        assertEquals(TODAY.getYear() + "年" + String.format("%02d月%02d日", TODAY.getMonthValue(), TODAY.getDayOfMonth()),
                text(memoPage, R.id.tvDate));
        tap(memoPage, "保存");
        // Saving with the field still empty only shows this toast.
        toast(memo, R.string.Write_down_the_beauty);
        ((EditText) memo.findViewById(R.id.editMemorandum)).setText("今天心情很好");
        // The counter is the text's length over 140; 今天心情很好 has six characters, giving 6/140.
        assertEquals("6/140", text(memoPage, R.id.tvCount));
        tap(memoPage, "保存");
        waitFor(memo::isFinishing);
        // The memo's own result intent is handed back, after which the calendar shows the text at
        // once and the GET below checks the server stored it.
        shadowOf(a).receiveResult(toMemo, Activity.RESULT_OK, shadowOf(memo).getResultIntent());
        assertEquals("今天心情很好", text(page, R.id.tvMemorandum));
        JsonElement day = TestSupport.call("GET", "period/getWxUserPeriodInfo", "start", TODAY.toString(), "end", TODAY.toString())
                .getAsJsonArray("datas").get(0);
        assertEquals("今天心情很好", day.getAsJsonObject().get("memo").getAsString());

        // the next month and back
        tap(page, "下月");
        LocalDate next = TODAY.plusMonths(1);
        assertEquals(next.getMonthValue() + "月" + next.getYear(), text(page, R.id.tvDateTitle));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // its records drawn, as a user sees before going back
        tap(page, "上月");
        // Coming back to this month, today's cell is waited for until it reads 今天 again.
        waitFor(() -> text(cell(a, TODAY.getDayOfMonth()), R.id.tvDate).equals("今天"));
        assertEquals(TODAY.getMonthValue() + "月" + TODAY.getYear(), text(page, R.id.tvDateTitle));
    }

    /** The list screen's row for a day, newest first from today. */
    static View row(Activity a, int daysAgo) {
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // Waits both for the adapter to hold more than daysAgo items and for that position's
        // holder to be laid out.
        waitFor(() -> list.getAdapter().getItemCount() > daysAgo && list.findViewHolderForAdapterPosition(daysAgo) != null);
        return list.findViewHolderForAdapterPosition(daysAgo).itemView;
    }

    /** A bra measuring 36.8 °C everywhere, nearby and chosen as the account's bra. */
    static void selectedBraAt368() {
        QBraDevice bra = new QBraDevice(BraJobsTest.MAC);
        // Every reading is 36.8, so any mean of them is 36.8 too.
        java.util.Arrays.fill(bra.temperatures, 36.8f);
        // install and advertise put the bra in Bluetooth range of the app.
        bra.install(RuntimeEnvironment.getApplication());
        bra.advertise();
        // The "qbra" key holds a JSON array of bra addresses and selectMacAddress the chosen one;
        // commit() writes synchronously, so both are in place before a screen reads them.
        AndroidUtil.getSharedPreferences().edit().putString("qbra", "[\"" + BraJobsTest.MAC + "\"]")
                .putString("selectMacAddress", BraJobsTest.MAC).commit();
    }

    @Test
    public void temperatureTypedOrReadFromTheBraAndWeightShowOnTheCalendar() {
        TestSupport.signIn("13900000822");
        selectedBraAt368();
        MenstrualCycleActivity a = calendar();
        View page = a.getWindow().getDecorView();

        tap(page, "体温：");
        Intent toTemp = shadowOf(a).getNextStartedActivity();
        TemperatureSetActivity temp = Robolectric.buildActivity(TemperatureSetActivity.class, toTemp).setup().get();
        assertEquals("体温", text(temp.getWindow().getDecorView(), R.id.tvAllTitle));
        View today = row(temp, 0);
        // The row shows today's ISO date with each dash replaced by a dot.
        assertEquals(TODAY.toString().replace('-', '.'), text(today, R.id.tvDate));
        assertEquals(View.VISIBLE, today.findViewById(R.id.tvAdd).getVisibility());
        // without a connected bra, reading it offers to go and connect
        today.performClick();
        dialog().findViewById(R.id.tvGetTemp).performClick();
        assertTrue(BraJobsTest.find(dialog(), "设备未连接，是否前往连接？") != null);
        dialog().findViewById(R.id.btCancel).performClick();
        // After that prompt is cancelled, saving with the field still empty shows the input toast.
        dialog().findViewById(R.id.tvSave).performClick();
        toast(temp, R.string.Please_input_body_temperature_information);
        // typed
        today.performClick();
        // The dialog title carries the day of the month padded to two digits.
        assertEquals(String.format("%02d日 体温", TODAY.getDayOfMonth()), text(dialog(), R.id.tvDate));
        ((EditText) dialog().findViewById(R.id.editTemp)).setText("36.6");
        dialog().findViewById(R.id.tvSave).performClick();
        waitFor(() -> text(row(temp, 0), R.id.tvTemp).equals("36.6℃"));
        // read from the bra the background service holds: the mean of its 30 points
        Robolectric.buildService(KeepBGService.class).create();
        waitFor(() -> KeepBGService.getBleDevice(BraJobsTest.MAC) != null);
        // Row 1 is yesterday, so today's typed 36.6 stays as it is.
        row(temp, 1).performClick();
        dialog().findViewById(R.id.tvGetTemp).performClick();
        EditText field = dialog().findViewById(R.id.editTemp);
        waitFor(() -> field.getText().toString().equals("36.8"));
        dialog().findViewById(R.id.tvSave).performClick();
        waitFor(() -> text(row(temp, 1), R.id.tvTemp).equals("36.8℃"));
        // The temperature screen's result code is passed back with no data; the calendar then
        // shows today's 36.6, not yesterday's 36.8.
        shadowOf(a).receiveResult(toTemp, shadowOf(temp).getResultCode(), null);
        waitFor(() -> text(page, R.id.tvTemperature).equals("36.6℃"));

        tap(page, "体重：");
        Intent toWeight = shadowOf(a).getNextStartedActivity();
        WeightSetActivity weight = Robolectric.buildActivity(WeightSetActivity.class, toWeight).setup().get();
        assertEquals("体重", text(weight.getWindow().getDecorView(), R.id.tvAllTitle));
        row(weight, 0).performClick();
        ((EditText) dialog().findViewById(R.id.editWight)).setText("52");
        // The weight dialog confirms with btOK rather than tvSave, which is why dialog() also
        // matches btOK.
        dialog().findViewById(R.id.btOK).performClick();
        // The weight row shows its value in the tvTemp view, here with a kg suffix.
        waitFor(() -> text(row(weight, 0), R.id.tvTemp).equals("52kg"));
        shadowOf(a).receiveResult(toWeight, shadowOf(weight).getResultCode(), null);
        waitFor(() -> text(page, R.id.tvWeight).equals("52kg"));
    }

    @Test
    public void withACommaDecimalLocaleTemperaturesAreReadAndSentWithAPoint() {
        // The default locale is kept so that the finally block can restore it for the tests that
        // follow.
        Locale locale = Locale.getDefault();
        // Germany's decimal separator is a comma, so a float formatted or parsed with the default
        // locale reads 36,8 rather than 36.8.
        Locale.setDefault(Locale.GERMANY);
        try {
            TestSupport.signIn("13900000825");
            // Today's reading is seeded as 36.6, so the calendar has to parse the server's text
            // under the comma locale.
            TestSupport.call("POST", "period/setWxUserPeriodInfo", "dayDate", TODAY.toString(), "bodyTemperature", "36.6");
            selectedBraAt368();
            MenstrualCycleActivity a = calendar();
            assertEquals("36.6℃", text(a.getWindow().getDecorView(), R.id.tvTemperature));
            // a.value maps an ISO date to its parsed Float; 36.6 here shows the server's text was
            // read correctly despite the locale.
            waitFor(() -> Float.valueOf(36.6f).equals(a.value.get(TODAY.toString())));
            // a reading of the bra, saved: the server gets it with a point
            tap(a.getWindow().getDecorView(), "体温：");
            TemperatureSetActivity temp = Robolectric.buildActivity(TemperatureSetActivity.class,
                    shadowOf(a).getNextStartedActivity()).setup().get();
            Robolectric.buildService(KeepBGService.class).create();
            waitFor(() -> KeepBGService.getBleDevice(BraJobsTest.MAC) != null);
            row(temp, 1).performClick();
            dialog().findViewById(R.id.tvGetTemp).performClick();
            EditText field = dialog().findViewById(R.id.editTemp);
            // Only waits for any value to arrive; the check is on what the server then receives.
            waitFor(() -> field.getText().length() > 0);
            dialog().findViewById(R.id.tvSave).performClick();
            waitFor(() -> text(row(temp, 1), R.id.tvTemp).endsWith("℃"));
            // The server's last recorded setWxUserPeriodInfo call carries the saved reading.
            java.util.List<java.util.Map<String, String>> saved = server().calls("period/setWxUserPeriodInfo");
            assertEquals("36.8", saved.get(saved.size() - 1).get("bodyTemperature"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void periodDaysMarkedInTheSettingsShowOnTheCalendarAndInTheHealthReport() {
        TestSupport.signIn("13900000823");
        // Only a temperature is seeded, so the calendar opens with no period set and shows
        // linearWeijilu.
        TestSupport.call("POST", "period/setWxUserPeriodInfo", "dayDate", TODAY.toString(), "bodyTemperature", "37.6");
        MenstrualCycleActivity a = calendar();
        View page = a.getWindow().getDecorView();
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearWeijilu).getVisibility());

        tap(page, "经期设置");
        Intent toPeriod = shadowOf(a).getNextStartedActivity();
        PeriodSetActivity period = Robolectric.buildActivity(PeriodSetActivity.class, toPeriod).setup().get();
        assertEquals("经期设置", text(period.getWindow().getDecorView(), R.id.tvAllTitle));
        // The period screen shows its prompt while no period day is marked.
        waitFor(() -> period.findViewById(R.id.tvPrompt).getVisibility() == View.VISIBLE);
        // mark today and yesterday, then unmark yesterday
        row(period, 0).performClick();
        waitFor(() -> ((CheckBox) row(period, 0).findViewById(R.id.cbPeriod)).isChecked());
        row(period, 1).performClick();
        waitFor(() -> ((CheckBox) row(period, 1).findViewById(R.id.cbPeriod)).isChecked());
        row(period, 1).performClick();
        waitFor(() -> !((CheckBox) row(period, 1).findViewById(R.id.cbPeriod)).isChecked());
        assertTrue(((CheckBox) row(period, 0).findViewById(R.id.cbPeriod)).isChecked());
        // With a day marked, the prompt hides and the screen has set RESULT_OK for the calendar.
        assertEquals(View.GONE, period.findViewById(R.id.tvPrompt).getVisibility());
        assertEquals(Activity.RESULT_OK, shadowOf(period).getResultCode());

        // the calendar reloads: the prompt of the cycle, and today (once another day is picked) a period day
        shadowOf(a).receiveResult(toPeriod, Activity.RESULT_OK, null);
        waitFor(() -> a.findViewById(R.id.relativeYijilu).getVisibility() == View.VISIBLE);
        // Today is the only period day, which makes it day 1 of the cycle.
        assertEquals("经期第1天", text(page, R.id.tvPrompt));
        // Day 1, or day 2 when today is the 1st, so the selection moves off today and its cell
        // shows the plain period drawable.
        int other = TODAY.getDayOfMonth() == 1 ? 2 : 1;
        cell(a, other).findViewById(R.id.tvDate).performClick();
        assertEquals(R.drawable.dot_red, background(cell(a, TODAY.getDayOfMonth())));
    }

    @Test
    public void healthReportChartsTheTemperaturesInTheirDayColoursAndSumsUpTheCycle() {
        TestSupport.signIn("13900000824");
        String yesterday = TODAY.minusDays(1).toString();
        // Marks today as a period day, so the current cycle starts today.
        TestSupport.call("POST", "period/setPeriodOrOvulation", "dayDate", TODAY.toString(), "dayStatus", "1");
        TestSupport.call("POST", "period/setWxUserPeriodInfo", "dayDate", TODAY.toString(), "bodyTemperature", "37.6");
        MenstrualCycleActivity a = calendar();
        // One chart point so far: today's seeded reading.
        waitFor(() -> a.xValue.size() == 1);
        // yesterday's temperature, saved on the temperature screen: the graph is asked for again
        tap(a.getWindow().getDecorView(), "体温：");
        Intent toTemp = shadowOf(a).getNextStartedActivity();
        TemperatureSetActivity temp = Robolectric.buildActivity(TemperatureSetActivity.class, toTemp).setup().get();
        // Row 1 is yesterday.
        row(temp, 1).performClick();
        ((EditText) dialog().findViewById(R.id.editTemp)).setText("36.4");
        dialog().findViewById(R.id.tvSave).performClick();
        waitFor(() -> text(row(temp, 1), R.id.tvTemp).equals("36.4℃"));
        shadowOf(a).receiveResult(toTemp, shadowOf(temp).getResultCode(), null);
        // Once the result comes back the graph data is fetched again and now includes yesterday.
        waitFor(() -> a.xValue.contains(yesterday));
        tap(a.getWindow().getDecorView(), "健康分析");
        HealthAnalysisActivity report = Robolectric.buildActivity(HealthAnalysisActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        View page = report.getWindow().getDecorView();
        // The report's cycle header starts at TODAY's ISO date; it is waited for because it fills
        // in after the reply.
        waitFor(() -> text(page, R.id.tvDate).equals("当前周期：" + TODAY + "~今天"));
        assertEquals("健康分析", text(page, R.id.tvAllTitle));
        // Yesterday lies before the cycle start, so only today's 37.6 counts: one measurement,
        // with highest, lowest and mean all 37.6.
        assertEquals("本周期共测量1次", text(page, R.id.tvTimePrompt));
        assertEquals("有1次体温异常", text(page, R.id.tvTemperaturePrompt));
        assertEquals("最高37.6℃，最低37.6℃，平均37.6℃", text(page, R.id.tvOverallAnalysis));

        // yesterday (no cycle yet, grey) low on the chart, today (a period day, red) high up
        ShadowCanvas chart = BraHistoryJobsTest.drawn(report.findViewById(R.id.chartView));
        assertEquals(2, chart.getCirclePaintHistoryCount());
        assertEquals(Color.GRAY, chart.getDrawnCircle(0).paint.getColor());
        assertEquals(Color.parseColor("#FF7C90"), chart.getDrawnCircle(1).paint.getColor());
        // Canvas y grows downward, so a smaller centerY means today's 37.6 is drawn above
        // yesterday's 36.4.
        assertTrue(chart.getDrawnCircle(1).centerY < chart.getDrawnCircle(0).centerY);
        assertEquals("35.5≤", chart.getDrawnTextEvent(0).text);
        // Text event 21 is yesterday's x-axis label, the MM-dd part that substring(5) takes from
        // the ISO date.
        assertEquals(yesterday.substring(5), chart.getDrawnTextEvent(21).text);
    }
}
