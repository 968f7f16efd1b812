/*
 * Setters only, so the values reach the request through the field names; startTime and endTime are
 * longs and the other values are plain ints, with meanings set by the caller.
 */
package com.dalnovio.android.net.model;

/**
 * A massager usage report, sent as the JSON body of the statistics endpoints.
 */
public class StatisticsModel {
    String macAddress;
    int gearVibration;
    int mode;
    int type;
    long startTime;
    long endTime;

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setGearVibration(int gearVibration) {
        this.gearVibration = gearVibration;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
