/*
 * Every helper uses myApplication, so it must be assigned before any call. The preference helpers
 * read the one default preferences file with fixed defaults and write through synchronous commits.
 * The Glide helpers bind each request to an Activity or Fragment, so the load follows that owner's
 * lifecycle.
 */
package com.dalnovio.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.dalnovio.android.MyApplication;
import com.dalnovio.android.R;

/**
 * The app's one preferences file, its network state and Glide image loading.
 */
public class AndroidUtil {
    /**
     * Shared by every method below, none of which checks it for null.
     */
    public static MyApplication myApplication;

    // 获取默认SharedPreferences
    public static SharedPreferences getSharedPreferences() {
        // Every get and put here uses this one file, so keys such as token, avatar, nickName and
        // phone that other screens read share one namespace.
        return PreferenceManager.getDefaultSharedPreferences(myApplication);
    }

    /**
     * An absent key reads "", never null.
     */
    public static String getSPString(String key) {
        return getSharedPreferences().getString(key, "");
    }

    public static int getSPInt(String key) {
        // An absent key reads 0, which cannot be told apart from a stored 0; the long and boolean
        // readers below behave the same way with 0 and false.
        return getSharedPreferences().getInt(key, 0);
    }

    public static long getSPLong(String key) {
        return getSharedPreferences().getLong(key, 0);
    }

    public static boolean getSPBoolean(String key) {
        return getSharedPreferences().getBoolean(key, false);
    }

    /**
     * A null value removes the key.
     */
    public static void putString(String key, String value) {
        // commit writes to disk before returning on the calling thread, and its success result is
        // discarded; the other put methods do the same.
        getSharedPreferences().edit().putString(key, value).commit();
    }

    public static void putInt(String key, int value) {
        getSharedPreferences().edit().putInt(key, value).commit();
    }

    public static void putLong(String key, long value) {
        getSharedPreferences().edit().putLong(key, value).commit();
    }

    public static void putBoolean(String key, boolean value) {
        getSharedPreferences().edit().putBoolean(key, value).commit();
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) myApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, so the method returns false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void setImageView(Activity activity, ImageView imageView, String url) {
        // Glide.with(activity) ties the request to the activity, so it pauses and clears with it.
        Glide.with(activity).load(url).into(imageView);
    }

    public static void setImageView(Activity activity, ImageView imageView, String url, int width, int height) {
        // override fixes the decoded size in pixels rather than using the view's size.
        Glide.with(activity).load(url).override(width, height).into(imageView);
    }

    public static void setImageView(Fragment fragment, ImageView imageView, String url, int width, int height) {
        Glide.with(fragment).load(url).override(width, height).into(imageView);
    }

    public static void setImageViewCircle(Fragment fragment, ImageView imageView, String url, int width, int height) {
        // Crops to a circle but sets no placeholder, unlike the avatar helpers.
        Glide.with(fragment).load(url).apply(RequestOptions.circleCropTransform()).override(width, height).into(imageView);
    }

    public static void setAvatarImageViewCircle(Activity activity, ImageView imageView, String url, int width, int height) {
        // Both avatar overloads go through avatar(), so an activity and a fragment show the same
        // default image.
        avatar(Glide.with(activity).load(url), width, height).into(imageView);
    }

    public static void setAvatarImageViewCircle(Fragment fragment, ImageView imageView, String url, int width, int height) {
        avatar(Glide.with(fragment).load(url), width, height).into(imageView);
    }

    /**
     * The default avatar stands in while the URL loads and when it is empty or fails.
     */
    private static RequestBuilder<?> avatar(RequestBuilder<?> builder, int width, int height) {
        // The placeholder shows while loading, error applies when the load fails, and fallback
        // applies when the url is null.
        return builder.apply(RequestOptions.circleCropTransform())
                .placeholder(R.mipmap.default_avatar).error(R.mipmap.default_avatar).fallback(R.mipmap.default_avatar)
                .override(width, height);
    }
}
