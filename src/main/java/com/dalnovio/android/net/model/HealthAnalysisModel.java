/*
 * A health-analysis reply whose datas is another HealthAnalysisModel; that inner object carries
 * the start date, measureCount and unnormalCount, and max, min and avg kept as strings, read as
 * getDatas().getMax() and so on.
 */
package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

public class HealthAnalysisModel extends MyResponseModel<HealthAnalysisModel> {
    String startDate;
    int measureCount;
    int unnormalCount;
    String max;
    String min;
    String avg;

    public String getStartDate() {
        return startDate;
    }

    public int getMeasureCount() {
        return measureCount;
    }

    public int getUnnormalCount() {
        return unnormalCount;
    }

    public String getMax() {
        return max;
    }

    public String getMin() {
        return min;
    }

    public String getAvg() {
        return avg;
    }
}
