/*
 * Holds one update-file record: the device type and chip type it targets, a version, a name and a
 * path, plus table, tenant and audit fields. All fields are private, with setters grouped first
 * and getters after. Each accessor is named after its field, so JSON keys match the field names.
 */
package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

public class DeviceUpDataModel extends MyResponseModel<DeviceUpDataModel> {
    /**
     * A primitive int, so a missing key reads as 0 rather than null.
     */
    private int deviceType;
    /**
     * Stored exactly as sent; nothing here joins it to a base URL or scheme.
     */
    private String path;
    private int createBy;
    private String updateDate;
    private boolean deleted;
    private int updateBy;
    private String insertDate;
    private int tenantId;
    private String name;
    private int tableId;
    /**
     * Stored as text rather than a number, so ordering versions requires parsing. Plain string
     * comparison would rank '10' before '9'.
     */
    private String version;
    /**
     * Free text; nothing in this class restricts its values.
     */
    private String chipType;

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCreateBy(int createBy) {
        this.createBy = createBy;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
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

    public void setVersion(String version) {
        this.version = version;
    }

    public void setChipType(String chipType) {
        this.chipType = chipType;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getPath() {
        return path;
    }

    public int getCreateBy() {
        return createBy;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public boolean isDeleted() {
        return deleted;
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

    public String getVersion() {
        return version;
    }

    public String getChipType() {
        return chipType;
    }
}
