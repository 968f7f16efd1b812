/*
 * Runs the QBra features end to end against QBraDevice bras and the server started by TestSupport.
 * It covers the background service connecting saved bras and uploading their frames, and the bra
 * screen's connect flow, live point map, mode pages and sampling wheel. It also covers the Me and
 * About pages. Static helpers for tapping by visible text, swiping the mode pager, waiting on
 * toasts and reading the upload history are shared with the history tests. Saved bras reach the
 * service through the "qbra" preference as a JSON array, which must be written before the service
 * starts. The main looper's clock moves only when a helper idles it, so every wait on timed work
 * advances it.
 */
package com.dalnovio.android;

import static com.dalnovio.android.TestSupport.server;
import static com.dalnovio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dalnovio.android.myview.PointImageView;
import com.dalnovio.android.service.KeepBGService;
import com.dalnovio.android.utils.AndroidUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.devices.QBraDevice;

/**
 * The QBra jobs on the bra stand-in and the backend stand-in: connecting, the live map, the sampling
 * interval, background measuring, and the bra's Me and About pages.
 */
@RunWith(RobolectricTestRunner.class)
public class BraJobsTest {
    /**
     * screen() stores preference keys prefixed with this address, and the history tests open
     * screens with it.
     */
    static final String MAC = "A1:00:00:00:00:01";

