/*
 * A horizontal seek bar drawn from scratch: thumbX maps a progress value to a pixel between the
 * padded ends, and onTouchEvent inverts the same mapping, so drawing and touching agree. All
 * changes go through setSelectProgress, which clamps and redraws and notifies only when asked.
 * Only the constructor with an attribute set exists, so the view is built from a layout.
 */
package com.dalnovio.android.view.seekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalnovio.android.R;

/**
 * A seek bar from 0 to maxProgress (the layout's attribute) with the current value shown above
 * its thumb. Every value set is kept in range. A drag, or setSelectProgress(p, true), reports
 * the new value to the listener; setSelectProgress(p) does not.
 */
public class NumTipSeekBar extends View {
    private final int maxProgress;
    private int selectProgress;
    private OnProgressChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Read once when the view is built; it scales the thumb radius and the track width.
     */
    private final float density = getResources().getDisplayMetrics().density;

    public NumTipSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumTipSeekBar);
        // 100 when the layout leaves maxProgress out; it is fixed for the view's life.
        maxProgress = a.getInt(R.styleable.NumTipSeekBar_maxProgress, 100);
        a.recycle();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public interface OnProgressChangeListener {
        void onChange(int progress, int maxProgress);
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    public int getSelectProgress() {
        return selectProgress;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setSelectProgress(int progress) {
        setSelectProgress(progress, false);
    }

    public void setSelectProgress(int progress, boolean notify) {
        // With maxProgress 100, -5 becomes 0 and 150 becomes 100.
        selectProgress = Math.max(0, Math.min(progress, maxProgress));
        invalidate();
        if (notify && listener != null) {
            listener.onChange(selectProgress, maxProgress);
        }
    }

    private float radius() {
        return 8 * density;
    }

    private float thumbX(int progress) {
        // The thumb's centre stops one radius in from each padded edge so the circle never clips.
        float left = getPaddingLeft() + radius(), right = getWidth() - getPaddingRight() - radius();
        // Example: width 300, no padding, density 2 gives radius 16, ends 16 and 284, and progress
        // 50 of 100 lands at 16 + 268 * 0.5 = 150. Math.max keeps a maxProgress of 0 from dividing
        // by zero.
        return left + (right - left) * progress / Math.max(1, maxProgress);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Track at two thirds of the height, leaving the upper part for the number drawn two radii
        // above the thumb.
        float y = getHeight() * 2 / 3f, x = thumbX(selectProgress);
        paint.setStrokeWidth(4 * density);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(thumbX(0), y, thumbX(maxProgress), y, paint);
        paint.setColor(0xFFFF7C90);
        canvas.drawLine(thumbX(0), y, x, y, paint);
        canvas.drawCircle(x, y, radius(), paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawText(String.valueOf(selectProgress), x, y - radius() * 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float left = thumbX(0), right = thumbX(maxProgress);
        // Inverse of thumbX: x = 150 in the example above gives round(134 / 268 * 100) = 50. Down,
        // move and up all jump the thumb to the finger.
        int progress = Math.round((event.getX() - left) / Math.max(1, right - left) * maxProgress);
        progress = Math.max(0, Math.min(progress, maxProgress));
        // A repeat of the current value sends no callback.
        if (progress != selectProgress) {
            setSelectProgress(progress, true);
        }
        return true;
    }
}
