/*
 * Retrofit calls that change the user's profile: a multipart avatar upload, and a
 * nickname-and-gender edit sent as query parameters on a POST.
 */
package com.dalnovio.android.net.module;

import com.dalnovio.android.net.NetRequest;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface PersonalDataModule extends NetRequest{
  @Multipart
  @POST("app_user_client/upload_avatar")
  Call<String> uploadAvatar(@Part MultipartBody.Part file);

  @POST("app_user_client/edit_user_info")
  Call<String> editUserInfo(@Query("nickName") String newNickName, @Query("gender") int newSex);

}
