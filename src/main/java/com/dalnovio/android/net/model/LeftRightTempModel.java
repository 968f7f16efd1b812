/*
 * Holds one entry of left and right averages along with a temperature, point values and day
 * labels, as fields with one getter and one setter each.
 */
package com.dalnovio.android.net.model;

public class LeftRightTempModel {

    /**
     * The fields are package-private, so code in this package can read or write them directly
     * without going through the accessors.
     */
    int temp;
    int leftAvg;
    int rightAvg;
    /**
     * pointsAvg is a String and pointAvg is an int; their names differ by one letter, but they are
     * separate fields with separate accessors.
     */
    String pointsAvg;
    int pointAvg;
    int pointIndex;
    String dayString;
    String weekDayName;


    public String getWeekDayName() {
        return weekDayName;
    }

    public void setWeekDayName(String weekDayName) {
        this.weekDayName = weekDayName;
    }

    public int getTemp() {
        return temp;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }

    public String getDayString() {
        return dayString;
    }

    public void setDayString(String dayString) {
        this.dayString = dayString;
    }

    public int getLeftAvg() {
        return leftAvg;
    }

    public void setLeftAvg(int leftAvg) {
        this.leftAvg = leftAvg;
    }

    public int getRightAvg() {
        return rightAvg;
    }

    public void setRightAvg(int rightAvg) {
        this.rightAvg = rightAvg;
    }

    public String getPointsAvg() {
        return pointsAvg;
    }

    public void setPointsAvg(String pointsAvg) {
        this.pointsAvg = pointsAvg;
    }

    public int getPointAvg() {
        return pointAvg;
    }

    public void setPointAvg(int pointAvg) {
        this.pointAvg = pointAvg;
    }

    public int getPointIndex() {
        return pointIndex;
    }

    public void setPointIndex(int pointIndex) {
        this.pointIndex = pointIndex;
    }

}
