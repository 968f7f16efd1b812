/*
 * Binds the generic response base to a list of ProductInfoModel entries.
 */
package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

import java.util.List;

public class ProductListForBrandModel extends MyResponseModel<List<ProductInfoModel>> {

}
