package com.dalnovio.android.net;

/**
 * The envelope every reply carries: code 0 is success, msg is shown to the user, datas is the payload.
 */
public class MyResponseModel<T> {
    int code;
    String msg;
    T datas;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getDatas() {
        return datas;
    }
}
