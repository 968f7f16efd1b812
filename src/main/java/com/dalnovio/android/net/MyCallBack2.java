/*
 * Follows the same flow as MyCallBack, except that the target class for parsing is fixed at
 * construction. That class is handed to each MyResponse, so getInstance() needs no argument.
 * Unlike MyCallBack, onFailure only logs and forwards to onMyFailure; no toast is shown.
 */
package com.dalnovio.android.net;

import com.google.gson.Gson;
import com.dalnovio.android.utils.LogUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class MyCallBack2<T, K> implements Callback<T> {//T extends String
    private String TAG = "MyCallBack<T>";
    private Class<K> mClz;
    private MyCallBack2(){}

    public MyCallBack2(String tag, Class<K> clz){
        this.TAG=tag;
        this.mClz=clz;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        LogUtil.i(TAG,"onResponse() result string : "+response.body());
        // A null body, which Retrofit also returns for non-2xx responses, is sent to onFailure
        // wrapped in a new Exception.
        if(response.body()==null){
            LogUtil.e(TAG,"onResponse() result string is null");
            this.onFailure(call,new Exception("response unexpected !"));
            return;
        }
        this.onMyResponse(new MyResponse(response,mClz));
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        LogUtil.e(TAG,"onFailure()",t);
        this.onMyFailure(t);
    }

    public abstract void onMyFailure(Throwable t);

    public abstract void onMyResponse(MyResponse<String,K> response);

    /**
     * 请求响应类
     * @param <T>
     */
    public static class MyResponse<T extends String,K>{
        private Response<T> response;
        private Class<K> mClz;
        public MyResponse(Response<T> response,Class<K> clz) {
            this.response = response;
            this.mClz=clz;
        }
        public String body(){
            return this.response.body();
        }
        /**
         * Takes the class on each call instead of using the stored mClz. Both overloads build a
         * fresh Gson, which throws JsonSyntaxException on malformed text.
         */
        public K getInstance(Class<K> clazz){
            return new Gson().fromJson(body(),clazz);
        }
        public  K getInstance(){
            return new Gson().fromJson(body(),mClz);
        }
    }
}
