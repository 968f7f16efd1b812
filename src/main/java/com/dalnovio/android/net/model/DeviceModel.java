/*
 * One class plays two roles. As MyResponseModel<List<DeviceModel>> it is the envelope of a
 * device-list response, and each list item is again a DeviceModel. An item carries a device's MAC
 * address, names, brand and company, type, product, power and charge state, and edit flags.
 * getDatas never returns null, so callers can iterate without a check, and toString prints the
 * identifying fields for logs.
 */
package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

import java.util.ArrayList;
import java.util.List;

public class DeviceModel extends MyResponseModel<List<DeviceModel>> {
    /**
     * These are four distinct codes, 1 to 4. Nothing in this class checks deviceType against them,
     * and deviceType holds 0 when its key is missing.
     */
    public static final int DT_QBra = 1;
    public static final int DT_Elc = 2;
    public static final int DT_Shake = 3;
    public static final int DT_QMeter = 4;

    String deviceRemarkName;
    String brandLogoUrl;
    String brandName;
    Integer companyId;
    String companyName;
    Integer brandId;
    String macAddress;
    int deviceType;
    Integer productId;
    /**
     * Field-based mapping keeps the is prefix in the JSON key, while bean-based mapping sees the
     * property through isCanConn and setCanConn as canConn.
     */
    boolean isCanConn;
    float power;
    boolean isCharge;
    String deviceTitle;
    /**
     * The name is capitalised, so field-based Gson mapping reads the key ChargeType while the
     * accessors are getChargeType and setChargeType.
     */
    int ChargeType;
    boolean isEdit;

    /**
     * When the envelope has no list, each call returns a new empty ArrayList that is not stored.
     * Anything added to it is therefore gone on the next call.
     */
    @Override
    public List<DeviceModel> getDatas() {
        List<DeviceModel> datas=super.getDatas();
        if(null!=datas){
            return datas;
        }
        return new ArrayList<>();
    }

    public int getChargeType() {
        return ChargeType;
    }

    public void setChargeType(int chargeType) {
        ChargeType = chargeType;
    }

    public String getDeviceTitle() {
        return deviceTitle;
    }

    public void setDeviceTitle(String deviceTitle) {
        this.deviceTitle = deviceTitle;
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setEdit(boolean edit) {
        isEdit = edit;
    }

    public float getPower() {
        return power;
    }

    public void setPower(float power) {
        this.power = power;
    }

    public boolean isCharge() {
        return isCharge;
    }

    public void setCharge(boolean charge) {
        isCharge = charge;
    }

    public boolean isCanConn() {
        return isCanConn;
    }

    public void setCanConn(boolean canConn) {
        isCanConn = canConn;
    }

    public Integer getBrandId() {
        return brandId;
    }

    public void setBrandId(Integer brandId) {
        this.brandId = brandId;
    }

    public Integer getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }

    public Integer getProductId() {
        return productId;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getDeviceRemarkName() {
        return deviceRemarkName;
    }

    public void setDeviceRemarkName(String deviceRemarkName) {
        this.deviceRemarkName = deviceRemarkName;
    }

    public String getBrandLogoUrl() {
        return brandLogoUrl;
    }

    public void setBrandLogoUrl(String brandLogoUrl) {
        this.brandLogoUrl = brandLogoUrl;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public String toString() {
        // Prints ten of the fifteen instance fields; power, isCharge, deviceTitle, ChargeType and
        // isEdit are left out.
        return "DeviceModel{" +
                "macAddress='" + macAddress + '\'' +
                ", deviceRemarkName='" + deviceRemarkName + '\'' +
                ", brandLogoUrl='" + brandLogoUrl + '\'' +
                ", companyId=" + companyId +
                ", companyName='" + companyName + '\'' +
                ", brandName='" + brandName + '\'' +
                ", productId=" + productId +
                ", deviceType=" + deviceType +
                ", brandId=" + brandId +
                ", isCanConn=" + isCanConn +
                '}';
    }
}
