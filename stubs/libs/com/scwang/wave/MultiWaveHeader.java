// Stand-in for MultiWaveHeader (com.scwang.wave), the wave header view of the QEMS screen, which
// no registry here serves: a plain view drawing its waves, with only the members the app calls.
package com.scwang.wave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Waves given as "offsetX,offsetY,scaleX,scaleY,velocity" tokens, one per wave, separated by
 * whitespace. While started, each wave moves by its velocity times the header's velocity.
 */
public class MultiWaveHeader extends View {
    private final List<float[]> waves = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float velocity = 1f;
    private boolean running;
    private long lastTime;
    private float shift;

    public MultiWaveHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x55FFFFFF);
    }

    public void setWaves(String spec) {
        waves.clear();
        for (String token : spec.trim().split("\\s+")) {
            String[] v = token.split(",");
            waves.add(new float[]{Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]),
                    Float.parseFloat(v[3]), Float.parseFloat(v[4])});
        }
        invalidate();
    }

    public void setVelocity(float velocity) {
        this.velocity = velocity;
    }

    public void start() {
        running = true;
        lastTime = System.currentTimeMillis();
        invalidate();
    }

    public void stop() {
        running = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = System.currentTimeMillis();
        if (running) {
            shift += (now - lastTime) / 1000f * velocity;
            lastTime = now;
        }
        int w = getWidth(), h = getHeight();
        for (float[] wave : waves) {
            float length = w * wave[2], amplitude = h / 8f * wave[3], base = h * 0.75f + wave[1];
            path.reset();
            path.moveTo(0, h);
            for (int x = 0; x <= w; x += 8) {
                double phase = (x + wave[0] + shift * wave[4]) / Math.max(1f, length) * 2 * Math.PI;
                path.lineTo(x, base + (float) Math.sin(phase) * amplitude);
            }
            path.lineTo(w, h);
            path.close();
            canvas.drawPath(path, paint);
        }
        if (running) {
            postInvalidateDelayed(16);
        }
    }
}
