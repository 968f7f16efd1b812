package com.talnevik.ota_library.OTA;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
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

/**
 * Drives the OTA exchange as a state machine: each response handler first checks that proStatus
 * matches the request it answers, then sets the next state before writing the next command, so the
 * reply to that command finds the state already advanced.
 */
public class OTA_Main implements BleServiceListener, ServiceConnection {

    public static final String TAG = OTA_Main.class.getSimpleName();


    /**
     * Static, so a value set by one instance is seen by all of them.
     */
    private static boolean SupportWOnly = false;

    public static SharedPreferences sharedPref;
    public static SharedPreferences.Editor editor;

    public static procedureStatus proStatus;

    public static int OTAmode = 0;
    private static final byte[] STATUS_2 = new byte[]{2, 1};
    /**
     * 30 when no transfer is running, 6 while blocks are being sent.
     */
    public static int speedModeCheckingThreshold = 30;
    private BleService bleService;
    private long blockSize;
    private BluetoothGattCharacteristic cmdChar;
    private byte[] currentAddress;
    private int currentBlock;
    private BluetoothGattCharacteristic dataChar;
    private ErrorReportListener errorReportListener;
    private byte[] filedata;
    private byte[] filedata2;
    private int head;
    private ProcedureListener procedureListener;
    private List<byte[]> startAddress;
    private int[] startHead;
    private int[] updateCount;
    private byte[] updateData;
    private int packetSize;
    private byte[] packetLengthValue;
    private boolean Support4W1N;
    private boolean errorAndInterruptFlag;
    private boolean checksumSupported;
    private boolean flowSelectionSupported;
    private boolean startWithoutDisconnectSupported;
    private boolean enableFlowSelection;
    private int firstSendingCounter;
    private int progressCurrent;
    private int progressMax;
    private int sendDataCount;

    private byte[] OTAstatus;
    private long UpdatingEndTime;
    private long UpdatingStartTime;
    private String ota_function_enabled;
    private String speed_mode;
    private String updating_result;


    private void OTA_Response_Firmware_Version_onDataAvailable_Process(byte[] matchValue) {
        Log.d(TAG, "OTA_Response_Firmware_Version_onDataAvailable_Process()");
        Log.d(TAG, "proStatus: " + proStatus + ", procedureStatus.FirmVerChk: " + procedureStatus.FirmVerChk);

        if (proStatus != procedureStatus.FirmVerChk) {
            String s = "" + proStatus.status() + "-" + procedureStatus.FirmVerChk.status();
            errorReportListener.ErrorReport(24, s);
        } else {
            // Bytes 8..11 of the file form a big-endian start version, e.g. 00 01 02 03 gives
            // "00010203" and 66051. Integer.parseInt accepts at most 7fffffff, so the start and
            // device values must stay below that; the end value is parsed as a long.
            String val0 = String.format("%02x", filedata[8]) + String.format("%02x", filedata[9]) + String.format("%02x", filedata[10]) + String.format("%02x", filedata[11]);
            int val1 = Integer.parseInt(val0, 16);
            val0 = String.format("%02x", filedata[12]) + String.format("%02x", filedata[13]) + String.format("%02x", filedata[14]) + String.format("%02x", filedata[15]);
            long val2 = Long.parseLong(val0, 16);
            val0 = String.format("%02x", matchValue[0]) + String.format("%02x", matchValue[1]) + String.format("%02x", matchValue[2]) + String.format("%02x", matchValue[3]);
            int val3 = Integer.parseInt(val0, 16);

            Log.i(TAG, "The update file firmware start: " + String.format("%02x", filedata[8]) + " " + String.format("%02x", filedata[9]) + " " + String.format("%02x", filedata[10]) + " " + String.format("%02x", filedata[11]) + ", value: " + val1);
            Log.i(TAG, "The update file firmware end: " + String.format("%02x", filedata[12]) + " " + String.format("%02x", filedata[13]) + " " + String.format("%02x", filedata[14]) + " " + String.format("%02x", filedata[15]) + ", value: " + val2);
            Log.i(TAG, "Device firmware version: " + String.format("%02x", matchValue[0]) + " " + String.format("%02x", matchValue[1]) + " " + String.format("%02x", matchValue[2]) + " " + String.format("%02x", matchValue[3]) + ", value: " + val3);

            // The device version is accepted when start <= device <= end, with both ends
            // inclusive.
            if (val3 < val1 || val3 > val2) {
                // updating_result is 1 only after an earlier update ended (set in the End
                // handler), so this check reports that update's result instead of starting a new
                // transfer.
                if (sharedPref.getInt(updating_result, 0) == 1) {
                    procedureListener.onProcedureFinished(false);
                } else
                    errorReportListener.ErrorReport(23, "ERROR:Firmware version do not match");

            } else {
                if (sharedPref.getInt(updating_result, 0) == 1) {
                    procedureListener.onProcedureFinished(true);
                } else {
                    Log.d(TAG, "Firmware version matched.");
                    // When the preserve file cannot be made, proStatus stays at FirmVerChk and no
                    // command is sent.
                    if (!generatePreserveFile()) {
                        return;
                    }
                    proStatus = procedureStatus.OTALoop;
                    byte[] match = FlowControlCommands.Request_OTA_Loop();
                    cmdChar.setValue(match);
                    cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                    CCallBack callback = new CCallBack() {

                        @Override
                        public void callBack(BluetoothGattCharacteristic _char, int status) {
                            Log.i(TAG, "Wrote: " + Utils.byteArray2String(_char.getValue()));

                        }
                    };
                    createThreadToWriteCharacteristic(cmdChar, callback);

                }
            }
        }
    }

