/*
 * Binds the generic response base to a list of LeftRightTempModel entries.
 */
package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

import java.util.List;

public class LeftRightTempListModel extends MyResponseModel<List<LeftRightTempModel>> {
}
