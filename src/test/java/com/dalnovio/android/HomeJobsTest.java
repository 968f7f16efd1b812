/*
 * Exercises the main screen under Robolectric against the test server and advertised Bluetooth
 * peripherals: the Home device list and its live status, adding, reordering, deleting and renaming
 * devices, opening each device type, QMASS firmware updates, the Me tab, startup permissions,
 * heartbeats and the push id, and the scan screen's shutdown. Most tests begin with home(), which
 * sets the controller, main and list fields that row(), next(), open() and waitForCount() read, so
 * those helpers work only after it. Time moves by idling the paused main looper, and the server is
 * read back through call() to check what it kept.
 */
package com.dalnovio.android;

import static com.dalnovio.android.TestSupport.call;
import static com.dalnovio.android.TestSupport.server;
import static com.dalnovio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.jpush.android.api.JPushInterface;

import com.dalnovio.android.dialog.ErrorDialog;
import com.dalnovio.android.service.KeepBGService;
import com.dalnovio.android.ui.home.HomeFragment;
import com.dalnovio.android.utils.AndroidUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.king.zxing.CaptureActivity;
import com.talnevik.ota_library.Ble.BleService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import standin.devices.FakePeripheral;
import standin.devices.MassagerDevice;
import standin.devices.QBraDevice;
import standin.devices.QMeterDevice;
import standin.devices.QmassDevice;