    static void idleFor(long ms) {
        // Advances the main looper's clock and runs every task due by then, so posted delays such
        // as the 1.5 s clock set fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps the view showing the text, as a user would: the tap goes to it or its clickable parent. */
    static void tap(View root, String text) {
        View v = find(root, text);
        // Fails with a message naming the text when no view shows it.
        assertTrue("no " + text, v != null);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // Runs the work the click posted, so its effects can be asserted right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first in child order; the first exact text match wins, so with duplicate texts the
     * earliest in tree order is returned.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    static void toast(Activity a, int resId) {
        waitFor(() -> a.getString(resId).equals(ShadowToast.getTextOfLatestToast()));
        // Reset so a later call cannot match this same toast again.
        ShadowToast.reset();
    }

    static JsonArray history() {
        // Page 0 of the signed-in account's uploaded frames, read from the reply's "datas" array.
        return TestSupport.call("GET", "app_user_client/get_all_temperature_datas", "pageIndex", "0").getAsJsonArray("datas");
    }

    @Test
    public void backgroundServiceConnectsTheSavedBrasAndUploadsEachOnesFramesUnderItsMac() {
        server();
        TestSupport.signIn("13900000811");
        Map<String, QBraDevice> bras = new HashMap<>();
        for (String mac : new String[]{MAC, "A1:00:00:00:00:02"}) {
            QBraDevice bra = new QBraDevice(mac);
            // Different intervals, and 35.5 on every point of the second bra, make the two bras'
            // frames differ, so a frame stored under the wrong address fails the value check.
            bra.interval = bras.isEmpty() ? 3 : 4;
            if (!bras.isEmpty()) Arrays.fill(bra.temperatures, 35.5f);
            bra.install(RuntimeEnvironment.getApplication());
            bra.advertise();
            bras.put(mac, bra);
        }
        // the Home tab saves the account's bras, then the app starts the service
        AndroidUtil.getSharedPreferences().edit().putString("qbra", new Gson().toJson(bras.keySet())).commit();
        Robolectric.buildService(KeepBGService.class).create().startCommand(0, 1);
        // Both bras connected and at least one broadcast sent.
        waitFor(() -> KeepBGService.getConnDevice().size() == 2
                && !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        assertEquals("QBraConn", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        // live frames, queued and uploaded on the service's 3 s tick, each bra's under its own MAC
        waitFor(() -> history().size() >= 6 || idled(1000));
        Set<String> uploaders = new HashSet<>();
        for (JsonElement e : history()) {
            JsonObject frame = e.getAsJsonObject();
            // Each frame is checked against the bra whose address it carries: 30 values, each
            // within 0.01 of that bra's reading.
            QBraDevice bra = bras.get(frame.get("macAddress").getAsString());
            uploaders.add(frame.get("macAddress").getAsString());
            String[] temps = frame.get("deviceTemperatureData").getAsString().split(",");
            assertEquals(30, temps.length);
            for (int i = 0; i < 30; i++) assertEquals(bra.temperatures[i], Float.parseFloat(temps[i]), 0.01f);
            assertEquals("80", frame.get("battery").getAsString());
        }
        // Both addresses must occur, so neither bra's frames were dropped.
        assertEquals(bras.keySet(), uploaders);
    }

    /** The account's one saved bra, in range, and the background service started for it. */
    static QBraDevice savedBraAndService(String phone, boolean destroyed) {
        server();
        TestSupport.signIn(phone);
        QBraDevice bra = new QBraDevice(MAC);
        bra.interval = 3;
        bra.install(RuntimeEnvironment.getApplication());
        AndroidUtil.getSharedPreferences().edit().putString("qbra", new Gson().toJson(new String[]{MAC})).commit();
        ServiceController<KeepBGService> service = Robolectric.buildService(KeepBGService.class).create().startCommand(0, 1);
        // When destroyed is true the service stops before the bra advertises, so it never finds
        // the bra.
        if (destroyed) service.destroy();
        bra.advertise();
        return bra;
    }

    @Test
    public void framesWhoseUploadFailsGoUpOnALaterTick() {
        savedBraAndService("13900000816", false);
        waitFor(() -> history().size() >= 1 || idled(1000));
        // the server fails an upload (HTTP 503), which the app tells, then answers again
        String upload = "/app/app_device_client/upload_bra_app_data";
        // Listing the upload path in down makes the server fail that call until it is removed.
        server().down.add(upload);
        String failed = RuntimeEnvironment.getApplication().getString(R.string.un_network);
        // Waits for the network-error toast, the app's report of the failed upload.
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()) || idled(1000));
        server().down.remove(upload);
        int before = history().size();
        // Three more stored frames after the server answers again.
        waitFor(() -> history().size() >= before + 3 || idled(1000));
        // no frame is missing: one every 3 s
        JsonArray frames = history();
        for (int i = 1; i < frames.size(); i++) {
            // Consecutive dataTime values exactly 3 s apart. A gap of 6 would mean a frame from a
            // failed upload was lost rather than sent later.
            assertEquals(3, Duration.between(time(frames.get(i - 1)), time(frames.get(i))).getSeconds());
        }
    }

    static LocalDateTime time(JsonElement frame) {
        // dataTime is "yyyy-MM-dd HH:mm:ss"; swapping the space for 'T' gives the ISO form
        // LocalDateTime.parse takes.
        return LocalDateTime.parse(frame.getAsJsonObject().get("dataTime").getAsString().replace(' ', 'T'));
    }

    @Test
    public void aDestroyedBackgroundServiceStopsConnectingTheSavedBra() {
        savedBraAndService("13900000817", true);
        // Ten seconds of clock, more than three of the bra's 3 s intervals.
        idleFor(10_000);
        assertTrue(KeepBGService.getConnDevice().isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    /** Lets the looper's clock run on; false, so that a wait goes on. */
    static boolean idled(long ms) {
        idleFor(ms);
        // Returning false keeps a condition like x || idled(1000) false until x holds, so each
        // retry moves the clock.
        return false;
    }

    /** The bra with 10 points below 32 °C, 10 at 32-36, 5 at 36-37 and 5 above 37, on the bands' edges. */
    static QBraDevice bra() {
        QBraDevice bra = new QBraDevice(MAC);
        // Indices 0-9 are 31.9, 10-14 are 32, 15-19 are 36, 20-24 are 37 and 25-29 are 37.1.
        for (int i = 0; i < 30; i++) bra.temperatures[i] = i < 10 ? 31.9f : i < 15 ? 32f : i < 20 ? 36f : i < 25 ? 37f : 37.1f;
        bra.install(RuntimeEnvironment.getApplication());
        bra.advertise();
        return bra;
    }

    /** The bra screen as the Home tab's QBra row opens it. */
    static DeviceQBraActivity open(boolean isConn) {
        return screen(isConn).setup().get();
    }

    static ActivityController<DeviceQBraActivity> screen(boolean isConn) {
        server();
        // The preferences the bra screen reads; the title key is the address followed by "title".
        AndroidUtil.getSharedPreferences().edit().putString("selectMacAddress", MAC).putString("brandName", "安柔")
                .putInt("companyId", 1).putString(MAC + "title", "智能测温文胸").putString("nickName", "小美").commit();
        return Robolectric.buildActivity(DeviceQBraActivity.class, new Intent().putExtra("macAddress", MAC)
                .putExtra("isConn", isConn).putExtra("deviceName", "我的文胸").putExtra("logo", "")
                .putExtra("title", "智能测温文胸"));
    }

    @Test
    public void connectSetsTheClockShowsTheLatestFrameAndTheBraImageAsksAgain() {
        TestSupport.signIn("13900000813");
        QBraDevice bra = bra();
        DeviceQBraActivity a = open(false);
        View root = a.getWindow().getDecorView();
        assertEquals("小美，你好", text(root, R.id.tvMainTitle));
        assertEquals("未连接", text(root, R.id.deviceStatus));
        // the screen asks to be let run in the background
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.ivBra).performClick();
        // Tapping the bra image before connecting only raises the connect-first toast.
        toast(a, R.string.conn_device_first);

        a.findViewById(R.id.btDoConn).performClick();
        waitFor(() -> text(root, R.id.deviceStatus).equals("已连接"));
        assertEquals("设置测温频率", text(root, R.id.btDoConn));
        // Connecting saves the address list as a JSON array.
        assertEquals("[\"" + MAC + "\"]", AndroidUtil.getSPString("qbra"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(KeepBGService.class.getName(), service.getComponent().getClassName());
        // The service is started with cmd 1.
        assertEquals(1, service.getIntExtra("cmd", 0));

        // 1.5 s after connecting the bra's clock is set; at 1 s the latest frame was asked for
        idleFor(1600);
        assertTrue(bra.timeSet != null);
        ViewGroup pages = a.findViewById(R.id.vp2Mode);
        // Mean of the 30 points: (10·31.9 + 5·32 + 5·36 + 5·37 + 5·37.1) / 30 = 1029.5 / 30 ≈
        // 34.32, shown as 34.3.
        waitFor(() -> text(pages, R.id.tvDeviceMsg).equals("34.3°"));
        // The other two read-outs are the maximum 37.1 and the minimum 31.9.
        assertEquals("37.1°", text(pages, R.id.tvDeviceMsg2));
        assertEquals("31.9°", text(pages, R.id.tvDeviceMsg3));
        assertEquals("80.0%", text(root, R.id.tvPower));
        PointImageView map = a.findViewById(R.id.ivBraPoint);
        assertEquals(37.1f, map.getMyPoint()[29].temp, 0.01f);

        // a tap on the bra image asks for the latest frame again
        java.util.Arrays.fill(bra.temperatures, 36.6f);
        map.performClick();
        waitFor(() -> text(pages, R.id.tvDeviceMsg).equals("36.6°"));
        assertEquals(36.6f, map.getMyPoint()[0].temp, 0.01f);

        // the mini-program button asks WeChat, which is not installed here: nothing opens
        a.findViewById(R.id.tvRightImg).performClick();
        // Nothing started after the mini-program button.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aClosedScreenLeavesTheBraToTheService() {
        // opened without an address, the screen closes at once
        ActivityController<DeviceQBraActivity> none = Robolectric.buildActivity(DeviceQBraActivity.class, new Intent()).setup();
        assertTrue(none.get().isFinishing());
        none.pause().stop().destroy();

        TestSupport.signIn("13900000816");
        QBraDevice bra = bra();
        ActivityController<DeviceQBraActivity> screen = screen(false).setup();
        screen.get().findViewById(R.id.btDoConn).performClick();
        waitFor(() -> text(screen.get().getWindow().getDecorView(), R.id.deviceStatus).equals("已连接"));
        // The service is started from the intent the screen sent, then the record is cleared so
        // the later null check sees only starts after the screen closed.
        Robolectric.buildService(KeepBGService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        screen.get().findViewById(R.id.tvOnBack).performClick();
        screen.pause().stop().destroy();
        // the bra drops and comes back: the service takes it again, the closed screen does nothing
        bra.disconnect();
        // First the service must notice the drop, then reconnect.
        waitFor(KeepBGService.getConnDevice()::isEmpty);
        waitFor(() -> KeepBGService.getConnDevice().size() == 1 || idled(1000));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    static int modeReports(int mode) {
        int n = 0;
        // Counts the server's mode reports carrying the given mode.
        for (JsonObject r : server().reports())
            if ("report/qbra/report".equals(r.get("report").getAsString()) && r.get("mode").getAsInt() == mode) n++;
        return n;
    }

    @Test
    public void theBackgroundExemptionGrantedLeavesOneReportPerModeChosen() throws Exception {
        TestSupport.signIn("13900000817");
        bra();
        DeviceQBraActivity a = connected();
        // Grants the exemption, then returns RESULT_OK to the screen for its pending request.
        shadowOf(a.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(a.getPackageName(), true);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
        int before = modeReports(1);
        // Page 0 is the mode counted as 1 in the reports.
        swipeTo(a, 0, "通用模式");
        waitFor(() -> modeReports(1) > before);
        // A real sleep gives other threads time to post work, and idleFor(0) runs it, so a
        // duplicate report would show up in the exact count.
        Thread.sleep(300);
        idleFor(0);
        assertEquals(before + 1, modeReports(1));
    }

    /** Opens the bra screen and connects, as the connect button does, until the latest frame shows. */
    static DeviceQBraActivity connected() {
        DeviceQBraActivity a = open(false);
        a.findViewById(R.id.btDoConn).performClick();
        waitFor(() -> text(a.getWindow().getDecorView(), R.id.deviceStatus).equals("已连接"));
        // 1600 ms passes the clock set and the frame request.
        idleFor(1600);
        waitFor(() -> !text(a.findViewById(R.id.vp2Mode), R.id.tvDeviceMsg).isEmpty());
        return a;
    }

    /** The mode page whose title is shown, after swiping a page at a time to it. */
    static View swipeTo(DeviceQBraActivity a, int page, String title) {
        ViewPager pager = a.findViewById(R.id.vp2Mode);
        // At most two swipes, as used here for pages 0 to 2.
        for (int swipes = 0; swipes < 2 && pager.getCurrentItem() != page; swipes++) {
            // Forward swipes go from 90% to 10% of the width and back swipes from 10% to 90%; at
            // width 1000 forward runs from 900 to 100.
            float from = pager.getWidth() * (pager.getCurrentItem() < page ? 0.9f : 0.1f), to = pager.getWidth() - from;
            long t = SystemClock.uptimeMillis();
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 50, 0));
            for (int i = 1; i <= 10; i++) {
                // Ten moves 30 ms apart, then UP at 330 ms, make a drag the pager treats as a page
                // turn.
                pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, 50, 0));
            }
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, to, 50, 0));
            // A full second lets the page settle before the next swipe or the check.
            idleFor(1000);
        }
        assertEquals(page, pager.getCurrentItem());
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView mode = pager.getChildAt(i).findViewById(R.id.tvBraMode);
            // The pager's children can include neighbouring pages, so the page is matched by
            // title. An empty title matches a page with no mode title view.
            if (mode == null ? title.isEmpty() : mode.getText().toString().equals(title)) return pager.getChildAt(i);
        }
        throw new AssertionError("no page " + title);
    }

    static String counts(View page) {
        // The four counts joined with commas.
        return text(page, R.id.tvPointCount) + "," + text(page, R.id.tvPointCount2) + ","
                + text(page, R.id.tvPointCount3) + "," + text(page, R.id.tvPointCount4);
    }

    @Test
    public void aTouchOnTheMapRightAsTheScreenOpensFindsNoPointYet() {
        TestSupport.signIn("13900000818");
        PointImageView map = open(false).findViewById(R.id.ivBraPoint);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A touch at the centre before any frame has arrived.
            map.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void generalAndAiModesCountAndFilterThePointsAndAPointShowsItsTemperature() {
        TestSupport.signIn("13900000814");
        bra();
        DeviceQBraActivity a = connected();
        PointImageView map = a.findViewById(R.id.ivBraPoint);

        View general = swipeTo(a, 0, "通用模式");
        // Ten, ten, five and five points in the four bands.
        assertEquals("10,10,5,5", counts(general));
        general.findViewById(R.id.cardItemContainer4).performClick();
        idleFor(100);
        // With the fourth card chosen, point 24 (37.0) is hidden as -100 and point 25 (37.1)
        // stays, so only that card's points are shown.
        assertEquals(-100f, map.getMyPoint()[24].temp, 0);
        assertEquals(37.1f, map.getMyPoint()[25].temp, 0.01f);
        general.findViewById(R.id.cardItemContainer4).performClick();
        idleFor(100);
        // A second click on the same card restores every point.
        assertEquals(37f, map.getMyPoint()[24].temp, 0.01f);

        // a touch on a point opens its temperature
        PointImageView.MyPoint p = map.getMyPoint()[12];
        map.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("32.0°", text(popup.getContentView(), R.id.tvTemp));
        map.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));

        // AI mode: without 15 days recorded it tells the days still needed
        View ai = swipeTo(a, 2, "AI模式");
        waitFor(() -> text(ai, R.id.tvAIModeCount).equals("AI分析还需记录15天"));
        // with 15 days of frames at 36.0 °C it compares each point with its average
        for (int d = 14; d >= 0; d--) {
            BraHistoryJobsTest.upload(LocalDate.now().minusDays(d) + " 00:00:01", 36f, 36f);
        }
        // Goes through page 1, whose mode title view is absent, and back, so the AI page is shown
        // again after the uploads.
        swipeTo(a, 1, "");
        View ai2 = swipeTo(a, 2, "AI模式");
        waitFor(() -> ai2.findViewById(R.id.container2).getVisibility() == View.VISIBLE);
        // Against the 36.0 average: 15 points below it, 5 equal to it, 10 above it and 0 in the
        // last group.
        assertEquals("15,5,10,0", counts(ai2));
        ai2.findViewById(R.id.cardItemContainer2).performClick();
        idleFor(100);
        assertEquals(-100f, map.getMyPoint()[14].temp, 0);
        assertEquals(36f, map.getMyPoint()[15].temp, 0.01f);
        // With the second card chosen, the 32.0 point (14) and the 37.0 point (20) are hidden and
        // the 36.0 point (15) stays.
        assertEquals(-100f, map.getMyPoint()[20].temp, 0);
    }

