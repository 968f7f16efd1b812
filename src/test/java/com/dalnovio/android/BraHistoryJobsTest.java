/*
 * Checks the bra's history calendar and temperature-path screens against frames sent through the
 * same upload call the background service uses. upload builds a frame of a time, a battery field
 * and 30 comma-separated temperatures. drawn renders a view onto a bitmap so its recorded rects
 * and text can be inspected. at waits until a calendar cell is bound. Each test starts the server,
 * signs in its own account and uploads before opening a screen, which then fetches and draws those
 * frames.
 */
package com.dalnovio.android;

import static com.dalnovio.android.BraJobsTest.idleFor;
import static com.dalnovio.android.BraJobsTest.idled;
import static com.dalnovio.android.BraJobsTest.text;
import static com.dalnovio.android.TestSupport.server;
import static com.dalnovio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnovio.android.myview.PointImageView;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

/**
 * The bra's history calendar and its temperature path, on frames uploaded to the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BraHistoryJobsTest {
    /**
     * Every frame here is uploaded under this address, and the screens are opened with it so that
     * they fetch these frames.
     */
    static final String MAC = "A1:00:00:00:00:08";
    /**
     * The chart test sorts drawn rects into left and right only by matching their paint colour to
     * these two values.
     */
    static final int LEFT = Color.parseColor("#D79FFF"), RIGHT = Color.parseColor("#FF7C90");

    /** Uploads one frame as the background service does: 30 points, the first 15 left, the rest right. */
    static void upload(String time, float left, float right) {
        StringBuilder temps = new StringBuilder();
        // No comma before the first value. Indices 0 to 14 take left and 15 to 29 take right, for
        // example "36.2,...,36.2,36.8,...,36.8" with fifteen of each.
        for (int i = 0; i < 30; i++) temps.append(i == 0 ? "" : ",").append(i < 15 ? left : right);
        // deviceData joins the time, the battery value 80 and the temperatures with the "!@#"
        // separator.
        TestSupport.call("GET", "app_device_client/upload_bra_app_data", "macAddress", MAC,
                "deviceData", time + "!@#80!@#" + temps);
    }

    /** What the view draws, as its canvas records it. */
    static ShadowCanvas drawn(View v) {
        // The bitmap is sized to the laid-out view, so the view must already have a non-zero width
        // and height or createBitmap throws.
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        return shadowOf(canvas);
    }

    @Test
    public void temperaturePathChartsTheWeekAndPlaysTheFramesBackWithPauseSpeedAndSeek() {
        server();
        TestSupport.signIn("13900000801");
        // LocalDate.toString gives yyyy-MM-dd, which with " HH:mm:ss" matches the frame time
        // format.
        String today = LocalDate.now().toString(), yesterday = LocalDate.now().minusDays(1).toString();
        upload(yesterday + " 08:00:00", 36.2f, 36.8f);
        upload(today + " 00:00:01", 36.5f, 37.5f);
        upload(today + " 00:00:02", 36.4f, 37.4f);
        TempPathActivity a = Robolectric.buildActivity(TempPathActivity.class,
                new Intent().putExtra("title", "温度轨迹").putExtra("macAddress", MAC)).setup().get();
        assertEquals("温度轨迹", text(a.getWindow().getDecorView(), R.id.tvAllTitle));

        // seven days, each a group of a left and a right bar: only yesterday and today have heights
        View chart = a.findViewById(R.id.barChart);
        // Waits for 16 recorded rects, 14 bars for 7 days plus 2 more; the loop below reads only
        // indices 0 to 13.
        waitFor(() -> drawn(chart).getRectPaintHistoryCount() == 2 * 7 + 2);
        ShadowCanvas canvas = drawn(chart);
        float[] left = new float[7], right = new float[7];
        for (int i = 0; i < 14; i++) {
            ShadowCanvas.RectPaintHistoryEvent bar = canvas.getDrawnRect(i);
            (bar.paint.getColor() == LEFT ? left : right)[i % 7] = bar.bottom - bar.top;
        }
        // Six to two days ago have no frames, so both bars must be exactly zero high; the delta is
        // 0.
        for (int i = 0; i < 5; i++) assertEquals(0, left[i] + right[i], 0);
        // Yesterday is 36.2 and 36.8, and today averages 36.45 and 37.45 over its two frames.
        // Heights grow with temperature, so each of these orderings holds.
        assertTrue(left[5] > 0 && right[5] > left[5] && left[6] > left[5] && right[6] > left[6]);
        // labelled with the weekdays, and the legend
        StringBuilder labels = new StringBuilder();
        // Every recorded text event in drawing order, each followed by a space.
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) labels.append(canvas.getDrawnTextEvent(i).text).append(' ');
        StringBuilder week = new StringBuilder();
        // getValue is 1 for Monday through 7 for Sunday, so minus 1 indexes the seven weekday
        // characters. d from 6 down to 0 lists the oldest day first, so the labels end with today.
        for (int d = 6; d >= 0; d--) week.append("一二三四五六日".charAt(LocalDate.now().minusDays(d).getDayOfWeek().getValue() - 1)).append(' ');
        // The two legend labels come after the seven day labels.
        assertEquals(week + "左侧 右侧 ", labels.toString());

        // play: the frames in time order, every 500 ms, on the bra image
        PointImageView bra = a.findViewById(R.id.ivBraPoint);
        TextView time = a.findViewById(R.id.tvDataTime);
        a.findViewById(R.id.imgPlay).performClick();
        // Retries advance the clock 500 ms each until the first frame's time is shown.
        waitFor(() -> time.getText().length() > 0 || idled(500));
        assertEquals("测量时间：" + yesterday + " 08:00:00", time.getText().toString());
        // Point 0 carries the frame's left value and point 29 its right value.
        assertEquals(36.2f, bra.getMyPoint()[0].temp, 0.01f);
        assertEquals(36.8f, bra.getMyPoint()[29].temp, 0.01f);
        // One 500 ms step moves to the next frame in time order.
        idleFor(500);
        assertEquals("测量时间：" + today + " 00:00:01", time.getText().toString());
        // pause holds the frame
        a.findViewById(R.id.imgPlay).performClick();
        // Four steps' worth of time while paused leaves the same frame shown.
        idleFor(2000);
        assertEquals("测量时间：" + today + " 00:00:01", time.getText().toString());
        // fastest speed, then drag back to the start, which a paused run holds: play goes on from
        // there every 100 ms
        ((SeekBar) a.findViewById(R.id.sbSpeed)).setProgress(9);
        SeekBar progress = a.findViewById(R.id.sbProgress);
        // DOWN at mid-width, then MOVE and UP at x = 0 drags the thumb to the start; y = 5 keeps
        // the touch inside the bar.
        float[] xs = {progress.getWidth() / 2f, 0, 0};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            progress.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), actions[i], xs[i], 5, 0));
        }
        idleFor(500);
        // Still paused after the seek, so the displayed frame does not change yet.
        assertEquals("测量时间：" + today + " 00:00:01", time.getText().toString());
        a.findViewById(R.id.imgPlay).performClick();
        // After resuming, one 100 ms step shows the first frame, which shows the seek reached
        // index 0.
        idleFor(100);
        assertEquals("测量时间：" + yesterday + " 08:00:00", time.getText().toString());
        // 250 ms covers two more 100 ms steps, 00:00:01 and then 00:00:02.
        idleFor(250);
        assertEquals("测量时间：" + today + " 00:00:02", time.getText().toString());
        // Index 15 is the first right-side point, holding the last frame's 37.4.
        assertEquals(37.4f, bra.getMyPoint()[15].temp, 0.01f);
    }

    @Test
    public void daysShownBeforeTheirMonthArrivesHaveNoPointAndNoMean() {
        server();
        TestSupport.signIn("13900000803");
        // last is the first day of the previous month.
        LocalDate today = LocalDate.now(), last = today.minusMonths(1).withDayOfMonth(1);
        // A frame for every day of the current month, future days included, so every cell of the
        // month should get a dot.
        for (int d = 1; d <= today.lengthOfMonth(); d++) upload(today.withDayOfMonth(d) + " 00:00:01", 37f, 37f);
        BraHistoryActivity a = Robolectric.buildActivity(BraHistoryActivity.class, new Intent().putExtra("macAddress", MAC)).setup().get();
        RecyclerView grid = a.findViewById(R.id.rvCalendar);
        // The last item is the month's last day; its dot turning visible means the month's reply
        // has been drawn.
        waitFor(() -> at(a, grid.getAdapter().getItemCount() - 1).findViewById(R.id.cvPoint).getVisibility() == View.VISIBLE);
        // last month, its reply not yet come: its days by number only, one tapped
        TestSupport.holdingReplies(() -> {
            BraJobsTest.tap(a.getWindow().getDecorView(), "上月");
            // getValue() % 7 maps Monday..Saturday to 1..6 and Sunday to 0, so the grid starts on
            // Sunday. A month starting on a Wednesday puts its day 1 at position 3.
            View day1 = at(a, last.getDayOfWeek().getValue() % 7);
            assertEquals("01", text(day1, R.id.tvDay));
            // The current month's dots must not carry over into the previous month's cells while
            // its own reply is held.
            for (int i = 0; i < grid.getChildCount(); i++) {
                assertEquals(View.INVISIBLE, grid.getChildAt(i).findViewById(R.id.cvPoint).getVisibility());
            }
            day1.findViewById(R.id.lineDayTemp).performClick();
            // A day with no reply yet shows the label line with no temperature after the line
            // break.
            assertEquals("今日状态\n当日平均体温", text(a.getWindow().getDecorView(), R.id.tvTodayTemp));
        });
    }

    /** The history calendar's cell at a grid position, once laid out. */
    static View at(BraHistoryActivity a, int position) {
        RecyclerView grid = a.findViewById(R.id.rvCalendar);
        // Waits until the RecyclerView has bound that position, so the returned view is the cell
        // for it.
        waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    static int dot(View cell) {
        // The dot colour is the default colour of the CardView's background ColorStateList.
        return ((CardView) cell.findViewById(R.id.cvPoint)).getCardBackgroundColor().getDefaultColor();
    }

    @Test
    public void historyCalendarColoursEachDayShowsItsMeanAndOpensTheTemperaturePath() {
        server();
        TestSupport.signIn("13900000802");
        // other is yesterday, or tomorrow when today is the 1st, so both days are in the current
        // month.
        LocalDate today = LocalDate.now(), other = today.getDayOfMonth() == 1 ? today.plusDays(1) : today.minusDays(1);
        upload(today + " 00:00:01", 37f, 37f);
        upload(other + " 00:00:01", 36.5f, 36.5f);
        // Opening history through the bra screen's button makes the calendar receive whatever
        // extras that screen passes.
        DeviceQBraActivity bra = BraJobsTest.open(false);
        BraJobsTest.tap(bra.getWindow().getDecorView(), "历史");
        BraHistoryActivity a = Robolectric.buildActivity(BraHistoryActivity.class, shadowOf(bra).getNextStartedActivity()).setup().get();
        View page = a.getWindow().getDecorView();
        assertEquals(today.getMonthValue() + "月" + today.getYear(), text(page, R.id.tvDateTitle));

        // Leading blank cells before day 1, counted Sunday-first as above.
        int blanks = today.withDayOfMonth(1).getDayOfWeek().getValue() % 7;
        RecyclerView grid = a.findViewById(R.id.rvCalendar);
        waitFor(() -> at(a, blanks + today.getDayOfMonth() - 1).findViewById(R.id.cvPoint).getVisibility() == View.VISIBLE);
        // The grid holds only the blanks and the month's days, with no trailing cells.
        assertEquals(blanks + today.lengthOfMonth(), grid.getAdapter().getItemCount());
        assertEquals("01", text(at(a, blanks), R.id.tvDay));
        View todayCell = at(a, blanks + today.getDayOfMonth() - 1), otherCell = at(a, blanks + other.getDayOfMonth() - 1);
        // the warmer day's dot is redder; a day without frames has none
        assertTrue(Color.red(dot(todayCell)) > Color.red(dot(otherCell)));
        assertTrue(Color.blue(dot(todayCell)) < Color.blue(dot(otherCell)));
        // The day next to other on the side away from today. Today the 10th with other the 9th
        // gives the 8th; today the 1st with other the 2nd gives the 3rd.
        int empty = other.getDayOfMonth() + (other.isBefore(today) ? -1 : 1);
        // Skipped when the neighbour falls outside the month, as with today the 2nd, other the 1st
        // and empty 0.
        if (empty >= 1 && empty <= today.lengthOfMonth()) {
            assertEquals(View.INVISIBLE, at(a, blanks + empty - 1).findViewById(R.id.cvPoint).getVisibility());
        }
        // The current day's mean is shown with one decimal and a degree sign.
        assertEquals("今日状态\n37.0°", text(page, R.id.tvTodayTemp));
        otherCell.findViewById(R.id.lineDayTemp).performClick();
        // A tapped day swaps the first line for its zero-padded month and day and shows that day's
        // mean.
        assertEquals(String.format("%02d月%02d日\n36.5°", other.getMonthValue(), other.getDayOfMonth()), text(page, R.id.tvTodayTemp));

        // a month back and forward again
        BraJobsTest.tap(page, "上月");
        LocalDate last = today.minusMonths(1).withDayOfMonth(1);
        assertEquals(last.getMonthValue() + "月" + last.getYear(), text(page, R.id.tvDateTitle));
        // Waits for the loading dialog to close and for the item count to equal last month's
        // blanks plus its length.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() // the month's reply drawn
                && grid.getAdapter().getItemCount() == last.getDayOfWeek().getValue() % 7 + last.lengthOfMonth());
        BraJobsTest.tap(page, "下月");
        assertEquals(today.getMonthValue() + "月" + today.getYear(), text(page, R.id.tvDateTitle));

        BraJobsTest.tap(page, "温度轨迹");
        Intent path = shadowOf(a).getNextStartedActivity();
        assertEquals(TempPathActivity.class.getName(), path.getComponent().getClassName());
        assertEquals("温度轨迹", path.getStringExtra("title"));
        // The address is the one the bra screen was opened with (BraJobsTest.MAC), passed on
        // through the calendar, not this class's MAC.
        assertEquals(BraJobsTest.MAC, path.getStringExtra("macAddress"));
    }
}
