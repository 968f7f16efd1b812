/*
 * Walks massager owners' tasks through the app's real screens under Robolectric: each test creates
 * a device object (QmassDevice, MassagerDevice or QMeterDevice), links it the way the Home tab
 * does through fromHome, opens a control screen with open, and moves on to later screens with
 * next. Input goes through clicks and the Massagers helpers (tap, drag, tapMode, idleFor), and
 * every asynchronous outcome is polled with waitFor against the device object's fields, the
 * screen's texts, or what the backend recorded as reports and rules. State carried between steps
 * lives in SharedPreferences, the BleScanner and BleConnDevice singletons and the server, so tests
 * that count reports use a MAC of their own.
 */
package com.dalnovio.android;

import static com.dalnovio.android.Massagers.drag;
import static com.dalnovio.android.Massagers.idleFor;
import static com.dalnovio.android.Massagers.tap;
import static com.dalnovio.android.Massagers.tapMode;
import static com.dalnovio.android.TestSupport.call;
import static com.dalnovio.android.TestSupport.server;
import static com.dalnovio.android.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalnovio.android.ble.BaseBleHandle;
import com.dalnovio.android.ble.BleConnDevice;
import com.dalnovio.android.ble.BleDevice;
import com.dalnovio.android.ble.BleScanner;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.DateUtils;
import com.dalnovio.android.view.controller.ControllerView;
import com.dalnovio.android.view.seekbar.NumTipSeekBar;
import com.dalnovio.android.view.wheelview.MyWheelView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talnevik.ota_library.Ble.BleService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.devices.FakePeripheral;
import standin.devices.MassagerDevice;
import standin.devices.QMeterDevice;
import standin.devices.QmassDevice;

