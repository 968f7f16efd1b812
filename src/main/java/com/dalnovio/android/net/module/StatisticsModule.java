/*
 * Retrofit calls that post three kinds of report, each with a caller-built RequestBody and each
 * returning the raw response as a String.
 */
package com.dalnovio.android.net.module;

import com.dalnovio.android.net.NetRequest;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface StatisticsModule extends NetRequest {
    @POST("report/electr/startReport")
    Call<String> startReport(@Body RequestBody body);

    @POST("report/qbra/report")
    Call<String> qbraReport(@Body RequestBody body);

  @POST("report/shake/report")
  Call<String> report(@Body RequestBody body);
}
