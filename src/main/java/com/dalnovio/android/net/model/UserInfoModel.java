/*
 * A profile reply whose datas is another UserInfoModel carrying nickName, an int gender code and
 * avatarUrl.
 */
package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

public class UserInfoModel extends MyResponseModel<UserInfoModel> {
    String nickName;
    int gender;
    String avatarUrl;

    public String getNickName() {
        return nickName;
    }

    public int getGender() {
        return gender;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
