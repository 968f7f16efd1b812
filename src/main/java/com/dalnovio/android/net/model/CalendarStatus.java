package com.dalnovio.android.net.model;

/**
 * One day of the bra history: date yyyy-MM-dd, the day's mean temperature times 10000, and a result
 * code (-10000 pads the days before the 1st).
 */
public class CalendarStatus {
    String date;
    long daytemp;
    int result;

    public CalendarStatus() {
    }

    public CalendarStatus(int result) {
        this.result = result;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getDaytemp() {
        return daytemp;
    }

    public int getResult() {
        return result;
    }
}