    @Test
    public void aBraTheServiceHoldsIsTakenOverAndTheWheelSetsItsSamplingInterval() {
        TestSupport.signIn("13900000815");
        QBraDevice bra = bra();
        // The address is saved before the screen opens, so the service created below connects this
        // bra.
        AndroidUtil.getSharedPreferences().edit().putString("qbra", "[\"" + MAC + "\"]").commit();
        DeviceQBraActivity a = open(false);
        View root = a.getWindow().getDecorView();
        // the service, started meanwhile, connects the bra and tells the screen, which takes it over
        Robolectric.buildService(KeepBGService.class).create();
        waitFor(() -> text(root, R.id.deviceStatus).equals("已连接"));
        assertTrue(KeepBGService.getConnDevice().contains(KeepBGService.getBleDevice(MAC)));

        a.findViewById(R.id.btDoConn).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("设置测温频率", text(dialog, R.id.tvTitle));
        // drag the wheel up four rows, from 30 s to 30 min
        View wheel = dialog.findViewById(R.id.myWheelView);
        // Wheel rows are 40 dp; this converts one row to pixels.
        float row = 40 * a.getResources().getDisplayMetrics().density;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 5 * row, 0));
        // DOWN at row 5 and UP at row 1 drags the wheel up four rows.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, row, 0));
        dialog.findViewById(R.id.btFinish).performClick();
        waitFor(() -> bra.interval == 1800);
        assertEquals("每30分钟", text(root, R.id.btDoConn));
        // The address key holds the wheel index 6, and the bra's interval is 1800 s, which is 30
        // minutes.
        assertEquals(6, AndroidUtil.getSPInt(MAC));

        // the label is kept for this bra
        DeviceQBraActivity again = open(true);
        assertEquals("每30分钟", text(again.getWindow().getDecorView(), R.id.btDoConn));
    }

    @Test
    public void mePageOpensServiceAndAboutWhichShowsTheBrandAndSavesAndSharesTheQrCode() {
        TestSupport.signIn("13900000812");
        // External storage is set to the public directory, so saving the QR image has somewhere to
        // write.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        DeviceQBraActivity bra = open(false);
        tap(bra.getWindow().getDecorView(), "我的");
        Intent toMe = shadowOf(bra).getNextStartedActivity();
        // Two intents are queued; the Me intent is read first, then the battery request.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(bra).getNextStartedActivity().getAction());
        DeviceQBraMeActivity me = Robolectric.buildActivity(DeviceQBraMeActivity.class, toMe).setup().get();
        View page = me.getWindow().getDecorView();
        assertEquals("我的", text(page, R.id.tvAllTitle));
        assertEquals("我的文胸", text(page, R.id.tvDeviceName));
        tap(page, "联系客服");
        assertEquals(CustomerServiceActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
        tap(page, "历史");
        assertEquals(BraHistoryActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
        // Opening history finishes the Me page, so the page is built again for the About check.
        assertTrue(me.isFinishing());
        me = Robolectric.buildActivity(DeviceQBraMeActivity.class, toMe).setup().get();
        tap(me.getWindow().getDecorView(), "关于设备");
        Intent next = shadowOf(me).getNextStartedActivity();
        AboutDeviceActivity a = Robolectric.buildActivity(AboutDeviceActivity.class, next).setup().get();
        assertEquals("安柔", text(a.getWindow().getDecorView(), R.id.tvTitle));
        ImageView qr = a.findViewById(R.id.imgQRCode);
        waitFor(() -> qr.getDrawable() != null && !text(a.getWindow().getDecorView(), R.id.tvIntroduce).isEmpty());
        assertEquals("悦享理疗，舒缓每一天。", text(a.getWindow().getDecorView(), R.id.tvIntroduce));

        tap(a.getWindow().getDecorView(), a.getString(R.string.share));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.btQQ).performClick();
        // Sharing before saving raises the save-first toast.
        toast(a, R.string.Please_save_the_picture_first);
        dialog.findViewById(R.id.btSave).performClick();
        toast(a, R.string.Image_saved_successfully);
        TestSupport.assertSharesTheSavedPicture(a, dialog);
        dialog.findViewById(R.id.btWeibo).performClick();
        // The Weibo button starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
