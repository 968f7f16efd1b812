/*
 * Retrofit calls that fetch every company or one company by id, each returning the raw body as a
 * String; a null companyId leaves the parameter out of the request.
 */
package com.dalnovio.android.net.module;

import com.dalnovio.android.net.NetRequest;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface CompanyModule extends NetRequest {
  @GET("app_company_client/get_all_company")
  Call<String> getAllCompany();

  @GET("app_company_client/get_company_info")
  Call<String> getCompanyDetail(@Query("companyId") Integer companyId);
}
