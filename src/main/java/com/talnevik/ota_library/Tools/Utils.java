/*
 * Static conversions between bytes, ints and hex text. Multi-byte values are read and written most
 * significant byte first.
 */
package com.talnevik.ota_library.Tools;

/**
 * Byte and hex conversions; multi-byte numbers are big-endian.
 */
public class Utils {
    /**
     * "01 A0 FF"; an empty string for null.
     */
    public static String byteArray2String(byte[] data) {
        if (data == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0)
                sb.append(' ');
            // A negative byte is boxed as Byte, and %X prints a Byte as its unsigned two digits,
            // so (byte) 0xA0 gives A0, not a sign-extended value.
            sb.append(String.format("%02X", data[i]));
        }
        return sb.toString();
    }

    /**
     * "01a0ff" gives {0x01, 0xA0, 0xFF}.
     */
    public static byte[] hexStringToByteArray(String s) {
        // An odd-length string drops its last digit, and a pair that is not hex throws
        // NumberFormatException.
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return data;
    }

    public static int byte2int(byte b) {
        return b & 0xFF;
    }

    public static int byteArrayToInt(byte[] data) {
        int value = 0;
        for (byte b : data)
            value = (value << 8) | (b & 0xFF);
        return value;
    }

    public static byte[] int2Byte(int value, int length) {
        byte[] data = new byte[length];
        // Fills from the last byte backwards: int2Byte(258, 2) gives {0x01, 0x02}, and bytes above
        // length are dropped.
        for (int i = length - 1; i >= 0; i--) {
            data[i] = (byte) value;
            value >>= 8;
        }
        return data;
    }

    /**
     * value as hex with digits digits, zero-padded: (26, 4) gives "001a".
     */
    public static String decToHex(int value, int digits) {
        // A wider value is not cut: (0x12345, 4) gives "12345".
        return String.format("%0" + digits + "x", value);
    }

    public static void printTalnevikStackTrace(String tag) {
        Log.d(tag, android.util.Log.getStackTraceString(new Throwable()));
    }
}
