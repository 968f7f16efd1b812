package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Stand-in for MPAndroidChart's AxisBase (the chart library is not served here): an axis's range,
 * label step and label text. There is a label for every granularity step from the minimum, drawn
 * half a step later when labels are centred between grid lines.
 */
public abstract class AxisBase extends ComponentBase {
    float granularity = 1f;
    boolean drawGridLines = true;
    boolean centerAxisLabels;
    float axisMinimum;
    float axisMaximum = 1f;
    ValueFormatter valueFormatter;

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setCenterAxisLabels(boolean enabled) {
        centerAxisLabels = enabled;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public float getGranularity() {
        return granularity;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return centerAxisLabels;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** The text shown at value: the formatter's, else the number itself. */
    public String label(float value) {
        return valueFormatter != null ? valueFormatter.getAxisLabel(value, this)
                : (value == (int) value ? String.valueOf((int) value) : String.valueOf(value));
    }
}
