package com.dalnovio.android.service;

import cn.jpush.android.service.JCommonService;

/**
 * 实现客户端的Service，继承JPush提供的JCommonService
 */
public class PushService extends JCommonService {
}
