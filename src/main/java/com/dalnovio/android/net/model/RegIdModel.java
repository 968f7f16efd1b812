package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

/**
 * The reply to setRegId, read for its code only.
 */
public class RegIdModel extends MyResponseModel<Object> {
}
