/*
 * Retrofit calls for the user's devices: binding by MAC address, listing bound devices, fetching
 * averaged AI data and recorded-day counts, uploading data, and setting a device name or weight.
 * Most calls put their values in the query string. setWeight alone sends a caller-built
 * RequestBody, so its content type and encoding come from whoever builds that body.
 */
package com.dalnovio.android.net.module;

import com.dalnovio.android.net.NetRequest;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface DeviceModule extends NetRequest{

  @GET("app_device_client/app_bind_device")
  Call<String> doBindDevice(@Query("macAddress") String macAddress, @Query("bindType") String bindType);

  @GET("app_device_client/get_app_user_device_list")
  Call<String> getUserDevices();

  @GET("app_device_client/get_ai_pass_15day_point_avg")
  Call<String> getAIData();

  /**
   * This upload is a GET, so deviceData travels in the URL query string and not in a request body.
   */
  @GET("app_device_client/upload_bra_app_data")
  Call<String> uploadBraData(@Query("macAddress") String deviceMac, @Query("deviceData") String deviceData);

  @GET("app_device_client/get_record_day_count")
  Call<String> getRecordDayCount();

  /**
   * Though a POST, this sends both values as query parameters and carries no body.
   */
  @POST("app_device_client/setDeviceName")
  Call<String> setDeviceName(@Query("deviceRemarkName") String deviceRemarkName, @Query("macAddress") String macAddress);


  @POST("app_device_client/setWeight")
  Call<String> setWeight(@Body RequestBody body);

}
