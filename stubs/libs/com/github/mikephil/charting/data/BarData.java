package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's BarData (the chart library is not served here): the data sets a bar
 * chart draws and the width of each bar in x units.
 */
public class BarData {
    final List<BarDataSet> dataSets;
    float barWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public List<BarDataSet> getDataSets() {
        return dataSets;
    }

    /**
     * Places the sets' bars side by side in groups, the i-th entries of every set forming group i:
     * group i starts at fromX + i * (groupSpace + n * (barWidth + barSpace)), half the group space
     * first, then each set's bar with half a bar space either side.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        int n = dataSets.size();
        float groupWidth = groupSpace + n * (barWidth + barSpace);
        int groups = 0;
        for (BarDataSet set : dataSets) {
            groups = Math.max(groups, set.entries.size());
        }
        for (int i = 0; i < groups; i++) {
            float x = fromX + i * groupWidth + groupSpace / 2f;
            for (BarDataSet set : dataSets) {
                x += barSpace / 2f;
                if (i < set.entries.size()) {
                    set.entries.get(i).x = x + barWidth / 2f;
                }
                x += barWidth + barSpace / 2f;
            }
        }
    }
}
