/*
 * Serves as both response wrapper and payload: it extends MyResponseModel typed with itself, so
 * the payload is another MenstrualCycleModel carrying the flag, the top-left label and the day
 * records. Each RecordsEntity holds one dated record whose values, including temperature and
 * weight, are kept as strings, plus an isSelect flag set only through setSelect. Nothing here
 * parses or checks those strings.
 */
package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

import java.util.List;

public class MenstrualCycleModel extends MyResponseModel<MenstrualCycleModel> {

    private boolean userSettedPeriod;
    private String leftTopString;

    /**
     * The list is null until setRecords is called, and getRecords returns the field unchanged, so
     * callers must handle null.
     */
    private List<RecordsEntity> records;

    public void setLeftTopString(String leftTopString) {
        this.leftTopString = leftTopString;
    }

    public void setUserSettedPeriod(boolean userSettedPeriod) {
        this.userSettedPeriod = userSettedPeriod;
    }

    public void setRecords(List<RecordsEntity> records) {
        this.records = records;
    }

    public String getLeftTopString() {
        return leftTopString;
    }

    public boolean isUserSettedPeriod() {
        return userSettedPeriod;
    }



    public List<RecordsEntity> getRecords() {
        return records;
    }

    public static class RecordsEntity {
        private String recordDate;
        private String memo;
        private String dayStatus;
        /**
         * Temperature and weight are stored as strings, so any arithmetic on them needs the caller
         * to parse them first.
         */
        private String bodyTemperatureStr;
        private String bodyStatus;
        private String weightStr;
        private String ovuWay;

        /**
         * The accessors are isSelect and setSelect, so the JavaBeans property is named select,
         * while the field itself is named isSelect.
         */
        private boolean isSelect;

        public boolean isSelect() {
            return isSelect;
        }

        public void setSelect(boolean select) {
            isSelect = select;
        }

        public void setBodyTemperatureStr(String bodyTemperatureStr) {
            this.bodyTemperatureStr = bodyTemperatureStr;
        }

        public void setBodyStatus(String bodyStatus) {
            this.bodyStatus = bodyStatus;
        }

        public void setRecordDate(String recordDate) {
            this.recordDate = recordDate;
        }

        public void setMemo(String memo) {
            this.memo = memo;
        }

        public void setDayStatus(String dayStatus) {
            this.dayStatus = dayStatus;
        }

        public void setWeightStr(String weightStr) {
            this.weightStr = weightStr;
        }

        public void setOvuWay(String ovuWay) {
            this.ovuWay = ovuWay;
        }

        public String getBodyTemperatureStr() {
            return bodyTemperatureStr;
        }

        public String getBodyStatus() {
            return bodyStatus;
        }

        public String getRecordDate() {
            return recordDate;
        }

        public String getMemo() {
            return memo;
        }

        public String getDayStatus() {
            return dayStatus;
        }

        public String getWeightStr() {
            return weightStr;
        }

        public String getOvuWay() {
            return ovuWay;
        }
    }
}
