/*
 * Holds one product's catalogue data, with one getter and one setter each and no logic. The ids
 * and a type code are Integers; the name, cover image URL, description and several spec and sales
 * fields are Strings.
 */
package com.dalnovio.android.net.model;

/**
 * A default-constructed instance, such as the one ProductDetailModel returns when its product info
 * is missing, has every field null, so its getters return null rather than an empty string or 0.
 */
public class ProductInfoModel {
    /**
     * The Integer fields are boxed and stay null until set, so unboxing one into an int, as in int
     * id = getTableId(), throws NullPointerException when it is unset. All fields are
     * package-private, so code in this package can set them directly without the setters.
     */
    Integer tableId;
    String productName;
    Integer brandId;
    Integer companyId;
    Integer productType;
    String coverImageUrl;
    String productSimpleDesc;
    /**
     * The spec fields are Strings, so values such as power and the new and real-time flags are
     * stored as text rather than as numbers or booleans.
     */
    String totalPower;//总功率
    String interfaceType;//接口类型
    String endurance;//续航
    String deviceColor;//设备颜色
    String newDesc;//是否新品
    String supportRealCheck;//是否支持实时检测
    String afterSell;
    String taocanType;


    public Integer getTableId() {
        return tableId;
    }

    public void setTableId(Integer tableId) {
        this.tableId = tableId;
    }

    public String getTaocanType() {
        return taocanType;
    }

    public void setTaocanType(String taocanType) {
        this.taocanType = taocanType;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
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

    public Integer getProductType() {
        return productType;
    }

    public void setProductType(Integer productType) {
        this.productType = productType;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    public String getProductSimpleDesc() {
        return productSimpleDesc;
    }

    public void setProductSimpleDesc(String productSimpleDesc) {
        this.productSimpleDesc = productSimpleDesc;
    }

    public String getTotalPower() {
        return totalPower;
    }

    public void setTotalPower(String totalPower) {
        this.totalPower = totalPower;
    }

    public String getInterfaceType() {
        return interfaceType;
    }

    public void setInterfaceType(String interfaceType) {
        this.interfaceType = interfaceType;
    }

    public String getEndurance() {
        return endurance;
    }

    public void setEndurance(String endurance) {
        this.endurance = endurance;
    }

    public String getDeviceColor() {
        return deviceColor;
    }

    public void setDeviceColor(String deviceColor) {
        this.deviceColor = deviceColor;
    }

    public String getNewDesc() {
        return newDesc;
    }

    public void setNewDesc(String newDesc) {
        this.newDesc = newDesc;
    }

    public String getSupportRealCheck() {
        return supportRealCheck;
    }

    public void setSupportRealCheck(String supportRealCheck) {
        this.supportRealCheck = supportRealCheck;
    }

    public String getAfterSell() {
        return afterSell;
    }

    public void setAfterSell(String afterSell) {
        this.afterSell = afterSell;
    }
}
