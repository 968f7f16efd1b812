package cn.jpush.android.service;

/**
 * Stand-in for the JPush SDK's own push service, which the app's receiver starts.
 */
public class PushService extends JCommonService {
}
