/*
 * Static pass-throughs to android.util.Log, each checking isDebug at the moment of the call.
 */
package com.dalnovio.android.utils;

import android.util.Log;

/**
 * android.util.Log behind one switch; a null message is logged as "null".
 */
public class LogUtil {
    /**
     * Public and mutable: setting it to false silences every method here, error logs with
     * throwables included.
     */
    public static boolean isDebug = true;

    public static void v(String tag, String msg) {
        if (isDebug) Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (isDebug) Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (isDebug) Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (isDebug) Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (isDebug) Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        if (isDebug) Log.e(tag, String.valueOf(msg), t);
    }
}
