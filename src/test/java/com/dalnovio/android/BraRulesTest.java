/*
 * Checks two rules the bra screens rest on. First, QBraDeviceHandle.handleNotify turns raw notify
 * frames into listener calls carrying a "!@#"-joined text, a battery value and a 30-slot
 * temperature array, and it drops frames that are too short. Second, BraHistoryActivity's calendar
 * lays out each month Sunday-first behind leading blanks. The test steps the calendar across the
 * nearer year boundary and back, and placed() checks the title, the blank count and the first and
 * last day cells of each month it passes.
 */
package com.dalnovio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnovio.android.ble.QBraDeviceHandle;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rules the bra jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BraRulesTest {

    @Test
    public void braFramesParseIntoTimeBatteryAndThirtyTemperatures() {
        QBraDeviceHandle handle = new QBraDeviceHandle("A1:00:00:00:00:09");
        List<String> json = new ArrayList<>();
        List<float[]> temps = new ArrayList<>();
        List<Float> battery = new ArrayList<>();
        handle.addBleNotifyListener((text, power, points, mac) -> {
            json.add(text);
            battery.add(power);
            temps.add(points);
        });
        // the latest frame (0x51): time, battery, then 30 unsigned bytes of tenths above 18 °C
        byte[] frame = new byte[38];
        // The type byte 0x51 is followed by the year 24 (read as 2024), then month 5, day 9,
        // 08:07:06 and battery 85, which gives the "2024-05-09 08:07:06" and "85" asserted below.
        byte[] head = {0x51, 24, 5, 9, 8, 7, 6, 85};
        System.arraycopy(head, 0, frame, 0, 8);
        // At i = 29 the byte is 238, which is negative as a signed Java byte, yet 41.8 (23.8 + 18)
        // is expected, so the bytes must be read unsigned.
        for (int i = 0; i < 30; i++) frame[8 + i] = (byte) (180 + i * 2);
        handle.handleNotify(frame);
        // a live frame (0x50) carrying only three points, a status frame (0x52) and a cut frame
        handle.handleNotify(new byte[]{0x50, 24, 12, 31, 23, 59, 0, 9, (byte) 255, 0, (byte) 190});
        // The trailing 0x2C, 0x01 read low byte first give 0x012C = 300, the "measure cycle : 300"
        // asserted at the end.
        handle.handleNotify(new byte[]{0x52, 24, 5, 9, 8, 7, 6, 50, 1, 0x2C, 0x01});
        handle.handleNotify(new byte[]{0x51, 24, 5});
        // Runs the queued main-looper tasks, so any listener calls posted there have run before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        // Four frames but three callbacks: the 3-byte cut frame produces nothing.
        assertEquals(3, json.size());
        String[] parts = json.get(0).split("!@#");
        assertEquals("2024-05-09 08:07:06", parts[0]);
        assertEquals("85", parts[1]);
        assertEquals(85f, battery.get(0), 0);
        String[] text = parts[2].split(",");
        assertEquals(30, text.length);
        for (int i = 0; i < 30; i++) {
            float expected = (180 + i * 2) / 10f + 18;
            assertEquals(expected, temps.get(0)[i], 0.001f);
            assertEquals(expected, Float.parseFloat(text[i]), 0.001f);
        }
        assertEquals(41.8f, temps.get(0)[29], 0.001f);

        String[] live = json.get(1).split("!@#");
        assertEquals("2024-12-31 23:59:00", live[0]);
        assertEquals(3, live[2].split(",").length);
        assertEquals(30, temps.get(1).length);
        assertEquals(43.5f, temps.get(1)[0], 0.001f);
        assertEquals(18f, temps.get(1)[1], 0.001f);
        assertEquals(37f, temps.get(1)[2], 0.001f);
        assertEquals(0f, temps.get(1)[3], 0);

        // The status frame reports an empty temperature array and battery 50.
        assertEquals(0, temps.get(2).length);
        assertEquals(50f, battery.get(2), 0);
        assertTrue(json.get(2).endsWith("measure cycle : 300"));
    }

    @Test
    public void historyCalendarPlacesTheDaysUnderTheirWeekdaysAcrossTheTurnOfTheYear() {
        TestSupport.server();
        TestSupport.signIn("13900000831");
        BraHistoryActivity a = Robolectric.buildActivity(BraHistoryActivity.class, new Intent().putExtra("deviceName", "我的文胸")
                .putExtra("logo", "").putExtra("macAddress", BraJobsTest.MAC)).setup().get();
        View page = a.getWindow().getDecorView();
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        placed(a, month);
        // over the nearer turn of the year, and back over it
        boolean forward = month.getMonthValue() > 6;
        do {
            BraJobsTest.tap(page, forward ? "下月" : "上月");
            month = month.plusMonths(forward ? 1 : -1);
            placed(a, month);
        } while (month.getMonthValue() != (forward ? 1 : 12));
        BraJobsTest.tap(page, forward ? "上月" : "下月");
        placed(a, month.plusMonths(forward ? -1 : 1));
    }

    /** Sunday first: the 1st under its weekday after that many blanks, the last day closing the grid. */
    private static void placed(BraHistoryActivity a, LocalDate first) {
        assertEquals(first.getMonthValue() + "月" + first.getYear(), BraJobsTest.text(a.getWindow().getDecorView(), R.id.tvDateTitle));
        // DayOfWeek runs Monday = 1 to Sunday = 7, so % 7 gives Sunday 0 blanks and Saturday 6. A
        // month starting on a Wednesday has 3 blanks and its 1st at position 3.
        int blanks = first.getDayOfWeek().getValue() % 7;
        RecyclerView grid = a.findViewById(R.id.rvCalendar);
        // Waits for the loading dialog to close before reading the grid.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the month's reply drawn
        // Example: 3 blanks plus a 31-day month gives 34 items.
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == blanks + first.lengthOfMonth());
        assertEquals("01", BraJobsTest.text(BraHistoryJobsTest.at(a, blanks), R.id.tvDay));
        if (blanks > 0) {
            assertEquals(View.GONE, BraHistoryJobsTest.at(a, blanks - 1).findViewById(R.id.tvDay).getVisibility());
        }
        // Scrolls first so the last cell is laid out before it is read.
        grid.scrollToPosition(blanks + first.lengthOfMonth() - 1);
        assertEquals(String.valueOf(first.lengthOfMonth()),
                BraJobsTest.text(BraHistoryJobsTest.at(a, blanks + first.lengthOfMonth() - 1), R.id.tvDay));
    }
}
