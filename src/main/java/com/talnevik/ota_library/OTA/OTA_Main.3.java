package com.talnevik.ota_library.OTA;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import com.talnevik.ota_library.Ble.BleServiceListener;
import com.talnevik.ota_library.Ble.CCallBack;
import com.talnevik.ota_library.Tools.Log;
import com.talnevik.ota_library.Tools.Utils;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Drives the OTA update over GATT. Command responses arrive on the command characteristic, packet
 * acknowledgements on the data characteristic, and error and preserve-data reports on their own
 * characteristics; onDataAvailable routes each one by UUID.
 */
public class OTA_Main implements BleServiceListener, ServiceConnection{

	public static final String TAG = OTA_Main.class.getSimpleName();

    //UUIDs for OTA service and associated characteristics.
    public static final UUID UUID_OTA_DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
    private BluetoothGattCharacteristic cmdChar, dataChar;
    private static final UUID UUID_DATA_ERROR_STATUS = UUID.fromString("0000fa13-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_PRESERVE_DATA_CMD = UUID.fromString("0000fa14-0000-1000-8000-00805f9b34fb");

    private OTAMainScanListener otaMainScanListener;
    private ErrorReportListener errorReportListener;
    /**
     * This and the other static fields below are shared by every instance.
     */
    private static boolean SupportWOnly = false;
    private BleServiceListener bleServiceListener;
    public static procedureStatus proStatus;
    private ProcedureListener procedureListener;
    private int progressCurrent;
    private int progressMax;
    private ServiceConnectionListener serviceConnectionListener;
    private TransferringDirectionListener transferringDirectionListener;
    private NotificationListener notificationListener;
    private String updating_result;
    private String ota_function_enabled;
    private String speed_mode;
    private String decryption_key;
    public static SharedPreferences sharedPref;
    public static SharedPreferences.Editor editor;
    private byte[] filedata;
    private byte[] filedata2;
    private byte[] updateData;//file split array
    private int head; //file head position
    private int[] updateCount;
    private int packetSize;
    private byte[] packetLengthValue;//packet length field of the data request
    private int currentBlock;//app file currently used, appfile or app2file
    private byte[] currentAddress;
    private boolean hasStatus, UpdatingProcedureStarted;
    private int ThreeByteUpdateDone;
    private boolean ThreeByteExist, standardOtaExist, otaExist;
    private boolean Support4W1N;
    private int File_Check_Result;
    private boolean errorAndInterruptFlag; //Data_Error_Status characteristic handle, error or not
    private boolean checksumSupported, flowSelectionSupported, startWithoutDisconnectSupported, enableFlowSelection;
    private List<PreserveData> preserveDatas;
    private boolean preserveDataCmdSupport; //preserve-data command supported or not
    private boolean requestedPreserveDataInformation, requestedPreserveData; //which preserve-data response is expected
    private int firstSendingCounter;
    private Thread tResetConnInterval;
    private Thread checkOTAcmdThread;
    private byte[] currentDecryptionKey;
    private boolean DECRYPTION_MODE;
    private boolean onDestroyed;

    public static int OTAmode = 0;
    public static boolean speedModeCheckingStart = false;
    public static int speedModeCheckingCounter = 0;
    private byte[] OTAstatus;
    /**
     * These arrays are compared with Arrays.equals, so OTAstatus must hold one of them or equal
     * contents.
     */
    private static final byte[] STATUS_2 = {0x02, 0x01};
    private static final byte[] STATUS_0 = {0x01, 0x00};

    public void newProcedure(){
        //reset
        ThreeByteUpdateDone = 0;
        // Call newProcedure before each run. It clears the characteristics, feature flags and
        // preserve data, and editor must already be set because it is used here.
        cmdChar = dataChar = null;
        standardOtaExist = otaExist = ThreeByteExist = false;
        OTAstatus = STATUS_0;
        // OTAmode is static, so this reset affects every instance.
        OTAmode = 0;
        SupportWOnly = false;
        preserveDataCmdSupport = false;
        File_Check_Result = 0;
        onDestroyed = false;
        UpdatingProcedureStarted = false;
        checksumSupported = false;
        flowSelectionSupported = false;
        startWithoutDisconnectSupported = false;
        if(preserveDatas != null) {
            preserveDatas.clear();
            preserveDatas = null;
        }
        // Resetting ota_function_enabled to 0 means a mode-1 loop rejection posts
        // tResetConnInterval until result 6 stores it again.
        editor.putInt(updating_result, 0);
        editor.commit();
        editor.putInt(ota_function_enabled, 0);
        editor.commit();
    }

    public void SpeedModeSetting(int n){
        Log.i(TAG, "SpeedModeSetting(" + n + ")");
        editor.putInt(speed_mode, n);
        editor.commit();
    }

    public void SetDecryptionKey(String key){
        // A 32-character hex key converts to a 16-byte decryption key; any other length leaves the
        // current key unchanged.
        if(key.length() != 32){
            Log.d(TAG, "incorrect key length!");
            return;
        } else if(!key.matches("-?[0-9a-fA-F]+")){
            Log.d(TAG, "incorrect key value!");
            return;
        }
        DECRYPTION_MODE = true;
        currentDecryptionKey = Utils.hexStringToByteArray(key);
        Log.i(TAG, "Update key");
        editor.putString(decryption_key, key);
        editor.commit();
    }

    public void DeleteDecryptionKey(){
        // "none" is the stored marker for no key, so deleting when no key is stored does nothing.
        String key = sharedPref.getString(decryption_key, "none");
        Log.d(TAG, "none.equals(key): " + "none".equals(key));
        if(!"none".equals(key)){
            DECRYPTION_MODE = false;
            currentDecryptionKey = null;
            Log.i(TAG, "Delete Key");
            editor.putString(decryption_key, "none");
            editor.commit();
        }
    }

    public void selectFlow(int processMode){
        // OTAmode changes only when the remote reported flow selection; the flow then continues
        // from the device-information step.
        if(flowSelectionSupported){
            OTAmode = processMode;
            onRemoteDeviceInformationChecked();
        } else {
            Log.i(TAG, "Remote device does't support flow selection feature.");
        }
    }

    public void onDestroy(){
        releaseScanner();
    }

    public void setOTAMainScanListener(OTAMainScanListener otaMainScanListener){
        this.otaMainScanListener = otaMainScanListener;
    }

    public void setErrorReportListener(ErrorReportListener errorReportListener){
        this.errorReportListener = errorReportListener;
    }

    public void setBleServiceListener(BleServiceListener listener){
        this.bleServiceListener = listener;
    }

    public void setOTAMainProcedureListener(ProcedureListener listener){
        procedureListener = listener;
    }

    public void setServiceConnectionListener(ServiceConnectionListener listener){
        this.serviceConnectionListener = listener;
    }

    public void setTransferringDirectionListener(TransferringDirectionListener listener){
        this.transferringDirectionListener = listener;
    }

    public void setNotificationListener(NotificationListener listener){
        this.notificationListener = listener;
    }

    public void enableFlowSelection(boolean enable){
        this.enableFlowSelection = enable;
    }

    public boolean getEnableFlowSelection(){
        return this.enableFlowSelection;
    }

    @Override
    public void onConnected() {
        Log.i(TAG, "Connected: " + getBleManager().getConnectedDeviceAddress());
        // After connecting, the status is service discovery; PacketTransferring(1) is reported
        // before the outer listener is told.
        proStatus = procedureStatus.ServiceDiscovering;
        if(transferringDirectionListener != null)
            transferringDirectionListener.PacketTransferring(1);
        if(bleServiceListener != null)
            bleServiceListener.onConnected();
    }

    @Override
    public void onDataAvailable(String remoteAddress, String Uuid, String Name, byte[] rawData) {
        // Characters 4 to 8 of the full UUID string are the 16-bit short id, e.g. "0000fa11-..."
        // gives "fa11"; Uuid must be at least 8 characters.
        String shortUuid = Uuid.substring(4, 8);
        Log.i(TAG, "Received Response(0x" + shortUuid + "): " + Name);
        // In mode 3 every notification goes to the 3-byte flow whatever its UUID, so none of the
        // checks below apply.
        if(OTAmode == 3){
            OTA_Flow_3Byte_onDataAvailable_Process(rawData);
        } else if (Uuid.equals(UUID_OTA_CMD.toString())) {
            // Dispatch the command response by its request code and result
            ResponseCheckInfo res_checking = FlowControlCommands.ResponseCheck(rawData);
            // A null result means the bytes are not a flow-control response, so they are checked
            // as a raw 0x11 status report below.
            if (null != res_checking) {
                // Results 3, 4 and 5 are reported and stop dispatch whatever the request code was.
                if (res_checking.Result == 3) {
                    // errorReportListener is called without a null check here and below, so it
                    // must be set before any response arrives.
                    errorReportListener.ErrorReport(18, "ERROR:Terminate (abort) the procedure unsuccessfully");
                    return;
                }
                if (res_checking.Result == 4) {
                    errorReportListener.ErrorReport(19, "ERROR:No version value found");
                    return;
                }
                if (res_checking.Result == 5) {
                    errorReportListener.ErrorReport(20, "ERROR:Procedure not complete");
                    return;
                }
                if (res_checking.RequestCode == 1) {
                    if (res_checking.Result == 1) {//success
                        OTA_Response_Customer_Version_onDataAvailable_Process(res_checking.Parameter);
                    }
                } else if (res_checking.RequestCode == 2) {
                    if (res_checking.Result == 1) {
                        OTA_Response_Product_Version_onDataAvailable_Process(res_checking.Parameter);
                    }
                } else if (res_checking.RequestCode == 3) {
                    if (res_checking.Result == 1) {
                        OTA_Response_Firmware_Version_onDataAvailable_Process(res_checking.Parameter);
                    }
                } else if (res_checking.RequestCode == 4) {
                    if (res_checking.Result == 1) {
                        OTA_Update_Procedure_Start_onDataAvailable_Process();
                    }
                } else if (res_checking.RequestCode == 5) {
                    if (res_checking.Result == 1) {
                        OTA_Update_Procedure_Finish_onDataAvailable_Process();
                    } else if (res_checking.Result == 7) {
                        errorReportListener.ErrorReport(28, "Checksum Error: Checksum data donesn't match.");
                    }
                } else if (res_checking.RequestCode == 6) {
                    if (res_checking.Result == 1) {
                    }
                } else if (res_checking.RequestCode == 7) {
                    if (res_checking.Result == 1) {
                        OTA_Update_Procedure_End_onDataAvailable_Process();
                    }
                } else if (res_checking.RequestCode == 9) {
                    if (res_checking.Result == 1) {
                        OTA_Response_Link_Reset_onDataAvailable_Process();
                    } else if (res_checking.Result == 2) {
                        //Link Reset Failed
                        errorReportListener.ErrorReport(25, "");
                    }
                } else if (res_checking.RequestCode == 0x0a) {
                    if (res_checking.Result == 1) {
                        //Enable Flow Selection Success
                    }
                } else if (res_checking.RequestCode == 0x0b) {//OTA Loop
                    if (res_checking.Result == 1) {
                        OTA_Response_OTA_Loop_onDataAvailable_Process();
                    } else if (res_checking.Result == 2) {
                        // Loop rejected. In mode 2 a STATUS_0 device goes back through
                        // tResetConnInterval and any other status continues with write-only
                        // checking. Mode 1 makes the same choice from the persisted
                        // ota_function_enabled flag that result 6 stores.
                        if (OTAmode == 2) {
                            if (Arrays.equals(OTAstatus, STATUS_0))
                                new Handler().post(tResetConnInterval);
                            else
                                writeOnlyProcedureChecking();
                        } else if (OTAmode == 1) {
                            if (sharedPref.getInt(ota_function_enabled, 0) == 0)
                                new Handler().post(tResetConnInterval);
                            else
                                writeOnlyProcedureChecking();
                        }
                    } else if (res_checking.Result == 6) {
                        //Remember that the OTA function is enabled
                        editor.putInt(ota_function_enabled, 1);
                        editor.commit();
                    }
                } else if (res_checking.RequestCode == 0x0c) {//4W
                    if (res_checking.Result == 1) {
                        OTA_Response_High_Speed_Structure_onDataAvailable_Process();
                    } else if (res_checking.Result == 2) {
                        // The device refused the high-speed structure, so the transfer falls back
                        // to one packet per response.
                        Support4W1N = false;
                        writeOnlyProcedureChecking();
                    }
                } else if (res_checking.RequestCode == 0x0d) {
                    if (res_checking.Result == 1) {
                        OTA_Response_Notification_Disable_onDataAvailable_Process();
                    } else if (res_checking.Result == 2) {
                        // Notification disable refused: with checksum support the checksum step
                        // comes first, otherwise the update starts directly.
                        if (checksumSupported) {
                            OTA_Request_Checksum_Process();
                        } else {
                            proStatus = procedureStatus.PrepareStart;
                            cmdChar.setValue(FlowControlCommands.Update_Procedure_Start());
                            cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            CCallBack callBack = new CCallBack() {
                                @Override
                                public void callBack(BluetoothGattCharacteristic cha, int status) {
                                    Log.i(TAG, "Wrote: " + Utils.byteArray2String(cha.getValue()));
                                }
                            };
                            createThreadToWriteCharacteristic(cmdChar, callBack);
                        }
                    }
                } else if (res_checking.RequestCode == 0x0e) {
                    if (res_checking.Result == 1) {
                        Log.i(TAG, "Device disconnect and return to 1st .bin file.");
                    } else if (res_checking.Result == 2) {
                        errorReportListener.ErrorReport(15, "The last app.bin-updating has aborted, procedure will start from this one");
                    }
                } else if (res_checking.RequestCode == 0x0f) {
                    if (res_checking.Result == 1) {
                        // Get Firmware Feature
                        OTA_Response_Get_feature_onDataAvailable_Process(res_checking.Parameter[0]);
                    } else if (res_checking.Result == 2) {
                        // Doesn't support Firmware Feature
                        preserveDataFlow();
                    }
                } else if (res_checking.RequestCode == 0x10){
                    if (res_checking.Result == 1){
                        // Write checksum response.
                        OTA_Response_Write_Checksum_onDataAvailable_Process();
                    } else if (res_checking.Result == 7){
                        errorReportListener.ErrorReport(28, "Checksum Error: Invalid checksum length.");
                    }
                }
            } else if (rawData[0] == 0x11){
                // A report is raised only when byte 1 is non-zero; byte 2 then selects which
                // error, and other values are ignored.
                if(rawData.length > 1 && Utils.byte2int(rawData[1]) > 0){
                    if(rawData[2] == 0) {
                        errorReportListener.ErrorReport(29, "The remote's battery charge is Critically Low Level, please replace the battery.");
                    } else if(rawData[2] == 1){
                        errorReportListener.ErrorReport(30, "The start address has mismatched.");
                    } else if(rawData[2] == 2){
                        errorReportListener.ErrorReport(31, "Slave received unknown data format or the address has missed.");
                    }
                }
            } else {
                errorReportListener.ErrorReport(14, "ERROR:The length of response data is not correct");
            }
        } else if (Uuid.equals(UUID_OTA_DATA.toString())) {
            // At least four bytes are needed before byte 3 and the four-byte success comparison
            // are read.
            if(rawData.length > 3) {
                if (rawData[3] == 0x02) {
                    errorReportListener.ErrorReport(16, "ERROR:The start address has mismatched.");
                } else if (rawData[3] == 0x03) {
                    errorReportListener.ErrorReport(17, "ERROR:Slave received unknown data format or the address has missed.");
                } else if (Arrays.equals(new byte[]{rawData[0], rawData[1], rawData[2], rawData[3]},
                        FlowControlCommands.Data_Response_Success(currentAddress))) {
                    // updateCount[currentBlock] counts the packets still to send in this block. At
                    // zero, the next success response sends Update_Procedure_Finish instead of
                    // data.
                    if (updateCount[currentBlock] > 0) {
                        int seln = 1;
                        // The second file is read only in mode 2 while OTAstatus holds STATUS_2;
                        // every other case reads filedata.
                        if ((OTAmode == 2) && Arrays.equals(OTAstatus, STATUS_2))
                            seln = 2;
                        // advance the 3-byte address by one packet
                        String str = Integer.toHexString(Integer.parseInt(String.format("%02x", currentAddress[0])
                                + String.format("%02x", currentAddress[1])
                                + String.format("%02x", currentAddress[2]), 16) + packetSize);
                        // Integer.toHexString drops leading zeros, so the sum is padded back to
                        // six hex digits to give three address bytes. For example, address 00 01
                        // F0 plus packetSize 16 is 0x200, which becomes "200", is padded to
                        // "000200", and gives 00 02 00.
                        if (str.length() < 6) {
                            int j = 6 - str.length();
                            for (int i = 0; i < j; i++)
                                str = "0" + str;
                        }
                        currentAddress = Utils.hexStringToByteArray(str);
                        // head moves forward by packetSize for every packet, so the chosen file
                        // must hold at least head + packetSize bytes each time.
                        for (int i = 0; i < packetSize; i++) {
                            if (seln == 1)
                                updateData[i] = filedata[head];
                            else
                                updateData[i] = filedata2[head];
                            head++;
                        }
                        // Data packets are written without response to keep throughput up. Command
                        // writes use the default type so they are acknowledged.
                        dataChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        dataChar.setValue(FlowControlCommands.Data_Request(currentAddress, packetLengthValue, updateData));
                        // In 4W1N mode one success response starts a round of four writes. The
                        // callback re-queues itself after each write until firstSendingCounter
                        // reaches 4 or the block runs out. Counter values are 1, 2 and 3 after
                        // writes 1 to 3, so writes 2 to 4 follow; after write 4 it is 4 and the
                        // round stops until the next response.
                        if (Support4W1N) {
                            firstSendingCounter = 0;//reset firstSendingCounter
                            // seln is reassigned above, so it cannot be captured by the anonymous
                            // callback; this copy keeps the file choice fixed for the whole round.
                            int file_selector = seln;
                            CCallBack callBack = new CCallBack() {
                                @Override
                                public void callBack(BluetoothGattCharacteristic cha, int status) {

                                    byte[] b = new byte[4];
                                    System.arraycopy(cha.getValue(), 0, b, 0, 4);
                                    Log.i(TAG, "updateCount: " + updateCount[currentBlock] + ", data: " + Utils.byteArray2String(b));
                                    progressCurrent++;
                                    procedureListener.onProgressUpdate(progressCurrent, progressMax);
                                    // The count is lowered only after the write callback runs, so
                                    // progress and the remaining count follow completed writes,
                                    // not queued ones.
                                    updateCount[currentBlock]--;
                                    //send up to 4 packets in one round
                                    firstSendingCounter += 1;
                                    if(firstSendingCounter < 4) {
                                        if (updateCount[currentBlock] > 0) {
                                            String str = Integer.toHexString(Integer.parseInt(String.format("%02x", currentAddress[0])
                                                    + String.format("%02x", currentAddress[1])
                                                    + String.format("%02x", currentAddress[2]), 16) + packetSize);
                                            if (str.length() < 6) {
                                                int j = 6 - str.length();
                                                for (int i = 0; i < j; i++)
                                                    str = "0" + str;
                                            }
                                            currentAddress = Utils.hexStringToByteArray(str);
                                            for (int i = 0; i < packetSize; i++) {
                                                if (file_selector == 1)
                                                    updateData[i] = filedata[head];
                                                else
                                                    updateData[i] = filedata2[head];
                                                head++;
                                            }
                                            dataChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                            dataChar.setValue(FlowControlCommands.Data_Request(currentAddress, packetLengthValue, updateData));
                                            createThreadToWriteCharacteristic(dataChar, this);
                                        } else {
                                            //The last part does not send for 4 packets
                                            Log.d(TAG, "The last part does not send for 4 packets.");
                                            cmdChar.setValue(FlowControlCommands.Update_Procedure_Finish());
                                            cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                            proStatus = procedureStatus.ProcedureFin;
                                            CCallBack callBack = new CCallBack() {
                                                @Override
                                                public void callBack(BluetoothGattCharacteristic cha, int status) {
                                                }
                                            };
                                            createThreadToWriteCharacteristic(cmdChar, callBack);
                                        }
                                    }
                                }
                            };
                            createThreadToWriteCharacteristic(dataChar, callBack);
                        } else {
                            CCallBack callBack = new CCallBack() {
                                @Override
                                public void callBack(BluetoothGattCharacteristic cha, int status) {

                                    byte[] b = new byte[4];
                                    System.arraycopy(cha.getValue(), 0, b, 0, 4);
                                    Log.d(TAG, "updateCount: " + updateCount[currentBlock] + ", data: " + Utils.byteArray2String(b));
                                    progressCurrent++;
                                    procedureListener.onProgressUpdate(progressCurrent, progressMax);
                                    updateCount[currentBlock]--;
                                }
                            };
                            createThreadToWriteCharacteristic(dataChar, callBack);
                        }
                    } else {//all packets sent: finish the update procedure
                        cmdChar.setValue(FlowControlCommands.Update_Procedure_Finish());
                        cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        proStatus = procedureStatus.ProcedureFin;
                        CCallBack callBack = new CCallBack() {
                            @Override
                            public void callBack(BluetoothGattCharacteristic cha, int status) {
                            }
                        };
                        createThreadToWriteCharacteristic(cmdChar, callBack);
                    }
                } else {
                    Log.d(TAG, "onDataAvailable receive incorrect data");
                }
            }
        } else if (Uuid.equals(UUID_DATA_ERROR_STATUS.toString())){
            if(rawData.length > 3) {
                if (rawData[3] == 0x02) {
                    // The flag marks an error reported on the error-status characteristic; only
                    // onDisconnected clears it.
                    errorAndInterruptFlag = true;
                    errorReportListener.ErrorReport(16, "ERROR:The start address has mismatched.");
                } else if (rawData[3] == 0x03) {
                    errorAndInterruptFlag = true;
                    errorReportListener.ErrorReport(17, "ERROR:Slave received unknown data format or the address has missed.");
                }
            }
        } else if (Uuid.equals(UUID_PRESERVE_DATA_CMD.toString())){
            Log.i(TAG, "requestedPreserveDataInformation: " + requestedPreserveDataInformation
                    + ", requestedPreserveData: " + requestedPreserveData);
            // Exactly one of the two request flags must be set to pick a handler; if both or
            // neither are set, the response is dropped.
            if(requestedPreserveDataInformation && !requestedPreserveData) {//Preserve Data Information response
                OTA_Response_Preserve_Data_Information_onDataavailable_Process(rawData);
            } else if(!requestedPreserveDataInformation && requestedPreserveData) {//Preserve Data response
                OTA_Response_Preserve_Data_onDataavailable_Process(rawData);
            }
        } else {
            Log.d(TAG, "onDataAvailable incorrect UUID");
        }
    }

    @Override
    public void onDisconnected() {
        Log.i(TAG, "onDisconnected");
        // Disconnect clears the speed-mode check and all per-connection flags and stops the OTA
        // command checker, so the next connection starts from Normal.
        speedModeCheckingStart = false;
        speedModeCheckingCounter = 0;
        errorAndInterruptFlag = hasStatus = standardOtaExist = otaExist =
                ThreeByteExist = false;
        if(checkOTAcmdThread != null){
            checkOTAcmdThread.interrupt();
            checkOTAcmdThread = null;
        }
        proStatus = procedureStatus.Normal;
        if(bleServiceListener != null)
            bleServiceListener.onDisconnected();
    }

}
