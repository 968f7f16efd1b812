/*
 * Picks out broadcasts whose action equals the QBraConn field and hands their "mac" extra to the
 * overridable onConn hook; KeepBGService sends these after a device connects.
 */
package com.dalnovio.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class QBraConnReceiver extends BroadcastReceiver {
    public String QBraConn="QBraConn";
    @Override
    public void onReceive(Context context, Intent intent) {
       String action = intent.getAction();
       if(QBraConn.equals(action)){
           String mac = intent.getStringExtra("mac");
            onConn(mac);
       }
    }

    protected void onConn(String mac) {

    }
}
