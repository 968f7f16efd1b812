/*
 * Retrofit calls that list a device's rules by MAC address a page at a time, fetch one rule by id,
 * and save or delete rules.
 */
package com.dalnovio.android.net.module;

import com.dalnovio.android.net.NetRequest;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface RuleListModule extends NetRequest{
  @GET("device/rule/list")
  Call<String> getRuleList(@Query("macAddress") String macAddress, @Query("pageIndex") int index, @Query("pageSize") int pageSize);
  @GET("device/rule/get")
  Call<String> getRuleDetail(@Query("id") int id);

  /**
   * addRule posts to the edit path. Both it and delRule take a caller-built RequestBody, so the
   * caller sets the rule format.
   */
  @POST("device/rule/edit")
  Call<String> addRule(@Body RequestBody body);

  @POST("device/rule/del")
  Call<String> delRule(@Body RequestBody body);
}
