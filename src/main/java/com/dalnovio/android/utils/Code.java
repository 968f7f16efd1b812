/*
 * Makes a picture captcha with one shared instance. createBitmap picks four new random characters
 * into the code field and draws them on a 200x80 white bitmap, then draws four random lines over
 * them. getCode returns the text of the last bitmap drawn, so a check must use the bitmap that is
 * currently shown. Before the first createBitmap, getCode returns null.
 */
package com.dalnovio.android.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * The picture captcha: each createBitmap() draws new random text, which getCode() returns.
 */
public class Code {
    /**
     * 54 characters; 0, 1, i, l, o, I, L and O are left out.
     */
    private static final char[] CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKMNPQRSTUVWXYZ".toCharArray();
    private static final int WIDTH = 200;
    private static final int HEIGHT = 80;
    private static final int LENGTH = 4;
    /**
     * Created on the first getInstance call; every caller shares it and its last code.
     */
    private static Code instance;
    private final Random random = new Random();
    private String code;

    public static Code getInstance() {
        if (instance == null) {
            instance = new Code();
        }
        return instance;
    }

    public Bitmap createBitmap() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < LENGTH; i++) {
            // nextInt(CHARS.length) gives 0 to 53, always a valid index.
            builder.append(CHARS[random.nextInt(CHARS.length)]);
        }
        code = builder.toString();
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 80 × 0.6 gives 48-pixel text.
        paint.setTextSize(HEIGHT * 0.6f);
        for (int i = 0; i < LENGTH; i++) {
            // Each channel stays in 0 to 149, which keeps every character dark against the white
            // background.
            paint.setColor(Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
            // The x position uses integer math, 15 + i × 170 / 4, which gives 15, 57, 100 and 142
            // for i = 0 to 3; the baseline is at 80 × 0.7 = 56.
            canvas.drawText(String.valueOf(code.charAt(i)), 15 + i * (WIDTH - 30) / LENGTH, HEIGHT * 0.7f, paint);
        }
        // Four noise lines in any colour, with both ends anywhere inside the bitmap.
        for (int i = 0; i < 4; i++) {
            paint.setColor(Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    /**
     * Replaced on every createBitmap call.
     */
    public String getCode() {
        return code;
    }
}
