package com.dalnovio.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings such as "language". The first caller (MyApplication) gives the context; later
 * arguments are ignored, since an activity calls this before its base context is attached.
 */
public class SpUtil {
    private static SpUtil instance;
    private final SharedPreferences sp;

    private SpUtil(Context context) {
        sp = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static SpUtil getInstance(Context context) {
        if (instance == null) {
            instance = new SpUtil(context);
        }
        return instance;
    }

    public String getString(String key) {
        return sp.getString(key, "");
    }
}
