/*
 * GETs a URL supplied at call time. With @Streaming the body is not buffered into memory, so the
 * caller must read the ResponseBody and close it.
 */
package com.dalnovio.android.net.module;

import com.dalnovio.android.net.NetRequest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DownFileModule extends NetRequest{
  @GET
  @Streaming
  Call<ResponseBody> downloadFile(@Url String url);
}
