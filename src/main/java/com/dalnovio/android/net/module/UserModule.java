/*
 * Retrofit calls for user data over date ranges, covering calendar status, paged temperature
 * history and daily evaluated temperature. There is also a heartbeat POST and a call that
 * registers a regId; each returns the raw body as a String.
 */
package com.dalnovio.android.net.module;

import com.dalnovio.android.net.NetRequest;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface UserModule extends NetRequest{
  @GET("app_user_client/get_calendar_status2")
  Call<String> getCalendarStatus2(@Query("startDate") String startDate, @Query("endDate") String endDate);

  @GET("app_user_client/get_all_temperature_datas")
  Call<String> getAllTempData(@Query("startTime") String startTime, @Query("endTime") String endTime, @Query("pageIndex") int pageIndex);

  /**
   * heartbeat sends no parameters and no body.
   */
  @POST("app_user_client/heartbeat")
  Call<String> heartbeat();

  @GET("app_user_client/get_day_evaluate_temp")
  Call<String> getDayEvaTemp(@Query("startDate") String startDate, @Query("endDate") String endDate);

  /**
   * regId travels in the query string of a POST, with no body.
   */
  @POST("app_user_client/setRegId")
  Call<String> setRegId(@Query("regId") String regId);
}
