/*
 * Checks how the massager screens turn touches into device commands and device replies into screen
 * state, and when a saved rule may start a device. The device link only records each command, as
 * Arrays.toString of its bytes, in the shared sent list, and a test stands in for the device by
 * passing reply bytes to the handle's handleNotify. The shake and EMS screens are built after
 * their link is registered under the same MAC. The rule test saves rules through the app's rule
 * module before it opens the rule list, then flips each rule's switch.
 */
package com.dalnovio.android;

import static com.dalnovio.android.Massagers.drag;
import static com.dalnovio.android.Massagers.idleFor;
import static com.dalnovio.android.Massagers.recordingLink;
import static com.dalnovio.android.Massagers.tapMode;
import static com.dalnovio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnovio.android.ble.BleConnDevice;
import com.dalnovio.android.ble.BleDevice;
import com.dalnovio.android.ble.ELCDeviceHandle;
import com.dalnovio.android.ble.ShakeDeviceHandle;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.module.RuleListModule;
import com.dalnovio.android.utils.DateUtils;
import com.dalnovio.android.view.controller.ControllerView;
import com.dalnovio.android.view.seekbar.NumTipSeekBar;
import com.dalnovio.android.view.wheelview.MyWheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The rules the massager screens rest on, with the device link only recording what is sent and
 * the device's replies handed to the handle as the link would.
 */
@RunWith(RobolectricTestRunner.class)
public class MassagerRulesTest {
    static final String MAC = "A3:00:00:00:00:21";
    /**
     * Filled by the recording link in the order commands are sent. JUnit builds a new test object
     * for each test, so each test starts with an empty list.
     */
    final List<String> sent = new ArrayList<>();

    private DeviceShakeActivity shakeScreen(ShakeDeviceHandle handle) {
        // The link must be registered before the screen is built, because the screen is opened
        // with the same MAC in its macAddress extra.
        BleConnDevice.getInstance().addConnDevice(recordingLink(MAC, handle, sent), 3);
        return Robolectric.buildActivity(DeviceShakeActivity.class,
                new Intent().putExtra("macAddress", MAC).putExtra("isConn", true)).setup().get();
    }

    @Test
    public void eachShakeActionSendsItsCommand() {
        ShakeDeviceHandle handle = new ShakeDeviceHandle(MAC);
        DeviceShakeActivity screen = shakeScreen(handle);
        ControllerView ring = screen.findViewById(R.id.controller_view);
        NumTipSeekBar seekBar = screen.findViewById(R.id.seekBar);
        // These two replies produce the first two recorded commands, [1] and [8]. Later checks
        // count their indices from that point.
        handle.handleNotify(new byte[]{1, 80});
        handle.handleNotify(new byte[]{8, 0, 1, 4, 0, 0});
        assertEquals("[[1], [8]]", sent.toString());

        // stopped: a mode only waits for the start, and the level bar stays within 0..max
        tapMode(ring, 3);
        screen.findViewById(R.id.tvJianruo).performClick();
        // Dragging twice the bar's width pushes it past its top. After tvZengqiang it still reads
        // 16, so the level holds at its maximum.
        drag(seekBar, 0, 10, seekBar.getWidth() * 2, 0);
        screen.findViewById(R.id.tvZengqiang).performClick();
        assertEquals(16, seekBar.getSelectProgress());
        tapMode(ring, 0);
        // Index 2 is the first command after the two opening ones, so the mode tap, the level
        // presses and the drag sent nothing while stopped. Only the centre tap sends anything, and
        // the command carries the tapped mode 3.
        assertEquals("[5, 3, 20]", sent.get(2));

        // Only after this reply does the ring count as running. From then on each action is sent
        // at once, as the subList from index 3 shows.
        handle.handleNotify(new byte[]{5, 0});
        assertTrue(ring.getIsRunning());
        tapMode(ring, 5);
        screen.findViewById(R.id.tvJianruo).performClick();
        tapMode(ring, 0);
        assertEquals("[[3, 5], [4, 19], [6]]", sent.subList(3, sent.size()).toString());
    }

    @Test
    public void timerWheelChoosesTheMinutesOfTheDelayedStart() {
        ShakeDeviceHandle handle = new ShakeDeviceHandle(MAC);
        DeviceShakeActivity screen = shakeScreen(handle);
        handle.handleNotify(new byte[]{1, 80});
        handle.handleNotify(new byte[]{8, 0, 1, 4, 0, 0});

        screen.findViewById(R.id.btStopDelay).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        MyWheelView wheel = dialog.findViewById(R.id.myWheelView);
        assertEquals(1, wheel.getSelection());
        // One wheel row is 40 dp, turned into pixels by the screen density. The drag moves the
        // wheel up by two rows.
        float row = 40 * screen.getResources().getDisplayMetrics().density;
        drag(wheel, 10, 100, 0, -2 * row);
        dialog.findViewById(R.id.btFinish).performClick();
        assertEquals("停止倒计时：20:00", ((TextView) screen.findViewById(R.id.tvTime)).getText().toString());

        tapMode(screen.findViewById(R.id.controller_view), 0);
        // With a delay chosen, the centre tap sends [7, 20] in place of the start command. The 20
        // matches the 20:00 shown.
        assertEquals("[7, 20]", sent.get(2));
        handle.handleNotify(new byte[]{7, 0});
        // The start command follows the device's reply to command 7. Its last two bytes, 1 and 4,
        // match the third and fourth bytes of the state reply.
        assertEquals("[5, 1, 4]", sent.get(3));
    }

