package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

/**
 * 通用响应
 */
public class CommonModel extends MyResponseModel<CommonModel> {
}
