/*
 * Builds one shared Retrofit instance on first use and hands out proxies for request interfaces
 * that extend NetRequest. The OkHttp client under it has 60-second connect, read and write
 * timeouts. Its interceptor reads the saved token on every request, adds it both as a token query
 * parameter and as a token header, and logs the URL and parameters with the token masked.
 * Responses are converted with fastjson, and interface paths resolve against BASE_URL_WITH_APP.
 */
package com.dalnovio.android.net;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.LogUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;

/**
 * 公共Retrofit帮助类，底层基于OKHttp
 */
public class NetHelper {
    private String TAG=NetHelper.class.getSimpleName();

    /**
     * Assigned only in getInstance and kept for the life of the process.
     */
    private static NetHelper netHelper;

    /**
     * Stays null until the first getNetModule call builds it.
     */
    private Retrofit retrofit=null;

    private NetHelper(){}

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static NetHelper getInstance(){
        if(null==netHelper){
            netHelper=new NetHelper();
        }
        return netHelper;
    }

    /**
     * 泛型的参数类必须继承于NetRequest，且返回的网络请求是一个接口对象
     * @param clzz 请求接口类的 Class 对象
     * @param <T> 泛型的参数类必须继承于NetRequest
     * @return 网络请求是一个接口对象
     */
    public <T extends NetRequest> T getNetModule(Class<T> clzz){
        // The client and its settings are built only on the first call and reused afterwards, so
        // timeout or interceptor changes made here have no effect once a module has been created.
        if (retrofit == null) {
            OkHttpClient.Builder okHttpClientBuilder=new OkHttpClient.Builder();
            okHttpClientBuilder
                    .connectTimeout(60, TimeUnit.SECONDS)//设置超时时间
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS);
            //配置拦截器
            //公共请求头
            okHttpClientBuilder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request originalRequest=chain.request();
                    // Read on each request rather than at build time, so a newly saved token is
                    // used without rebuilding Retrofit. If no token is saved, an empty value is
                    // sent.
                    String token=AndroidUtil.getSharedPreferences().getString("token","");
                    HttpUrl httpUrl=originalRequest.url().newBuilder()
                            .addQueryParameter("token",token)
                            .build();
                    // Method and body are copied from the original so that POST bodies survive the
                    // URL rewrite.
                    Request request=originalRequest.newBuilder()
                            .addHeader("token",token)
                            .method(originalRequest.method(),originalRequest.body())
                            .url(httpUrl)
                            .build();
                    // setQueryParameter replaces every token value with *** in this copy only, so
                    // the log never shows the real token while the request sent stays unchanged.
                    LogUtil.i(TAG,"request url : "+request.url().newBuilder().setQueryParameter("token","***").build().toString());
                    // Each value of each query name gets its own log line. The token's value is
                    // masked, and this also covers a token the caller put in the URL.
                    request.url().queryParameterNames().forEach(new Consumer<String>() {
                        @Override
                        public void accept(String key) {
                            for(String value:request.url().queryParameterValues(key)) {
                                // token 不写入日志
                                LogUtil.i(TAG, "request param, "+key+":" + ("token".equals(key) ? "***" : value));
                            }
                        }
                    });
                    // Only the rebuilt request is passed on, so both the header and the query
                    // token reach the server.
                    return chain.proceed(request);
                }
            });
            // The base ends in '/' as Retrofit requires, because 'app/' is always appended.
            retrofit = new Retrofit.Builder()
                    .addConverterFactory(new Retrofit2ConverterFactory())
                    .baseUrl(BASE_URL_WITH_APP)
                    .client(okHttpClientBuilder.build())
                    .build();
        }
        //返回一个Retrofit的代理代理对象（我们所声明的接口注解都在其中）
        return retrofit.create(clzz);
    }

    /**
     * The system property "dalnovio.baseUrl" points the app at another server, such as the
     * backend stand-in on this machine.
     */
    public static final String BASE_URL =System.getProperty("dalnovio.baseUrl","https://api.example/");//服务器域名
    /**
     * Interface paths without a leading slash resolve under this prefix. A path starting with '/'
     * would skip the app/ segment and any path inside BASE_URL.
     */
    public static final String BASE_URL_WITH_APP=BASE_URL+"app/";
    /**
     * Firmware files, which the server names by host and path alone, come over the backend's own scheme.
     */
    public static final String FILE_SCHEME=BASE_URL.substring(0,BASE_URL.indexOf("://")+3);
}
