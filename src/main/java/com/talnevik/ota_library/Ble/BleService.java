package com.talnevik.ota_library.Ble;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service that owns the BleManager of the update session.
 */
public class BleService extends Service {
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final BleManager bleManager = new BleManager();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public BleManager getBleManager() {
        return bleManager;
    }

    /**
     * The listener receives the BleManager's connection and data events.
     */
    public void setServiceListener(BleServiceListener listener) {
        bleManager.setServiceListener(listener);
    }
}
