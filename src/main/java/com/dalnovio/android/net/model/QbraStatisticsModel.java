/*
 * Holds one set of statistics for a device, keyed by MAC address and user id, as int and String
 * fields with setters and getters and no logic or validation.
 */
package com.dalnovio.android.net.model;

public class QbraStatisticsModel {
    /**
     * Every int field defaults to 0, so a field that was never set, such as playProgress, cannot
     * be told apart from one that was set to 0.
     */
    private int mode;//模式
    private int average;//平均压力
    private String macAddress;//mac地址
    private int generalMode;//普通模式
    private int trajectory;//轨迹
    private int userId;
    private int playProgress;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setAverage(int average) {
        this.average = average;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setGeneralMode(int generalMode) {
        this.generalMode = generalMode;
    }

    public void setTrajectory(int trajectory) {
        this.trajectory = trajectory;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setPlayProgress(int playProgress) {
        this.playProgress = playProgress;
    }

    public int getMode() {
        return mode;
    }

    public int getAverage() {
        return average;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getGeneralMode() {
        return generalMode;
    }

    public int getTrajectory() {
        return trajectory;
    }

    public int getUserId() {
        return userId;
    }

    public int getPlayProgress() {
        return playProgress;
    }
}