    private void OTA_Response_Get_feature_onDataAvailable_Process(byte value) {

        if (proStatus != procedureStatus.GetFeature) {
            String s = "" + proStatus.status() + "-" + procedureStatus.GetFeature.status();
            errorReportListener.ErrorReport(24, s);

        } else {

            if (FlowControlCommands.bitChecking(value, 0)) {
                Log.d(TAG, "Support checksum.");
                checksumSupported = true;
            }

            if (FlowControlCommands.bitChecking(value, 1)) {
                Log.d(TAG, "Support flow section.");
                // preserveDataFlow runs at most once per feature response: here when flow
                // selection was already accepted, or below when it is not. On the first report
                // with enableFlowSelection set, only the listener is told.
                if (flowSelectionSupported == false) {
                    if (enableFlowSelection) {
                        flowSelectionSupported = true;
                        procedureListener.FeatureSupported(1);
                    }
                } else {
                    preserveDataFlow();
                }
            }

            if (FlowControlCommands.bitChecking(value, 2)) {
                Log.d(TAG, "Support start without disconnect.");
                startWithoutDisconnectSupported = true;
                editor.putInt(ota_function_enabled, 1);
                editor.commit();
            }

            if (FlowControlCommands.bitChecking(value, 3)) {
                Log.d(TAG, "Unknown feature (undefined).");
            }

            if (FlowControlCommands.bitChecking(value, 4)) {
                Log.d(TAG, "Unknown feature (undefined).");
            }

            if (FlowControlCommands.bitChecking(value, 5)) {
                Log.d(TAG, "Unknown feature (undefined).");
            }

            if (FlowControlCommands.bitChecking(value, 6)) {
                Log.d(TAG, "Unknown feature (undefined).");
            }

            if (FlowControlCommands.bitChecking(value, 7)) {
                Log.d(TAG, "Unknown feature (undefined).");
            }

            // Also reached when bit 1 is clear, so a device without flow selection still
            // continues.
            if (flowSelectionSupported == false) {
                preserveDataFlow();
            }

        }
    }


