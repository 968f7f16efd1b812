package com.talnevik.ota_library.OTA;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import com.talnevik.ota_library.Ble.BleService;
import com.talnevik.ota_library.Ble.BleServiceListener;
import com.talnevik.ota_library.Ble.CCallBack;
import com.talnevik.ota_library.Ble.CallBack;
import com.talnevik.ota_library.Tools.Log;
import com.talnevik.ota_library.Tools.Utils;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Drives the OTA procedure over GATT. OTAmode, proStatus and the shared preferences are static, so
 * all instances share one state.
 */
public class OTA_Main implements BleServiceListener, ServiceConnection {

    public static final String TAG = OTA_Main.class.getSimpleName();

    private static boolean SupportWOnly = false;
    private final static UUID UUID_OTA_STATUS = UUID.fromString("0000fa12-0000-1000-8000-00805f9b34fb");
    private final static UUID UUID_DATA_ERROR_STATUS = UUID.fromString("0000fa13-0000-1000-8000-00805f9b34fb");
    private final static UUID UUID_PRESERVE_DATA_CMD = UUID.fromString("0000fa14-0000-1000-8000-00805f9b34fb");
    private static UUID CHARACTERISTIC_USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    private final static byte[] PRESERVE_DATA_CMD = {0x50, 0x52, 0x45, 0x53, 0x45, 0x52, 0x56, 0x45, 0x5F, 0x44, 0x41, 0x54, 0x41, 0x5F, 0x43, 0x4D, 0x44};
    private final static byte[] OTA_STATUS = {0x4F, 0x54, 0x41, 0x5F, 0x53, 0x54, 0x41, 0x54, 0x55, 0x53};
    private final static byte[] STATUS_0 = {0x1, 0};
    private final static byte[] STATUS_1 = {0x2, 0};
    private final static byte[] STATUS_2 = {0x2, 0x1};
    private final static byte[] DATA_ERROR_STATUS = {0x44, 0x41, 0x54, 0x41, 0x5F, 0x45, 0x52, 0x52, 0x4F, 0x52, 0x5F, 0x53, 0x54, 0x41, 0x54, 0x55, 0x53};
    public static int OTAmode = 0; //1: Flow1, 2: Flow2
    public static procedureStatus proStatus;
    public static SharedPreferences sharedPref;
    public static SharedPreferences.Editor editor;
    private BleService bleService;
    private ProcedureListener procedureListener;
    private TransferringDirectionListener transferringDirectionListener;
    private ErrorReportListener errorReportListener;
    private BluetoothGattCharacteristic cmdChar, writeCodeChar, preserveDataCmdChar;
    private boolean hasStatus;
    private boolean UpdatingProcedureStarted;
    private boolean preserveDataCmdSupport;
    private List<PreserveData> preserveDatas;
    private byte[] filedata, updateData, OTAstatus;
    private int head, progressCurrent, progressMax, counter_3Bytes, threeByteBinSize;
    private boolean startWithoutDisconnectSupported, flowSelectionSupported;
    private String preserveDataContent, preserveDataErrorMessage;
    private boolean requestedPreserveDataInformation, requestedPreserveData;
    private boolean onDestroyed;
    private String updating_result;

