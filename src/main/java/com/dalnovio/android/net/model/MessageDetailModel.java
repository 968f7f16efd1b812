/*
 * Models one message record: audit fields, ids, a title and body, a read flag, and its extras in
 * two forms, the raw extras string and a parsed ExtrasMapEntity. It extends MyResponseModel typed
 * with itself, so the payload is another MessageDetailModel. The two extras fields are set
 * independently and nothing here keeps them in step, so code reading one should not assume the
 * other matches.
 */
package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

public class MessageDetailModel extends MyResponseModel<MessageDetailModel> {

    private int createBy;
    /**
     * Both deleted and isRead default to false, so a record whose flags were never set reads as
     * not deleted and unread.
     */
    private boolean deleted;
    private int updateBy;
    private String updateDate;
    private String insertDate;
    /**
     * tenantId is a String while the other ids here are ints; an unset int id reads as 0, whereas
     * an unset tenantId reads as null.
     */
    private String tenantId;
    private int tableId;
    private String regId;
    private int typeId;
    private int userId;
    private String title;
    private String message;
    private String extras;
    private boolean isRead;
    /**
     * This is null when it was never set, and getExtrasMap returns it as is.
     */
    private ExtrasMapEntity extrasMap;

    public void setCreateBy(int createBy) {
        this.createBy = createBy;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setUpdateBy(int updateBy) {
        this.updateBy = updateBy;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public void setInsertDate(String insertDate) {
        this.insertDate = insertDate;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setTableId(int tableId) {
        this.tableId = tableId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public void setExtrasMap(ExtrasMapEntity extrasMap) {
        this.extrasMap = extrasMap;
    }

    public int getCreateBy() {
        return createBy;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public int getUpdateBy() {
        return updateBy;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public String getInsertDate() {
        return insertDate;
    }

    public String getTenantId() {
        return tenantId;
    }

    public int getTableId() {
        return tableId;
    }

    public String getRegId() {
        return regId;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getUserId() {
        return userId;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getExtras() {
        return extras;
    }

    /**
     * Because the method is named isIsRead, JavaBeans introspection reports the property as
     * isRead.
     */
    public boolean isIsRead() {
        return isRead;
    }

    public ExtrasMapEntity getExtrasMap() {
        return extrasMap;
    }

    /**
     * This is an inner, non-static class, so an ExtrasMapEntity instance exists only when bound to
     * an enclosing MessageDetailModel; all four of its fields are strings, including productId and
     * msgId.
     */
    public class ExtrasMapEntity {

        private String type;
        private String macAddress;
        private String productId;
        private String msgId;

        public void setType(String type) {
            this.type = type;
        }

        public void setMacAddress(String macAddress) {
            this.macAddress = macAddress;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getType() {
            return type;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public String getProductId() {
            return productId;
        }

        public String getMsgId() {
            return msgId;
        }
    }
}