    private void OTA_Update_Procedure_Start_onDataAvailable_Process() {
        Log.d(TAG, "OTA_Update_Procedure_Start_onDataAvailable_Process()");

        if (proStatus != procedureStatus.PrepareStart) {
            Log.d(TAG, "Current status: " + proStatus.status());
            String s = "" + proStatus.status() + "-" + procedureStatus.PrepareStart.status();
            errorReportListener.ErrorReport(24, s);
            return;
        }

        // Lowered to 6 while blocks are transferring and raised back to 30 after the last block.
        speedModeCheckingThreshold = 6;

        proStatus = procedureStatus.DataTransferring;
        final int file_selector;

        // The second file is sent only in mode 2 with status {2, 1}; every other combination sends
        // filedata.
        if (OTAmode != 2 || !Arrays.equals(OTAstatus, STATUS_2)) {
            file_selector = 1;
        } else {
            file_selector = 2;
        }
        // Data packets are written only after notification on the data characteristic is enabled.
        bleService.getBleManager().notifyCharacteristic(dataChar, true, new CallBack() {
            @Override
            public void callBack(BluetoothGattDescriptor arg0, int arg1) {
                Log.d(TAG, "OTA_DATA notification enabled");


                // head starts at this block's offset and moves packetSize bytes per packet.
                // startHead[currentBlock] plus packetSize times the packet count must stay within
                // the selected file, or the copy throws ArrayIndexOutOfBoundsException.
                head = startHead[currentBlock];

                for (int i = 0; i < packetSize; i++) {
                    if (file_selector == 1) {
                        updateData[i] = filedata[head];
                    } else {
                        updateData[i] = filedata2[head];
                    }
                    head++;
                }

                currentAddress = startAddress.get(currentBlock);
                Log.i(TAG, "startAddress " + Utils.byteArray2String(currentAddress));

                dataChar.setValue(FlowControlCommands.Data_Request(currentAddress, packetLengthValue, updateData));
                // This is reset at every block's first packet, so the time logged at the end
                // covers only the last block.
                UpdatingStartTime = System.currentTimeMillis();

                if (SupportWOnly) {
                    createThreadToWriteCharacteristic(dataChar, new CCallBack() {
                        @Override
                        public void callBack(BluetoothGattCharacteristic _char, int status) {

                            Log.i(TAG, "updateCount: " + updateCount[currentBlock] + ", data: " + Utils.byteArray2String(_char.getValue()));

                            progressCurrent++;
                            if (procedureListener != null) {
                                procedureListener.onProgressUpdate(progressCurrent, progressMax);
                            }

                            // updateCount holds the packets left in the block, and the packet
                            // written above counts too.
                            updateCount[currentBlock]--;

                            if (updateCount[currentBlock] > 0) {
                                // If the link drops or the flag is set, the chain stops and no
                                // finish command is sent for the block.
                                if (bleService.getBleManager().getConnectionState() == BluetoothProfile.STATE_CONNECTED && !errorAndInterruptFlag) {
                                    // The address is 3 bytes, big-endian, and moves forward by
                                    // packetSize. E.g. 00 0F F0 + 16 = 0x1000, printed as "1000",
                                    // padded to "001000", giving 00 10 00. Addresses must stay at
                                    // or below ffffff to keep six digits.
                                    String addressStr = String.format("%02x", currentAddress[0]) + String.format("%02x", currentAddress[1]) + String.format("%02x", currentAddress[2]);
                                    int addressInt = Integer.parseInt(addressStr, 16);
                                    int plusAddress = addressInt + packetSize;
                                    String newAddressStr = Integer.toHexString(plusAddress);
                                    if (newAddressStr.length() < 6) {
                                        int fillZero = 6 - newAddressStr.length();
                                        for (int i = 0; i < fillZero; i++)
                                            newAddressStr = "0" + newAddressStr;
                                    }
                                    currentAddress = Utils.hexStringToByteArray(newAddressStr);

                                    for (int i = 0; i < packetSize; i++) {
                                        if (file_selector == 1) {
                                            updateData[i] = filedata[head];
                                        } else {
                                            updateData[i] = filedata2[head];
                                        }
                                        head++;
                                    }
                                    // Only the packets after the first use no-response writes; the
                                    // first uses whatever write type dataChar already had.
                                    dataChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                    dataChar.setValue(FlowControlCommands.Data_Request(currentAddress, packetLengthValue, updateData));
                                    // Passing this reuses the same callback, so each completed
                                    // write starts the next one.
                                    createThreadToWriteCharacteristic(dataChar, this);
                                }
                            } else if (updateCount[currentBlock] == 0) {

                                Log.d(TAG, "Set status: " + procedureStatus.ProcedureFin);
                                proStatus = procedureStatus.ProcedureFin;
                                cmdChar.setValue(FlowControlCommands.Update_Procedure_Finish());
                                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                bleService.getBleManager().writeCharacteristic(cmdChar, new CCallBack() {

                                    @Override
                                    public void callBack(BluetoothGattCharacteristic _char, int status) {
                                    }
                                });

                            }

                        }
                    });
                } else if (Support4W1N) {

                    // Reset per block: the first packet plus three more are chained, four writes
                    // in all, and then the chain stops here.
                    firstSendingCounter = 0;

                    createThreadToWriteCharacteristic(dataChar, new CCallBack() {
                        @Override
                        public void callBack(BluetoothGattCharacteristic _char, int status) {

                            Log.i(TAG, "updateCount: " + updateCount[currentBlock]);

                            progressCurrent++;
                            if (procedureListener != null) {
                                procedureListener.onProgressUpdate(progressCurrent, progressMax);
                            }

                            updateCount[currentBlock]--;
                            firstSendingCounter++;

                            if (firstSendingCounter < 4) {
                                String addressStr = String.format("%02x", currentAddress[0]) + String.format("%02x", currentAddress[1]) + String.format("%02x", currentAddress[2]);
                                int addressInt = Integer.parseInt(addressStr, 16);
                                int plusAddress = addressInt + packetSize;
                                String newAddressStr = Integer.toHexString(plusAddress);
                                if (newAddressStr.length() < 6) {
                                    int fillZero = 6 - newAddressStr.length();
                                    for (int i = 0; i < fillZero; i++)
                                        newAddressStr = "0" + newAddressStr;
                                }
                                currentAddress = Utils.hexStringToByteArray(newAddressStr);
                                Log.i(TAG, "currentAddress " + Utils.byteArray2String(currentAddress));

                                for (int i = 0; i < packetSize; i++) {
                                    if (file_selector == 1) {
                                        updateData[i] = filedata[head];
                                    } else {
                                        updateData[i] = filedata2[head];
                                    }
                                    head++;
                                }

                                dataChar.setValue(FlowControlCommands.Data_Request(currentAddress, packetLengthValue, updateData));
                                createThreadToWriteCharacteristic(dataChar, this);
                            }
                        }
                    });
                } else {

                    // Only the first packet of the block is written from here; this callback does
                    // not write another.
                    createThreadToWriteCharacteristic(dataChar, new CCallBack() {
                        @Override
                        public void callBack(BluetoothGattCharacteristic _char, int status) {

                            progressCurrent++;
                            procedureListener.onProgressUpdate(progressCurrent, progressMax);

                            updateCount[currentBlock]--;

                        }
                    });
                }

            }
        });

    }

