package com.talnevik.ota_library.OTA;

import android.bluetooth.BluetoothGattService;

/**
 * Steps of an update: the device's state after discovery, the file's packet count, the progress
 * of the transfer and its end.
 */
public interface ProcedureListener {
    /**
     * flow is OTA_Main's flow (1, 2 or 3) and status one of DEVICE_IS_READY,
     * FLOW2_DEVICE_IS_READY_FOR_BIN1/BIN2 or UPDATE_IS_COMPLETE.
     */
    void onRemoteDeviceInformationChecked(int flow, int status, BluetoothGattService service);

    /**
     * True when the device reports a firmware version inside the file's range after the update.
     */
    void onProcedureFinished(boolean success);

    void FeatureSupported(int feature);

    /**
     * The device accepted the end of an image; it drops the link and restarts.
     */
    void onProcedureEnd();

    void onProgressUpdate(double current, double max);

    void onProgressInit(int total);

    void onOTAModeChoosing();
}
