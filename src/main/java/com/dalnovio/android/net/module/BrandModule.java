/*
 * Retrofit calls for brand data: the full brand list, one brand's details, the brands under a
 * company, and a paged keyword search. Every call returns the response body as a raw String for
 * the caller to parse.
 */
package com.dalnovio.android.net.module;

import com.dalnovio.android.net.NetRequest;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface BrandModule extends NetRequest{
  @GET("app_brand_client/get_all_brand")
  Call<String> getAllBrand();

  /**
   * A null brandId is dropped from the query string by Retrofit rather than sent empty.
   */
  @GET("app_brand_client/get_brand_info")
  Call<String> getBrandDetail(@Query("brandId") Integer brandId);

  /**
   * companyId is boxed as well, so the same null rule applies here.
   */
  @GET("app_brand_client/get_brands_by_company")
  Call<String> getBrandListByCompany(@Query("companyId") Integer companyId);

  /**
   * 按关键字分页搜索
   * @param keyword           关键字
   * @param type              搜索类型
   * @param pageIndex         页码
   * @param pageSize          每页条目数
   */
  @GET("search/all")
  Call<String> searchKey(@Query("keyword") String keyword, @Query("type") int type, @Query("pageIndex") int pageIndex, @Query("pageSize") int pageSize);
}
