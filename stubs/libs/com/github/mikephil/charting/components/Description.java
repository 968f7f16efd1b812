package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Description (the chart library is not served here): the chart's
 * corner text, which this stand-in only switches on or off.
 */
public class Description extends ComponentBase {
}
