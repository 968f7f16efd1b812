/*
 * Retrofit calls for account access: email, SMS-code, aliToken and code-based sign-in,
 * verification codes, password resets, changing or binding a phone or email, plus about-us and
 * latest-version lookups. Every call returns the raw body as a String. Several flows take two
 * steps, first requesting a code and then submitting it. verificationEmail and verificationSMS
 * send only the code, so any link to the address the code went to is not made in this interface.
 */
package com.dalnovio.android.net.module;

import com.dalnovio.android.net.NetRequest;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * POST methods here carry their values as query parameters and send no body, except passwords,
 * which go in a form-encoded body so that they stay out of the URL.
 */
public interface LoginModule extends NetRequest{
  @FormUrlEncoded
  @POST("app_user_client/do_email_register_or_login")
  Call<String> doEmailRegisterOrLogin(@Query("email") String email, @Field("password") String password);

  @GET("app_user_client/get_email_code")
  Call<String> getEmailCode(@Query("email") String email);

  @POST("app_user_client/validateCode")
  Call<String> verificationEmail(@Query("code") String code);

  @POST("app_user_client/validateSmsCode")
  Call<String> verificationSMS(@Query("code") String smsCode);

  /**
   * Email and code stay in the query string; only newPassword is placed in the form body.
   */
  @FormUrlEncoded
  @POST("app_user_client/do_reset_pwd")
  Call<String> doResetPwd(@Query("email") String email, @Query("code") String code, @Field("newPassword") String newPassword);

  @GET("app_user_client/sendSmsByUpdate")
  Call<String> getOldPhoneCode();

  /**
   * Despite the get prefix, this is a POST with no parameters and no body.
   */
  @POST("app_user_client/affirmEmailCode")
  Call<String> getOldEmailCode();

  @POST("app_user_client/updatePhone")
  Call<String> updatePhone(@Query("phone") String phone, @Query("code") String code);

  /**
   * Same path and parameters as bindEmail below, so the two methods send identical requests.
   */
  @POST("app_user_client/bindEmail")
  Call<String> updateEmail(@Query("email") String email, @Query("code") String code);

  @POST("app_user_client/sendSmsNewPhone")
  Call<String> getNewPhoneCode(@Query("phone") String newPhone);

  /**
   * Same path and parameter as getBindEmailCode below, so both send the same request.
   */
  @POST("app_user_client/sendBindEmailCode")
  Call<String> getNewEmailCode(@Query("email") String newEmail);

  @POST("app_user_client/bindEmail")
  Call<String> bindEmail(@Query("email") String email, @Query("code") String code);

  @POST("app_user_client/sendBindEmailCode")
  Call<String> getBindEmailCode(@Query("email")String email);

  @POST("app_user_client/do_phone_login")
  Call<String> doSMSLogin(@Query("phone") String phone, @Query("code") String smsCode);

  @GET("app_user_client/get_login_sms")
  Call<String> getLoginSMS(@Query("phone") String phone);
  /**
   * 用阿里一键登录的token获取手机号
   * @param aliToken 阿里的token
   */
  @GET("app_user_client/user_phone_for_one_signin")
  Call<String> getUserPhoneForOneSignIn(@Query("aliToken") String aliToken);

  /**
   * email is one more query parameter, and Retrofit leaves it out of the URL when it is null.
   */
  @POST("app_user_client/update_wxuser_phone")
  Call<String> updateWXUserPhone(@Query("phone") String phone, @Query("smsCode") String smsCode, @Query("unionId") String unionId,
      @Query("email") String email);
  @POST("app_user_client/do_app_wx_login")
  Call<String> doWXLogin(@Query("code") String code, @Query("lang") String lang);

  /**
   * Same split as doResetPwd: phone and smsCode go in the URL, and newPassword goes in the form
   * body.
   */
  @FormUrlEncoded
  @POST("app_user_client/do_reset_pwd_with_phone")
  Call<String> resetPwdPhone(@Query("phone") String phone, @Query("code") String smsCode,@Field("newPassword") String newPassword);

  @GET("common/aboutUs")
  Call<String> getAboutUs();

  /**
   * 获取最新版本信息
   * @param type 类型
   */
  @GET("common/latest")
  Call<String> getLatestVersionInfo(@Query("type") int type);
}
