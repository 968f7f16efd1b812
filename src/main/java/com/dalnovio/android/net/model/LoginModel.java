/*
 * A login reply whose datas is another LoginModel; the user fields sit one level further down,
 * read as getDatas().getWxUserEntity().getToken().
 */
package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

public class LoginModel extends MyResponseModel<LoginModel> {
    WxUserEntity wxUserEntity;

    public WxUserEntity getWxUserEntity() {
        return wxUserEntity;
    }

    /**
     * Getters only, so token, phone, email, avatarUrl and nickName come only from the reply.
     */
    public static class WxUserEntity {
        String token;
        String phone;
        String email;
        String avatarUrl;
        String nickName;

        public String getToken() {
            return token;
        }

        public String getPhone() {
            return phone;
        }

        public String getEmail() {
            return email;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public String getNickName() {
            return nickName;
        }
    }
}
