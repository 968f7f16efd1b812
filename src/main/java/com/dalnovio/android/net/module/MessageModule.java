/*
 * Retrofit calls for the user's messages: unread count, paged list, detail by id, and marking read
 * or deleting. The last two take a caller-built RequestBody whose content this interface does not
 * fix.
 */
package com.dalnovio.android.net.module;

import com.dalnovio.android.net.NetRequest;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface MessageModule extends NetRequest{
  @GET("user/msg/unreadCnt")
  Call<String> unreadCnt();

  /**
   * 标记消息为已读
   * @param body          请求体
   */
  @POST("user/msg/isRead")
  Call<String> isRead(@Body RequestBody body);

  /**
   * 分页获取消息列表
   * @param pageIndex
   * @param pageSize
   */
  @GET("user/msg/list")
  Call<String> getMsgList(@Query("pageIndex") int pageIndex, @Query("pageSize") int pageSize);

  @POST("user/msg/del")
  Call<String> delMsg(@Body RequestBody body);

  /**
   * id is a primitive int, so it is always sent.
   */
  @GET("user/msg/detail")
  Call<String> detail(@Query("id") int id);
}
