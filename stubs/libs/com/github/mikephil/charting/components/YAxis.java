package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's YAxis (the chart library is not served here): a vertical axis whose
 * range maps values to bar heights.
 */
public class YAxis extends AxisBase {
}