    private void OTA_Update_Procedure_Finish_onDataAvailable_Process() {
        Log.d(TAG, "OTA_Update_Procedure_Finish_onDataAvailable_Process()");

        if (proStatus != procedureStatus.ProcedureFin) {
            String s = "" + proStatus.status() + "-" + procedureStatus.ProcedureFin.status();
            errorReportListener.ErrorReport(24, s);
        } else {
            Log.d(TAG, "sendDataCount: " + sendDataCount);
            // A finish response closes one block; once every block is done, the End command
            // follows. Otherwise the next block starts again with a checksum request or a
            // PrepareStart.
            currentBlock++;

            if (blockSize == currentBlock) {
                speedModeCheckingThreshold = 30;
                proStatus = procedureStatus.ProcedureEnd;
                cmdChar.setValue(FlowControlCommands.Update_Procedure_End());

                CCallBack callback = new CCallBack() {

                    @Override
                    public void callBack(BluetoothGattCharacteristic _char, int status) {
                        Log.i(TAG, "Wrote: " + Utils.byteArray2String(_char.getValue()));

                    }
                };
                createThreadToWriteCharacteristic(cmdChar, callback);

            } else {

                // The checksum step, when supported, comes before each start command, the same
                // order used after HighSpdStructure and NotificationDisable.
                if (checksumSupported) {
                    OTA_Request_Checksum_Process();
                } else {
                    proStatus = procedureStatus.PrepareStart;
                    cmdChar.setValue(FlowControlCommands.Update_Procedure_Start());
                    cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                    CCallBack callback = new CCallBack() {

                        @Override
                        public void callBack(BluetoothGattCharacteristic _char, int status) {
                            Log.i(TAG, "Wrote: " + Utils.byteArray2String(_char.getValue()));
                        }
                    };
                    createThreadToWriteCharacteristic(cmdChar, callback);
                }

            }


        }
    }

    private void OTA_Update_Procedure_End_onDataAvailable_Process() {

        if (proStatus != procedureStatus.ProcedureEnd) {
            String s = "" + proStatus.status() + "-" + procedureStatus.ProcedureEnd.status();
            errorReportListener.ErrorReport(24, s);
        } else {
            proStatus = procedureStatus.Normal;

            // Marks the update as done for the next firmware version check. Mode 2 counts only
            // when the second file was sent, with status {2, 1}.
            if (OTAmode == 1 || OTAmode == 3) {
                editor.putInt(updating_result, 1);
                editor.commit();
            } else if (OTAmode == 2 && Arrays.equals(OTAstatus, STATUS_2)) {
                editor.putInt(updating_result, 1);
                editor.commit();
            }
            UpdatingEndTime = System.currentTimeMillis();
            // Milliseconds to seconds, e.g. 12345 ms gives 12.345 s.
            double updatingTime = (double) (UpdatingEndTime - UpdatingStartTime) / 1000;

            Log.d(TAG, "Update time: " + String.valueOf(updatingTime) + "s");
            procedureListener.onProcedureEnd();

        }
    }


