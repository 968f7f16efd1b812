package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

import java.util.List;

/**
 * 获取日历打点数据的响应实体
 */
public class DayStatusListModel extends MyResponseModel<List<CalendarStatus>> {
}
