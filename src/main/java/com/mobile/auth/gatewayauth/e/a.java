/*
 * Holds an application context and a fixed pool of five threads; its overloaded a methods are
 * implemented in the native library loaded by the static block, and the static field a starts as
 * null.
 */
package com.mobile.auth.gatewayauth.e;

import android.content.Context;

import com.mobile.auth.gatewayauth.b_2;
import com.mobile.auth.gatewayauth.model.MonitorStruct;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class a {
    public static native a a(Context context);

    public native void a(String message);

    public native void a(b_2 config, String parserResult);

    public native void a(b_2 config, String parserResult, MonitorStruct struct);

    private static volatile a a = null;
    private Context c = null;
    private ExecutorService b = Executors.newFixedThreadPool(5);

    private a(Context context) {
        this.c = context;
    }

    /**
     * Gives other code access to the private context field c.
     */
    static Context access$13900(a instance) {
        return instance.c;
    }

    static {
        // Runs when the class is first initialized, so the native methods are bound before any
        // call reaches them.
        System.loadLibrary("alicomphonenumberauthsdk-log-online-release_alijtca_plus");
    }
}
