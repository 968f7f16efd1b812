/*
 * Drives the sign-in screens end to end under Robolectric against the backend started by
 * TestSupport.server(): SMS-code login, e-mail login of an account with no phone followed by
 * binding one, and password reset by an e-mailed code. Each test types into fields and clicks
 * buttons, then polls with waitFor until a toast or a started activity shows up, because the
 * requests finish asynchronously. Outcomes are checked in three places: the activity launched
 * next, the values stored in shared preferences, and the per-path query maps the server recorded.
 */
package com.dalnovio.android;

import static com.dalnovio.android.TestSupport.call;
import static com.dalnovio.android.TestSupport.server;
import static com.dalnovio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dalnovio.android.utils.AndroidUtil;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * Replaces the field's whole text; the cast fails if the id is not an EditText.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void waitForToast(Activity a, int resId) {
        // The expected text is resolved once from the resource, then compared with only the most
        // recent toast on each poll, so an older matching toast does not count.
        String text = a.getString(resId);
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The URL query of the last call to the path; passwords go in the body, out of it. */
    static Map<String, String> lastQuery(String path) {
        // Calls are recorded in order, so the last entry is the latest request; an empty list
        // makes get(-1) throw.
        List<Map<String, String>> calls = server().calls(path);
        return calls.get(calls.size() - 1);
    }

    private static String nextStarted(Activity a) {
        // Peeks without consuming, so the intent stays queued for a later getNextStartedActivity;
        // null means nothing has been started yet.
        Intent next = shadowOf(a).peekNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void smsCodeLoginCreatesTheAccountAndOpensMain() {
        // Starts the backend before the screen is built.
        server();
        SMSLoginActivity login = Robolectric.buildActivity(SMSLoginActivity.class).setup().get();
        type(login, R.id.etPhone, "13900000011");
        login.findViewById(R.id.btGetLoginSMS).performClick();
        // Waiting for the sent-code toast ensures the server has issued a code before lastCode
        // reads it.
        waitForToast(login, R.string.code_sended);

        // The code is taken from the server's record for that phone, as a user would copy it from
        // the SMS.
        type(login, R.id.etCheckCode, server().lastCode("13900000011"));
        login.findViewById(R.id.btDoSMSLogin).performClick();
        waitFor(() -> nextStarted(login) != null);
        assertEquals(MainActivity.class.getName(), nextStarted(login));
        // A new account is created by the login, so a token, the phone and an avatar must all be
        // saved in preferences.
        assertFalse(AndroidUtil.getSPString("token").isEmpty());
        assertEquals("13900000011", AndroidUtil.getSPString("phone"));
        assertFalse(AndroidUtil.getSPString("avatar").isEmpty());
    }

    @Test
    public void emailAccountWithoutPhoneBindsOneThenOpensMain() {
        server();
        SMSLoginActivity login = Robolectric.buildActivity(SMSLoginActivity.class).setup().get();
        // Switches the screen from SMS login to the e-mail form.
        login.findViewById(R.id.tvRight).performClick();
        type(login, R.id.etEmail, "new.user@example.com");
        type(login, R.id.etPwd, "secret12");
        login.findViewById(R.id.btDoEmailLogin).performClick();
        waitFor(() -> nextStarted(login) != null);
        // Consumes the queued intent so its extras can be passed on to build the phone-binding
        // screen.
        Intent bind = shadowOf(login).getNextStartedActivity();
        assertEquals(WXUpdatePhoneActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals("new.user@example.com", bind.getStringExtra("email"));
        assertEquals("new.user@example.com", lastQuery("app_user_client/do_email_register_or_login").get("email"));
        // The password must travel only in the request body, so the recorded query must not
        // contain it.
        assertFalse(lastQuery("app_user_client/do_email_register_or_login").containsKey("password"));

        WXUpdatePhoneActivity update = Robolectric.buildActivity(WXUpdatePhoneActivity.class, bind).setup().get();
        type(update, R.id.etPhone, "13900000012");
        update.findViewById(R.id.btGetSMS).performClick();
        waitForToast(update, R.string.code_sended);
        type(update, R.id.etCheckCode, server().lastCode("13900000012"));
        update.findViewById(R.id.btDoUpdatePhone).performClick();
        waitFor(() -> nextStarted(update) != null);
        assertEquals(MainActivity.class.getName(), nextStarted(update));
        assertEquals("13900000012", AndroidUtil.getSPString("phone"));

        // the account now logs in by e-mail with a token, and a wrong password gets the server's msg
        assertEquals(0, call("POST", "app_user_client/do_email_register_or_login", "email", "new.user@example.com", "password", "secret12").get("code").getAsInt());
        // A fresh login screen checks the failure path: a wrong password must show the server's
        // message text as the toast.
        SMSLoginActivity again = Robolectric.buildActivity(SMSLoginActivity.class).setup().get();
        type(again, R.id.etEmail, "new.user@example.com");
        type(again, R.id.etPwd, "wrong-one");
        again.findViewById(R.id.btDoEmailLogin).performClick();
        waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void resetPasswordByEmailCode() {
        server();
        // Registers the account with its old password directly through the API before the screen
        // opens.
        call("POST", "app_user_client/do_email_register_or_login", "email", "forgot@example.com", "password", "oldpass1");
        ResetPwdActivity reset = Robolectric.buildActivity(ResetPwdActivity.class).setup().get();
        // A malformed address is rejected locally with the input_email prompt before any code is
        // sent.
        type(reset, R.id.etEmail, "a@b.c");
        reset.findViewById(R.id.btGetEmailCode).performClick();
        waitForToast(reset, R.string.input_email);

        type(reset, R.id.etEmail, "forgot@example.com");
        reset.findViewById(R.id.btGetEmailCode).performClick();
        waitForToast(reset, R.string.Captcha_email_sent);
        // Validation order: a too-short password is reported first, then a missing code, before
        // any reset request goes out.
        type(reset, R.id.etNewPwd, "short");
        reset.findViewById(R.id.btDoResetPwd).performClick();
        waitForToast(reset, R.string.Password_length_required);
        type(reset, R.id.etNewPwd, "newpass1");
        reset.findViewById(R.id.btDoResetPwd).performClick();
        waitForToast(reset, R.string.set_code_please);

        type(reset, R.id.etCheckCode, server().lastCode("forgot@example.com"));
        reset.findViewById(R.id.btDoResetPwd).performClick();
        // The screen finishes itself once the reset succeeds.
        waitFor(reset::isFinishing);
        // As with login, the new password must stay out of the query string.
        assertFalse(lastQuery("app_user_client/do_reset_pwd").containsKey("newPassword"));
        assertEquals(0, call("POST", "app_user_client/do_email_register_or_login", "email", "forgot@example.com", "password", "newpass1").get("code").getAsInt());
        // After the reset the old password must be refused, shown by a non-zero code.
        assertNotEquals(0, call("POST", "app_user_client/do_email_register_or_login", "email", "forgot@example.com", "password", "oldpass1").get("code").getAsInt());
    }
}
