/*
 * Holds the settings of one timed rule for a device, identified by MAC address, as plain mutable
 * fields with one setter and one getter each and no validation or logic. Fields are set one by one
 * before the object is handed on. Any field that is never set keeps the Java default: 0 for the
 * ints, false for isOpen and null for the strings.
 */
package com.dalnovio.android.net.model;

public class EditRuleModel {
    private int vibrationMode;//震动模式
    private String macAddress;//mac地址
    private boolean isOpen;//开启状态
    private int hour;//设置时间（时）
    private int minute;//设置时间（分）
    private int workHours;//工作时长
    private int gearVibration;//档位
    private String ruleName;//闹钟名称
    private int tableid;//闹钟id
    private String repetition;//重复周期
    private String deviceName;

    public void setVibrationMode(int vibrationMode) {
        this.vibrationMode = vibrationMode;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setIsOpen(boolean isOpen) {
        this.isOpen = isOpen;
    }

    /**
     * Stores the value as given with no range check, so 25 is kept just like 7; setMinute and
     * setWorkHours behave the same way.
     */
    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setWorkHours(int workHours) {
        this.workHours = workHours;
    }

    public void setGearVibration(int gearVibration) {
        this.gearVibration = gearVibration;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public void setTableid(int tableid) {
        this.tableid = tableid;
    }

    public void setRepetition(String repetition) {
        this.repetition = repetition;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getVibrationMode() {
        return vibrationMode;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Because the method is named isIsOpen rather than isOpen, JavaBeans introspection reports the
     * property as isOpen, not open.
     */
    public boolean isIsOpen() {
        return isOpen;
    }

    public int getHour() {
        return hour;
    }

    public int getWorkHours() {
        return workHours;
    }

    public int getGearVibration() {
        return gearVibration;
    }

    public String getRuleName() {
        return ruleName;
    }

    public int getTableid() {
        return tableid;
    }

    public String getRepetition() {
        return repetition;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getMinute() {
        return minute;
    }
}
