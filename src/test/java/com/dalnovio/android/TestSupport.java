package com.dalnovio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.WechatShareUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.robolectric.util.ReflectionHelpers;

import retrofit2.Retrofit;

import standin.server.BackendStandIn;

/**
 * What the app's tests share: the backend stand-in on the port the pom gives the app
 * (dalnovio.baseUrl), a wait that runs the main looper while replies arrive, and a signed-in user.
 */
public final class TestSupport {
    private static BackendStandIn server;

    public static synchronized BackendStandIn server() {
        if (server == null) {
            try {
                server = BackendStandIn.start(URI.create(System.getProperty("dalnovio.baseUrl")).getPort());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /**
     * Runs the main looper until done holds, for at most ten seconds.
     */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Runs the main looper until no call to the backend is in flight and each reply has reached its
     * callback, and what those callbacks asked has come back too: a test ends with this, so that no
     * reply runs in a later test.
     */
    public static void waitForReplies() {
        Retrofit retrofit = ReflectionHelpers.getField(NetHelper.getInstance(), "retrofit");
        if (retrofit == null) {
            return;
        }
        Dispatcher calls = ((OkHttpClient) retrofit.callFactory()).dispatcher();
        waitFor(() -> {
            if (calls.runningCallsCount() + calls.queuedCallsCount() > 0) {
                return false;
            }
            // a reply posts its callback before its call counts as finished
            shadowOf(Looper.getMainLooper()).idle();
            return calls.runningCallsCount() + calls.queuedCallsCount() == 0;
        });
    }

    /**
     * Runs steps while the stand-in holds its replies (it answers each call under its store's
     * lock): what the app asks meanwhile is answered once the steps end.
     */
    public static void holdingReplies(Runnable steps) {
        synchronized (ReflectionHelpers.getField(server(), "store")) {
            steps.run();
        }
    }

    /**
     * Taps WeChat, Moments and QQ in a share dialog: each starts its share screen with the picture
     * that was just saved.
     */
    public static void assertSharesTheSavedPicture(Activity a, View dialog) {
        File saved = new File(WechatShareUtil.fileName);
        assertTrue(saved.length() > 0);
        int[] buttons = {R.id.btShareFriends, R.id.btShareWechatMoments, R.id.btQQ};
        String[] targets = {"com.tencent.mm.ui.tools.ShareImgUI", "com.tencent.mm.ui.tools.ShareToTimeLineUI",
                "com.tencent.mobileqq.activity.JumpActivity"};
        for (int i = 0; i < buttons.length; i++) {
            dialog.findViewById(buttons[i]).performClick();
            Intent share = shadowOf(a).getNextStartedActivity();
            assertEquals(targets[i], share.getComponent().getClassName());
            ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            assertTrue(files.get(0).getPath().endsWith("/" + saved.getName()));
        }
    }

    /**
     * Signs the phone in on the stand-in (a new phone gets an account) and saves token and phone as
     * the login screen does.
     */
    public static String signIn(String phone) {
        call("GET", "app_user_client/get_login_sms", "phone", phone);
        String token = call("POST", "app_user_client/do_phone_login", "phone", phone, "code", server().lastCode(phone))
                .getAsJsonObject("datas").getAsJsonObject("wxUserEntity").get("token").getAsString();
        AndroidUtil.getSharedPreferences().edit().putString("token", token).putString("phone", phone).commit();
        return token;
    }

    /**
     * Calls the stand-in as the app does, with the saved token, and returns its reply.
     */
    public static JsonObject call(String method, String path, String... params) {
        try {
            String token = AndroidUtil.getSPString("token");
            StringBuilder url = new StringBuilder(server().baseUrl() + "app/" + path + "?token=" + token);
            for (int i = 0; i < params.length; i += 2) {
                url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("token", token);
            try (InputStream in = c.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