    private void checkOTAstatus(final BluetoothGattService service) {
        BluetoothGattCharacteristic txCharacter = service.getCharacteristic(UUID_OTA_STATUS);
        if (txCharacter != null) {
            Log.d(TAG, txCharacter.getUuid().toString() + " is exist");
            final BluetoothGattCharacteristic statusChar = txCharacter;
            bleService.getBleManager().readDescriptor(statusChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {
                @Override
                public void callBack(BluetoothGattDescriptor descriptor, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (Arrays.equals(descriptor.getValue(), OTA_STATUS)) {
                            String statusValue = "";
                            for (int i = 0; i < descriptor.getValue().length; i++) {
                                // Bytes are printed without padding and with sign extension: 0x05
                                // becomes "5" and 0xF0 becomes "FFFFFFF0".
                                statusValue += Integer.toHexString(descriptor.getValue()[i]).toUpperCase() + " ";
                            }
                            Log.i(TAG, "OTA STATUS Descriptor: " + statusValue);
                            bleService.getBleManager().readCharacteristic(statusChar, new CCallBack() {
                                @Override
                                public void callBack(final BluetoothGattCharacteristic characteristic, int status) {
                                    if (status == BluetoothGatt.GATT_SUCCESS) {
                                        hasStatus = true;
                                        // OTAstatus is assigned only after this call returns, so
                                        // code reached from checkOTAcmd still sees the earlier
                                        // value.
                                        checkOTAcmd(service);
                                        // Without flow selection, the mode follows the device: 2
                                        // when the status characteristic reads successfully, 1
                                        // when it is missing or its description differs.
                                        if (!flowSelectionSupported) {
                                            OTAmode = 2;
                                        }
                                        OTAstatus = characteristic.getValue();
                                        // The status value must hold at least two bytes, or this
                                        // line throws.
                                        Log.i(TAG, "Get Status from device: " + String.format("%02x", OTAstatus[0]) + " " + String.format("%02x", OTAstatus[1]));
                                    } else {
                                        // A failed read starts the whole status check again for
                                        // the same service.
                                        checkOTAstatus(service);
                                    }
                                }
                            });
                        } else {
                            Log.w(TAG, "Service contain status but is not OTA_STATUS");
                            if (!flowSelectionSupported) {
                                OTAmode = 1;
                            }
                            checkOTAcmd(service);
                        }
                    } else {
                        checkOTAstatus(service);
                    }
                }
            });
            // Fires right after the descriptor read is issued, before its callback has run.
            if (transferringDirectionListener != null) {
                transferringDirectionListener.PacketTransferring(1);
            }
        } else {
            Log.w(TAG, UUID_OTA_STATUS.toString() + " is not exist");
            if (!flowSelectionSupported) {
                OTAmode = 1;
            }
            checkOTAcmd(service);
        }
    }

    private void checkErrorStatus(final BluetoothGattService service) {
        BluetoothGattCharacteristic txCharacter = service.getCharacteristic(UUID_DATA_ERROR_STATUS);
        if (txCharacter != null) {
            Log.d(TAG, txCharacter.getUuid().toString() + " is exist");
            final BluetoothGattCharacteristic statusChar = txCharacter;
            bleService.getBleManager().readDescriptor(statusChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {
                @Override
                public void callBack(BluetoothGattDescriptor descriptor, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (Arrays.equals(descriptor.getValue(), DATA_ERROR_STATUS)) {
                            // Set only when the descriptor matches, and nothing here clears it.
                            // Because it is static, every instance shares it.
                            SupportWOnly = true;
                            String statusValue = "";
                            for (int i = 0; i < descriptor.getValue().length; i++) {
                                statusValue += Integer.toHexString(descriptor.getValue()[i]).toUpperCase() + " ";
                            }
                            Log.i(TAG, "OTA ErrorStatus Descriptor: " + statusValue);
                            bleService.getBleManager().notifyCharacteristic(statusChar, true, new CallBack() {
                                @Override
                                public void callBack(BluetoothGattDescriptor descriptor, int status) {
                                    byte[] val = descriptor.getValue();
                                    // The chain moves on to checkPreserveDataCmd only when the
                                    // write succeeds and the descriptor holds the notification
                                    // enable value.
                                    if (status == BluetoothGatt.GATT_SUCCESS && Arrays.equals(val, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                                        Log.d(TAG, "DATA_ERROR_STATUS notify enabled");
                                        checkPreserveDataCmd(service);
                                    }
                                }
                            });
                        }
                    } else {
                        checkErrorStatus(service);
                    }
                }
            });
        } else {
            checkPreserveDataCmd(service);
        }
    }

    private void checkPreserveDataCmd(final BluetoothGattService service) {
        // Assigned even when null. preserveDataFlow writes to it only when preserveDataCmdSupport
        // is true, and that flag is set only after the characteristic was found.
        preserveDataCmdChar = service.getCharacteristic(UUID_PRESERVE_DATA_CMD);
        if (preserveDataCmdChar != null) {
            Log.d(TAG, preserveDataCmdChar.getUuid().toString() + " is exist");
            BluetoothGattDescriptor des = preserveDataCmdChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION);
            bleService.getBleManager().readDescriptor(des, new CallBack() {
                @Override
                public void callBack(BluetoothGattDescriptor descriptor, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (Arrays.equals(descriptor.getValue(), PRESERVE_DATA_CMD)) {
                            preserveDataCmdSupport = true;
                            String statusValue = "";
                            for (int i = 0; i < descriptor.getValue().length; i++) {
                                statusValue += Integer.toHexString(descriptor.getValue()[i]).toUpperCase() + " ";
                            }
                            Log.i(TAG, "OTA PreserveDataCmd Descriptor: " + statusValue);
                            bleService.getBleManager().indicateCharacteristic(preserveDataCmdChar, true, new CallBack() {
                                @Override
                                public void callBack(BluetoothGattDescriptor descriptor, int status) {
                                    byte[] val = descriptor.getValue();
                                    // This characteristic uses indication, not notification. The
                                    // feature request is sent only after the indication enable
                                    // value is confirmed.
                                    if (status == BluetoothGatt.GATT_SUCCESS && Arrays.equals(val, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                                        Log.d(TAG, "PRESERVE_DATA_CMD indicate enabled");
                                        proStatus = procedureStatus.Normal;
                                        if (transferringDirectionListener != null) {
                                            transferringDirectionListener.PacketTransferring(0);
                                        }
                                        Log.d(TAG, "hasStatus: " + hasStatus);
                                        if (!hasStatus) {
                                            Log.i(TAG, "Flow type: OTA_FLOW1");
                                        } else {
                                            Log.i(TAG, "Flow type: OTA_FLOW2");
                                        }
                                        // Set before the request is written, so the response is
                                        // handled in the GetFeature state. cmdChar must already be
                                        // non-null.
                                        proStatus = procedureStatus.GetFeature;
                                        cmdChar.setValue(FlowControlCommands.Get_feature());
                                        cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                        CCallBack writeCallBack = new CCallBack() {
                                            @Override
                                            public void callBack(BluetoothGattCharacteristic characteristic, int status) {
                                                Log.i(TAG, "Wrote: " + Utils.byteArray2String(characteristic.getValue()));
                                            }
                                        };
                                        createThreadToWriteCharacteristic(cmdChar, writeCallBack);
                                    }
                                }
                            });
                        }
                    } else {
                        checkPreserveDataCmd(service);
                    }
                }
            });
        } else {
            Log.w(TAG, UUID_PRESERVE_DATA_CMD.toString() + " is not exist");
            proStatus = procedureStatus.Normal;
            if (transferringDirectionListener != null) {
                transferringDirectionListener.PacketTransferring(0);
            }
            Log.d(TAG, "hasStatus: " + hasStatus);
            if (!hasStatus) {
                Log.i(TAG, "Flow type: OTA_FLOW1");
            } else {
                Log.i(TAG, "Flow type: OTA_FLOW2");
            }
            // Same sequence as the indication callback, run directly when the preserve data
            // characteristic is absent.
            proStatus = procedureStatus.GetFeature;
            cmdChar.setValue(FlowControlCommands.Get_feature());
            cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            CCallBack writeCallBack = new CCallBack() {
                @Override
                public void callBack(BluetoothGattCharacteristic characteristic, int status) {
                    Log.i(TAG, "Wrote: " + Utils.byteArray2String(characteristic.getValue()));
                }
            };
            createThreadToWriteCharacteristic(cmdChar, writeCallBack);
        }
    }

    private void preserveDataFlow() {
        if (preserveDataCmdSupport) {
            Log.d(TAG, "preserveDatas!=null: " + (preserveDatas != null));
            boolean preserveDatasGetComplete = false;
            // Complete only when the list exists and every entry already holds data. A null list,
            // or any entry without data, leads to a request. An empty list counts as complete.
            if (preserveDatas != null) {
                preserveDatasGetComplete = true;
                for (int i = 0; i < preserveDatas.size(); i++) {
                    if (preserveDatas.get(i).getData() == null) {
                        preserveDatasGetComplete = false;
                        break;
                    }
                }
            }
            Log.d(TAG, "UpdatingProcedureStarted: " + UpdatingProcedureStarted);
            // Before an update has started, any status other than STATUS_0 counts as complete,
            // unless start without disconnect is supported. STATUS_1 also raises error 37 first,
            // so errorReportListener must be set here.
            if (!UpdatingProcedureStarted && !Arrays.equals(OTAstatus, STATUS_0) && !startWithoutDisconnectSupported) {
                String s = "\nPreserve data: " + (preserveDatasGetComplete ? "Kept" : "Not Keep");
                if (Arrays.equals(OTAstatus, STATUS_1)) {
                    errorReportListener.ErrorReport(37, "Caution: the preserve data in this device has been eliminated." + s);
                    preserveDatasGetComplete = true;
                } else {
                    preserveDatasGetComplete = true;
                }
            }
            if (UpdatingProcedureStarted && Arrays.equals(OTAstatus, STATUS_2)) {
                preserveDatasGetComplete = true;
            }
            // A stored result of 1, written after a successful 3-byte update, skips the preserve
            // data request. The default 0 applies when nothing was stored.
            if (sharedPref.getInt(updating_result, 0) == 1) {
                preserveDatasGetComplete = true;
            }
            Log.i(TAG, "preserveDatasGetComplete: " + preserveDatasGetComplete);
            if (preserveDatasGetComplete) {
                onRemoteDeviceInformationChecked();
            } else {
                proStatus = procedureStatus.PreserveDataInformation;
                preserveDataCmdChar.setValue(PreserveDataCommands.Request_Preserve_Data_Information());
                preserveDataCmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                CCallBack writeCallBack = new CCallBack() {
                    @Override
                    public void callBack(BluetoothGattCharacteristic characteristic, int status) {

                    }
                };
                // Both buffers are reset so the reported content starts with this request's bytes.
                preserveDataContent = "";
                preserveDataErrorMessage = "";
                String s = Utils.byteArray2String(preserveDataCmdChar.getValue()) + "\n--------------->\n";
                preserveDataContent += s;
                reportPreserveDataProgress(false);
                createThreadToWriteCharacteristic(preserveDataCmdChar, writeCallBack);
                // Marks the information request as outstanding, not the data request.
                requestedPreserveDataInformation = true;
                requestedPreserveData = false;
            }
        } else {
            onRemoteDeviceInformationChecked();
        }
    }

    //3 byte length Flow
    private void OTA_Flow_3Byte_onDataAvailable_Process(byte[] value) {
        // The counter is formatted before any increment, at the width given by threeByteBinSize.
        String counterInHex = Utils.decToHex(counter_3Bytes, threeByteBinSize);
        if (Arrays.equals(value, FlowControlCommands.Update_Code_Start_Response_Command_3Bytes())) {
            Log.d(TAG, "Start successfully 3Bytes " + head);
            Log.d(TAG, "Start counter_3Bytes: " + counter_3Bytes);
            for (int i = 0; i < 16; i++) {
                // Each block takes exactly 16 bytes of filedata from head, so the bytes left after
                // head must be a multiple of 16 or this loop reads past the end. Example: a
                // 64-byte file with head at 32 sends two more blocks, and then head equals 64.
                updateData[i] = filedata[head];
                head++;
            }
            writeCodeChar.setValue(FlowControlCommands.Send_Update_Code_Data_Request_3Bytes(counterInHex, updateData));
            CCallBack writeCallBack = new CCallBack() {
                @Override
                public void callBack(BluetoothGattCharacteristic characteristic, int status) {

                }
            };
            // Retries every 50 ms while the manager refuses the write. This blocks the calling
            // thread until the write is accepted or onDestroyed is set.
            while (!bleService.getBleManager().writeCharacteristic(writeCodeChar, writeCallBack) && !onDestroyed) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }
        }
        // The expected response is built from the counter and block as they were before this call,
        // so it only matches the acknowledgement of the block just sent. A match moves the counter
        // on by one.
        if (Arrays.equals(value, FlowControlCommands.Send_Update_Code_Data_Response_3Bytes(counterInHex, updateData))) {
            counter_3Bytes = counter_3Bytes + 1;
            Log.d(TAG, "Send successfully 3Bytes, start head: " + head);
            Log.d(TAG, "Next counter_3Bytes: " + counter_3Bytes);
            // Only an exact match of head and file length ends the transfer. The end request is
            // written once, without the retry loop used for data blocks.
            if (head == filedata.length) {
                writeCodeChar.setValue(FlowControlCommands.Update_Code_End_Request_Command_3Bytes());
                bleService.getBleManager().writeCharacteristic(writeCodeChar, new CCallBack() {
                    @Override
                    public void callBack(BluetoothGattCharacteristic characteristic, int status) {

                    }
                });
            } else {
                String counterInHex_ = Utils.decToHex(counter_3Bytes, threeByteBinSize);
                for (int i = 0; i < 16; i++) {
                    updateData[i] = filedata[head];
                    head++;
                }
                writeCodeChar.setValue(FlowControlCommands.Send_Update_Code_Data_Request_3Bytes(counterInHex_, updateData));
                CCallBack writeCallBack = new CCallBack() {
                    @Override
                    public void callBack(BluetoothGattCharacteristic characteristic, int status) {

                    }
                };
                while (!bleService.getBleManager().writeCharacteristic(writeCodeChar, writeCallBack) && !onDestroyed) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                    }
                }
            }
        }
        // These checks are separate from the ones above, so a value matched earlier is still
        // tested for the success and fail replies.
        if (Arrays.equals(value, FlowControlCommands.Update_Code_End_Response_Command_Success_3Bytes())) {
            // The result is committed synchronously before the listener runs. A later
            // preserveDataFlow then reads 1 under this key and treats preserve data as complete.
            editor.putInt(updating_result, 1);
            editor.commit();
            procedureListener.onProcedureFinished(true);
            Log.d(TAG, "Update successfully");
        } else if (Arrays.equals(value, FlowControlCommands.Update_Code_End_Response_Command_Fail_3Bytes())) {
            procedureListener.onProcedureFinished(false);
            Log.d(TAG, "Update unsuccessfully");
        }
        // Runs for every incoming value, matched or not, and reports progress as head bytes out of
        // progressMax.
        progressCurrent = head;
        procedureListener.onProgressUpdate(progressCurrent, progressMax);
    }

    private void OTA_Response_Customer_Version_onDataAvailable_Process(byte[] value) {
        if (proStatus == procedureStatus.CusVerChk) {
            // Only the first four bytes of the response are compared, against bytes 0 to 3 of the
            // file. The value must hold at least four bytes.
            byte[] charValue = new byte[4];
            charValue[0] = value[0];
            charValue[1] = value[1];
            charValue[2] = value[2];
            charValue[3] = value[3];
            byte[] fileCusVer = new byte[4];
            fileCusVer[0] = filedata[0];
            fileCusVer[1] = filedata[1];
            fileCusVer[2] = filedata[2];
            fileCusVer[3] = filedata[3];
            if (Arrays.equals(charValue, fileCusVer)) {
                proStatus = procedureStatus.ProVerChk;
                Log.d(TAG, "Customer version matched.");
                try {
                    // The 100 ms pause blocks the thread that delivered this response before the
                    // product version request goes out.
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cmdChar.setValue(FlowControlCommands.Request_Product_Version());
                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                CCallBack writeCallBack = new CCallBack() {
                    @Override
                    public void callBack(BluetoothGattCharacteristic characteristic, int status) {
                        Log.i(TAG, "Wrote: " + Utils.byteArray2String(characteristic.getValue()));
                    }
                };
                createThreadToWriteCharacteristic(cmdChar, writeCallBack);
            } else {
                errorReportListener.ErrorReport(21, "ERROR:Customer version do not match");
            }
        } else {
            // A response arriving in any other state reports error 24, with the current and
            // expected status names joined by a dash.
            String s = proStatus.status() + "-" + procedureStatus.CusVerChk.status();
            errorReportListener.ErrorReport(24, s);
        }
    }

    private void OTA_Response_Product_Version_onDataAvailable_Process(byte[] value) {
        if (proStatus == procedureStatus.ProVerChk) {
            byte[] charValue = new byte[4];
            charValue[0] = value[0];
            charValue[1] = value[1];
            charValue[2] = value[2];
            charValue[3] = value[3];
            byte[] fileCusVer = new byte[4];
            // The product version is taken from file bytes 4 to 7.
            fileCusVer[0] = filedata[4];
            fileCusVer[1] = filedata[5];
            fileCusVer[2] = filedata[6];
            fileCusVer[3] = filedata[7];
            //Comparing Product Version with the data provide by Client
            if (Arrays.equals(charValue, fileCusVer)) {
                proStatus = procedureStatus.FirmVerChk;
                Log.d(TAG, "Product version matched.");
                cmdChar.setValue(FlowControlCommands.Request_Firmware_Version());
                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                CCallBack writeCallBack = new CCallBack() {
                    @Override
                    public void callBack(BluetoothGattCharacteristic characteristic, int status) {
                        Log.i(TAG, "Wrote: " + Utils.byteArray2String(characteristic.getValue()));
                    }
                };
                createThreadToWriteCharacteristic(cmdChar, writeCallBack);
            } else {
                errorReportListener.ErrorReport(22, "ERROR:Product version do not match");
            }
        } else {
            String s = proStatus.status() + "-" + procedureStatus.ProVerChk.status();
            errorReportListener.ErrorReport(24, s);
        }
    }

}