/**
 * The massager owner's jobs, each from the Home tab's device row (its preferences and its link,
 * as HomeFragment makes them) through the screens, on the device stand-ins and the backend
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MassagerJobsTest {
    /**
     * MACs shared by the tests that do not need per-device server state; serverRules always
     * queries QMASS.
     */
    static final String QMASS = "A3:00:00:00:00:31", QEMS = "A2:00:00:00:00:31", QMETER = "A4:00:00:00:00:31";
    static final String NAME = "我的按摩器", TITLE = "暖心按摩器";
    /**
     * The Robolectric application, used for intents, device installation, service binding and
     * broadcasts.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, signing in with a fixed phone number through TestSupport.
     */
    @Before
    public void signedInPhone() {
        TestSupport.signIn("13900000031");
    }

    /** Home's device row: the preferences it writes, then the link it opens for the device type. */
    private BleDevice fromHome(FakePeripheral device, int type) {
        // The selected-item JSON holds only the MAC; the title is stored under the key formed by
        // the MAC followed by "title", which is why screens show TITLE.
        AndroidUtil.getSharedPreferences().edit().putString("itemData", "{\"macAddress\":\"" + device.address + "\"}")
                .putString("selectMacAddress", device.address).putString("brandName", "暖心").putInt("companyId", 2)
                .putString(device.address + "title", TITLE).commit();
        // The device is installed and made to advertise before any scan starts.
        device.install(app);
        device.advertise();
        // Lets the anonymous listener hand the latest scan map back to the polling test thread.
        AtomicReference<Map<String, BleDevice>> found = new AtomicReference<>();
        BleScanner.ScanListener listener = new BleScanner.ScanListener() {
            public void scanResult(Map<String, BleDevice> devices) {
                found.set(devices);
            }

            public void scanFail(int errCode) {
            }
        };
        BleScanner scanner = BleScanner.getInstance(app);
        // Shake devices use the scan filtered by MAC and type; every other type sets the listener
        // and runs the general scan.
        if (type == BleDevice.DEVICE_TYPE_SHAKE) {
            scanner.startBleScan(device.address, type, listener);
        } else {
            scanner.setScanListener(listener);
            scanner.startBleScan();
        }
        // A callback may deliver a map without this device, so polling continues until the map
        // holds this address.
        waitFor(() -> found.get() != null && found.get().get(device.address) != null);
        // BleScanner is a singleton, so its single-device filter is cleared and scanning stopped
        // before connecting.
        scanner.setJustConnThisDeviceMac(null);
        scanner.stopBleScan();
        BleDevice link = found.get().get(device.address);
        // A one-element array serves as a flag the callback can set; it turns true only for a
        // connection to this device's MAC.
        boolean[] up = {false};
        link.bleHandle.setBleConnListener(new BaseBleHandle.BleConnListener() {
            public void connRealConnected(String mac) {
                up[0] = mac.equals(device.address);
            }

            public void connFailConnected(String mac) {
            }

            public void connDisConnected(String mac) {
            }
        });
        link.conn();
        waitFor(() -> up[0]);
        // QMeter links are neither registered in BleConnDevice nor stripped of this listener;
        // other types are added as connected devices of their type and the listener is cleared.
        if (type != BleDevice.DEVICE_TYPE_QMETER) {
            BleConnDevice.getInstance().addConnDevice(link, type);
            link.bleHandle.setBleConnListener(null);
        }
        return link;
    }

    /**
     * setup() runs create, start and resume; the intent carries the MAC, isConn set to true, NAME,
     * a logo served by the backend and TITLE.
     */
    private <T extends Activity> T open(Class<T> screen, String mac) {
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("macAddress", mac).putExtra("isConn", true)
                .putExtra("deviceName", NAME).putExtra("logo", server().baseUrl() + "img/ffa726.png").putExtra("title", TITLE))
                .setup().get();
    }

    /**
     * Peeking keeps the intent queued, so a test can later take it with getNextStartedActivity to
     * deliver a result; the assertion fails if another screen was started, and a null intent
     * throws.
     */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Accepts an Activity or a Dialog only; any other holder, or a view that is not a TextView,
     * throws ClassCastException.
     */
    private static String text(Object holder, int id) {
        View v = holder instanceof Activity ? ((Activity) holder).findViewById(id) : ((Dialog) holder).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static long minutesLeft(MassagerDevice device) {
        // Rounds to the nearest minute, so a countdown a few seconds short still counts whole:
        // 299,500 ms gives 4.99 and rounds to 5.
        return Math.round(device.remainingMillis() / 60_000.0);
    }

    /** Each report the server got for the MAC, as type/mode/level, sorted. */
    private static List<String> reports(String mac) {
        // Each field is a JsonElement, whose toString prints numbers unquoted; sorting makes the
        // comparison independent of arrival order, and duplicates are kept.
        List<String> out = new ArrayList<>();
        for (JsonObject r : server().reports())
            if (mac.equals(r.get("macAddress").getAsString()))
                out.add(r.get("type") + "/" + r.get("mode") + "/" + r.get("gearVibration"));
        Collections.sort(out);
        return out;
    }

    @Test
    public void qmassControl_restoresStartsChangesTimesAndStops() {
        String mac = "A3:00:00:00:00:32"; // a device of its own: its reports alone
        // The device is already running in mode 7 at level 9 with a 20-minute delayed stop and 64%
        // battery, so the screen must restore that state when it opens.
        QmassDevice qmass = new QmassDevice(mac);
        qmass.battery = 64;
        qmass.delayStop(20);
        qmass.start(7, 9);
        fromHome(qmass, BleDevice.DEVICE_TYPE_SHAKE);
        DeviceShakeActivity screen = open(DeviceShakeActivity.class, mac);
        ControllerView ring = screen.findViewById(R.id.controller_view);
        // Waits until the ring shows the running state it read from the device.
        waitFor(ring::getIsRunning);
        assertEquals(TITLE, text(screen, R.id.tvAllTitle));
        assertEquals("64%", text(screen, R.id.tvPower));
        assertEquals(5, ((NumTipSeekBar) screen.findViewById(R.id.seekBar)).getSelectProgress());
        // the device's 20 minutes, less the seconds the screen took to open
        assertTrue(text(screen, R.id.tvTime).matches("停止倒计时：19:5\\d"));

        // Tapping mode 0 while running stops the device.
        tapMode(ring, 0);
        waitFor(() -> !qmass.running);
        // Choosing mode 3 and then tapping 0 starts the device again in mode 3.
        tapMode(ring, 3);
        tapMode(ring, 0);
        waitFor(() -> ring.getIsRunning() && qmass.running);
        assertEquals(3, qmass.mode);
        // One increase takes the level from 9 to 10.
        screen.findViewById(R.id.tvZengqiang).performClick();
        waitFor(() -> qmass.level == 10);
        tapMode(ring, 6);
        waitFor(() -> qmass.mode == 6);

        // Opens the timer dialog; dragging the wheel by one row of 40 dp scaled by density and
        // finishing sets a 5-minute stop on the device.
        screen.findViewById(R.id.btStopDelay).performClick();
        Dialog timer = ShadowDialog.getLatestDialog();
        MyWheelView wheel = timer.findViewById(R.id.myWheelView);
        drag(wheel, 10, 100, 0, 40 * screen.getResources().getDisplayMetrics().density);
        timer.findViewById(R.id.btFinish).performClick();
        waitFor(() -> minutesLeft(qmass) == 5);
        waitFor(() -> "5分钟后停止".equals(text(screen, R.id.btStopDelay)));
        assertEquals("停止倒计时：05:00", text(screen, R.id.tvTime));

        // Advances five minutes of scheduled time, so the countdown runs out and the device stops.
        idleFor(5 * 60_000);
        waitFor(() -> !ring.getIsRunning());
        assertFalse(qmass.running);
        assertEquals(View.GONE, screen.findViewById(R.id.tvTime).getVisibility());
        assertEquals("定时停止", text(screen, R.id.btStopDelay));
        // Reports arrive asynchronously, so the test waits for all 7 before comparing the sorted
        // list.
        waitFor(() -> reports(mac).size() == 7);
        assertEquals("[1/3/9, 2/6/0, 3/0/10, 4/3/9, 4/6/10, 4/6/10, 4/7/9]", reports(mac).toString());
    }

    @Test
    public void qmassRules_addSwitchOnOffEditDeleteAndRefresh() throws Exception {
        // Uses the shared QMASS, the MAC that serverRules reads back.
        QmassDevice qmass = new QmassDevice(QMASS);
        fromHome(qmass, BleDevice.DEVICE_TYPE_SHAKE);
        DeviceShakeActivity control = open(DeviceShakeActivity.class, QMASS);
        // No battery is set on this device, so 80% is what the screen shows once it has read the
        // device.
        waitFor(() -> "80%".equals(text(control, R.id.tvPower)));
        control.findViewById(R.id.btIntelligentMode).performClick();
        RuleListActivity rules = next(control, RuleListActivity.class);
        ListView list = rules.findViewById(R.id.deviceListView);

        rules.findViewById(R.id.btAddRule).performClick();
        NewRuleListActivity edit = next(rules, NewRuleListActivity.class);
        // Saving with an empty name only raises the rule_prompt toast; idleFor(0) runs the main
        // looper so the toast is posted.
        edit.findViewById(R.id.tvRightTitle).performClick();
        idleFor(0);
        assertEquals(edit.getString(R.string.rule_prompt), ShadowToast.getTextOfLatestToast());
        ((TextView) edit.findViewById(R.id.editRuleName)).setText("晨间");
        // The hour wheel starts at 0 and moves up one row per hour, so the rule lands on the
        // current hour: at hour 9 the drag is -360 dp.
        int hour = Integer.parseInt(DateUtils.getStringDate("HH"));
        float row = 40 * edit.getResources().getDisplayMetrics().density;
        drag(edit.findViewById(R.id.myWheelViewHour), 10, 100, 0, -hour * row);
        // The weekday is 1-based, so today's row in the repeat list is the child at today - 1.
        int today = DateUtils.getDateChinaWeekInt();
        Dialog d = dialog(edit, R.id.relativeRepeat);
        ((ListView) d.findViewById(R.id.myListView)).getChildAt(today - 1).performClick();
        d.findViewById(R.id.btFinish).performClick();
        d = dialog(edit, R.id.relativeVibrationMode);
        // This option is saved as vibrationMode 2, as the later assertion shows.
        d.findViewById(R.id.day2).performClick();
        d.findViewById(R.id.btFinish).performClick();
        d = dialog(edit, R.id.relativeWorkingHours);
        NumTipSeekBar minutes = d.findViewById(R.id.seekBar);
        // The seek bar's track is inset 8 dp on each side, so a tap at 30/120 of the usable width
        // selects 30 minutes: width 600 px at density 2 gives 16 + 568 × 0.25 = 158 px.
        float edge = 8 * edit.getResources().getDisplayMetrics().density;
        tap(minutes, edge + (minutes.getWidth() - 2 * edge) * 30 / 120f, 10);
        d.findViewById(R.id.btFinish).performClick();
        d = dialog(edit, R.id.relativeVibrationDGar);
        // Five increases raise the gear to 6.
        for (int i = 0; i < 5; i++)
            d.findViewById(R.id.tvZengqiang).performClick();
        d.findViewById(R.id.btFinish).performClick();
        assertEquals("挺拔 30分钟 6档", text(edit, R.id.tvVibrationMode) + " " + text(edit, R.id.tvWorkingHours) + " " + text(edit, R.id.tvVibrationDGar));
        edit.findViewById(R.id.tvRightTitle).performClick();
        waitFor(edit::isFinishing);
        // Reads the saved rule back from the server; its minute is 0 because only the hour wheel
        // was moved.
        JsonObject saved = serverRules().get(0).getAsJsonObject();
        assertEquals("晨间 " + hour + ":0 [" + today + "] 30 2 6 " + NAME, saved.get("ruleName").getAsString() + " " + saved.get("hour")
                + ":" + saved.get("minute") + " " + saved.get("repetition").getAsString() + " " + saved.get("workHours") + " "
                + saved.get("vibrationMode") + " " + saved.get("gearVibration") + " " + saved.get("deviceName").getAsString());

        // Delivers RESULT_OK to the rule list with the editor's intent, consuming the one next
        // peeked, as happens when the editor finishes.
        shadowOf(rules).receiveResult(shadowOf(rules).getNextStartedActivity(), Activity.RESULT_OK, null);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("晨间 挺拔", text(rules, R.id.tvTitle) + " " + text(rules, R.id.tvMode));
        // The row's switch runs the rule on the device with its mode, gear and work time; a second
        // click stops it.
        list.getChildAt(0).findViewById(R.id.tvSwitch).performClick();
        waitFor(() -> qmass.running);
        assertEquals("2 6 30", qmass.mode + " " + qmass.level + " " + minutesLeft(qmass));
        list.getChildAt(0).findViewById(R.id.tvSwitch).performClick();
        waitFor(() -> !qmass.running);

        // The right-hand title is tapped before the row, which then opens the editor for the
        // existing rule.
        rules.findViewById(R.id.tvRightTitle).performClick();
        list.getChildAt(0).findViewById(R.id.relativeItem).performClick();
        edit = next(rules, NewRuleListActivity.class);
        ((TextView) edit.findViewById(R.id.editRuleName)).setText("晚间");
        // the mode, work time and gear dialogs, each finished as they open, keep the rule's
        for (int opened : new int[]{R.id.relativeVibrationMode, R.id.relativeWorkingHours, R.id.relativeVibrationDGar})
            dialog(edit, opened).findViewById(R.id.btFinish).performClick();
        assertEquals("挺拔 30分钟 6档", text(edit, R.id.tvVibrationMode) + " " + text(edit, R.id.tvWorkingHours) + " " + text(edit, R.id.tvVibrationDGar));
        edit.findViewById(R.id.tvRightTitle).performClick();
        waitFor(edit::isFinishing);
        shadowOf(rules).receiveResult(shadowOf(rules).getNextStartedActivity(), Activity.RESULT_OK, null);
        waitFor(() -> "晚间".equals(text(rules, R.id.tvTitle)));
        // Saving the edit changes the same rule, so the server still holds exactly one.
        assertEquals(1, serverRules().size());
        saved = serverRules().get(0).getAsJsonObject();
        assertEquals("晚间 30 2 6", saved.get("ruleName").getAsString() + " " + saved.get("workHours") + " "
                + saved.get("vibrationMode") + " " + saved.get("gearVibration"));

        // Deleting removes the rule from both the list and the server.
        list.getChildAt(0).findViewById(R.id.tvDelete).performClick();
        waitFor(() -> list.getChildCount() == 0);
        assertEquals(0, serverRules().size());

        // Adds a rule directly on the server, which the list shows only after a refresh.
        MassagerRulesTest.addRule(QMASS, "午间", 12, 0, "[1]");
        SwipeRefreshLayout pull = rules.findViewById(R.id.srlContainer);
        // An 800 px downward pull starts the SwipeRefreshLayout spinner.
        drag(pull, 100, 20, 0, 800);
        assertTrue(pull.isRefreshing());
        rules.onRefresh(); // what the spinner calls once its animation, not run here, ends
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("午间", text(rules, R.id.tvTitle));
    }

    @Test
    public void qmassRules_bluetoothGoesOffWhileARuleRuns() throws Exception {
        String mac = "A3:00:00:00:00:34";
        // The rule is added for the current hour and weekday, before the device is linked.
        MassagerRulesTest.addRule(mac, "当前", Integer.parseInt(DateUtils.getStringDate("HH")), 0, "[" + DateUtils.getDateChinaWeekInt() + "]");
        QmassDevice qmass = new QmassDevice(mac);
        fromHome(qmass, BleDevice.DEVICE_TYPE_SHAKE);
        DeviceShakeActivity control = open(DeviceShakeActivity.class, mac);
        waitFor(() -> "80%".equals(text(control, R.id.tvPower)));
        control.findViewById(R.id.btIntelligentMode).performClick();
        RuleListActivity rules = next(control, RuleListActivity.class);
        ListView list = rules.findViewById(R.id.deviceListView);
        // Waits for the list to load that one rule.
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.tvSwitch).performClick();
        waitFor(() -> qmass.running);
        // Cleared so that the final assertion sees only dialogs created after Bluetooth goes off.
        ShadowDialog.reset();
        // the system's broadcast as Bluetooth goes off
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idleFor(0);
        // The rule list's back button finishes it with RESULT_OK, which is then handed to the
        // control screen; no dialog may appear after that.
        rules.findViewById(R.id.tvOnBack).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(rules).getResultCode());
        shadowOf(control).receiveResult(shadowOf(control).getNextStartedActivity(), Activity.RESULT_OK, null);
        idleFor(0);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    /**
     * Clicks the row, runs the main looper so the dialog is created, and returns the newest
     * dialog.
     */
    private static Dialog dialog(Activity screen, int row) {
        screen.findViewById(row).performClick();
        idleFor(0);
        return ShadowDialog.getLatestDialog();
    }

    private static List<JsonElement> serverRules() {
        List<JsonElement> out = new ArrayList<>();
        // The first page of up to ten rules for QMASS, taken from the response's datas array.
        call("GET", "device/rule/list", "macAddress", QMASS, "pageIndex", "1", "pageSize", "10").getAsJsonArray("datas").forEach(out::add);
        return out;
    }

    @Test
    public void qmassFirmwareUpdate_fromTheMePage() throws Exception {
        // the versions of the server's firmware files (seed.json): customer 1, product 3, firmware 0x100..0x101
        QmassDevice qmass = new QmassDevice(QMASS, new byte[]{0, 0, 0, 1}, new byte[]{0, 0, 0, 3}, new byte[]{0, 0, 1, 0});
        fromHome(qmass, BleDevice.DEVICE_TYPE_SHAKE);
        DeviceShakeActivity control = open(DeviceShakeActivity.class, QMASS);
        waitFor(() -> "80%".equals(text(control, R.id.tvPower)));
        // Registers a freshly created BleService binder, so the app's bindService to BleService
        // receives it.
        BleService service = Robolectric.buildService(BleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                service.onBind(new Intent(app, BleService.class)));
        // The server lists its firmware file locations comma-separated without a scheme; the first
        // two are fetched below.
        String[] paths = call("GET", "device/version/latest", "chipType", "1.0", "deviceType", "3", "macAddress", QMASS)
                .getAsJsonObject("datas").get("path").getAsString().split(",");

        control.findViewById(R.id.lineMe).performClick();
        DeviceShakeMeActivity me = next(control, DeviceShakeMeActivity.class);
        me.findViewById(R.id.cardHardwareUp).performClick();
        // Polls for up to 60 s of wall-clock time, running the main looper every 5 ms, until a
        // dialog with an error_message view exists.
        long end = System.currentTimeMillis() + 60_000;
        while (!(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.error_message) != null)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(me.getString(R.string.update_successfully), text(ShadowDialog.getLatestDialog(), R.id.error_message));
        // For both images, the device must hold each downloaded file from byte 36 onward.
        for (int i = 0; i < 2; i++) {
            byte[] file;
            try (InputStream in = new URL("http://" + paths[i]).openStream()) {
                file = in.readAllBytes();
            }
            assertArrayEquals(Arrays.copyOfRange(file, 36, file.length), qmass.image(i + 1));
        }
        // The files saved under the paths stored in preferences are gone once the update finishes.
        assertFalse(new File(AndroidUtil.getSPString("VibrationPath1")).exists());
        assertFalse(new File(AndroidUtil.getSPString("VibrationPath2")).exists());
        // The server stops offering the update to this device, so its response has no datas.
        waitFor(() -> !call("GET", "device/version/latest", "chipType", "1.0", "deviceType", "3", "macAddress", QMASS).has("datas"));

        // The dialog's OK finishes the Me page; a page rebuilt from the same intent must then
        // report that no newer version exists.
        ShadowDialog.getLatestDialog().findViewById(R.id.error_dialog_ok).performClick();
        assertTrue(me.isFinishing());
        me = Robolectric.buildActivity(DeviceShakeMeActivity.class, me.getIntent()).setup().get();
        me.findViewById(R.id.cardHardwareUp).performClick();
        waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void qmassFirmwareUpdate_triedAgainAfterAFailedDownload_ofTheOneFileOffered() throws Exception {
        // Offers a single-file firmware; the returned Runnable runs in the finally block so the
        // offer is withdrawn even when an assertion fails.
        Runnable withdraw = server().offerFirmware("{\"tableId\":9,\"deviceType\":3,\"chipType\":\"1.0\",\"files\":[{\"name\":\"ota_app_v12.bin\","
                + "\"customerVersion\":\"00000001\",\"productVersion\":\"00000003\",\"firmwareStart\":\"00000100\",\"firmwareEnd\":\"00000101\",\"blocks\":[[0,2047]]}]}");
        // Keeps the real storage directory so it can be restored, and names a plain file to put in
        // its place.
        File storage = Environment.getExternalStorageDirectory(), full = new File(app.getCacheDir(), "no-room");
        try {
            DeviceShakeMeActivity me = Robolectric.buildActivity(DeviceShakeMeActivity.class, new Intent(app, DeviceShakeMeActivity.class)
                    .putExtra("macAddress", "A3:00:00:00:00:35").putExtra("deviceName", NAME)).setup().get();
            // nowhere to save the file: the download fails, and the user taps again
            full.createNewFile();
            ShadowEnvironment.setExternalStorageDirectory(full.toPath());
            PowerManager.WakeLock first = null;
            // Two attempts, each waiting for its toast; the wake lock taken by the first attempt
            // is kept for the checks below.
            for (int i = 0; i < 2; i++) {
                ShadowToast.reset();
                me.findViewById(R.id.cardHardwareUp).performClick();
                waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
                first = first == null ? ShadowPowerManager.getLatestWakeLock() : first;
            }
            // The first attempt's wake lock is released after its failure, while the newest one is
            // still held.
            assertFalse(first.isHeld());
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            // room again: the one file comes, and the update is prepared
            ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                    Robolectric.buildService(BleService.class).create().get().onBind(new Intent(app, BleService.class)));
            me.findViewById(R.id.cardHardwareUp).performClick();
            // The prompt view may not exist yet, so it is checked for null before its text is
            // read.
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvPrompt) != null
                    && me.getString(R.string.update_file_preparation).equals(text(ShadowDialog.getLatestDialog(), R.id.tvPrompt)));
        } finally {
            withdraw.run();
        }
    }

    @Test
    public void qemsControl_modesLevelsStartStopAndRestore() {
        // A QEMS device with 57% battery.
        MassagerDevice qems = new MassagerDevice(QEMS, "QEMS");
        qems.battery = 57;
        fromHome(qems, BleDevice.DEVICE_TYPE_ELC);
        DeviceElcActivity screen = open(DeviceElcActivity.class, QEMS);
        // Runs one second of scheduled time before checking the battery.
        idleFor(1000);
        waitFor(() -> "57%".equals(text(screen, R.id.tvPower)));
        assertEquals(TITLE, text(screen, R.id.tvMode));
        // Starting with no therapy mode chosen only shows a toast.
        click(screen, R.id.btTurnOff, 1);
        assertEquals("请先选择理疗模式", ShadowToast.getTextOfLatestToast());
        // Selects the press mode; decreasing at the lowest gear shows a toast, and two increases
        // then reach level 3.
        click(screen, R.id.linePress, 1);
        click(screen, R.id.tvJianruo, 1);
        assertEquals("已是最低档", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.tvZengqiang, 2);
        click(screen, R.id.btTurnOff, 1);
        waitFor(() -> qems.running && "关闭".equals(text(screen, R.id.btTurnOff)));
        // The press mode runs on the device as mode 4 at level 3 with a 10-minute stop.
        assertEquals("4 3 10", qems.mode + " " + qems.level + " " + minutesLeft(qems));
        assertEquals("停止倒计时：10:00", text(screen, R.id.tvTips));
        click(screen, R.id.tvZengqiang, 1);
        waitFor(() -> qems.level == 4);
        // Switching to kneading while running sends mode 1 and resets the level to 1.
        click(screen, R.id.lineKneading, 1);
        waitFor(() -> "揉捏".equals(text(screen, R.id.tvMode)));
        assertEquals("1 1", qems.mode + " " + qems.level);
        click(screen, R.id.btTurnOff, 1);
        waitFor(() -> !qems.running && "开启".equals(text(screen, R.id.btTurnOff)));

        // Started again, the session stops on its own after ten minutes of scheduled time.
        click(screen, R.id.btTurnOff, 1);
        waitFor(() -> qems.running);
        idleFor(10 * 60_000);
        waitFor(() -> "开启".equals(text(screen, R.id.btTurnOff)));
        assertFalse(qems.running);
        // Nine reports are expected, compared sorted.
        waitFor(() -> reports(QEMS).size() == 9);
        assertEquals("[1/1/3, 1/3/1, 2/3/0, 3/0/1, 3/0/4, 4/1/3, 4/3/1, 4/3/1, 4/3/1]", reports(QEMS).toString());

        // After leaving the screen, the device runs mode 2 at level 7 with a 5-minute stop and is
        // linked again; the reopened screen must show level 7 and a countdown just under five
        // minutes.
        screen.onBackPressed();
        qems.delayStop(5);
        qems.start(2, 7);
        fromHome(qems, BleDevice.DEVICE_TYPE_ELC);
        DeviceElcActivity again = open(DeviceElcActivity.class, QEMS);
        idleFor(1000);
        waitFor(() -> "关闭".equals(text(again, R.id.btTurnOff)));
        assertTrue((text(again, R.id.tvLevel) + " " + text(again, R.id.tvTips)).matches("7 停止倒计时：04:5\\d"));
    }

    @Test
    public void qemsControl_linkDropsMidSessionAndComesBackIdle() {
        String mac = "A2:00:00:00:00:33"; // a device of its own: its reports alone
        MassagerDevice qems = new MassagerDevice(mac, "QEMS");
        fromHome(qems, BleDevice.DEVICE_TYPE_ELC);
        DeviceElcActivity screen = open(DeviceElcActivity.class, mac);
        idleFor(1000);
        waitFor(() -> "80%".equals(text(screen, R.id.tvPower)));
        click(screen, R.id.linePress, 1);
        click(screen, R.id.btTurnOff, 1);
        waitFor(() -> qems.running && "关闭".equals(text(screen, R.id.btTurnOff)));

        // out of range: the link drops, the session ends on the device, the power poll's minute passes
        qems.stopAdvertising();
        qems.disconnect();
        // The screen shows its scanning status once the link is lost.
        waitFor(() -> screen.getString(R.string.scanning).equals(text(screen, R.id.tvConnStatus)));
        qems.stop();
        idleFor(60_000);
        // back in range: the screen reconnects and reads the idle state
        qems.advertise();
        idleFor(1000);
        waitFor(() -> "已连接".equals(text(screen, R.id.tvConnStatus)) && !ShadowDialog.getLatestDialog().isShowing());
        // After reconnecting, one increase from the idle level 1 gives 2, and starting sends press
        // as mode 4.
        click(screen, R.id.tvZengqiang, 1);
        click(screen, R.id.btTurnOff, 1);
        waitFor(() -> qems.running && "关闭".equals(text(screen, R.id.btTurnOff)));
        assertEquals("4 2", qems.mode + " " + qems.level);
        // Waits for at least four reports, then requires exactly these four.
        waitFor(() -> reports(mac).size() >= 4);
        assertEquals("[1/1/1, 1/1/2, 4/1/1, 4/1/2]", reports(mac).toString());
    }

    /**
     * Clicks the view the given number of times, then runs the main looper once.
     */
    private static void click(Activity screen, int id, int times) {
        for (int i = 0; i < times; i++)
            screen.findViewById(id).performClick();
        idleFor(0);
    }

    @Test
    public void qmeter_opensOnARealConnectionAndSwitchesModes() {
        // The QMeter is linked as fromHome does, keeping its connection listener.
        fromHome(new QMeterDevice(QMETER), BleDevice.DEVICE_TYPE_QMETER);
        DeviceQMeterActivity screen = Robolectric.buildActivity(DeviceQMeterActivity.class,
                new Intent(app, DeviceQMeterActivity.class).putExtra("macAddress", QMETER).putExtra("isConn", true)).setup().get();
        // After kneading and then press, only press shows its selected drawable; the other three
        // keep their plain ones.
        click(screen, R.id.ibtKneading, 1);
        click(screen, R.id.ibtPress, 1);
        int[] shown = new int[4], ids = {R.id.ibtPress, R.id.ibtPercussion, R.id.ibtKneading, R.id.ibtMassage};
        for (int i = 0; i < 4; i++)
            shown[i] = shadowOf(screen.findViewById(ids[i]).getBackground()).getCreatedFromResId();
        assertArrayEquals(new int[]{R.mipmap.ic_anya_true, R.mipmap.ic_qiaoji, R.mipmap.ic_rounie, R.mipmap.ic_tuina}, shown);
        // Tapping connect switches the status to the searching text.
        click(screen, R.id.btConnDevice, 1);
        assertEquals("正在搜索设备…", text(screen, R.id.tvConnStatus));
    }

    @Test
    public void mePages_showTheDeviceOpenAboutAndGoBack() {
        // Both control screens open with no device linked, only a MAC and NAME, to reach their Me
        // pages.
        DeviceShakeActivity control = Robolectric.buildActivity(DeviceShakeActivity.class, new Intent(app, DeviceShakeActivity.class)
                .putExtra("macAddress", QMASS).putExtra("deviceName", NAME)).setup().get();
        control.findViewById(R.id.lineMe).performClick();
        Activity me = next(control, DeviceShakeMeActivity.class);
        DeviceElcActivity ems = Robolectric.buildActivity(DeviceElcActivity.class, new Intent(app, DeviceElcActivity.class)
                .putExtra("macAddress", QEMS).putExtra("deviceName", NAME)).setup().get();
        ems.findViewById(R.id.tvGoMe).performClick();
        Activity emsMe = next(ems, DeviceElcMeActivity.class);
        // Each Me page shows NAME with its title, its about card starts AboutDeviceActivity, and
        // the lineAnmo row finishes the page.
        for (Activity page : new Activity[]{me, emsMe}) {
            assertEquals(NAME + " 我的", text(page, R.id.tvDeviceName) + " " + text(page, R.id.tvAllTitle));
            page.findViewById(R.id.cardAboutWe).performClick();
            assertEquals(AboutDeviceActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
            page.findViewById(R.id.lineAnmo).performClick();
            assertTrue(page.isFinishing());
        }
    }
}
