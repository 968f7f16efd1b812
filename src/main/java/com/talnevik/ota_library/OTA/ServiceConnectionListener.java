/*
 * Two callbacks reporting that a service connection was made or lost.
 */
package com.talnevik.ota_library.OTA;

public interface ServiceConnectionListener {
    void onServiceConnected();

    void onServiceDisconnected();
}
