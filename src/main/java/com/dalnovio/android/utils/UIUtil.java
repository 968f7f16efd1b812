/*
 * Static helpers built on two fields the application sets: handler, to which postRunOnMain and the
 * delayed variant hand work, and myApplication, which supplies resources and the toast context.
 * Toasts are created inside a posted task rather than on the calling thread.
 */
package com.dalnovio.android.utils;

import android.os.Handler;
import android.widget.Toast;

import com.dalnovio.android.MyApplication;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Main-thread posting, toasts, screen sizes and pinyin initials.
 */
public class UIUtil {
    /**
     * All methods but toPinYin use one of these two fields, so they must be assigned before those
     * calls.
     */
    public static Handler handler;
    public static MyApplication myApplication;
    private static int screenWidth;

    public static int getScreenWidth() {
        // 0 means not read yet; after the first read the cached width is returned without asking
        // the display again.
        if (screenWidth == 0) {
            screenWidth = myApplication.getResources().getDisplayMetrics().widthPixels;
        }
        return screenWidth;
    }

    public static int dip2px(float dp) {
        // Adding 0.5 before the cast rounds to nearest: 10 dp at density 2.75 is 27.5 + 0.5,
        // giving 28 px.
        return (int) (dp * myApplication.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(float px) {
        // 28 px at density 2.75 is 10.18 + 0.5, giving 10 dp.
        return (int) (px / myApplication.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void showToast(final int resId) {
        showToast(myApplication.getString(resId));
    }

    public static void showToast(final String text) {
        show(text, Toast.LENGTH_LONG);
    }

    public static void showToastShort(final String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    private static void show(final String text, final int duration) {
        // A null text is dropped quietly instead of reaching Toast.
        if (text == null) {
            return;
        }
        postRunOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(myApplication, text, duration).show();
            }
        });
    }

    public static void postRunOnMain(Runnable runnable) {
        handler.post(runnable);
    }

    public static void postRunDelayOnMain(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * The upper-case first letter of the first character's pinyin (or of a Latin letter), ' ' when
     * there is none.
     */
    public static char toPinYin(String text) {
        if (text == null || text.trim().isEmpty()) {
            return ' ';
        }
        char first = text.trim().charAt(0);
        // pinyin4j returns null for characters that are not Chinese, so Latin letters go through
        // unchanged; for a Chinese character the first reading, such as "zhang1", supplies its
        // first letter.
        String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(first);
        if (pinyins != null && pinyins.length > 0) {
            first = pinyins[0].charAt(0);
        }
        first = Character.toUpperCase(first);
        // "张三" gives 'Z', "apple" gives 'A', and "1st" gives ' ' since digits fall outside A to Z.
        return first >= 'A' && first <= 'Z' ? first : ' ';
    }
}
