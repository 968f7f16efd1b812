package com.talnevik.ota_library.OTA;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import com.talnevik.ota_library.Ble.BleServiceListener;
import com.talnevik.ota_library.Ble.CCallBack;
import com.talnevik.ota_library.Tools.AESFunc;
import com.talnevik.ota_library.Tools.Log;
import com.talnevik.ota_library.Tools.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives the OTA command flow and the preserve-data exchange over the command characteristics,
 * tracking progress in proStatus.
 */
public class OTA_Main implements BleServiceListener, ServiceConnection {
    public final static String TAG = OTA_Main.class
            .getSimpleName();
    /**
     * These fields are static, so every instance shares the mode, status and preferences.
     */
    public static SharedPreferences sharedPref;
    public static int OTAmode = 0;
    public static int DEVICE_IS_READY = 1;
    /**
     * DEVICE_IS_READY and FLOW2_DEVICE_IS_READY_FOR_BIN1 share the value 1; listeners tell them
     * apart by the mode argument passed with them.
     */
    public static int FLOW2_DEVICE_IS_READY_FOR_BIN1 = 1;
    public static int FLOW2_DEVICE_IS_READY_FOR_BIN2 = 2;
    public static int UPDATE_IS_COMPLETE = 3;
    public static procedureStatus proStatus;
    /**
     * Compared with OTAstatus in mode 2 to choose between the first and second binary.
     */
    private final static byte[] STATUS_1 = {0x02, 0x00};
    private final static byte[] STATUS_2 = {0x02, 0x01};

    private BluetoothGattCharacteristic cmdChar;
    private File file, file2;
    private BluetoothGattService OTAService;

    private List<byte[]> startAddress;
    private int currentBlock;
    private int[] updateCount;
    private int[] startHead;
    private boolean UpdatingProcedureStarted;
    private int packetSize;
    private byte[] filedata, filedata2;
    private byte[] updateData;
    private boolean DECRYPTION_MODE;
    private byte[] currentDecryptionKey;
    private ProcedureListener procedureListener;
    private ErrorReportListener errorReportListener;
    private byte[] OTAstatus;
    private String updating_result;
    private BluetoothGattCharacteristic preserveDataCmdChar;
    private boolean preserveDataCmdSupport;
    private List<PreserveData> preserveDatas;
    private List<Boolean> preserveDataCompleteFlags;
    private String preserveDataContent;
    private long preserveDataResponseInterval;
    private Handler requestPreserveDataTimeCounterHandler;
    private Thread requestPreserveDataTimeCounterThread;
    private boolean requestedPreserveDataInformation;
    private boolean requestedPreserveData;
    private long preserveDataRequestStartTime;

    private void OTA_Request_Checksum_Process() {
        proStatus = procedureStatus.WriteChecksum;
        // The checksum covers updateCount times packetSize bytes from startHead; 100 packets of 16
        // bytes cover 1600 bytes.
        switch (OTAmode) {
            case 1:
                cmdChar.setValue(
                        FlowControlCommands.Write_ChecksumAttachParameter(filedata, startHead[currentBlock], updateCount[currentBlock] * packetSize));
                break;
            case 2:
                if (Arrays.equals(OTAstatus, STATUS_1)) {
                    cmdChar.setValue(
                            FlowControlCommands.Write_ChecksumAttachParameter(filedata, startHead[currentBlock], updateCount[currentBlock] * packetSize));
                } else if (Arrays.equals(OTAstatus, STATUS_2)) {
                    cmdChar.setValue(
                            FlowControlCommands.Write_ChecksumAttachParameter(filedata2, startHead[currentBlock], updateCount[currentBlock] * packetSize));
                } else {
                    Log.i(TAG, "Error!!");
                }
                break;
            case 3:
                cmdChar.setValue(FlowControlCommands.Write_ChecksumAttachParameter(filedata, startHead[currentBlock], updateCount[currentBlock] * packetSize
                ));
                break;
        }
        // Default write type, so the write is acknowledged by the device.
        cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        CCallBack CallBack = new CCallBack() {
            @Override
            public void callBack(BluetoothGattCharacteristic characteristic, int status) {

            }
        };
        createThreadToWriteCharacteristic(cmdChar, CallBack);

    }

