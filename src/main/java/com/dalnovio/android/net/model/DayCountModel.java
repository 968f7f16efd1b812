/*
 * Holds one day count. Gson fills it by the field name dayCount, though the accessors are named
 * recordDayCount.
 */
package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

public class DayCountModel extends MyResponseModel<DayCountModel> {
    int dayCount;

    public int getRecordDayCount() {
        return dayCount;
    }

    public void setRecordDayCount(int recordDayCount) {
        this.dayCount = recordDayCount;
    }
}
