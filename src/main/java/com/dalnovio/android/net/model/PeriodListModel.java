/*
 * Models one day entry with a date, a status and a selected flag, and also serves as the response
 * wrapper for a list of such entries.
 */
package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

import java.util.ArrayList;
import java.util.List;

public class PeriodListModel extends MyResponseModel<List<PeriodListModel>> {

    private String date;
    private String dayStatus;

    private boolean isSelect;

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDayStatus(String dayStatus) {
        this.dayStatus = dayStatus;
    }

    public String getDate() {
        return date;
    }

    public String getDayStatus() {
        return dayStatus;
    }



    /**
     * Never returns null: when the base payload is null, each call returns a fresh empty ArrayList
     * that is not stored, so items added to it are lost.
     */
    @Override
    public List<PeriodListModel> getDatas() {
        List<PeriodListModel> datas = super.getDatas();

        if (datas != null) {
            return datas;
        }

        return new ArrayList<PeriodListModel>();
    }
}
