/*
 * Retrofit calls for product data: ads, products by brand, company or sell type, one product's
 * details, plus a streaming image download from any URL.
 */
package com.dalnovio.android.net.module;

import com.dalnovio.android.net.NetRequest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ProductModule extends NetRequest {
  @GET
  @Streaming
  Call<ResponseBody> downloadImg(@Url String url);

  @GET("app_product_client/get_all_ads_info")
  Call<String> getAllAdsInfo();

  @GET("app_product_client/get_all_by_brand")
  Call<String> getProductListByBrand(@Query("brandId") Integer brandId);

  @GET("app_product_client/get_product_info")
  Call<String> getProductDetail(@Query("productId") Integer productId);

  /**
   * Boxed Integer ids, here and above, are left out of the query string when null.
   */
  @GET("app_product_client/get_all_by_company")
  Call<String> getProductListByCompany(@Query("companyId")Integer companyId);

  /**
   * 按销售类型获取全部产品
   * @param sellType 销售类型
   */
  @GET("app_product_client/get_all_product")
  Call<String> getAllProduct(@Query("sellType") String sellType);
}
