package com.dalnovio.android.view.controller;

/**
 * One slice of the ControllerView ring: its colours, its label and the device mode it selects.
 * pieValue stays 0, which ControllerView counts as 1, so every slice gets an equal share; the view
 * writes each slice's angle into percentage.
 */
public class ControllerViewBean {
    private int pieColor;
    private int textColor;
    private final String pieString;
    private final int mode;
    private float pieValue;
    private float percentage;

    public ControllerViewBean(int pieColor, int textColor, String pieString, int mode) {
        this.pieColor = pieColor;
        this.textColor = textColor;
        this.pieString = pieString;
        this.mode = mode;
    }

    public int getPieColor() {
        return pieColor;
    }

    public void setPieColor(int pieColor) {
        this.pieColor = pieColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public String getPieString() {
        return pieString;
    }

    public int getMode() {
        return mode;
    }

    public float getPieValue() {
        return pieValue;
    }

    public float getPercentage() {
        return percentage;
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
    }
}
