package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's BarEntry (the chart library is not served here): one bar, its x
 * position and its value.
 */
public class BarEntry {
    float x;
    final float y;

    public BarEntry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