/**
 * The main screen, the Home and Me tabs, on the backend and device stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp") // room for four device rows
public class HomeJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by home(); main is replaced when a test recreates the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private RecyclerView list;

    private static void idleFor(long ms) {
        // Robolectric's main looper is paused, so delayed posts such as the scan start run only
        // when its clock is moved on here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static JsonArray myDevices() {
        // The server's device list for the signed-in user, read back to check what it stored.
        return call("GET", "app_device_client/get_app_user_device_list").getAsJsonArray("datas");
    }

    private static String mac(JsonArray devices, int i) {
        return devices.get(i).getAsJsonObject().get("macAddress").getAsString();
    }

    private static void bind(String mac) {
        // The bind must answer with code 0, or the test fails here.
        assertEquals(0, call("GET", "app_device_client/app_bind_device", "macAddress", mac, "bindType", "1").get("code").getAsInt());
    }

    private static void waitForToast(Activity a, int resId) {
        waitFor(() -> a.getString(resId).equals(ShadowToast.getTextOfLatestToast()));
        // Resetting lets the next wait match only a toast shown after this one.
        ShadowToast.reset();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Signs the phone in, binds the devices (the last one bound is listed first), puts the nearby
     * ones in range and opens the main screen on Home until the server's list shows.
     */
    private void home(String phone, String[] bound, FakePeripheral... nearby) {
        server();
        TestSupport.signIn(phone);
        for (String mac : bound) {
            bind(mac);
        }
        for (FakePeripheral device : nearby) {
            // Each device is installed and advertising before the screen starts its scan.
            device.install(app);
            device.advertise();
        }
        // granted, so that the permission request is not the first screen started
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.READ_PHONE_STATE);
        // setup() takes the activity to resumed, which sends the list request whose result
        // waitForCount waits on.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        list = main.findViewById(R.id.deviceListView);
        waitForCount(bound.length);
        idleFor(1500); // the scan starts a second later, and the nearby devices are heard
    }

    private void waitForCount(int n) {
        // The header reads the my_device string followed by the count in brackets.
        waitFor(() -> text(main.getWindow().getDecorView(), R.id.deviceCount).equals(main.getString(R.string.my_device) + "(" + n + ")"));
    }

    private View row(int position) {
        // A short idle lets pending layout run, since findViewHolderForAdapterPosition returns
        // null for a position not yet laid out.
        idleFor(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private <T extends Activity> Intent next(Class<T> screen) {
        // Robolectric records the start without running it; checking the class name makes a wrong
        // screen fail here.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void homeShowsTheHeaderAndTheDevicesFromTheCacheThenTheServerWithTheirLinks() {
        home("13900000503", new String[]{"A4:05:03:00:00:01", "A2:05:03:00:00:02"});
        // The phone shows its first three and last four digits, with the middle four masked.
        assertEquals("139****0503", ((TextView) main.findViewById(R.id.userId)).getText().toString());
        assertEquals("我的设备(2)", text(main.getWindow().getDecorView(), R.id.deviceCount));
        // Row 0 is the last device bound, A2:05:03:00:00:02.
        assertEquals("脉冲理疗仪", text(row(0), R.id.tvProductName));

        row(0).findViewById(R.id.tvCompanyName).performClick();
        // The brand extras must match the first entry of the server's list, the same device as row
        // 0.
        Intent brand = next(BrandProductInfosActivity.class);
        JsonObject qems = myDevices().get(0).getAsJsonObject();
        assertEquals(qems.get("brandId").getAsInt(), brand.getIntExtra("brandId", 0));
        assertEquals(qems.get("companyName").getAsString(), brand.getStringExtra("brandName"));
        row(0).findViewById(R.id.btProductDetail).performClick();
        assertEquals(qems.get("productId").getAsInt(), next(ProductDetailActivity.class).getIntExtra("productId", 0));

        // a new screen shows the saved list before the server's newer one
        bind("A3:05:03:00:00:03");
        // The second screen is only created and started, not resumed, so it shows the two cached
        // devices; resuming it asks the server and the count becomes 3.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).create().start();
        RecyclerView cached = again.get().findViewById(R.id.deviceListView);
        assertEquals(2, cached.getAdapter().getItemCount());
        assertEquals("我的设备(2)", text(again.get().getWindow().getDecorView(), R.id.deviceCount));
        again.resume().visible();
        waitFor(() -> text(again.get().getWindow().getDecorView(), R.id.deviceCount).equals("我的设备(3)"));
    }

    private int art(View row) {
        // The drawable the battery or charging image was created from, compared with R.mipmap ids.
        return shadowOf(row.findViewById(R.id.imgCharge).getBackground()).getCreatedFromResId();
    }

    @Test
    public void homeShowsNearbyBatteryAndChargingFromTheAdvertisements() {
        MassagerDevice qems = new MassagerDevice("A2:05:04:00:00:01", "QEMS");
        qems.charging = true;
        qems.battery = 90;
        QmassDevice qmass = new QmassDevice("A3:05:04:00:00:02");
        qmass.battery = 57;
        // Bound in this order, the list reads in reverse: row 0 is the unheard third device, row 1
        // the QMASS, row 2 the charging QEMS.
        home("13900000504", new String[]{qems.address, qmass.address, "A4:05:04:00:00:03"}, qems, qmass);
        // Another second lets the advertised battery and charging values reach the rows.
        idleFor(1000);
        // tvMantle is visible on the row of a device that is not heard and hidden on a heard one.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.tvMantle).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.tvMantle).getVisibility());
        // The QMASS's 57 % shows battery4 and no charging text.
        assertEquals(R.mipmap.battery4, art(row(1)));
        assertEquals(View.GONE, row(1).findViewById(R.id.tvCharge).getVisibility());
        // The charging QEMS shows its charge text with 90 % and the ic_charge6 image.
        assertEquals("充电中90%", text(row(2), R.id.tvCharge));
        assertEquals(R.mipmap.ic_charge6, art(row(2)));
        row(0).findViewById(R.id.cardViewEdit).performClick();
        // Tapping an unheard device only toasts no_find_device; tapping a charging one toasts
        // isCharge.
        waitForToast(main, R.string.no_find_device);
        row(2).findViewById(R.id.cardViewEdit).performClick();
        waitForToast(main, R.string.isCharge);

        // the status follows the advertisements: a device unheard for 5 s is no longer nearby, and
        // the rows below it still follow theirs
        qmass.stopAdvertising();
        // Each check idles a second first, so the loop keeps moving the clock until the silent
        // QMASS is marked as gone.
        waitFor(() -> {
            idleFor(1000);
            return row(1).findViewById(R.id.tvMantle).getVisibility() == View.VISIBLE;
        });
        assertEquals(View.GONE, row(2).findViewById(R.id.tvMantle).getVisibility());
        // Once its advertisements report no charging, the QEMS row shows battery6 for 90 % and
        // hides the charge text.
        qems.charging = false;
        idleFor(2000);
        assertEquals(R.mipmap.battery6, art(row(2)));
        assertEquals(View.GONE, row(2).findViewById(R.id.tvCharge).getVisibility());
    }

    @Test
    public void addDeviceBindsANearbyOneFromTheListOrAScannedQrTextAndHomeShowsThem() {
        QmassDevice qmass = new QmassDevice("A3:05:01:00:00:01");
        // With no device bound, row 0 shows the normalData view, whose click starts ScanActivity.
        home("13900000501", new String[0], qmass);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.normalData).getVisibility());
        row(0).findViewById(R.id.normalData).performClick();
        // Home is paused while the scan screen is on top, so the resume below is what asks the
        // server for the new list.
        controller.pause();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, next(ScanActivity.class)).setup().get();
        idleFor(500);
        ListView found = scan.findViewById(R.id.lvScanDevices);
        waitFor(() -> found.getCount() == 1);
        View item = found.getAdapter().getView(0, null, found);
        // The listed name is QMASS_ followed by the address without its colons.
        assertEquals("QMASS_A30501000001", text(item, R.id.tvDeviceName));
        item.findViewById(R.id.btAddDevice).performClick();
        waitForToast(scan, R.string.add_device_succ);
        // A successful add toasts and finishes the scan screen.
        assertTrue(scan.isFinishing());
        controller.resume();
        waitForCount(1);

        main.findViewById(R.id.ivGoScanDeviceButton).performClick();
        controller.pause();
        ScanActivity qr = Robolectric.buildActivity(ScanActivity.class, next(ScanActivity.class)).setup().get();
        qr.findViewById(R.id.btScan).performClick();
        // The scanner is started for a result, so the test answers it with a SCAN_RESULT extra
        // holding a device address.
        Intent capture = shadowOf(qr).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        // declared in the app's manifest, so the start resolves on a device
        assertNotNull(app.getPackageManager().resolveActivity(capture, 0));
        shadowOf(qr).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A2:05:01:00:00:02"));
        waitForToast(qr, R.string.add_device_succ);
        controller.resume();
        waitForCount(2);
        // The QR-bound device is the newest, so it is listed first.
        assertEquals("A2:05:01:00:00:02", text(row(0), R.id.tvMac));
        assertEquals("A3:05:01:00:00:01", text(row(1), R.id.tvMac));
    }

    /** A long press on the first row, then a drag down until it passes the second. */
    private void dragFirstBelowSecond() {
        View first = row(0);
        // x is mid-row and y half the first row's bottom; dy is the gap between the two rows'
        // bottoms plus 4 px, so the finger ends just past the second row.
        float x = first.getWidth() / 2f, y = first.getBottom() / 2f, dy = row(1).getBottom() - first.getBottom() + 4;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for a second before moving makes the touch a long press, which starts the drag.
        idleFor(1000);
        for (int i = 1; i <= 4; i++) {
            // Four moves of a quarter of dy each.
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * i / 4, 0));
            idleFor(50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        // Half a second lets the drop settle.
        idleFor(500);
    }

    @Test
    public void editModeReordersDeletesAndRenamesAndTheServerKeepsIt() {
        String a = "A4:05:05:00:00:01", b = "A4:05:05:00:00:02", c = "A4:05:05:00:00:03";
        // Bound a, b, c, so the list reads c, b, a before editing.
        home("13900000505", new String[]{a, b, c});
        TextView edit = main.findViewById(R.id.tvEdit);
        edit.performClick();
        assertEquals(main.getString(R.string.finish), edit.getText().toString());
        // The edit bar is a popup window; Robolectric's latest popup gives access to its buttons.
        View bar = shadowOf(app).getLatestPopupWindow().getContentView();
        bar.findViewById(R.id.lineMove).performClick();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.lineMove).getVisibility());
        dragFirstBelowSecond();
        // Dragging c below b makes the order b, c, a, and the finish click sends it to the server.
        assertEquals(c, text(row(1), R.id.tvMac));
        edit.performClick();
        // the reply ends edit mode; the server has stored the order by then
        waitFor(() -> edit.getText().toString().equals(main.getString(R.string.edit)));
        assertEquals(b, mac(myDevices(), 0));
        assertEquals(c, mac(myDevices(), 1));

        edit.performClick();
        bar = shadowOf(app).getLatestPopupWindow().getContentView();
        row(0).findViewById(R.id.checkbox).performClick(); // the preselected row, now unselected
        bar.findViewById(R.id.lineDelete).performClick();
        // With nothing selected, delete only toasts selected_device.
        waitForToast(main, R.string.selected_device);
        // Row 1 is c; after the confirm dialog's positive button the server keeps two devices, b
        // then a.
        row(1).findViewById(R.id.checkbox).performClick();
        bar.findViewById(R.id.lineDelete).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(main, R.string.delete_succ);
        waitForCount(2);
        assertEquals(2, myDevices().size());
        assertEquals(a, text(row(1), R.id.tvMac));

        // Row 1 is now a; an empty name is refused with a toast, then the typed name shows on the
        // row and is stored as deviceRemarkName on the server's entry 1.
        row(1).findViewById(R.id.checkbox).performClick();
        bar.findViewById(R.id.lineRename).performClick();
        // The rename dialog's root view holds both its field and its finish button.
        View rename = ShadowDialog.getLatestDialog().findViewById(R.id.editRename).getRootView();
        rename.findViewById(R.id.btFinish).performClick();
        waitForToast(main, R.string.input_device_name);
        ((EditText) rename.findViewById(R.id.editRename)).setText("卧室按摩仪");
        rename.findViewById(R.id.btFinish).performClick();
        waitFor(() -> text(row(1), R.id.tvProductName).equals("卧室按摩仪"));
        assertEquals("卧室按摩仪", myDevices().get(1).getAsJsonObject().get("deviceRemarkName").getAsString());
    }

    /** The calls this user's app made to the path. */
    private static List<Map<String, String>> calls(String token, String path) {
        // The server's log of a path can hold calls from other sessions; keeping those whose token
        // matches leaves this user's.
        List<Map<String, String>> mine = new ArrayList<>();
        for (Map<String, String> call : server().calls(path)) {
            if (token.equals(call.get("token"))) {
                mine.add(call);
            }
        }
        return mine;
    }

    /** Taps the row and waits, as the user does, for the device's screen to open. */
    private Intent open(int row, Class<? extends Activity> screen) {
        row(row).findViewById(R.id.cardViewEdit).performClick();
        // A one-element array lets the lambda store the started intent, since a captured local
        // must be effectively final.
        Intent[] next = {null};
        waitFor(() -> {
            // Each check idles 200 ms first, so the time a connection takes passes before looking
            // again.
            idleFor(200);
            return (next[0] = shadowOf(main).getNextStartedActivity()) != null;
        });
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void aTapOpensEachDeviceTypeItsScreenConnected() {
        QBraDevice bra = new QBraDevice("A1:05:06:00:00:01");
        MassagerDevice qems = new MassagerDevice("A2:05:06:00:00:02", "QEMS");
        QMeterDevice meter = new QMeterDevice("A4:05:06:00:00:03");
        QmassDevice qmass = new QmassDevice("A3:05:06:00:00:04");
        // Bound in this order, the rows read bra, QEMS, meter, QMASS, which open() taps as rows 0
        // to 3.
        home("13900000506", new String[]{qmass.address, meter.address, qems.address, bra.address}, bra, qems, meter, qmass);
        // the QMASS has the newest firmware
        int latest = call("GET", "device/version/latest", "chipType", "1.0", "deviceType", "3", "macAddress", qmass.address)
                .getAsJsonObject("datas").get("tableId").getAsInt();
        // The callback records the latest version id against this address, so the later tap goes
        // straight to the QMASS's screen.
        call("POST", "device/version/callback", "macAddress", qmass.address, "versionId", String.valueOf(latest));

        Intent braScreen = open(0, DeviceQBraActivity.class);
        assertEquals(bra.address, braScreen.getStringExtra("macAddress"));
        assertEquals("智能测温文胸", braScreen.getStringExtra("title"));
        Intent qemsScreen = open(1, DeviceElcActivity.class);
        assertEquals(qems.address, qemsScreen.getStringExtra("macAddress"));
        assertTrue(qemsScreen.getBooleanExtra("isConn", false));
        assertEquals("脉冲理疗仪", qemsScreen.getStringExtra("title"));
        Intent meterScreen = open(2, DeviceQMeterActivity.class);
        assertEquals(meter.address, meterScreen.getStringExtra("macAddress"));
        assertEquals("颈部按摩仪", meterScreen.getStringExtra("title"));
        Intent qmassScreen = open(3, DeviceShakeActivity.class);
        assertEquals(qmass.address, qmassScreen.getStringExtra("macAddress"));
        assertTrue(qmassScreen.getBooleanExtra("isConn", false));
        // The QMASS title is read from shared preferences under its address plus "title", not from
        // the intent.
        assertEquals("震动按摩器", AndroidUtil.getSPString(qmass.address + "title"));
    }

    @Test
    public void aQmassTapUpdatesItsFirmwareFirstWhenTheServerHasANewerOneThenOpens() throws Exception {
        // the versions of the server's firmware files (seed.json): customer 1, product 3, firmware 0x100..0x101
        QmassDevice qmass = new QmassDevice("A3:05:07:00:00:01", new byte[]{0, 0, 0, 1}, new byte[]{0, 0, 0, 3}, new byte[]{0, 0, 1, 0});
        home("13900000507", new String[]{qmass.address}, qmass);
        // A real BleService is built and its binder registered, so the app's bindService for that
        // component gets this instance.
        BleService ota = Robolectric.buildService(BleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), ota.onBind(new Intent(app, BleService.class)));
        row(0).findViewById(R.id.cardViewEdit).performClick();
        Intent next = null;
        // Wall-clock time is used, up to 60 s with 5 ms sleeps, so work off the main looper can
        // advance; each turn runs the looper's due tasks and checks for a started screen.
        for (long end = System.currentTimeMillis() + 60_000; next == null && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(main).getNextStartedActivity();
            if (ShadowToast.getTextOfLatestToast() != null) {
                idleFor(200); // once updated, the app reconnects after a second
            }
        }
        assertEquals(main.getString(R.string.update_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(DeviceShakeActivity.class.getName(), next.getComponent().getClassName());
        // Both images end up written to the device, the file saved under VibrationPath1 is gone,
        // and the server offers no newer version.
        assertNotNull(qmass.image(1));
        assertNotNull(qmass.image(2));
        assertFalse(new java.io.File(AndroidUtil.getSPString("VibrationPath1")).exists());
        assertFalse(call("GET", "device/version/latest", "chipType", "1.0", "deviceType", "3", "macAddress", qmass.address).has("datas"));
    }

    /** A QMASS with older firmware than the server's, on Home, and the update's Bluetooth service bound. */
    private QmassDevice updatableQmass(String phone, String mac) {
        QmassDevice qmass = new QmassDevice(mac, new byte[]{0, 0, 0, 1}, new byte[]{0, 0, 0, 3}, new byte[]{0, 0, 1, 0});
        home(phone, new String[]{qmass.address}, qmass);
        BleService ota = Robolectric.buildService(BleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), ota.onBind(new Intent(app, BleService.class)));
        return qmass;
    }

    @Test
    public void anUpdateWhoseDeviceNeverAnswersTellsTheTimeoutInADialogThatOutlivesATurn() {
        QmassDevice qmass = updatableQmass("13900000509", "A3:05:09:00:00:01");
        // the device goes quiet once the update starts: its connections are never answered
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(qmass.address)).setGattConnectionInterceptor(gatt -> shadowOf(gatt).setGattCallback(null));
        // The interceptor set above clears each connection's GATT callback, so no connection the
        // update opens is answered.
        row(0).findViewById(R.id.cardViewEdit).performClick();
        // idled() moves the clock a second and returns false, so the wait keeps advancing time
        // until the ErrorDialog fragment appears.
        waitFor(() -> main.getFragmentManager().findFragmentByTag(ErrorDialog.TAG) != null || idled(1000));
        assertEquals(main.getString(R.string.connection_timeout),
                text(main.getFragmentManager().findFragmentByTag(ErrorDialog.TAG).getView(), R.id.error_message));
        // the screen turned: the dialog comes back, and its OK closes it
        main = controller.recreate().get();
        main.getFragmentManager().findFragmentByTag(ErrorDialog.TAG).getView().findViewById(R.id.error_dialog_ok).performClick();
        idleFor(100);
        assertNull(main.getFragmentManager().findFragmentByTag(ErrorDialog.TAG));
    }

    @Test
    public void aFailedFirmwareDownloadEndsTheUpdateAndItsWakeLock() {
        QmassDevice qmass = updatableQmass("13900000510", "A3:05:10:00:00:01");
        String file = call("GET", "device/version/latest", "chipType", "1.0", "deviceType", "3", "macAddress", qmass.address)
                .getAsJsonObject("datas").get("path").getAsString().split(",")[0];
        // The first comma-separated path, kept from its first '/', goes into server().down so that
        // its download fails.
        server().down.add(file.substring(file.indexOf('/')));
        row(0).findViewById(R.id.cardViewEdit).performClick();
        // The failure's toast carries the HTTP status.
        waitFor(() -> "download failed: HTTP 503".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing down lets later downloads work again.
        server().down.clear();
        // The update's wake lock must be released after the failure.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** Lets the looper's clock run on; false, so that a wait goes on. */
    private static boolean idled(long ms) {
        idleFor(ms);
        return false;
    }

    @Test
    public void homeHoldsOneBluetoothReceiverThroughResumesAndNoneOnceClosed() {
        home("13900000511", new String[0]);
        String lists = "app_device_client/get_app_user_device_list";
        // The number of list requests before the lifecycle steps.
        int asked = server().calls(lists).size();
        controller.pause().resume().pause().resume();
        // Two pause and resume cycles still leave one receiver, so a resume does not add a second
        // one.
        assertEquals(1, homeReceivers());
        controller.pause().stop().destroy();
        assertEquals(0, homeReceivers());
        // the lists each resume asked for come back to the closed screen, which takes them quietly
        waitFor(() -> server().calls(lists).size() == asked + 2);
        // Half a second more lets those replies arrive after destroy.
        idleFor(500);
    }

    private long homeReceivers() {
        // Matching on the class name prefix also counts receivers that are nested or anonymous
        // classes of HomeFragment, named HomeFragment$....
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver.getClass().getName().startsWith(HomeFragment.class.getName())).count();
    }

    @Test
    public void meTabShowsTheProfileAndOpensAccountMessagesAboutAndLegal() {
        home("13900000508", new String[0]);
        // Stored before the Me tab opens, so the tab reads it.
        AndroidUtil.putString("nickName", "小美");
        main.findViewById(R.id.navigation_me).performClick();
        idleFor(100);
        // The nav host's child fragment manager holds the current tab as its primary navigation
        // fragment.
        View me = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment().getView();
        assertEquals("小美", text(me, R.id.userId));
        // entries and screens are parallel arrays: each row's click must start the screen at the
        // same index.
        int[] entries = {R.id.lineData, R.id.lineMessage, R.id.lineAbout, R.id.lineProtocal};
        Class<?>[] screens = {DataActivity.class, MessageActivity.class, AboutActivity.class, ProtocalActivity.class};
        for (int i = 0; i < entries.length; i++) {
            me.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void mainAsksPermissionsThenStartsTheServiceSendsThePushIdOnceBeatsCachesAdsAndLeavesOnBackTwice() {
        server();
        String token = TestSupport.signIn("13900000502");
        // Without granted permissions the screen asks for six and starts no service.
        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(denied).getLastRequestedPermission();
        assertEquals(6, asked.requestedPermissions.length);
        assertNull(shadowOf(app).getNextStartedService());
        // Denying the fourth permission toasts get_permission_fail and finishes the screen.
        denied.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, 0, -1, 0, 0});
        waitForToast(denied, R.string.get_permission_fail);
        assertTrue(denied.isFinishing());

        String regId = JPushInterface.getRegistrationID(app);
        // The JPush registration id is stored under regId.
        waitFor(() -> AndroidUtil.getSPString("regId").equals(regId));
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int beats = calls(token, "app_user_client/heartbeat").size();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After the grants the second screen starts KeepBGService, which Robolectric only records,
        // so the test builds it from that intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepBGService.class.getName(), started.getComponent().getClassName());
        KeepBGService service = Robolectric.buildService(KeepBGService.class, started).create().get();
        // The service has gone to the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        waitFor(() -> calls(token, "app_user_client/heartbeat").size() == beats + 1);
        idleFor(30_000);
        waitFor(() -> calls(token, "app_user_client/heartbeat").size() == beats + 3); // both screens' loops
        List<Map<String, String>> sent = calls(token, "app_user_client/setRegId");
        // The push id went to the server once, though two main screens ran.
        assertEquals(1, sent.size());
        assertEquals(regId, sent.get(0).get("regId"));

        waitFor(() -> main.getAdInfo() != null);
        // The server's ads are kept on the screen; the first list has four entries.
        assertEquals(4, main.getAdInfo().getAds0().size());

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The first back key only toasts press_again; a second one finishes the screen.
        waitForToast(main, R.string.press_again);
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    /** Lets the replies on their way arrive, for half a second. */
    private static void settle() throws InterruptedException {
        // Real 50 ms sleeps, each followed by an idle, let replies that arrive off the main thread
        // be handled.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idleFor(0);
        }
    }

    @Test
    public void aRefusedPushIdIsSentAgainLaterAndARecreatedMainScreenBeatsOnce() throws Exception {
        server();
        String token = "expired-0508"; // a session the server has let go: it refuses the push id
        // Stored straight into preferences, so the app uses this token without signing in.
        AndroidUtil.putString("token", token);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.READ_PHONE_STATE);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> calls(token, "app_user_client/setRegId").size() >= 1);
        settle();
        // settle() gives any retry time to arrive; still only one setRegId call has been made.
        assertEquals(1, calls(token, "app_user_client/setRegId").size());

        screen.recreate(); // as on rotation
        // The recreated screen beats and resends the id, making two of each.
        waitFor(() -> calls(token, "app_user_client/heartbeat").size() == 2 && calls(token, "app_user_client/setRegId").size() == 2);
        settle();
        idleFor(30_000);
        waitFor(() -> calls(token, "app_user_client/heartbeat").size() >= 3 && calls(token, "app_user_client/setRegId").size() >= 3);
        settle();
        // After 30 s there is one more of each: three heartbeats show that one loop runs after the
        // recreate, and the refused id is sent again.
        assertEquals(3, calls(token, "app_user_client/heartbeat").size());
        assertEquals(3, calls(token, "app_user_client/setRegId").size());
    }

    @Test
    public void theScanScreenClosedWhileItsPromptShowsCountsNoMore() {
        MassagerDevice other = new MassagerDevice("C0:05:09:00:00:01", "Buds"); // heard, but none of the app's devices
        other.install(app);
        other.advertise();
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class).setup();
        // 61 s passes so that the scan screen's prompt shows.
        idleFor(61_000);
        waitFor(() -> scan.get().findViewById(R.id.tvPrompt).getVisibility() == View.VISIBLE);
        scan.pause().stop().destroy();
        idleFor(10_000);
        // After destroy and 10 more seconds the time field is 0, so the closed screen's count has
        // stopped.
        assertEquals(0, scan.get().time);
    }
}
