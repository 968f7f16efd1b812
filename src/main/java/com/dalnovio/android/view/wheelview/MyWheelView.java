/*
 * A custom-drawn picker: labels sit in rows of a fixed 40 dp height around a highlighted centre
 * band, and the selected index drives both drawing and the listener. setSelection is the single
 * place the selection changes, whether from code or from a drag, and it either wraps the index
 * (cycleEnable) or clamps it to the list. onMeasure asks for at most five rows of height, while
 * onDraw draws as many rows as the real height fits, fading them by alphaGradual per step from the
 * centre.
 */
package com.dalnovio.android.view.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of text labels: wheelSize rows show, the middle one is selected, and a drag moves the
 * selection one row per row height. Every change of selection, the first one included, is reported.
 */
public class MyWheelView extends View {
    private List<String> labels = new ArrayList<>();
    private WheelItemSelectedListener listener;
    /**
     * wheelSize only sets the requested height in onMeasure, and counts for at most five rows
     * there.
     */
    private int wheelSize = 5;
    private boolean cycleEnable;
    /**
     * Index into labels; kept in range by setSelection, and 0 before any labels arrive.
     */
    private int selection;
    /**
     * Per-row alpha factor: a label offset rows from the centre is drawn at alphaGradual to the
     * power of offset; 1 means no fading.
     */
    private float alphaGradual = 1f;
    private int dividerColor = Color.LTGRAY;
    private int dividerWidth = 1;
    private int solidColor = Color.WHITE;
    private int selectedSolidColor = Color.WHITE;
    private int labelColor = Color.GRAY;
    private int labelSelectColor = Color.BLACK;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * downY and downSelection record where the current drag began, so each move measures the whole
     * drag from that point rather than from the last event.
     */
    private float downY;
    private int downSelection;

    public MyWheelView(Context context) {
        this(context, null);
    }

    public MyWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
        invalidate();
    }

    public void setOnWheelItemSelectedListener(WheelItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The number of rows shown; at least one.
     */
    public void setWheelSize(int wheelSize) throws MyWheelViewAdapterException {
        if (wheelSize < 1) {
            throw new MyWheelViewAdapterException("wheel size must be at least 1");
        }
        this.wheelSize = wheelSize;
        // requestLayout, not just invalidate, because onMeasure reads wheelSize.
        requestLayout();
    }

    public void setCycleEnable(boolean cycleEnable) {
        this.cycleEnable = cycleEnable;
    }

    public void setSelection(int position) {
        // With no labels there is nothing to select, and floorMod by a size of zero would throw,
        // so the call does nothing.
        if (labels.isEmpty()) {
            return;
        }
        // With 12 labels, position -1 becomes 11 when cycling and 0 otherwise; position 15 becomes
        // 3 or 11. The listener is called even when the resulting index equals the old one.
        selection = cycleEnable ? Math.floorMod(position, labels.size()) : Math.max(0, Math.min(position, labels.size() - 1));
        if (listener != null) {
            listener.onItemSelected(selection, labels.get(selection));
        }
        invalidate();
    }

    public int getSelection() {
        return selection;
    }

    public void setAlphaGradual(float alphaGradual) {
        this.alphaGradual = alphaGradual;
    }

    public void setDivider(int color, int width) {
        dividerColor = color;
        dividerWidth = width;
    }

    public void setSolid(int unselectedColor, int selectedColor) {
        solidColor = unselectedColor;
        selectedSolidColor = selectedColor;
    }

    public void setLabelColor(int color) {
        labelColor = color;
    }

    public void setLabelSelectColor(int color) {
        labelSelectColor = color;
    }

    private float rowHeight() {
        return 40 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize honours an exact height from the layout and otherwise limits the wish to the
        // spec; with density 3 a row is 120 px, and wheelSize 7 asks for 5 * 120 = 600 px.
        int height = resolveSize((int) (rowHeight() * Math.min(wheelSize, 5)), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float row = rowHeight();
        // Top of the centre band, so the selected row sits in the vertical middle whatever the
        // height.
        float centerTop = (getHeight() - row) / 2;
        canvas.drawColor(solidColor);
        paint.setColor(selectedSolidColor);
        canvas.drawRect(0, centerTop, getWidth(), centerTop + row, paint);
        paint.setColor(dividerColor);
        paint.setStrokeWidth(dividerWidth);
        // A stroke width of 0 would still draw Android's one-pixel hairline, so the lines are
        // skipped outright when the width is 0 or less.
        if (dividerWidth > 0) {
            canvas.drawLine(0, centerTop, getWidth(), centerTop, paint);
            canvas.drawLine(0, centerTop + row, getWidth(), centerTop + row, paint);
        }
        // Rows needed on each side of the centre, rounded up so partly visible rows still draw: a
        // 600 px view with 120 px rows gives ceil(2.5) = 3, so offsets -3 to 3.
        int half = (int) Math.ceil(getHeight() / row / 2);
        for (int offset = -half; offset <= half; offset++) {
            int index = selection + offset;
            // Cycling wraps neighbours round the list, so the last label shows above the first;
            // without it, indices past either end are left blank.
            if (cycleEnable && !labels.isEmpty()) {
                index = Math.floorMod(index, labels.size());
            }
            if (index < 0 || index >= labels.size()) {
                continue;
            }
            paint.setColor(offset == 0 ? labelSelectColor : labelColor);
            // setAlpha replaces the colour's alpha with the faded value: with alphaGradual 0.6 a
            // label two rows away gets 255 * 0.36, about 91.
            paint.setAlpha((int) (Color.alpha(paint.getColor()) * Math.pow(alphaGradual, Math.abs(offset))));
            // ascent is negative, so (row - ascent - descent) / 2 centres the text's glyph box
            // vertically inside its row.
            float baseline = centerTop + offset * row + (row - paint.ascent() - paint.descent()) / 2;
            canvas.drawText(labels.get(index), getWidth() / 2f, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            downSelection = selection;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
            // Dragging down moves the selection to earlier labels: with 120 px rows a 130 px
            // downward drag rounds to one row, so the target is downSelection - 1. ACTION_UP runs
            // the same step so the final finger position counts.
            int target = downSelection - Math.round((event.getY() - downY) / rowHeight());
            // Only a changed target calls setSelection, so moves that round to the current row
            // send no callbacks.
            if (target != selection) {
                setSelection(target);
            }
        }
        return true;
    }

    public interface WheelItemSelectedListener {
        void onItemSelected(int position, String label);
    }

    /**
     * Checked exception thrown by setWheelSize, so callers must catch or declare it.
     */
    public static class MyWheelViewAdapterException extends Exception {
        public MyWheelViewAdapterException(String message) {
            super(message);
        }
    }
}
