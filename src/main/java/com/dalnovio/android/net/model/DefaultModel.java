package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

/**
 * A reply read for its code and msg only.
 */
public class DefaultModel extends MyResponseModel<Object> {
}
