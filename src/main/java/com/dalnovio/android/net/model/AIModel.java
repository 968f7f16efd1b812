package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

import java.util.List;

/**
 * Holds an avgPoints list of integers and a dayCount, and names itself as MyResponseModel's type
 * argument. If the avgPoints key is missing, the list stays null.
 */
public class AIModel extends MyResponseModel<AIModel> {
    List<Integer> avgPoints;
    int dayCount;

    public List<Integer> getAvgPoints() {
        return avgPoints;
    }

    public void setAvgPoints(List<Integer> avgPoints) {
        this.avgPoints = avgPoints;
    }

    public int getDayCount() {
        return dayCount;
    }

    public void setDayCount(int dayCount) {
        this.dayCount = dayCount;
    }
}
