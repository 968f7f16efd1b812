/*
 * Retrofit calls for device versions: one asks for the latest version matching a chip type, device
 * type and MAC address, and the other reports a version id back against a MAC address.
 */
package com.dalnovio.android.net.module;

import com.dalnovio.android.net.NetRequest;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface DeviceUpDataModule extends NetRequest{
  /**
   * versionId is a primitive int, so it is always sent and cannot be omitted.
   */
  @POST("device/version/callback")
  Call<String> setDeviceVersionCallback(@Query("macAddress") String macAddress, @Query("versionId") int versionId);

  @GET("device/version/latest")
  Call<String> getDeviceVersionLatest(@Query("chipType") String chipType, @Query("deviceType") int deviceType, @Query("macAddress") String macAddress);
}
