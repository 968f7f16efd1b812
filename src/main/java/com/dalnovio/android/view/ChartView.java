package com.dalnovio.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The health report's temperature chart: the y labels up the left side, lowest first, the dates
 * along the bottom, and a line through each date's temperature. Each date's point takes the colour
 * of its day state as the cycle calendar shows it (1 period, 2 safe, 3 fertile, 4 ovulation; grey
 * otherwise). Temperatures outside the labels' range sit on the first or last line.
 */
public class ChartView extends View {
    private static final float LOW = 35.5f, HIGH = 37.5f;
    private Map<String, Float> value;
    private List<String> xValue = new ArrayList<>();
    private List<String> yValue = new ArrayList<>();
    private List<String> barChartValue = new ArrayList<>();

    public ChartView(Context context) {
        super(context);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * value maps a date to its temperature, xValue lists the dates in order, yValue the labels from
     * the lowest up, barChartValue each date's day state. Any of them may be null.
     */
    public void setValue(Map<String, Float> value, List<String> xValue, List<String> yValue, List<String> barChartValue) {
        this.value = value;
        this.xValue = xValue != null ? xValue : new ArrayList<>();
        this.yValue = yValue != null ? yValue : new ArrayList<>();
        this.barChartValue = barChartValue != null ? barChartValue : new ArrayList<>();
        invalidate();
    }

    static int stateColor(String state) {
        if ("1".equals(state)) return Color.parseColor("#FF7C90");
        if ("2".equals(state)) return Color.parseColor("#A8C4F7");
        if ("3".equals(state)) return Color.parseColor("#FFC29F");
        if ("4".equals(state)) return Color.parseColor("#D79FFF");
        return Color.GRAY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float text = 10 * density, left = 4 * text, bottom = getHeight() - 2 * text, top = text;
        Paint grid = paint(Color.LTGRAY, text), label = paint(Color.DKGRAY, text);
        int rows = Math.max(1, yValue.size() - 1);
        for (int i = 0; i < yValue.size(); i++) {
            float y = bottom - i * (bottom - top) / rows;
            canvas.drawLine(left, y, getWidth(), y, grid);
            canvas.drawText(yValue.get(i), 0, y + text / 3, label);
        }
        int n = xValue.size();
        float column = (getWidth() - left) / Math.max(1, n);
        float lastX = 0, lastY = 0;
        for (int i = 0; i < n; i++) {
            String date = xValue.get(i);
            Float t = value == null ? null : value.get(date);
            float temp = Math.max(LOW, Math.min(HIGH, t == null ? 0 : t));
            float x = left + column * (i + 0.5f);
            float y = bottom - (temp - LOW) / (HIGH - LOW) * (bottom - top);
            if (i > 0) {
                canvas.drawLine(lastX, lastY, x, y, label);
            }
            canvas.drawText(date.length() > 5 ? date.substring(5) : date, x - text, getHeight() - text / 2, label);
            canvas.drawCircle(x, y, 4 * density, paint(stateColor(i < barChartValue.size() ? barChartValue.get(i) : null), text));
            lastX = x;
            lastY = y;
        }
    }

    private static Paint paint(int color, float textSize) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setStrokeWidth(textSize / 10);
        return paint;
    }
}
