/*
 * Serves both as the list reply, whose datas is a list of MessageModel, and as each message in
 * that list. Only isRead and isSelect can be set, so a screen can update rows without a new
 * request.
 */
package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

import java.util.List;

public class MessageModel extends MyResponseModel<List<MessageModel>> {
    int tableId;
    String title;
    String insertDate;
    boolean isRead;
    /**
     * Set on the client only, while the list is edited.
     */
    boolean isSelect;

    public int getTableId() {
        return tableId;
    }

    public String getTitle() {
        return title;
    }

    public String getInsertDate() {
        return insertDate;
    }

    public boolean isRead() {
        return isRead;
    }

    /**
     * Changes only this object; the server's read state is not touched here.
     */
    public void setRead(boolean read) {
        isRead = read;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }
}
