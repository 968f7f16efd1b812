/*
 * Collects one rule's settings through setters only; nothing here reads them back, so a serializer
 * must take the values straight from the fields, and their names are what is sent.
 */
package com.dalnovio.android.net.model;

/**
 * A new rule, sent as the JSON body of addRule.
 */
public class AddRuleModel {
    String macAddress;
    String deviceName;
    String ruleName;
    String repetition;
    int gearVibration;
    int hour;
    int minute;
    int workHours;
    int vibrationMode;
    /**
     * The setter is named setIsOpen to match this field.
     */
    boolean isOpen;

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public void setRepetition(String repetition) {
        this.repetition = repetition;
    }

    public void setGearVibration(int gearVibration) {
        this.gearVibration = gearVibration;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setWorkHours(int workHours) {
        this.workHours = workHours;
    }

    public void setVibrationMode(int vibrationMode) {
        this.vibrationMode = vibrationMode;
    }

    public void setIsOpen(boolean isOpen) {
        this.isOpen = isOpen;
    }
}
