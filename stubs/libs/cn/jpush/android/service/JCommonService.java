package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Stand-in for the JPush SDK's base of the app's push service: a service that binds and does
 * nothing else, since no push server is reached.
 */
public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }
}
