/*
 * Drives app start-up under Robolectric and checks where it leads. The splash screen finishes at
 * once and hands off to the SMS login screen for a new user, or to the main screen when a token is
 * saved. The login button's checks are exercised through the toasts they raise. The first two
 * tests share launch, which runs the splash through its lifecycle and returns the intent it
 * started.
 */
package com.dalnovio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

import com.dalnovio.android.utils.AndroidUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Intent launch() {
        // setup runs create, start and resume, so any routing the splash does in those callbacks
        // has already happened when get returns.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A finishing splash is the sign that it has already routed away, so the next started
        // activity read below is its hand-off.
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void newUserLandsOnLoginScreen() {
        Intent next = launch();
        assertEquals(SMSLoginActivity.class.getName(), next.getComponent().getClassName());
        // Start-up must have registered with the push library; a null id would end this line with
        // an exception instead of a failed assertion.
        assertFalse(JPushInterface.getRegistrationID(RuntimeEnvironment.getApplication()).isEmpty());

        SMSLoginActivity login = Robolectric.buildActivity(SMSLoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.etPhone).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.etCheckCode).getVisibility());
    }

    @Test
    public void savedTokenOpensMainScreen() {
        // Only builds the controller and does not run the lifecycle, so the splash has not routed
        // yet; the token must be written before launch reads it.
        Robolectric.buildActivity(SplashActivity.class); // MyApplication is up
        // A saved token is what changes launch's target from the login screen to MainActivity.
        AndroidUtil.putString("token", "t-1");
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void loginChecksPhoneLengthThenCode() {
        SMSLoginActivity login = Robolectric.buildActivity(SMSLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etPhone)).setText("1381234567");
        login.findViewById(R.id.btDoSMSLogin).performClick();
        // The toast is shown through the main looper, so it is idled before the latest toast is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.phone_length), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.etPhone)).setText("13812345678");
        login.findViewById(R.id.btDoSMSLogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.set_code_please), ShadowToast.getTextOfLatestToast());
    }
}
