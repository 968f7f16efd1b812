/*
 * Retrofit calls for cycle tracking: fetching period, list, graph and helper-page data, often over
 * a start and end date. Other calls mark or cancel a day's period or ovulation status and save
 * per-day body status, temperature, weight and memo. Several methods share one path and differ
 * only in which query parameters they send, so a caller picks the method that carries just the
 * fields it means to change. Dates travel as strings in whatever format the caller supplies.
 */
package com.dalnovio.android.net.module;

import com.dalnovio.android.net.NetRequest;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface MenstrualCycleModule extends NetRequest{
  @GET("period/getFirstPageDatas")
  Call<String> getMainPeriod(@Query("start") String startDate, @Query("end") String enddate);

  /**
   * setPeriod below posts to this same path without ovulationWay; because Retrofit omits null
   * query values, passing null here sends the same request as setPeriod.
   */
  @POST("period/setPeriodOrOvulation")
  Call<String> setPeriodOrOvulation(@Query("dayDate") String date, @Query("dayStatus") String status, @Query("ovulationWay") String ovulationWay);

  @POST("period/setPeriodOrOvulation")
  Call<String> setPeriod(@Query("dayDate") String date, @Query("dayStatus") String status);

  @POST("period/cancelPeriodOrOvulation")
  Call<String> cancelPeriodOrOvulation(@Query("dayDate") String date, @Query("dayStatus") String status);

  @GET("period/periodList")
  Call<String> getPeriodList(@Query("start") String startDate, @Query("end") String enddate);
  @GET("period/getBodyStatus")
  Call<String> getBodyStatus(@Query("date") String date);

  /**
   * Unlike the other setters, body status goes as a caller-built RequestBody rather than as query
   * parameters.
   */
  @POST("period/setBodyStatus")
  Call<String> setBodyStatus(@Body RequestBody body);
  @GET("period/graph")
  Call<String> graph();

  /**
   * This is the full form. The Weight, Memo and Temp variants below post to the same path with
   * only dayDate and one field, so whether the other fields are kept or cleared is decided by the
   * server.
   */
  @POST("period/setWxUserPeriodInfo")
  Call<String> setWxUserPeriodInfo(@Query("bodyStatus")String bodyStatus, @Query("bodyTemperature")String bodyTemperature, @Query("dayDate")String date, @Query("memo")String note, @Query("weight")String weight);

  @POST("period/setWxUserPeriodInfo")
  Call<String> setWxUserPeriodInfoWeight(@Query("dayDate")String date, @Query("weight")String weight);
  @POST("period/setWxUserPeriodInfo")
  Call<String> setWxUserPeriodInfoMemo(@Query("dayDate")String date, @Query("memo")String memo);
  @POST("period/setWxUserPeriodInfo")
  Call<String> setWxUserPeriodInfoTemp(@Query("dayDate")String date, @Query("bodyTemperature")String temp);

  @GET("period/getWxUserPeriodInfo")
  Call<String> getWxUserPeriodInfo(@Query("start") String startDate, @Query("end")String endDate);
  @GET("period/getWxHelperPageData")
  Call<String> getWxHelperPageData();

  @GET("period/getIsUserSettedPeriod")
  Call<String> getIsUserSetPeriod();
}