    private void OTA_Response_Write_Checksum_onDataAvailable_Process() {
        // A response in the wrong state is reported as error 24 with "actual-expected" status
        // codes and otherwise ignored.
        if (proStatus != procedureStatus.WriteChecksum) {
            String proStatusUnmatch = proStatus.status() + "-" + String.valueOf(procedureStatus.WriteChecksum.status());
            errorReportListener.ErrorReport(
                    24, proStatusUnmatch);
            return;
        }
        // The state moves to PrepareStart before the start command is written, so its response is
        // matched against the new state.
        proStatus = procedureStatus.PrepareStart;
        cmdChar.setValue(FlowControlCommands.Update_Procedure_Start());
        cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        CCallBack CallBack = new CCallBack() {
            @Override
            public void callBack(BluetoothGattCharacteristic characteristic, int status) {

            }
        };
        createThreadToWriteCharacteristic(cmdChar, CallBack);
    }

    private void OTA_Response_Preserve_Data_Information_onDataavailable_Process(byte[] data) {
        Log.i(TAG, "OTA_Response_Preserve_Data_Information_onDataavailable_Process(" + Utils.byteArray2String(data) + ")");
        if (proStatus != procedureStatus.PreserveDataInformation) {
            String proStatusUnmatch = proStatus.status() + "-" + String.valueOf(procedureStatus.PreserveDataInformation.status());
            errorReportListener.ErrorReport(24, proStatusUnmatch);
            return;
        }

        if (errorReportListener != null) {
            preserveDataContent += Utils.byteArray2String(data) + "\n" + "<---------------" + "\n";
            reportPreserveDataProgress(false);
        }
        // These early returns change no state, so proStatus stays at PreserveDataInformation and a
        // later response is still accepted.
        if (data.length < 1) {
            Log.i(TAG, "Invalid preserve data information length!");
            return;
        }
        int numOfBlocks = data[0];
        Log.i(TAG, "numOfBlocks: " + numOfBlocks);
        // The count is a signed byte, so values 0x80 and above read as negative and are rejected
        // along with anything over two blocks.
        if (numOfBlocks > 0x02 || numOfBlocks < 0) {
            Log.i(TAG, "Invalid number of blocks!");
            return;
        }
        // Each block record is 9 bytes: a 3-byte address, a 2-byte size and a 4-byte checksum
        // after the count byte, so two blocks need at least 19 bytes.
        if (data.length < 1 + numOfBlocks * 9) {
            Log.i(TAG, "Invalid preserve data information length!");
            return;
        }

        if (numOfBlocks == 0) {
            requestedPreserveDataInformation = false;
            Log.i(TAG, "PRESERVE_DATA_COMPLETE");
            reportPreserveDataProgress(true);
            onRemoteDeviceInformationChecked();
        } else {
            preserveDatas = new ArrayList<>();
            preserveDataCompleteFlags = new ArrayList<>();
            int currentStartIdx = 1;
            for (int k = 0; k < numOfBlocks; k++) {
                PreserveData preserveData = new PreserveData();
                // The address bytes are passed to byteArrayToInt in reverse order of arrival,
                // while the size bytes below are copied as they arrive; keep the two orders
                // distinct.
                int startAddress = Utils.byteArrayToInt(new byte[]{data[currentStartIdx+2],
                        data[currentStartIdx+1], data[currentStartIdx+0]});
                currentStartIdx += 3;
                byte[] sizeByte = new byte[2];
                System.arraycopy(data, currentStartIdx, sizeByte, 0, 2);
                int size = Utils.byteArrayToInt(sizeByte);
                currentStartIdx += 2;
                byte[] checksumByte = new byte[4];
                System.arraycopy(data, currentStartIdx, checksumByte, 0, 4);
                currentStartIdx += 4;
                preserveData.setPreserveInformation(startAddress, size, checksumByte);
                preserveDatas.add(preserveData);
                preserveDataCompleteFlags.add(false);
            }
            // The information request is finished once its blocks are parsed.
            requestedPreserveDataInformation = false;
            if (preserveDatas.size() > 0) {
                proStatus = procedureStatus.PreserveData;
                // The requested address is start plus bytes already received, so a repeated
                // request resumes after the received part. The 3 bytes are reversed before
                // sending, the same order used when an address is parsed.
                byte[] addr24 =
                        Utils.int2Byte(preserveDatas.get(0).startAddress + preserveDatas.get(0).receiveSizeCounter, 3);
                preserveDataCmdChar.setValue(
                        com.talnevik.ota_library.OTA.PreserveDataCommands.Request_Preserve_Data(
                                new byte[]{addr24[2], addr24[1], addr24[0]}));
                preserveDataCmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                CCallBack mPreserveDataCallBack = new CCallBack() {
                    @Override
                    public void callBack(BluetoothGattCharacteristic characteristic, int status) {
                    }
                };
                preserveDataContent += Utils.byteArray2String(preserveDataCmdChar.getValue()) + "\n" + "--------------->" + "\n";
                reportPreserveDataProgress(false);
                createThreadToWriteCharacteristic(preserveDataCmdChar, mPreserveDataCallBack);
                // Timing starts after the write is handed off; the response handler measures the
                // round trip from here.
                preserveDataRequestStartTime = System.currentTimeMillis();
                requestedPreserveData = true;
            }
        }
    }

