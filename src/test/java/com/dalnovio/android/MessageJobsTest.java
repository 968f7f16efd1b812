/*
 * Checks the message list and message detail screens against the backend, using messages that the
 * server creates for sign-in and for each new rule. The tests wait for the list adapter to reach a
 * known count. They then drive the screens by clicks and compare what is shown with what the
 * server reports through call(). Edit mode is entered through tvRightTitle and driven from a popup
 * found through the root view of tvSelectAll. Each way of leaving edit mode is checked with
 * assertOutOfEditMode.
 */
package com.dalnovio.android;

import static com.dalnovio.android.AccountJobsTest.tapAndWaitForToast;
import static com.dalnovio.android.AccountJobsTest.text;
import static com.dalnovio.android.TestSupport.call;
import static com.dalnovio.android.TestSupport.signIn;
import static com.dalnovio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.module.RuleListModule;
import com.dalnovio.android.utils.UIUtil;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The message list and detail on the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    private static View row(MessageActivity list, int position) {
        // Idling the main looper first lets the RecyclerView lay out its rows. Otherwise
        // findViewByPosition may not yet find the row.
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) list.findViewById(R.id.recyclerView)).getLayoutManager().findViewByPosition(position);
    }

    private static int count(MessageActivity list) {
        // Counts the adapter's items, not the laid-out rows, so rows off the screen still count.
        return ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    @Test
    public void readSelectMarkAndDeleteMessages() throws Exception {
        signIn("13900000621"); // a welcome message
        // One welcome message plus 11 rule messages makes 12 in all. The list pages by 10, so that
        // takes two pages.
        for (int i = 0; i < 11; i++) { // each new rule sends a message about its device
            NetHelper.getInstance().getNetModule(RuleListModule.class).addRule(RequestBody.create(MediaType.parse("application/json"),
                    "{\"macAddress\":\"AA:BB:CC:00:06:21\",\"deviceName\":\"QMASS\",\"ruleName\":\"r" + i + "\",\"hour\":8}")).execute();
        }
        // The unread count is passed as a string extra and is shown as given before any server
        // reply.
        MessageActivity list = Robolectric.buildActivity(MessageActivity.class, new Intent().putExtra("unreadCnt", "12")).setup().get();
        waitFor(() -> count(list) == 12); // two pages
        assertEquals("12", text(list, R.id.tvMessageNumb));

        // open the newest: read on the server, and its device's rule list is a tap away
        row(list, 0).performClick();
        // The row click starts the detail screen with an Intent. The test builds that screen
        // itself from the Intent.
        Intent open = shadowOf(list).getNextStartedActivity();
        MessageCenterActivity detail = Robolectric.buildActivity(MessageCenterActivity.class, open).setup().get();
        // Row 0 is the newest message, the one for rule r10.
        waitFor(() -> text(detail, R.id.tvContext).contains("r10"));
        detail.findViewById(R.id.tvContext).performClick();
        Intent rules = shadowOf(detail).getNextStartedActivity();
        assertEquals(RuleListActivity.class.getName(), rules.getComponent().getClassName());
        assertEquals("AA:BB:CC:00:06:21", rules.getStringExtra("macAddress"));
        detail.onBackPressed();
        // Feeding the detail's result back to the list is what makes the list refresh its unread
        // count, from 12 to 11. The opened row then shows in the read colour.
        shadowOf(list).receiveResult(open, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        waitFor(() -> "11".equals(text(list, R.id.tvMessageNumb)));
        assertEquals(list.getColor(R.color.nine_eight_nine), ((TextView) row(list, 0).findViewById(R.id.tvTitle)).getCurrentTextColor());

        // edit mode: the checks, then select all, mark read and delete
        list.findViewById(R.id.tvRightTitle).performClick();
        View popup = list.tvSelectAll.getRootView();
        // Marking read with nothing selected only raises the edit_prompt toast.
        tapAndWaitForToast(list, popup.findViewById(R.id.lineMarkRead), R.string.edit_prompt);
        row(list, 0).performClick();
        tapAndWaitForToast(list, popup.findViewById(R.id.lineMarkRead), R.string.is_not_unRead);
        row(list, 0).performClick();
        popup.findViewById(R.id.lineSelectAll).performClick();
        assertEquals("12", list.tvMsgNumb.getText().toString());
        // After select all, marking read clears the counter and sets the server's unread count to
        // 0.
        popup.findViewById(R.id.lineMarkRead).performClick();
        waitFor(() -> list.findViewById(R.id.tvMessageNumb).getVisibility() == View.GONE);
        assertEquals(0, call("GET", "user/msg/unreadCnt").getAsJsonObject("datas").get("unreadCnt").getAsInt());

        popup.findViewById(R.id.lineDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> count(list) == 0);
        assertTrue(call("GET", "user/msg/list", "pageIndex", "1", "pageSize", "10").getAsJsonArray("datas").isEmpty());
        assertFalse(list.tvSelectAll.isShown());
        assertOutOfEditMode(list);
    }

    /** Pull-to-refresh on, and the list's bottom margin back from the popup's. */
    private static void assertOutOfEditMode(MessageActivity list) {
        assertTrue(list.srlContainer.isEnabled());
        assertEquals(UIUtil.dip2px(10), ((ViewGroup.MarginLayoutParams) list.findViewById(R.id.cardView).getLayoutParams()).bottomMargin);
    }

    @Test
    public void editModeEndsWithItsSelectionByDeletingOrGoingBack() throws Exception {
        signIn("13900000622"); // a welcome message, and one for each rule
        MassagerRulesTest.addRule("AA:BB:CC:00:06:22", "r1", 8, 0, "[1]");
        MassagerRulesTest.addRule("AA:BB:CC:00:06:22", "r2", 8, 0, "[1]");
        MessageActivity list = Robolectric.buildActivity(MessageActivity.class).setup().get();
        waitFor(() -> count(list) == 3);
        // all selected, one let go, the other two deleted: nothing is selected then
        list.findViewById(R.id.tvRightTitle).performClick();
        View popup = list.tvSelectAll.getRootView();
        popup.findViewById(R.id.lineSelectAll).performClick();
        // Clicking a selected row in edit mode deselects it, so 3 selected become 2.
        row(list, 0).performClick();
        assertEquals("2", list.tvMsgNumb.getText().toString());
        popup.findViewById(R.id.lineDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> count(list) == 1);
        // Once the selected rows are deleted, the selection counter hides and the select-all label
        // is reset.
        assertEquals(View.GONE, list.tvMsgNumb.getVisibility());
        assertEquals(list.getString(R.string.Select_all), list.tvSelectAll.getText().toString());
        // the back arrow, then the back key, each ends edit mode
        list.findViewById(R.id.tvOnBack).performClick();
        assertOutOfEditMode(list);
        // Edit mode is entered again, so the back key below has something to end.
        list.findViewById(R.id.tvRightTitle).performClick();
        list.onBackPressed();
        assertOutOfEditMode(list);
    }
}
