package com.talnevik.ota_library.OTA;

import android.app.Activity;

import java.util.UUID;

/**
 * Gives the 3-byte update's UUIDs: service ffb0, response ffb1, write ffb2.
 */
public class UuidManager {
    public UuidManager(Activity activity) {
    }

    public Uuid get() {
        return new Uuid(UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb"));
    }
}
