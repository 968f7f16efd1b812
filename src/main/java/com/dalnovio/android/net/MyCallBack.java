/*
 * Turns Retrofit's two callbacks into onMyResponse and onMyFailure for subclasses. onResponse logs
 * the body and wraps it in MyResponse. A null body goes through onFailure instead, so it logs,
 * shows the un_network toast and reaches onMyFailure just as a transport error does.
 * MyResponse.getInstance parses the body text with Gson into whatever class the caller asks for.
 */
package com.dalnovio.android.net;

import com.google.gson.Gson;
import com.dalnovio.android.R;
import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.UIUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class MyCallBack<T> implements Callback<T> {//T extends String
    private String TAG = "MyCallBack<T>";

    /**
     * Private, so every subclass has to pass a log tag through the public constructor.
     */
    private MyCallBack(){}

    public MyCallBack(String tag){
        this.TAG=tag;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        LogUtil.i(TAG,"original onResponse() result string : "+response.body());
        // Retrofit also gives a null body for non-2xx responses, so HTTP errors end in onMyFailure
        // too.
        if(response.body()==null){
            LogUtil.e(TAG,"onResponse() result string is null");
            this.onFailure(call,new Exception("response unexpected !"));
            return;
        }
        this.onMyResponse(new MyResponse(response));
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        LogUtil.e(TAG,"original onFailure()",t);
        UIUtil.showToast(R.string.un_network);
        this.onMyFailure(t);
    }

    public abstract void onMyFailure(Throwable t);

    public abstract void onMyResponse(MyResponse<String> response);

    /**
     * 请求响应类
     * @param <T>
     */
    public static class MyResponse<T extends String>{
        Response<T> response;

        public MyResponse(Response<T> response) {
            this.response = response;
        }

        public String body(){
            return this.response.body();
        }

        public <K> K getInstance(Class<K> clazz){
            // A new Gson is built on each call, and malformed text makes Gson throw
            // JsonSyntaxException.
            return new Gson().fromJson(body(),clazz);
        }
    }
}
