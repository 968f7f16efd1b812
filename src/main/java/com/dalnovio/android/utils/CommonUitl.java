package com.dalnovio.android.utils;

public class CommonUitl {

    /**
     * True for null, "" and blank text.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Pads a number to two digits: 3 gives "03".
     */
    public static String one2Two(int number) {
        return number < 10 ? "0" + number : String.valueOf(number);
    }
}
