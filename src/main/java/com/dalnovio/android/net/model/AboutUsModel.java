package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

/**
 * Holds one record from the server: a name, address, logo, contact text and introduction, plus
 * table, tenant and audit fields. Every field is private and has a getter and setter named after
 * it, so JSON keys map one to one. Dates stay in the server's text form and are never parsed here.
 */
public class AboutUsModel extends MyResponseModel<AboutUsModel> {
    /**
     * Primitive int and boolean fields fall back to 0 and false when a key is missing, so a 0 here
     * can't be told apart from an absent value.
     */
    private int createBy;
    /**
     * Kept as text exactly as received; any date arithmetic must parse it first.
     */
    private String updateDate;
    private boolean deleted;
    private String address;
    private int updateBy;
    private String insertDate;
    private int tenantId;
    private String name;
    private int tableId;
    private String logo;
    private String contactWay;
    private String introduction;

    public void setCreateBy(int createBy) {
        this.createBy = createBy;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setUpdateBy(int updateBy) {
        this.updateBy = updateBy;
    }

    public void setInsertDate(String insertDate) {
        this.insertDate = insertDate;
    }

    public void setTenantId(int tenantId) {
        this.tenantId = tenantId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTableId(int tableId) {
        this.tableId = tableId;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setContactWay(String contactWay) {
        this.contactWay = contactWay;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public int getCreateBy() {
        return createBy;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    /**
     * The getter uses the is prefix, so bean-based JSON mapping still pairs it with the deleted
     * key.
     */
    public boolean isDeleted() {
        return deleted;
    }

    public String getAddress() {
        return address;
    }

    public int getUpdateBy() {
        return updateBy;
    }

    public String getInsertDate() {
        return insertDate;
    }

    public int getTenantId() {
        return tenantId;
    }

    public String getName() {
        return name;
    }

    public int getTableId() {
        return tableId;
    }

    public String getLogo() {
        return logo;
    }

    public String getContactWay() {
        return contactWay;
    }

    public String getIntroduction() {
        return introduction;
    }
}
