/*
 * Binds MyResponseModel to a list of DeviceDataModel readings.
 */
package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

import java.util.List;

public class DeviceDataListModel extends MyResponseModel<List<DeviceDataModel>> {
}
