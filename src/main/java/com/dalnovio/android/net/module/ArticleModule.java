/*
 * Retrofit interface with one GET that fetches article titles a page at a time in a chosen sort
 * order, returning the raw body as a String.
 */
package com.dalnovio.android.net.module;

import com.dalnovio.android.net.NetRequest;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ArticleModule extends NetRequest{
  /**
   * Both parameters are boxed Integers, and Retrofit leaves a null query value out of the URL.
   */
  @GET("app_article_client/get_article_titles")
  Call<String> getArticleList(@Query("pageIndex") Integer pageIndex, @Query("sortType") Integer sortType);
}
