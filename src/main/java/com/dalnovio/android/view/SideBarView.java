/*
 * Draws a list of strings down the view and turns vertical touch positions into an index in that
 * list. itemHeight is shared by drawing and touch handling, so the row a letter is drawn in is the
 * row that selects it. touchedIndex holds the highlighted row during a touch; onTouchEvent sets
 * it, redraws, and then tells the listener.
 */
package com.dalnovio.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.dalnovio.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical column of letters. A touch reports the letter under the finger with a touch mode:
 * 1 when the finger goes down, 2 while it moves, 3 when it lifts or the touch is cancelled.
 */
public class SideBarView extends View {

    /**
     * sideNum is the index into the list and sideName the string at it; touchMode is 1, 2 or 3 as
     * set in onTouchEvent.
     */
    public interface OnItemTouchListener {
        void onItemTouchChangeListener(int sideNum, String sideName, int touchMode);
    }

    private List<String> contentDataList = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int textColor;
    private boolean equalItemSpace;
    private OnItemTouchListener onItemTouchListener;
    /**
     * -1 means no row is highlighted; otherwise it is the row drawn in R.color.mainColor.
     */
    private int touchedIndex = -1;

    public SideBarView(Context context) {
        this(context, null);
    }

    public SideBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        // Starts at 14 sp so the stacked layout has a row height before any setter runs.
        setTextSize(14);
    }

    public void setContentDataList(List<String> contentDataList) {
        this.contentDataList = contentDataList;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    /**
     * true spreads the letters over the whole height; false stacks them from the top, one text
     * line each.
     */
    public void setEqualItemSpace(boolean equalItemSpace) {
        this.equalItemSpace = equalItemSpace;
        invalidate();
    }

    /**
     * The size in sp.
     */
    public void setTextSize(int sp) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics()));
        invalidate();
    }

    public void setOnItemTouchListener(OnItemTouchListener onItemTouchListener) {
        this.onItemTouchListener = onItemTouchListener;
    }

    private float itemHeight() {
        if (equalItemSpace && !contentDataList.isEmpty()) {
            // Equal spacing: 26 letters in a 520 px view give 20 px rows.
            return (float) getHeight() / contentDataList.size();
        }
        // Stacked: one and a half text heights per letter, so 42 px text gives 63 px rows, and the
        // list may end before the bottom or run past it.
        return paint.getTextSize() * 1.5f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight();
        for (int i = 0; i < contentDataList.size(); i++) {
            paint.setColor(i == touchedIndex ? getResources().getColor(R.color.mainColor) : textColor);
            // ascent is negative, so this puts the text's vertical centre in the middle of row i.
            float baseline = itemHeight * i + (itemHeight - paint.ascent() - paint.descent()) / 2;
            canvas.drawText(contentDataList.get(i), getWidth() / 2f, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false with an empty list also declines the rest of the gesture, so no move or
        // up events arrive for it.
        if (contentDataList.isEmpty()) {
            return false;
        }
        // Row under the finger, clamped so a touch above or below the list still maps to the first
        // or last entry: y = 95 with 20 px rows gives 4, y = -10 gives 0.
        int index = Math.max(0, Math.min(contentDataList.size() - 1, (int) (event.getY() / itemHeight())));
        int touchMode;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchMode = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                // A move that stays in the highlighted row is swallowed without a callback or
                // redraw.
                if (index == touchedIndex) {
                    return true;
                }
                touchMode = 2;
                break;
            default:
                touchMode = 3;
                // Up or cancel reports the last highlighted row, not where the finger lifted, and
                // falls back to the computed row if nothing was highlighted.
                index = touchedIndex < 0 ? index : touchedIndex;
                break;
        }
        // Mode 3 clears the highlight; modes 1 and 2 move it to the new row.
        touchedIndex = touchMode == 3 ? -1 : index;
        invalidate();
        if (onItemTouchListener != null) {
            onItemTouchListener.onItemTouchChangeListener(index, contentDataList.get(index), touchMode);
        }
        return true;
    }
}
