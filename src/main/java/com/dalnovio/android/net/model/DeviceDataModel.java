/*
 * Holds one device reading: when it was taken, the device and user it belongs to, two raw
 * temperature strings, a body temperature, a battery value and a phone. Unlike the other models
 * here, it does not extend MyResponseModel; DeviceDataListModel wraps a list of these.
 */
package com.dalnovio.android.net.model;

public class DeviceDataModel {
    /**
     * The time stays in the server's text form; nothing here parses it.
     */
    String dataTime;
    Integer deviceTableId;
    String wxUnionId;
    String macAddress;
    /**
     * Raw text, so any numeric use must parse it. The two temperature fields are stored side by
     * side and never combined.
     */
    String deviceTemperatureData;
    String deviceTemperatureData2;
    /**
     * Boxed Float and Integer fields are null when their key is missing, so unboxing them into
     * primitives throws NullPointerException.
     */
    Float bodyTemp;
    /**
     * Kept as text rather than a number, so comparing battery levels needs parsing first.
     */
    String battery;
    Integer userTableId;
    String phone;

    public String getDataTime() {
        return dataTime;
    }

    public void setDataTime(String dataTime) {
        this.dataTime = dataTime;
    }

    public Integer getDeviceTableId() {
        return deviceTableId;
    }

    public void setDeviceTableId(Integer deviceTableId) {
        this.deviceTableId = deviceTableId;
    }

    public String getWxUnionId() {
        return wxUnionId;
    }

    public void setWxUnionId(String wxUnionId) {
        this.wxUnionId = wxUnionId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getDeviceTemperatureData() {
        return deviceTemperatureData;
    }

    public void setDeviceTemperatureData(String deviceTemperatureData) {
        this.deviceTemperatureData = deviceTemperatureData;
    }

    public String getDeviceTemperatureData2() {
        return deviceTemperatureData2;
    }

    public void setDeviceTemperatureData2(String deviceTemperatureData2) {
        this.deviceTemperatureData2 = deviceTemperatureData2;
    }

    public Float getBodyTemp() {
        return bodyTemp;
    }

    public void setBodyTemp(Float bodyTemp) {
        this.bodyTemp = bodyTemp;
    }

    public String getBattery() {
        return battery;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public Integer getUserTableId() {
        return userTableId;
    }

    public void setUserTableId(Integer userTableId) {
        this.userTableId = userTableId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
