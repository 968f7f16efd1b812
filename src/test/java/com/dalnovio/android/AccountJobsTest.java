/*
 * Drives the account security screens in Robolectric against the server that TestSupport exposes.
 * Each test checks the UI (toasts, started screens, finishing) and then the saved preferences and
 * the server's account record. Small helpers type into fields, read text, tap a view, wait for a
 * toast or a started screen, and open a started Intent as its target class. Each test signs in
 * with its own phone number, so accounts do not clash between tests. Verification codes are taken
 * from the server's last code for a phone or address.
 */
package com.dalnovio.android;

import static com.dalnovio.android.TestSupport.call;
import static com.dalnovio.android.TestSupport.server;
import static com.dalnovio.android.TestSupport.signIn;
import static com.dalnovio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.Code;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The account and security jobs through their screens on the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Works for any TextView, including EditText fields and labels.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void tapAndWaitForToast(Activity a, int viewId, int toastRes) {
        tapAndWaitForToast(a, a.findViewById(viewId), toastRes);
    }

    /**
     * The toast record is reset first, so an earlier toast with the same text cannot end the wait.
     * The expected text comes from the activity's resources, so it matches the screen's locale.
     */
    static void tapAndWaitForToast(Activity a, View view, int toastRes) {
        ShadowToast.reset();
        view.performClick();
        String expected = a.getString(toastRes);
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    static Intent tapAndWaitForNext(Activity a, int viewId) {
        a.findViewById(viewId).performClick();
        // peek leaves the Intent queued, so the following get can take and return it; the wait
        // covers screens started some time after the click.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Fails at once when the Intent names another screen, before Robolectric builds anything.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the screen is ready for
        // clicks.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The account as the server holds it, read from a fresh phone login. */
    static JsonObject account(String phone) {
        // Requesting an SMS code first gives the server a code to log in with; datas.wxUserEntity
        // in the login reply is the account record.
        call("GET", "app_user_client/get_login_sms", "phone", phone);
        return call("POST", "app_user_client/do_phone_login", "phone", phone, "code", server().lastCode(phone))
                .getAsJsonObject("datas").getAsJsonObject("wxUserEntity");
    }

    /** Gives the signed-in account a security e-mail on the server and in the saved data. */
    static void bindEmail(String email) {
        call("POST", "app_user_client/sendBindEmailCode", "email", email);
        call("POST", "app_user_client/bindEmail", "email", email, "code", server().lastCode(email));
        // The preference is saved as well as the server record, the same pair the bind and change
        // tests check afterwards.
        AndroidUtil.putString("email", email);
    }

    /** Gets a code on the verification screen and submits it; returns the screen it opens. */
    static Intent verify(ModifySecurityPhoneActivity v, String codeTarget) {
        // The code is read only after the code-sent toast, so by then the server has issued it.
        tapAndWaitForToast(v, R.id.tvGetCode, R.string.code_sended);
        type(v, R.id.editCode, server().lastCode(codeTarget));
        // The caller decides whether the started screen is the right one.
        return tapAndWaitForNext(v, R.id.btVerify);
    }

    @Test
    public void changePasswordAfterVerificationByPhone() {
        signIn("13900000601");
        bindEmail("pw601@example.com");
        DataActivity data = Robolectric.buildActivity(DataActivity.class).setup().get();
        // With both phone and e-mail bound, both secure entries read as modify, not unbound.
        assertEquals(data.getString(R.string.modify), text(data, R.id.tvSecureMobilePhone));
        assertEquals(data.getString(R.string.modify), text(data, R.id.tvSecureMailbox));

        // Changing the password goes through the verification screen first.
        ModifySecurityPhoneActivity v = open(ModifySecurityPhoneActivity.class, tapAndWaitForNext(data, R.id.tvChangePassword));
        Intent next = verify(v, "13900000601");
        ChangePasswordActivity change = open(ChangePasswordActivity.class, next);
        type(change, R.id.editNewPassword, "newpass601");
        type(change, R.id.editAgainPassword, "newpass601");
        // Code's current text is the picture captcha the screen accepts; the length-check test
        // shows one extra character is rejected.
        type(change, R.id.editPictureCaptcha, Code.getInstance().getCode());
        change.findViewById(R.id.btOk).performClick();
        // The screen finishing marks a reset the server accepted.
        waitFor(change::isFinishing);
        // The last recorded query of the reset call must carry no newPassword key.
        assertFalse(LoginJobsTest.lastQuery("app_user_client/do_reset_pwd_with_phone").containsKey("newPassword"));
        // Result code 0 from an e-mail login with the new password shows the server stored it.
        assertEquals(0, call("POST", "app_user_client/do_email_register_or_login", "email", "pw601@example.com", "password", "newpass601").get("code").getAsInt());
    }

    @Test
    public void verificationLeadsToTheScreenOfItsChangeType() {
        signIn("13900000602");
        bindEmail("v602@example.com");
        // Each change type, paired with the class name of the screen verification must open.
        String[][] cases = {{"email", ChangeEmailActivity.class.getName()}, {"phone", ChangePhoneActivity.class.getName()},
                {"password", ChangePasswordActivity.class.getName()}};
        // A fresh verification screen is built for every case, so no channel choice carries over
        // between rounds.
        for (String[] c : cases) {
            ModifySecurityPhoneActivity v = Robolectric.buildActivity(ModifySecurityPhoneActivity.class,
                    new Intent().putExtra("changeType", c[0])).setup().get();
            v.findViewById(R.id.tvChangeType).performClick(); // by the e-mail code this time
            Intent next = verify(v, "v602@example.com");
            assertEquals(c[1], next.getComponent().getClassName());
            // Each round asks for a new code, so the newest code for the address is the one just
            // used, and it is forwarded as the code extra.
            assertEquals(server().lastCode("v602@example.com"), next.getStringExtra("code"));
        }
    }

    @Test
    public void theEmailChannelStaysShownAfterTheAppIsLeftAndResumed() {
        signIn("13900000607");
        bindEmail("ch607@example.com");
        ActivityController<ModifySecurityPhoneActivity> screen = Robolectric.buildActivity(ModifySecurityPhoneActivity.class,
                new Intent().putExtra("changeType", "password")).setup();
        ModifySecurityPhoneActivity v = screen.get();
        v.findViewById(R.id.tvChangeType).performClick();
        // Leaving and resuming the app must not switch the screen back to the phone channel.
        screen.pause().stop().restart().start().resume();
        // The masked address in the field shows the e-mail channel is still selected.
        assertTrue(text(v, R.id.tvPhone).contains("ch***@example.com"));
        assertEquals(ChangePasswordActivity.class.getName(), verify(v, "ch607@example.com").getComponent().getClassName());
    }

    @Test
    public void changePasswordChecksLengthThenRepeatThenCaptcha() {
        // No sign-in: the test only checks the prompts shown for bad input.
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // Five characters fail the length rule before anything else is checked.
        type(change, R.id.editNewPassword, "12345");
        tapAndWaitForToast(change, R.id.btOk, R.string.prompt_psd);
        type(change, R.id.editNewPassword, "123456");
        // A valid length with a repeat that differs gives the mismatch prompt.
        type(change, R.id.editAgainPassword, "123457");
        tapAndWaitForToast(change, R.id.btOk, R.string.two_psd_no);
        type(change, R.id.editAgainPassword, "123456");
        // Matching passwords with one extra captcha character reach the captcha check last.
        type(change, R.id.editPictureCaptcha, Code.getInstance().getCode() + "x");
        tapAndWaitForToast(change, R.id.btOk, R.string.input_correct_pic_code);
    }

    @Test
    public void changeSecurityEmail() {
        signIn("13900000603");
        bindEmail("old603@example.com");
        ChangeEmailActivity change = Robolectric.buildActivity(ChangeEmailActivity.class).setup().get();
        type(change, R.id.editEmail, "new603@example.com");
        tapAndWaitForToast(change, R.id.tvGetCode, R.string.code_sended);
        type(change, R.id.editCode, server().lastCode("new603@example.com"));
        change.findViewById(R.id.btSubmit).performClick();
        waitFor(change::isFinishing);
        // Both the saved preference and the server record hold the new address.
        assertEquals("new603@example.com", AndroidUtil.getSPString("email"));
        assertEquals("new603@example.com", account("13900000603").get("email").getAsString());
    }

    @Test
    public void changeSecurityPhoneLogsOutToTheLoginScreen() {
        signIn("13900000604");
        // The table id identifies the same account before and after the phone change.
        int id = account("13900000604").get("tableId").getAsInt();
        ChangePhoneActivity change = Robolectric.buildActivity(ChangePhoneActivity.class).setup().get();
        type(change, R.id.editPhone, "13900000605");
        tapAndWaitForToast(change, R.id.tvGetCode, R.string.code_sended);
        type(change, R.id.editCode, server().lastCode("13900000605"));
        change.findViewById(R.id.btSubmit).performClick();
        waitFor(change::isFinishing);
        // An empty token means the app signed out after the change.
        assertEquals("", AndroidUtil.getSPString("token"));
        // The restart is started through the application, not through the finished screen.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SplashActivity splash = open(SplashActivity.class, restart);
        // With no token, the splash screen sends the user on to SMS login.
        assertEquals(SMSLoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Logging in with the new phone reaches the same account.
        assertEquals(id, account("13900000605").get("tableId").getAsInt());
    }

    @Test
    public void bindAnEmailWithCaptchaThenCode() {
        signIn("13900000606");
        ActivityController<DataActivity> screen = Robolectric.buildActivity(DataActivity.class).setup();
        DataActivity data = screen.get();
        // With no e-mail bound, the mailbox entry reads unbound.
        assertEquals(data.getString(R.string.Unbound), text(data, R.id.tvSecureMailbox));
        BindMailboxActivity bind = open(BindMailboxActivity.class, tapAndWaitForNext(data, R.id.lineSecureMailbox));
        // An address with nothing after the @ fails the format check before the captcha is looked
        // at.
        type(bind, R.id.editEmail, "bind606@");
        tapAndWaitForToast(bind, R.id.btNextStep, R.string.input_correct_email);
        type(bind, R.id.editEmail, "bind606@example.com");
        type(bind, R.id.editPictureCaptcha, "????");
        tapAndWaitForToast(bind, R.id.btNextStep, R.string.input_correct_pic_code);
        // Upper-casing shows the captcha is compared without regard to case.
        type(bind, R.id.editPictureCaptcha, Code.getInstance().getCode().toUpperCase());
        VerifyMailboxActivity verify = open(VerifyMailboxActivity.class, tapAndWaitForNext(bind, R.id.btNextStep));

        tapAndWaitForToast(verify, R.id.tvGetCode, R.string.code_sended);
        String code = server().lastCode("bind606@example.com");
        // a wrong code: the server's message, and nothing is bound
        type(verify, R.id.editCode, code.equals("123456") ? "654321" : "123456");
        ShadowToast.reset();
        verify.findViewById(R.id.btBindEmail).performClick();
        // The toast shows the server's error text unchanged.
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // After the wrong code the screen stays open, and neither the preference nor the server
        // record gains an e-mail.
        assertFalse(verify.isFinishing());
        assertEquals("", AndroidUtil.getSPString("email"));
        assertFalse(account("13900000606").has("email"));
        type(verify, R.id.editCode, code);
        verify.findViewById(R.id.btBindEmail).performClick();
        waitFor(verify::isFinishing);
        assertEquals("bind606@example.com", AndroidUtil.getSPString("email"));
        assertEquals("bind606@example.com", account("13900000606").get("email").getAsString());
        // Pausing and resuming the data screen updates the mailbox label to modify.
        screen.pause().resume();
        assertEquals(data.getString(R.string.modify), text(data, R.id.tvSecureMailbox));
    }
}
