package com.talnevik.ota_library.OTA;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import com.talnevik.ota_library.Ble.BleDevicesScanner;
import com.talnevik.ota_library.Ble.BleScanCallback;
import com.talnevik.ota_library.Ble.BleService;
import com.talnevik.ota_library.Ble.BleServiceListener;
import com.talnevik.ota_library.Ble.BleUtils;
import com.talnevik.ota_library.Ble.CCallBack;
import com.talnevik.ota_library.Tools.Log;
import com.talnevik.ota_library.Tools.Utils;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class OTA_Main implements BleServiceListener, ServiceConnection {

    public static final String TAG = OTA_Main.class.getSimpleName();

    //Service UUID
    private static final UUID UUID_STANDARD_OTA = UUID.fromString("0000fdf2-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");

    //Characteristic UUID
    public static final UUID UUID_OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_PRESERVE_DATA_CMD = UUID.fromString("0000fa14-0000-1000-8000-00805f9b34fb");

    /**
     * Marker that must directly follow the block table of an ota file.
     */
    private static final byte[] HEAD_END = new byte[]{(byte) 'H', (byte) 'E', (byte) 'A', (byte) 'D', (byte) '_', (byte) 'E', (byte) 'N', (byte) 'D'};

    private int currentBlock;
    private long blockSize;
    private int counter_7Bytes;
    private int counter_3Bytes;
    private int File_Check_Result;
    private int head;
    private int updateCount[];
    private byte[] filedata;
    private byte[] filedata2;
    private byte[] updateData;
    private List<byte[]> startAddress;
    private int startHead[];
    /**
     * Selects the file check: 3 expects os/app files, 1 and 2 expect ota files, and also which
     * image replaceThePreserveData patches.
     */
    public static int OTAmode=0;
    private String CodeType;

    private OTAMainScanListener otaMainScanListener;
    private BleServiceListener bleServiceListener;

    private NotificationListener notificationListener;
    private ErrorReportListener errorReportListener;
    private ServiceConnectionListener serviceConnectionListener;
    private TransferringDirectionListener transferringDirectionListener;
    private ProcedureListener procedureListener;
    private int progressCurrent;
    private int progressMax;

    private String preserveDataContent;
    private List<PreserveData> preserveDatas;
    private String preserveDataErrorMessage;


    public static BleScanCallback bleScanCallback;
    private BleService bleService;
    private BluetoothAdapter bluetoothAdapter;
    private BleDevicesScanner scanner;
    public static procedureStatus proStatus;

    private boolean onDestroyed;

    private Activity activity;
    private String dialog_error_no_ble;
    private String dialog_error_no_bluetooth;

    private int threeByteBinSize;

    private int packetSize;

    private boolean FILE1_OK = false;
    private boolean FILE1_HEADER_OK = false;
    private boolean FILE2_OK = false;
    private boolean FILE2_HEADER_OK = false;


    // Connection to the scan callback service
    private ServiceConnection scanCallbackServiceConnection;

    /**
     * The message is rebuilt from scratch on every call. Code 35 reports progress still under way
     * and 36 the finished state.
     */
    private void reportPreserveDataProgress(boolean finished) {
        this.preserveDataErrorMessage = "";

        if (this.preserveDatas != null) {
            for (int i = 0; i < this.preserveDatas.size(); i++) {
                boolean dataSizeIsValid = true;
                this.preserveDataErrorMessage += "Block" + (i + 1) + ":\n";

                // Bit 0 of dataStatus set means the block size was not a multiple of 4 bytes.
                if ((this.preserveDatas.get(i).dataStatus & 1) == 1) {
                    dataSizeIsValid = false;
                }
                this.preserveDataErrorMessage += "Data size is valid (multiple of 4 bytes): " + dataSizeIsValid + "\n";

                String receivedDataSize = String.valueOf(this.preserveDatas.get(i).receiveSizeCounter);
                String dataSize = String.valueOf(this.preserveDatas.get(i).dataSize);
                this.preserveDataErrorMessage += "Data receiving progress: (" + receivedDataSize + "/" + dataSize + ")\n";

                String receivedChecksum = Utils.byteArray2String(this.preserveDatas.get(i).checksum);
                String calculatedChecksum = this.preserveDatas.get(i).getLastCalculatedChecksum() != null ? Utils.byteArray2String(this.preserveDatas.get(i).getLastCalculatedChecksum()) : "Un-calculate";
                this.preserveDataErrorMessage += "Received Checksum: " + receivedChecksum + "\n" + "Calculated Checksum: " + calculatedChecksum + "\n";
            }
        }

        String report = this.preserveDataErrorMessage + "\n" + "=========================" + "\n" + this.preserveDataContent;
        if (this.errorReportListener != null) {
            if (!finished) {
                this.errorReportListener.ErrorReport(35, report);
            } else {
                this.errorReportListener.ErrorReport(36, report);
            }
        }
    }


    private interface CharacteristicCheckListener {
        void checkComplete(boolean successful);
    }

    /**
     * Writes run on a new thread so the retry sleeps below never block the caller; nothing is
     * started once onDestroyed is set.
     */
    private void createThreadToWriteCharacteristic(final BluetoothGattCharacteristic requestingCharacteristic, final CCallBack callBack) {
        if (requestingCharacteristic.getUuid().toString().equals(OTA_Main.UUID_OTA_CMD.toString()) || requestingCharacteristic.getUuid().toString().equals(UUID_PRESERVE_DATA_CMD.toString())) {
            // Characters 4..8 of the UUID string are the 16-bit part, e.g. "fa11" for
            // UUID_OTA_CMD.
            String currentUUID = requestingCharacteristic.getUuid().toString().substring(4, 8);
            Log.i(TAG, "createThreadToWriteCharacteristic(0x" + currentUUID + ", " + Utils.byteArray2String(requestingCharacteristic.getValue()) + ")");
        }

        if (onDestroyed == true) {
            Log.i(TAG, "OTA has abort, stop the process.");
            return;
        }

        Thread requestingThread = new Thread(new Runnable() {
            public void run() {
                // The standard OTA service is tried first, with UUID_OTA as the fallback.
                BluetoothGattService targetService = bleService.getBleManager().getSupportedGattService(UUID_STANDARD_OTA);

                if (targetService == null) {
                    targetService = bleService.getBleManager().getSupportedGattService(UUID_OTA);
                }

                BluetoothGattCharacteristic targetCharacteristic = targetService.getCharacteristic(requestingCharacteristic.getUuid());
                // The caller's characteristic only carries the value and write type; they are
                // copied onto the characteristic taken from the discovered service, which is what
                // gets written.
                targetCharacteristic.setValue(requestingCharacteristic.getValue());
                targetCharacteristic.setWriteType(requestingCharacteristic.getWriteType());
                boolean writeResult = bleService.getBleManager().writeCharacteristic(targetCharacteristic, callBack);

                Log.i(TAG, "writeResult: " + writeResult + ", onDestroyed: " + onDestroyed);
                int count = 0;
                // Retry the write until it succeeds, OTA is aborted or the retry limit is reached
                while (writeResult == false && onDestroyed == false && count <= 100 && proStatus != procedureStatus.Normal) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    writeResult = bleService.getBleManager().writeCharacteristic(targetCharacteristic, callBack);
                    Log.d(TAG, "writeResult: " + writeResult + ", onDestroyed: " + onDestroyed);
                    count++;
                }
            }
        });

        Log.d(TAG, "requestingThread.start();");
        requestingThread.start();
    }



    /**
     * No-op defaults so that listener calls, such as those in checkFile, can be made without null
     * checks.
     */
    private void initializeListeners() {
        this.otaMainScanListener = new OTAMainScanListener() {
            @Override
            public void onLeScanListener(BluetoothDevice device, int rssi, byte[] scanRecord, String previousRunOTASoftwareRevision) {
            }
        };
        this.errorReportListener = new ErrorReportListener() {
            @Override
            public void ErrorReport(int ErrorCase, String ErrorMassage) {
            }
        };
        this.bleServiceListener = new BleServiceListener() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onServiceDiscovered() {
            }

            @Override
            public void onDataAvailable(String serviceUuid, String characteristicUuid, String hexData, byte[] rawData) {
            }
        };
        this.serviceConnectionListener = new ServiceConnectionListener() {
            @Override
            public void onServiceConnected() {
            }

            @Override
            public void onServiceDisconnected() {
            }
        };
        this.transferringDirectionListener = new TransferringDirectionListener() {
            @Override
            public void PacketTransferring(int i) {
            }
        };
        this.notificationListener = new NotificationListener() {
            @Override
            public void ModifyTitle(CharSequence Title) {
            }

            @Override
            public void SetAndShow(CharSequence Title, CharSequence Message) {
            }

            @Override
            public void SetProgress(String message) {
            }
        };
        this.procedureListener = new ProcedureListener() {
            @Override
            public void onRemoteDeviceInformationChecked(int result, int operation, BluetoothGattService serviceNeedToCheck) {
            }

            @Override
            public void onProcedureFinished(boolean aborted) {
            }

            @Override
            public void FeatureSupported(int ErrorCase) {
            }

            @Override
            public void onProcedureEnd() {
            }

            @Override
            public void onProgressUpdate(double previousProgress, double progress) {
            }

            @Override
            public void onProgressInit(int total) {
            }

            @Override
            public void onOTAModeChoosing() {
            }
        };


    }


    /**
     * Checks an image file and prepares the transfer state. In mode 3 it expects an "os_" or
     * "app_" file; in modes 1 and 2 an "ota_" file with a block table. filenum says whether this
     * is the first or second image.
     */
    private void checkFile(File in, byte[] filedata, int filenum) {
        //檢查檔案是否無誤
        if (filedata != null && filedata.length > 0) {
            Log.i(TAG, "Load file(" + in.getAbsolutePath() + "," + filedata.length + ")");

            // The 4-byte header is not counted, e.g. a 4100-byte file has 4096 data bytes and gets
            // 2, a 4101-byte file gets 4.
            if ((filedata.length - 4) > 4096) {
                threeByteBinSize = 4;
            } else {
                threeByteBinSize = 2;
            }
            // Only the text before the first underscore, lowercased, is compared.
            String[] filehead = in.getName().toLowerCase().split("_");
            if (OTAmode==3) {
                if(filehead[0].toLowerCase().equals("os")||filehead[0].toLowerCase().equals("app")) {
                    // Bytes 1 and 2 hold the code size big-endian, e.g. 0x10 0x00 is 4096, which
                    // must equal the file length minus the 4-byte header.
                    int CODE_SIZE = Integer.parseInt(String.format("%02x", filedata[1]) + String.format("%02x", filedata[2]), 16);
                    // Byte 0 is turned into an 8-character binary string, left-padded with zeros,
                    // e.g. 0x05 becomes "00000101".
                    String CODE_TYPE = Integer.toBinaryString(Integer.parseInt(String.format("%02x", filedata[0]), 16));
                    int d = 8 - CODE_TYPE.length();
                    if (d > 0) {
                        for (int i2 = 0; i2 < d; i2++) {
                            CODE_TYPE = "0" + CODE_TYPE;
                        }
                    }
                    Log.i(TAG, "filehead[0].equals(OS_HEAD): " + filehead[0].equals("os"));
                    // "os" files accept type 00000000 or 00000100, "app" files 00000001 or
                    // 00000101.
                    if (filehead[0].equals("os")) {
                        if (CODE_TYPE.equals("00000000")) {
                            CodeType="00000000";
                        } else if (CODE_TYPE.equals("00000100")) {
                            CodeType="00000100";
                        } else {
                            errorReportListener.ErrorReport(9, "ERROR:CODE_TYPE與 程式碼檔名 不吻合");
                        }
                    } else if (filehead[0].equals("app")) {
                        if (CODE_TYPE.equals("00000001")) {
                            CodeType="00000001";
                        } else if (CODE_TYPE.equals("00000101")) {
                            CodeType="00000101";
                        } else {
                            errorReportListener.ErrorReport(9, "ERROR:CODE_TYPE與 程式碼檔名 不吻合");
                        }
                    } else {
                        errorReportListener.ErrorReport(9, "ERROR:CODE_TYPE與 程式碼檔名 不吻合");
                    }
                    Log.i(TAG, "code type: " + CodeType);
                    if (CODE_SIZE != in.length() - 4) {
                        errorReportListener.ErrorReport(10, "ERROR:CODE_SIZE != file size - 4");
                    }
                    counter_3Bytes = 1;
                    counter_7Bytes = 1;
                    head = 4;
                    updateData = new byte[packetSize];
                    progressCurrent = 0;
                    progressMax = filedata.length;
                    procedureListener.onProgressInit(progressMax);
                }else{
                    errorReportListener.ErrorReport(8, "ERROR:Device do not correspond with file.");
                    File_Check_Result = 1;
                    FILE1_OK = false;
                }
            }
            else if (OTAmode==1||OTAmode==2) {
                if(filehead[0].toLowerCase().equals("ota")) {
                    // Bytes 16..19 hold the block count big-endian.
                    blockSize = Long.parseLong(String.format("%02x", filedata[16]) + String.format("%02x", filedata[17]) + String.format("%02x", filedata[18]) + String.format("%02x", filedata[19]), 16);

                    Log.i(TAG, "blockSize: " + blockSize);

                    // Each table entry is 8 bytes starting at offset 22. With 2 blocks the last
                    // entry's used bytes end at 35, the HEAD_END marker sits at 36..43 (headRear)
                    // and the image begins at 44 (headStart).
                    int headStart = (int) blockSize * 8 + 28;
                    int headRear = (int) blockSize * 8 + 20;

                    // Bounds check so the 8 marker bytes can be read without running past the
                    // file.
                    if (headRear > 0 && headRear + 7 < filedata.length) {
                        byte[] data = new byte[]{filedata[headRear], filedata[headRear + 1], filedata[headRear + 2], filedata[headRear + 3], filedata[headRear + 4], filedata[headRear + 5], filedata[headRear + 6], filedata[headRear + 7]};
                        if (!Arrays.equals(data, HEAD_END)) {
                            errorReportListener.ErrorReport(11, "ERROR:The file do not have header");
                            if (filenum == 1) {
                                File_Check_Result = 3;
                                FILE1_HEADER_OK = false;
                            }
                            if (filenum == 2) {
                                File_Check_Result = 4;
                                FILE2_HEADER_OK = false;
                            }
                            return;
                        }
                        startAddress = new ArrayList<byte[]>();
                        startHead = new int[(int) blockSize];
                        updateCount = new int[(int) blockSize];

                        int addrPointer = 22;

                        for (int i = 0; i < blockSize; i++) {
                            startAddress.add(new byte[]{filedata[addrPointer], filedata[addrPointer + 1], filedata[addrPointer + 2]});
                            // Bytes 0..2 of an entry are the start address and bytes 3..5 the end
                            // address, both inclusive. The count is whole packets only, e.g.
                            // 0x000000..0x000FFF with a packetSize of 16 gives 4096 / 16 = 256.
                            updateCount[i] = (Integer.parseInt(String.format("%02x", filedata[addrPointer + 3]) + String.format("%02x", filedata[addrPointer + 4]) + String.format("%02x", filedata[addrPointer + 5]), 16) - (Integer.parseInt(String.format("%02x", filedata[addrPointer]) + String.format("%02x", filedata[addrPointer + 1]) + String.format("%02x", filedata[addrPointer + 2]), 16)) + 1) / packetSize;
                            // Address inside the image plus headStart gives the offset of the
                            // block in the file.
                            startHead[i] = Integer.parseInt(String.format("%02x", filedata[addrPointer]) + String.format("%02x", filedata[addrPointer + 1]) + String.format("%02x", filedata[addrPointer + 2]), 16) + headStart;
                            Log.i(TAG, "startAddress " + Utils.byteArray2String(new byte[]{filedata[addrPointer], filedata[addrPointer + 1], filedata[addrPointer + 2]}) + " startHead " + startHead[i] + " updateCount " + updateCount[i]);
                            addrPointer += 8;
                        }
                        int temp = 0;
                        for (int j : updateCount) {
                            temp += j;
                        }
                        currentBlock = 0;
                        updateData = new byte[packetSize];
                        progressCurrent = 0;
                        // Progress for ota files is counted in packets, summed over all blocks; in
                        // mode 3 it is counted in file bytes.
                        progressMax = temp;
                        procedureListener.onProgressInit(progressMax);

                        // On success the result code reports the other file's state: 1/2 mean file
                        // 1/2 does not match, 3/4 mean file 1/2 has no header, 0 means both files
                        // and both headers passed.
                        if (filenum == 1) {
                            FILE1_OK = true;
                            FILE1_HEADER_OK = true;

                            if (!FILE2_OK) {
                                File_Check_Result = 2;
                            } else if (!FILE2_HEADER_OK) {
                                File_Check_Result = 4;
                            }
                        }
                        if (filenum == 2) {
                            FILE2_OK = true;
                            FILE2_HEADER_OK = true;

                            if (!FILE1_OK) {
                                File_Check_Result = 1;
                            } else if (!FILE1_HEADER_OK) {
                                File_Check_Result = 3;
                            }
                        }
                        if (FILE1_OK && FILE2_OK && FILE1_HEADER_OK && FILE2_HEADER_OK) {
                            File_Check_Result = 0;
                        }
                        // -99 with no message marks a header that parsed correctly.
                        errorReportListener.ErrorReport(-99, null);
                    }else {
                        errorReportListener.ErrorReport(11, "ERROR:The file do not have header");
                        if (filenum == 1) {
                            File_Check_Result = 3;
                            FILE1_HEADER_OK = false;
                        }
                        if (filenum == 2) {
                            File_Check_Result = 4;
                            FILE2_HEADER_OK = false;
                        }
                    }
                }else {
                    errorReportListener.ErrorReport(8, "ERROR:Device do not correspond with file.");
                    if (filenum == 1) {
                        File_Check_Result = 1;
                        FILE1_OK = false;
                    }
                    if (filenum == 2) {
                        File_Check_Result = 2;
                        FILE2_OK = false;
                    }
                }
            }
        }

    }


    /**
     * Copies preserve data received from the device into the image at startAddress + headStart.
     * Mode 1 patches filedata, mode 2 filedata2; any other mode returns false without reporting.
     */
    private boolean replaceThePreserveData(int startAddress, byte[] oldData) {
        Log.i(TAG, "replaceThePreserveData(" + startAddress + ", " + Utils.byteArray2String(oldData) + ")");
        if(OTAmode==1) {
            long differ = Long.parseLong(String.format("%02x", filedata[16]) + String.format("%02x", filedata[17]) + String.format("%02x", filedata[18]) + String.format("%02x", filedata[19]), 16);

            Log.i(TAG, "blockSize: " + differ);
            int headStart = (int) differ * 8 + 28;
            int addrPointer = 22;
            // Starting from the largest 3-byte address means any block start in the table will
            // replace it.
            long previousStartaddress = headStart + 16777215; // Set the threshold to 0xFFFFFF, it is the max. 3 bytes address value.

            for (int i = 0; i < differ; i++) {
                long currentStartaddress = Integer.parseInt(String.format("%02x", filedata[addrPointer]) + String.format("%02x", filedata[addrPointer + 1]) + String.format("%02x", filedata[addrPointer + 2]), 16) + headStart;

                // Keeps the lowest block start, as a file offset.
                if (currentStartaddress < previousStartaddress) {
                    previousStartaddress = currentStartaddress;
                }
                addrPointer += 8;
            }

            // Make sure the pointer of received preserve data is after the all of blocks start address.
            if (startAddress >= previousStartaddress && fitsInImage(this.filedata, (long) startAddress + headStart, oldData)) {
                System.arraycopy(oldData, 0, this.filedata, startAddress + headStart, oldData.length);
                return true;
            } else {
                if (this.errorReportListener != null) {
                    this.errorReportListener.ErrorReport(38, "The address of preserve data is invalid, the remote device try to modify the ble firmware's image file.");
                }
            }

            return false;
        } else if(OTAmode==2){
            // Read in the block size.
            long differ = Long.parseLong(String.format("%02x", filedata2[16]) + String.format("%02x", filedata2[17]) + String.format("%02x", filedata2[18]) + String.format("%02x", filedata2[19]), 16);
            Log.i(TAG, "blockSize: " + differ);

            // The image data starts after the block table (block size * 8 + 28).
            int headStart = (int) differ * 8 + 28;
            int addrPointer = 22;
            long previousStartaddress = headStart + 16777215; // Set the threshold to 0xFFFFFF, it is the max. 3 bytes address value.

            for (int i = 0; i < differ; i++) {
                long currentStartaddress = Integer.parseInt(String.format("%02x", filedata2[addrPointer]) + String.format("%02x", filedata2[addrPointer + 1]) + String.format("%02x", filedata2[addrPointer + 2]), 16) + headStart;

                if (currentStartaddress < previousStartaddress) {
                    previousStartaddress = currentStartaddress;
                }
                addrPointer += 8;
            }

            // Make sure the pointer of received preserve data is after the all of blocks start address.
            if (startAddress >= previousStartaddress && fitsInImage(this.filedata2, (long) startAddress + headStart, oldData)) {
                System.arraycopy(oldData, 0, this.filedata2, startAddress + headStart, oldData.length);
                return true;
            } else {
                if (this.errorReportListener != null) {
                    this.errorReportListener.ErrorReport(38, "The address of preserve data is invalid, the remote device try to modify the ble firmware's image file.");
                }
            }

            return false;
        }
        return false;
    }

    /**
     * The offset is a long so that adding the data length cannot overflow int.
     */
    private static boolean fitsInImage(byte[] image, long offset, byte[] data) {
        return image != null && data != null && offset >= 0 && offset + data.length <= image.length;
    }

    /**
     * Logs the data in rows of 128 bytes, marking with '>' the row that holds pointer, e.g.
     * pointer 300 marks the row starting at 256.
     */
    private void binaryDataPrinter(byte[] data, int pointer) {
        StringBuilder sb = new StringBuilder();

        sb.append("[HEAD]\n");
        Log.i(TAG, "data length: " + data.length);
        for (int i = 0; i < data.length; i += 128) {
            byte[] newData;

            // The last row holds only the bytes that remain.
            int endIndex = (i + 128) >= data.length ? data.length - i : 128;
            newData = new byte[endIndex];
            System.arraycopy(data, i + 0, newData, 0, endIndex);
            sb.append((i <= pointer && (i + 128) > pointer) ? ">" : "").append(Utils.byteArray2String(newData)).append("\n");
        }
        Log.i(TAG, "length: " + sb.length());
        Log.i(TAG, sb.toString());
    }

    /**
     * The scanner exists only after the service is bound and onServiceConnected has run, so it
     * stays null until then.
     */
    private void initializeScanner() {
        Intent intent = new Intent(activity, BleScanCallback.class);

        scanCallbackServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.d(TAG, "onServiceConnected");
                // bleScanCallback is static, so it is shared by every instance and is cleared when
                // the service disconnects.
                bleScanCallback = ((BleScanCallback.LocalBinder) iBinder).getService();

                BleScanCallback.BleServiceListener listener = new BleScanCallback.BleServiceListener() {
                    @Override
                    public void onLeScanListener(BluetoothDevice device, int rssi, byte[] scanRecord, String previousRunOTASoftwareRevision) {
                        if (otaMainScanListener != null) {
                            otaMainScanListener.onLeScanListener(device, rssi, scanRecord, previousRunOTASoftwareRevision);
                        }
                    }
                };
                bleScanCallback.setServiceListener(listener);
                scanner = new BleDevicesScanner(bluetoothAdapter, bleScanCallback);
                // Scan period of 500.
                scanner.setScanPeriod(500);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                bleScanCallback = null;
            }
        };
        activity.bindService(intent, scanCallbackServiceConnection, Service.BIND_AUTO_CREATE);
    }

    /**
     * Must follow a call to initializeScanner, since it unbinds the connection made there.
     */
    private void releaseScanner() {
        activity.unbindService(scanCallbackServiceConnection);
    }

    /**
     * Status 1 and 2 only log the stored message and leave bluetoothAdapter unset; every other
     * status fetches the adapter.
     */
    private void initializeBluetoothAdapter() {
        switch (BleUtils.getBleStatus(activity.getBaseContext())) {
            case 1:
                Log.i(TAG, dialog_error_no_bluetooth);
                break;
            case 2:
                Log.i(TAG, dialog_error_no_ble);
                break;
            default:
                bluetoothAdapter = BleUtils.getBluetoothAdapter(activity.getBaseContext());
                break;
        }
    }

    /**
     * Logs the data in 256-byte chunks with their index. When the length is an exact multiple of
     * 256, e.g. 512, a third, empty chunk is logged.
     */
    private void showData(byte[] data) {
        for (int i = 0; i < data.length / 256 + 1; i++) {
            byte[] newData;
            if (i != data.length / 256) {
                newData = new byte[256];
                System.arraycopy(data, i * 256, newData, 0, 256);
                Log.i(TAG, "[" + i + "]" + Utils.byteArray2String(newData));
            } else {
                newData = new byte[data.length - i * 256];
                System.arraycopy(data, i * 256, newData, 0, data.length - i * 256);
                Log.i(TAG, "[" + i + "]" + Utils.byteArray2String(newData));
            }
        }
    }

    /**
     * Get the API version name
     *
     * @return The version name of API Library
     */
    public String GetAPIVersion() {
        return "3.22.0";
    }


}