    private void OTA_Response_Notification_Disable_onDataAvailable_Process() {
        if (proStatus != procedureStatus.NotificationDisable) {
            String s = "" + proStatus.status() + "-" + procedureStatus.NotificationDisable.status();
            errorReportListener.ErrorReport(24, s);
        } else {

            if (checksumSupported) {
                OTA_Request_Checksum_Process();
            } else {
                proStatus = procedureStatus.PrepareStart;
                cmdChar.setValue(FlowControlCommands.Update_Procedure_Start());
                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                CCallBack callback = new CCallBack() {

                    @Override
                    public void callBack(BluetoothGattCharacteristic _char, int status) {
                        Log.i(TAG, "Wrote: " + Utils.byteArray2String(_char.getValue()));
                    }
                };
                createThreadToWriteCharacteristic(cmdChar, callback);
            }

        }
    }

    private void OTA_Response_OTA_Loop_onDataAvailable_Process() {
        // Unlike the other handlers, this one advances without checking proStatus.
        proStatus = procedureStatus.HighSpdStructure;
        cmdChar.setValue(FlowControlCommands.Request_High_Speed_Structure());
        cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);


        CCallBack callback = new CCallBack() {

            @Override
            public void callBack(BluetoothGattCharacteristic _char, int status) {
                Log.i(TAG, "Wrote: " + Utils.byteArray2String(_char.getValue()));
            }
        };
        createThreadToWriteCharacteristic(cmdChar, callback);

    }

    private void OTA_Response_High_Speed_Structure_onDataAvailable_Process() {

        if (proStatus != procedureStatus.HighSpdStructure) {
            String s = "" + proStatus.status() + "-" + procedureStatus.HighSpdStructure.status();
            errorReportListener.ErrorReport(24, s);

        } else {
            // Set whenever a high-speed structure response arrives in the right state.
            Support4W1N = true;
            Log.d(TAG, "SupportWOnly: " + SupportWOnly);

            // The default is 1; a stored 0 turns off SupportWOnly, and since that field is static,
            // this holds for every instance.
            int speedMode = sharedPref.getInt(speed_mode, 1);

            Log.i(TAG, "CHECK_SPEED_MODE: " + speedMode);
            Log.i(TAG, "CHECK_SPEED_MODE==SPEED_MODE_SLOW_UPDATE: " + (speedMode == 0));

            if (speedMode == 0) {
                SupportWOnly = false;
            }

            // With SupportWOnly set, notification is disabled first, and that response handler
            // then goes on to checksum or start.
            if (SupportWOnly) {
                proStatus = procedureStatus.NotificationDisable;
                cmdChar.setValue(FlowControlCommands.Request_Notification_Disable());
                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                CCallBack callback = new CCallBack() {

                    @Override
                    public void callBack(BluetoothGattCharacteristic _char, int status) {
                        Log.i(TAG, "Wrote: " + Utils.byteArray2String(_char.getValue()));
                    }
                };
                createThreadToWriteCharacteristic(cmdChar, callback);
            } else {

                if (checksumSupported) {
                    OTA_Request_Checksum_Process();
                } else {
                    proStatus = procedureStatus.PrepareStart;
                    cmdChar.setValue(FlowControlCommands.Update_Procedure_Start());
                    cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                    CCallBack callback = new CCallBack() {

                        @Override
                        public void callBack(BluetoothGattCharacteristic _char, int status) {
                            Log.i(TAG, "Wrote: " + Utils.byteArray2String(_char.getValue()));
                        }
                    };
                    createThreadToWriteCharacteristic(cmdChar, callback);
                }
            }

        }
    }

    /**
     * A link reset response only records the function as enabled; proStatus is neither checked nor
     * changed.
     */
    private void OTA_Response_Link_Reset_onDataAvailable_Process() {
        editor.putInt(ota_function_enabled, 1);
        editor.commit();
    }


}
