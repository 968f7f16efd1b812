/*
 * Immutable holder of three UUIDs, the service, the response characteristic and the write
 * characteristic, read through getters. UuidManager builds one.
 */
package com.talnevik.ota_library.OTA;

import java.util.UUID;

/**
 * The service and characteristics of the 3-byte (user app) update.
 */
public class Uuid {
    /**
     * Set once in the constructor; a null value is stored as given.
     */
    private final UUID service, response, write;

    public Uuid(UUID service, UUID response, UUID write) {
        this.service = service;
        this.response = response;
        this.write = write;
    }

    public UUID getUUID_UPDATE_CODE_SERVICE() {
        return service;
    }

    public UUID getUUID_RESP_INDICATION_CHARACTERISTIC() {
        return response;
    }

    public UUID getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC() {
        return write;
    }
}