    @Test
    public void stateReplyRestoresModeLevelAndRemainingTime() {
        ShakeDeviceHandle handle = new ShakeDeviceHandle(MAC);
        DeviceShakeActivity screen = shakeScreen(handle);
        handle.handleNotify(new byte[]{1, 80});
        // running, mode 6, level 9, 0x04B1 = 1201 half-seconds left
        handle.handleNotify(new byte[]{8, 1, 6, 9, 0x04, (byte) 0xB1});
        ControllerView ring = screen.findViewById(R.id.controller_view);
        assertTrue(ring.getIsRunning());
        // The raw level 9 shows as 5 on the bar.
        assertEquals(5, ((NumTipSeekBar) screen.findViewById(R.id.seekBar)).getSelectProgress());
        // 1201 half-seconds is 600.5 seconds, shown as 10:00.
        assertEquals("停止倒计时：10:00", ((TextView) screen.findViewById(R.id.tvTime)).getText().toString());
        // the restored mode is the selected slice: tapping it again sends nothing, the next one does
        tapMode(ring, 6);
        tapMode(ring, 7);
        // Tapping slice 6 adds nothing to the list, so the restored mode counts as already
        // selected.
        assertEquals("[[1], [8], [3, 7]]", sent.toString());

        String emsMac = "A2:00:00:00:00:21";
        ELCDeviceHandle elc = new ELCDeviceHandle(emsMac);
        BleConnDevice.getInstance().addConnDevice(recordingLink(emsMac, elc, sent), 2);
        DeviceElcActivity ems = Robolectric.buildActivity(DeviceElcActivity.class,
                new Intent().putExtra("macAddress", emsMac).putExtra("isConn", true)).setup().get();
        elc.handleNotify(new byte[]{1, 60});
        elc.handleNotify(new byte[]{8, 1, 2, 7, 0x02, 0x58});
        // 0x0258 is 600, and as half-seconds that is 300 seconds, shown as 05:00. Here the level
        // shows unchanged as 7, and the off button shows the close text because the device is
        // running.
        assertEquals("停止倒计时：05:00", ((TextView) ems.findViewById(R.id.tvTips)).getText().toString());
        assertEquals("7", ((TextView) ems.findViewById(R.id.tvLevel)).getText().toString());
        assertEquals(ems.getString(R.string.close), ((TextView) ems.findViewById(R.id.btTurnOff)).getText().toString());
    }

    @Test
    public void aRuleStartsOnlyFromItsTimeOnARepeatDay() throws Exception {
        TestSupport.signIn("13900000021");
        // The hour and weekday are read from the clock at run time, so the rules are placed
        // relative to now.
        int hour = Integer.parseInt(DateUtils.getStringDate("HH"));
        String today = "[" + DateUtils.getDateChinaWeekInt() + "]";
        // Modulo 7 plus one always gives a different weekday in 1..7: for example 7 becomes 1 and
        // 3 becomes 4.
        String otherDays = "[" + (DateUtils.getDateChinaWeekInt() % 7 + 1) + "]";
        addRule(MAC, "当前", hour, 0, today);
        addRule(MAC, "稍后", hour + 1, 0, today);
        addRule(MAC, "改天", 0, 0, otherDays);
        BleConnDevice.getInstance().addConnDevice(recordingLink(MAC, new ShakeDeviceHandle(MAC), sent), 3);
        RuleListActivity rules = Robolectric.buildActivity(RuleListActivity.class,
                new Intent().putExtra("macAddress", MAC)).setup().get();
        ListView list = rules.findViewById(R.id.deviceListView);
        // The rows come from the server asynchronously, so the test waits until all three are laid
        // out.
        waitFor(() -> list.getChildCount() == 3);

        for (int i = 2; i >= 0; i--) {
            // Clearing toasts first means the check below sees only the toast from this click.
            ShadowToast.reset();
            list.getChildAt(i).findViewById(R.id.tvSwitch).performClick();
            // Runs the main-looper tasks that are due now, so the click's result, a toast or a
            // send, happens before the check.
            idleFor(0);
            // Rows 2 and 1 are each refused with the not_rule toast. Row 0 gets no toast check,
            // because it is the one expected to send.
            if (i > 0)
                assertEquals(rules.getString(R.string.not_rule), ShadowToast.getTextOfLatestToast());
        }
        // Only one switch sends. The 30 in [7, 30] matches the workHours of 30 saved by addRule.
        assertEquals("[[8], [7, 30]]", sent.toString());
    }

    /** A rule saved by the app's rule module, as another phone of the account would. */
    static void addRule(String mac, String name, int hour, int minute, String days) throws Exception {
        // The JSON is built by joining strings, so name and days are inserted exactly as given.
        // workHours, vibrationMode and gearVibration are the same for every rule.
        String json = "{\"macAddress\":\"" + mac + "\",\"ruleName\":\"" + name + "\",\"hour\":" + hour + ",\"minute\":" + minute
                + ",\"repetition\":\"" + days + "\",\"workHours\":30,\"vibrationMode\":2,\"gearVibration\":5}";
        // execute() runs the call on the calling thread, so the rule is saved before the test goes
        // on.
        NetHelper.getInstance().getNetModule(RuleListModule.class)
                .addRule(RequestBody.create(MediaType.parse("application/json"), json)).execute();
    }
}