    private void OTA_Response_Preserve_Data_onDataavailable_Process(byte[] data) {
        Log.i(TAG, "OTA_Response_Preserve_Data_onDataavailable_Process(" + Utils.byteArray2String(data) + ")");
        if (proStatus != procedureStatus.PreserveData) {
            String proStatusUnmatch = proStatus.status() + "-" + String.valueOf(procedureStatus.PreserveData.status());
            errorReportListener.ErrorReport(24, proStatusUnmatch);
            return;
        }

        preserveDataContent += Utils.byteArray2String(data) + "\n" + "<---------------" + "\n";
        reportPreserveDataProgress(false);

        if (data.length < 3) {
            Log.i(TAG, "Invalid preserve data length!");
            return;
        }

        // Only one retry may be pending, so any earlier timer is cancelled before a new one is
        // scheduled below.
        requestPreserveDataTimeCounterHandler.removeCallbacksAndMessages(null);
        if (requestPreserveDataTimeCounterThread != null) {
            requestPreserveDataTimeCounterThread.interrupt();
            requestPreserveDataTimeCounterThread = null;
        }
        // The retry delay is three times the last round trip; a response 40 ms after the request
        // schedules the retry at 120 ms.
        preserveDataResponseInterval = System.currentTimeMillis() - preserveDataRequestStartTime;
        Log.i(TAG, "Set re-send interval: 3*" + preserveDataResponseInterval);
        // Re-sends the request for the first pending block if no response arrives in time
        requestPreserveDataTimeCounterThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Falls back to the first block when every flag is already set.
                PreserveData currentPendingPreserveData = preserveDatas.get(0);
                for (int k = 0; k < preserveDatas.size(); k++) {
                    if (!preserveDataCompleteFlags.get(k).booleanValue()) {
                        currentPendingPreserveData = preserveDatas.get(k);
                        break;
                    }
                }
                proStatus = procedureStatus.PreserveData;
                byte[] addr24 =
                        Utils.int2Byte(currentPendingPreserveData.startAddress + currentPendingPreserveData.receiveSizeCounter, 3);
                preserveDataCmdChar.setValue(
                        com.talnevik.ota_library.OTA.PreserveDataCommands.Request_Preserve_Data(
                                new byte[]{addr24[2], addr24[1], addr24[0]}));
                preserveDataCmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                CCallBack mPreserveDataCallBack = new CCallBack() {
                    @Override
                    public void callBack(BluetoothGattCharacteristic characteristic, int status) {
                    }
                };
                preserveDataContent += Utils.byteArray2String(preserveDataCmdChar.getValue()) + "\n" + "--------------->" + "\n";
                reportPreserveDataProgress(false);
                createThreadToWriteCharacteristic(preserveDataCmdChar, mPreserveDataCallBack);
                Log.i(TAG, "Timeout, re-send Request_Preserve_Data for address: " + (currentPendingPreserveData.startAddress + currentPendingPreserveData.receiveSizeCounter));
                preserveDataRequestStartTime = System.currentTimeMillis();
                requestedPreserveData = true;
            }
        });
        requestPreserveDataTimeCounterHandler.postDelayed(requestPreserveDataTimeCounterThread, preserveDataResponseInterval*3);

        int startAddress = Utils.byteArrayToInt(new byte[]{data[2], data[1], data[0]});
        byte[] preserveData = new byte[data.length-3];
        System.arraycopy(data, 3, preserveData, 0, preserveData.length);
        // Only the first incomplete block gets the data; the break at the end stops after it, so
        // blocks fill strictly in order.
        for(int i=0; i<preserveDatas.size(); i++){
            if(preserveDataCompleteFlags.get(i)){
                continue;
            }
            PreserveData mPreserveData = preserveDatas.get(i);
            mPreserveData.updateData(startAddress, preserveData);
            preserveDatas.set(i, mPreserveData);
            Log.i(TAG, "preserveDatas.get(i).getData()!=null: "+(preserveDatas.get(i).getData()!=null));
            if(preserveDatas.get(i).getData()!=null){
                // A finished block cancels the retry scheduled above before moving on.
                requestPreserveDataTimeCounterHandler.removeCallbacksAndMessages(null);
                if (requestPreserveDataTimeCounterThread != null) {
                    requestPreserveDataTimeCounterThread.interrupt();
                    requestPreserveDataTimeCounterThread = null;
                }
                preserveDataCompleteFlags.set(i, true);
                requestedPreserveData = false;
                Log.i(TAG, "i: "+i+", preserveDatasSize: "+preserveDatas.size());
                // The last index completing means every earlier block already completed, because
                // blocks are filled in order.
                if(i==preserveDatas.size()-1){
                    Log.i(TAG, "PRESERVE_DATA_COMPLETE");
                    reportPreserveDataProgress(true);
                    onRemoteDeviceInformationChecked();
                }else{
                    Log.i(TAG, "Start to next request.");
                    proStatus = procedureStatus.PreserveData;
                    byte[] addr24 =
                            Utils.int2Byte(preserveDatas.get(i+1).startAddress + preserveDatas.get(i+1).receiveSizeCounter, 3);
                    preserveDataCmdChar.setValue(
                            com.talnevik.ota_library.OTA.PreserveDataCommands.Request_Preserve_Data(
                                    new byte[]{addr24[2], addr24[1], addr24[0]}));
                    preserveDataCmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    CCallBack mPreserveDataCallBack = new CCallBack() {
                        @Override
                        public void callBack(BluetoothGattCharacteristic characteristic, int status) {
                            Log.i(TAG, "Wrote: " + Utils.byteArray2String(characteristic.getValue()) + ", status: " + status);
                        }
                    };
                    preserveDataContent += Utils.byteArray2String(preserveDataCmdChar.getValue()) + "\n" + "--------------->" + "\n";
                    reportPreserveDataProgress(false);
                    createThreadToWriteCharacteristic(preserveDataCmdChar, mPreserveDataCallBack);
                    preserveDataRequestStartTime = System.currentTimeMillis();
                    requestedPreserveData = true;
                }
            }
            break;
        }
    }

    /**
     * Called once preserve data is finished or none is needed; it either confirms a finished
     * update or tells the listener which image the device is ready for.
     */
    private void onRemoteDeviceInformationChecked(){
        // A stored value of 1 under updating_result marks an update already applied; a missing key
        // reads as 0 and starts a fresh update.
        if (sharedPref.getInt(updating_result, 0) == 1) {
            proStatus = procedureStatus.FirmVerChk;
            cmdChar.setValue(FlowControlCommands.Request_Firmware_Version()); //跟裝置要版本
            cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            CCallBack thread_CallBack = new CCallBack() {

                @Override
                public void callBack(BluetoothGattCharacteristic charateristic, int status) {

                }
            };
            createThreadToWriteCharacteristic(cmdChar, thread_CallBack);

            if (procedureListener != null)
                procedureListener.onRemoteDeviceInformationChecked(OTAmode, UPDATE_IS_COMPLETE, OTAService);
        } else {
            if (OTAmode == 1) {
                if (procedureListener != null)
                    procedureListener.onRemoteDeviceInformationChecked(1, DEVICE_IS_READY, OTAService);
            } else if (OTAmode == 2) {
                // In mode 2 any status other than STATUS_2, including an unset one, is reported as
                // ready for the first binary.
                if (!Arrays.equals(OTAstatus, STATUS_2)) {
                    if (procedureListener != null)
                        procedureListener.onRemoteDeviceInformationChecked(2, FLOW2_DEVICE_IS_READY_FOR_BIN1, OTAService);
                } else {
                    if (procedureListener != null)
                        procedureListener.onRemoteDeviceInformationChecked(2, FLOW2_DEVICE_IS_READY_FOR_BIN2, OTAService);
                }
            } else if (OTAmode == 3) {
                if (procedureListener != null)
                    procedureListener.onRemoteDeviceInformationChecked(3, DEVICE_IS_READY, OTAService);
            }
        }
    }

    /**
     * Asks the device to switch procedure with Flow2_Procedure_Change.
     */
    public void reOTARequest() { //要求裝置進行OTA處理
        cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        cmdChar.setValue(FlowControlCommands.Flow2_Procedure_Change());
        CCallBack Thread_CallBack = new CCallBack() {
            @Override
            public void callBack(BluetoothGattCharacteristic characteristic, int status) {

            }
        };
        createThreadToWriteCharacteristic(cmdChar, Thread_CallBack);
    }

    private void vSendAbortAlert() {
        // The abort alert is sent without a write response.
        cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        cmdChar.setValue(FlowControlCommands.Request_Abort_Alert());
        CCallBack mCCallBack = new CCallBack() {
            @Override
            public void callBack(BluetoothGattCharacteristic characteristic, int status) {

            }
        };
        createThreadToWriteCharacteristic(cmdChar, mCCallBack);
    }

    /**
     * Reads the whole file into memory, with the length cast to int, and decrypts it when
     * DECRYPTION_MODE is set.
     */
    private byte[] read(File file) {
        Log.i(TAG, "File size: " + file.length());
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            InputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                int offset = 0;
                while (offset < size) {
                    int read = in.read(bytes, offset, size - offset);
                    if (read > 0) {
                        offset += read;
                    }
                }
            } finally {
                Log.d(TAG, "Closing input stream.");
                if (null != in) in.close();
            }
        } catch (FileNotFoundException e) {
            Log.w(TAG, "File not found.");
        } catch (IOException e) {
            Log.i(TAG, e.toString());
        }
        if (DECRYPTION_MODE) {
            Log.d(TAG, "Enc data:");
            byte[] decryptedData = null;
            Log.d(TAG, "Dec data:");
            // Input that is not a multiple of 16 has its tail dropped before decryption, and only
            // size minus 16 bytes are kept; 1030 bytes decrypt 1024 and keep the first 1014.
            if (size % 16 == 0) {
                decryptedData = AESFunc.decryptPack(bytes, currentDecryptionKey);
            } else {
                decryptedData = new byte[size-16];
                byte[] bytesModFrom16 = new byte[size-size%16];
                System.arraycopy(bytes, 0, bytesModFrom16, 0, bytesModFrom16.length);
                byte[] decryptedModFrom16Data = AESFunc.decryptPack(bytesModFrom16, currentDecryptionKey);
                // Null is returned here when decrypting the truncated part yields null.
                if(decryptedModFrom16Data == null){
                    Log.w(TAG, "Decryption failed.");
                    return null;
                }
                System.arraycopy(decryptedModFrom16Data, 0, decryptedData, 0, decryptedData.length);
            }

            return decryptedData;
        }

        return bytes;
    }

    private boolean generatePreserveFile() {
        Log.i(TAG, "generatePreserveFile()");
        // Returns true without writing anything when no update has started.
        if(!UpdatingProcedureStarted){
            Log.i(TAG, "Updating procedure is not started");
            return true;
        }
        Log.i(TAG, "preserveDataCmdSupport: "+preserveDataCmdSupport);
        // Only blocks whose data completed are patched into the image; a failed patch returns
        // false, while write errors are caught and still return true.
        if(preserveDataCmdSupport && preserveDatas!=null) {
            for(PreserveData preserveData:preserveDatas){
                Log.i(TAG, "preserveData.getData()!=null: "+(preserveData.getData()!=null));
                if (preserveData.getData() != null ) {
                    boolean replaceResult = replaceThePreserveData(preserveData.startAddress, preserveData.getData());
                    if(!replaceResult)
                        return false;
                }
            }
            try {
                if (OTAmode == 1) {
                    // The last four characters of the path are replaced, so "fw.bin" becomes
                    // "fw_Preserved.bin".
                    String generatedPreserveFilePath = file.getPath().substring(0, file.getPath().length()-4) + "_Preserved.bin";
                    FileOutputStream fos = new FileOutputStream(generatedPreserveFilePath);
                    fos.write(filedata);
                    fos.flush();
                    fos.close();
                    File generatedPreserveFile = new File(generatedPreserveFilePath);
                    // The patched file is imported back as the first binary so it replaces the
                    // loaded image.
                    importFile(generatedPreserveFile, 1);
                    Log.i(TAG, "Preserve file has generated: "+generatedPreserveFile.getName());
                } else if (OTAmode == 2) {
                    // Mode 2 patches the second binary's data and derives the name from file2.
                    String generatedPreserveFilePath = file2.getPath().substring(0, file2.getPath().length()-4) + "_Preserved.bin";
                    FileOutputStream fos = new FileOutputStream(generatedPreserveFilePath);
                    fos.write(filedata2);
                    fos.flush();
                    fos.close();
                    File generatedPreserveFile = new File(generatedPreserveFilePath);
                    importFile(generatedPreserveFile, 2);
                    if(Arrays.equals(OTAstatus, STATUS_2))
                        checkFile(generatedPreserveFile, filedata2, 2);
                    else
                        checkFile(file, filedata, 1);
                    Log.i(TAG, "Preserve file has generated: "+generatedPreserveFile.getName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
