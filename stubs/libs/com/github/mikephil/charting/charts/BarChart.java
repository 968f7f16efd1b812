package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Stand-in for MPAndroidChart's BarChart (the chart library is not served here): plain bars of the
 * data it is given, grouped when groupBars was called, between the x axis's and the left axis's
 * ranges, with the x labels below and the legend on top. Zoom, shadows and animation are not drawn.
 */
public class BarChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private BarData data;
    private boolean drawGridBackground;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * Does nothing in this stub, unlike MPAndroidChart, where it turns pinch zooming on or off.
     */
    public void setPinchZoom(boolean enabled) {
    }

    /**
     * Ignored here, whereas MPAndroidChart draws a shadow behind each bar when this is enabled.
     */
    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    public void setData(BarData data) {
        this.data = data;
    }

    public void groupBars(float fromX, float groupSpace, float barSpace) {
        data.groupBars(fromX, groupSpace, barSpace);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float text = xAxis.getTextSize() * density;
        float left = 0, top = 2 * text, right = getWidth(), bottom = getHeight() - 2 * text;
        if (drawGridBackground) {
            canvas.drawRect(left, top, right, bottom, paint(gridBackgroundColor, text));
        }
        if (data == null) {
            return;
        }
        // Ranges come only from setAxisMinimum and setAxisMaximum in this stub, not from the data
        // as MPAndroidChart computes them when unset; the right axis, grid lines and description
        // are never drawn here.
        float minX = xAxis.getAxisMinimum(), spanX = xAxis.getAxisMaximum() - minX;
        float minY = axisLeft.getAxisMinimum(), spanY = axisLeft.getAxisMaximum() - minY;
        float unit = (right - left) / spanX;
        for (BarDataSet set : data.getDataSets()) {
            Paint bar = paint(set.getColor(), text);
            for (BarEntry e : set.getEntries()) {
                float value = Math.max(minY, Math.min(minY + spanY, e.getY()));
                float x = left + (e.getX() - minX) * unit;
                canvas.drawRect(x - data.getBarWidth() * unit / 2, bottom - (value - minY) / spanY * (bottom - top),
                        x + data.getBarWidth() * unit / 2, bottom, bar);
            }
        }
        Paint label = paint(Color.DKGRAY, text);
        label.setTextAlign(Paint.Align.CENTER);
        // a label for each step from the minimum; centred ones sit half a step on, up to the maximum
        float step = xAxis.getGranularity(), shift = xAxis.isCenterAxisLabelsEnabled() ? step / 2 : 0;
        for (float v = minX; v + shift <= minX + spanX; v += step) {
            canvas.drawText(xAxis.label(v), left + (v + shift - minX) * unit, getHeight() - text / 2, label);
        }
        if (legend.isEnabled()) {
            // The legend always sits at the top in this stub, whatever its vertical alignment;
            // MPAndroidChart places it by that alignment, at the bottom by default.
            float x = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT ? right - 5 * text * data.getDataSets().size() : left;
            for (BarDataSet set : data.getDataSets()) {
                canvas.drawRect(x, text / 2, x + text, 1.5f * text, paint(set.getColor(), text));
                canvas.drawText(set.getLabel(), x + 1.3f * text, 1.4f * text, paint(Color.DKGRAY, text));
                x += 5 * text;
            }
        }
    }

    private static Paint paint(int color, float textSize) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        return paint;
    }
}
