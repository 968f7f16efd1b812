package com.talnevik.ota_library.OTA;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import com.talnevik.ota_library.Ble.BleDevicesScanner;
import com.talnevik.ota_library.Ble.BleManager;
import com.talnevik.ota_library.Ble.BleScanCallback;
import com.talnevik.ota_library.Ble.BleService;
import com.talnevik.ota_library.Ble.BleServiceListener;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the whole state of one BLE firmware-update session and receives both BLE events and
 * service bind/unbind callbacks. Many fields are public static, so their values are shared by
 * every instance in the process.
 */
public class OTA_Main implements BleServiceListener, ServiceConnection
{
    public static final String TAG = OTA_Main.class.getSimpleName();

    /**
     * NORMAL and PAIRED are the only public connection modes. UNKNOWN (-1) is the initial value of
     * CONNECTION_MODE, and PAIRED_HID is private.
     */
    public static final int NORMAL_CONNECTION_MODE = 0;
    public static final int PAIRED_CONNECTION_MODE = 1;
    private static final int UNKNOWN_CONNECTION_MODE = -1;
    private static final int PAIRED_HID_CONNECTION_MODE = 2;

    public static final int OTA_MODE_DoOTAUUID = 0;
    public static final int OTA_MODE_Do3ByteUUID = 1;
    public static final int OTA_MODE_ForChoosing = 2;

    /**
     * FLOW_UNKNOWN is 0, the value an int flow field has before anything assigns it.
     */
    public static final int FLOW_UNKNOWN = 0;
    public static final int FLOW_OTA_1 = 1;
    public static final int FLOW_OTA_2 = 2;
    public static final int FLOW_3BYTE = 3;

    public static final int TRANSFERRING_DIRECTION_MASTER_TO_SLAVE = 0,
            TRANSFERRING_DIRECTION_SLAVE_TO_MASTER = 1,
            TRANSFERRING_DIRECTION_DATA_TRANSFERRING = 2;

    private static boolean SupportWOnly = false;

    private static final String OTA_HEAD = "ota", OS_HEAD = "os", AP_HEAD = "app";
    /**
     * These are eight-digit strings of 0s and 1s. OS and AP differ only in the last digit, and the
     * 3-byte and 7-byte sets differ only in the sixth digit, as in "00000000" against "00000100".
     */
    private static final String OS_COMMAND_FORMAT_3BYTES = "00000000",
            AP_COMMAND_FORMAT_3BYTES = "00000001",
            OS_COMMAND_FORMAT_7BYTES = "00000100",
            AP_COMMAND_FORMAT_7BYTES = "00000101";

    /**
     * Each UUID is a 16-bit value placed on the Bluetooth base UUID
     * 0000xxxx-0000-1000-8000-00805f9b34fb. The OTA characteristics are the consecutive values
     * fa10 to fa14, and the 3-byte group is ffb0 to ffb3.
     */
    private static final UUID UUID_STANDARD_OTA = UUID.fromString("0000fdf2-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_OTA_DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_STATUS = UUID.fromString("0000fa12-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_DATA_ERROR_STATUS = UUID.fromString("0000fa13-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_PRESERVE_DATA_CMD = UUID.fromString("0000fa14-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2901 is the standard Characteristic User Description descriptor. This field is not final,
     * so code in this class can reassign it.
     */
    private static UUID CHARACTERISTIC_USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_3BYTE = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_3BYTE_RESP = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_3BYTE_WRITE = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_3BYTE_USER_APP_OTA = UUID.fromString("0000ffb3-0000-1000-8000-00805f9b34fb");

    // ASCII-encoded names: "OTA_DATA", "OTA_CMD", "USER_APP_OTA", "HEAD_END", "PRESERVE_DATA_CMD", "OTA_STATUS"
    private static final byte[] OTA_DATA = {79, 84, 65, 95, 68, 65, 84, 65};
    /**
     * final fixes only the array reference, not its contents. These shared static arrays must
     * never be written to, or every instance sees the change.
     */
    private static final byte[] OTA_CMD = {79, 84, 65, 95, 67, 77, 68};
    private static final byte[] USER_APP_OTA = {85, 83, 69, 82, 95, 65, 80, 80, 95, 79, 84, 65};
    private static final byte[] HEAD_END = {72, 69, 65, 68, 95, 69, 78, 68};
    private static final byte[] PRESERVE_DATA_CMD = {80, 82, 69, 83, 69, 82, 86, 69, 95, 68, 65, 84, 65, 95, 67, 77, 68};
    private static final byte[] OTA_STATUS = {79, 84, 65, 95, 83, 84, 65, 84, 85, 83};
    /**
     * STATUS_1 and STATUS_2 share the first byte 2 and differ only in the second byte.
     */
    private static final byte[] STATUS_0 = {1, 0};
    private static final byte[] STATUS_1 = {2, 0};
    private static final byte[] STATUS_2 = {2, 1};
    // ASCII-encoded name: "DATA_ERROR_STATUS"
    private static final byte[] DATA_ERROR_STATUS = {68, 65, 84, 65, 95, 69, 82, 82, 79, 82, 95, 83, 84, 65, 84, 85, 83};

    private BleDevicesScanner scanner;
    private static final long SCAN_PERIOD = 500;

    /**
     * The preferences and the editor are static, so all instances read and write through one
     * shared store.
     */
    public static SharedPreferences sharedPref;
    public static SharedPreferences.Editor editor;

    /**
     * final instance fields must be assigned exactly once in every constructor, or the class does
     * not compile.
     */
    private final int MTUValue;
    private long blockSize;
    private int packetSize;
    private boolean extendedPacketMode;
    private byte[] packetLengthValue;
    private BluetoothGattCharacteristic cmdChar , dataChar ;
    private BluetoothGattCharacteristic writeCodeChar;
    private BluetoothGattCharacteristic preserveDataCmdChar;

    private File file;
    private File file2;

    private BluetoothGattService OTAService;

    private int head ;
    private int[] startHead;
    private int[] updateCount;
    private byte[] currentAddress;
    private byte[] updateData;
    private byte[] filedata;
    private byte[] filedata2;
    private int currentBlock;
    private boolean ServConnFlag = false;
    private boolean hasStatus = false;
    private boolean dataCharHasChecked = false, cmdCharHasChecked = false, statusCharHasChecked = false, dataErrorStatusCharHasChecked = false;
    private boolean preserveDataCmdCharHasChecked = false;
    /**
     * The check-order values are final per instance, so each constructor must fix them before any
     * characteristic is checked.
     */
    private final int CHARACTERISTIC_CHECK_ORDER_DATA;
    private final int CHARACTERISTIC_CHECK_ORDER_CMD;
    private final int CHARACTERISTIC_CHECK_ORDER_STATUS;
    private final int CHARACTERISTIC_CHECK_ORDER_DATA_ERROR_STATUS;
    private final int CHARACTERISTIC_CHECK_ORDER_PRESERVE_DATA_CMD;
    private String CodeType;
    private boolean Support4W1N;
    private final int highSpeedSendTimes;
    private int firstSendingCounter = 0;

    private BleService bleService;
    private BleServiceListener bleServiceListener;
    private ServiceConnectionListener serviceConnectionListener;
    private OTAMainScanListener otaMainScanListener;
    private ServiceConnection scanCallbackServiceConnection;
    public static BleScanCallback bleScanCallback;
    private boolean pairedHIDModeConnected;
    private TransferringDirectionListener transferringDirectionListener;
    private NotificationListener notificationListener;
    private ErrorReportListener errorReportListener;
    private String preserveDataErrorMessage;
    private String preserveDataContent;
    private ProcedureListener procedureListener;

    private final BroadcastReceiver mReceiver;
    private BroadcastReceiver bleActionsReceiver;
    private long UpdatingStartTime, UpdatingEndTime;
    private boolean UpdatingProcedureStarted;

    private List<byte[]> startAddress;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * CONNECTION_MODE and OTAmode are static, so setting either affects every instance, not only
     * the current session.
     */
    public static int CONNECTION_MODE = UNKNOWN_CONNECTION_MODE;
    public static int OTAmode = OTA_MODE_DoOTAUUID;

    /**
     * These are non-final, so they cannot be switch case labels and any code can reassign them.
     * DEVICE_IS_READY and FLOW2_DEVICE_IS_READY_FOR_BIN1 are both 1, so a status of 1 alone does
     * not tell the two apart.
     */
    public static int ENABLING_OTA_FUNCTION = 0, DEVICE_IS_READY = 1,
            FLOW2_DEVICE_IS_READY_FOR_BIN1 = 1, FLOW2_DEVICE_IS_READY_FOR_BIN2 = 2,
            UPDATE_IS_COMPLETE = 3;

    /**
     * Report codes are not in declaration order, and together with WRONG_PROCEDURE_DETECTED and
     * the codes below they cover 0 to 31 with no repeats. NORMAL is -99 so it never collides with
     * them. New codes must avoid every value already used.
     */
    public static final int ALREADY_CHECKED_OTA_LOOP = 26,
            NOT_MATCH_CUSTOMER_VERSION = 21, NOT_MATCH_PRODUCT_VERSION = 22, NOT_MATCH_FIRMWARE_VERSION = 23,
            CODE_TYPE_INCORRECT = 9, CODE_SIZE_INCORRECT = 10,
            FILE_IS_NOT_YET_CHOSEN = 12, INCORRECT_DATA_LENGTH = 14, SLOW_MODE_CHANGE = 13,
            FILE_NO_HEADER = 11, DEVICE_FILE_INCORRECT = 8,
            CHARACTERISTIC_WRITE_PROPERTY_NOT_FOUND = 7, CHARACTERISTIC_WRITE_NOT_FOUND = 6,
            CHARACTERISTIC_RESPONSE_PROPERTY_NOT_FOUND = 5,CHARACTERISTIC_RESPONSE_NOT_FOUND = 4,
            SERVICE_NOT_FOUND = 3, DESCRIPTOR_OTA_CMD_NOT_EXIST = 2, DESCRIPTOR_OTA_DATA_NOT_EXIST = 1,
            BOTH_SERVICES_EXIST = 0,
            NORMAL = -99,
            ERROR_NO_VERSION_VALUE_FOUND = 19, ERROR_PROCEDURE_NOT_COMPLETE = 20;
    private static final String MESSAGE_WRONG_PROCEDURE_DETECTED = "";

    private static final String MESSAGE_ALREADY_CHECKED_OTA_LOOP = "";

    private static final String MESSAGE_NOT_MATCH_CUSTOMER_VERSION = "ERROR:Customer version do not match",
            MESSAGE_NOT_MATCH_PRODUCT_VERSION = "ERROR:Product version do not match",
            MESSAGE_NOT_MATCH_FIRMWARE_VERSION = "ERROR:Firmware version do not match",
            MESSAGE_CODE_TYPE_INCORRECT = "ERROR:CODE_TYPE與 程式碼檔名 不吻合",
            MESSAGE_CODE_SIZE_INCORRECT = "ERROR:CODE_SIZE != file size - 4",
            MESSAGE_FILE_IS_NOT_YET_CHOSEN = "Please select a file",
            MESSAGE_INCORRECT_DATA_LENGTH = "ERROR:The length of response data is not correct",
            MESSAGE_SLOW_MODE_CHANGE = "Master does not support FAST UPDATE",
            MESSAGE_FILE_NO_HEADER = "ERROR:The file do not have header",
            MESSAGE_DEVICE_FILE_INCORRECT = "ERROR:Device do not correspond with file.",
            MESSAGE_CHARACTERISTIC_WRITE_PROPERTY_NOT_FOUND = "Write code characteristic property is not write command",
            MESSAGE_CHARACTERISTIC_WRITE_NOT_FOUND = "Write code UUID is not found for connected device",
            MESSAGE_CHARACTERISTIC_RESPONSE_PROPERTY_NOT_FOUND = "Response characteristic property is not notify",
            MESSAGE_CHARACTERISTIC_RESPONSE_NOT_FOUND = "Response UUID is not found for connected device",
            MESSAGE_SERVICE_NOT_FOUND = "Service UUID is not found for connected device",
            MESSAGE_DESCRIPTOR_OTA_DATA_NOT_EXIST = "Descriptor OTA_DATA not found! please push backspace and retry to connect",
            MESSAGE_DESCRIPTOR_OTA_CMD_NOT_EXIST = "Descriptor OTA_CMD not found! please push backspace and retry to connect",
            MESSAGE_BOTH_SERVICES_EXIST = "Invalid device",
            MESSAGE_ERROR_PROCEDURE_NOT_COMPLETE = "ERROR:Procedure not complete",
            MESSAGE_ERROR_NO_VERSION_VALUE_FOUND = "ERROR:No version value found";

    public static final int SPEED_MODE_SLOW_UPDATE = 0,SPEED_MODE_FAST_UPDATE = 1;
    private long fstConnRetryCountdownTime ;
    /**
     * These flags and counters are public static and mutable. The counter starts at 0 and the
     * threshold at 30, but any caller can change either one for every instance.
     */
    public static boolean speedModeCheckingStart = false;
    public static int speedModeCheckingCounter = 0;
    public static int speedModeCheckingThreshold = 30;
    public static int FEATURE_TYPE_FLOW_SELECT = 1;
    public static final int WRONG_PROCEDURE_DETECTED = 24;
    private static final String MESSAGE_IGNORE_RESET_CONNECTION_INTERVAL = "",
            MESSAGE_DEVICE_DOESNT_CHANGE_STATUS = "Unknown abort, please click start-updating button again",
            MESSAGE_ERROR_START_ADDRESS_MISMATCH = "ERROR:The start address has mismatched.",
            MESSAGE_ERROR_UNKNOWN_DATA_FORMAT = "ERROR:Slave received unknown data format or the address has missed.",
            MESSAGE_ERROR_TERMINATE_PROCEDURE_UNSUCCESSFULLY = "ERROR:Terminate (abort) the procedure unsuccessfully",
            MESSAGE_SEVERE_ERROR_START_ADDRESS_MISMATCH = "The start address has mismatched.",
            MESSAGE_SEVERE_UNKNOWN_WRITING_DATA_FORMAT_OR_MISS_ADDRESS = "Slave received unknown data format or the address has missed.",
            MESSAGE_FLOW2_IGNORE_PROCEDURE_CHANGED = "The last app.bin-updating has aborted, procedure will start from this one",
            MESSAGE_THE_BATTERY_CHARGE_IS_CRITICALLY_LOW_LEVEL = "The remote's battery charge is Critically Low Level, please replace the battery.",
            MESSAGE_CHECKSUM_ERROR_INVALID_LENGTH = "Checksum Error: Invalid checksum length.",
            MESSAGE_CHECKSUM_ERROR_UNMATCHED = "Checksum Error: Checksum data donesn't match.",
            MESSAGE_PRESERVE_DATA_CHECKSUM_DOES_NOT_MATCHED = "",
            MESSAGE_PRESERVE_DATA_HAS_BEEN_ELIMINATED = "Caution: the preserve data in this device has been eliminated.",
            MESSAGE_PRESERVE_DATA_ADDRESS_INVALID = "The address of preserve data is invalid, the remote device try to modify the ble firmware's image file.";

    /**
     * The FILE_ERROR_* values 0 to 4 reuse numbers from the report codes; for example,
     * FILE_ERROR_FILE_1_INCORRECT and DESCRIPTOR_OTA_DATA_NOT_EXIST are both 1. A file-check
     * result must therefore never be read as a report code.
     */
    public static final int IGNORE_RESET_CONNECTION_INTERVAL = 25,
            DEVICE_DOESNT_CHANGE_STATUS = 27,
            CHECKSUM_ERROR = 28,
            THE_BATTERY_CHARGE_IS_CRITICALLY_LOW_LEVEL = 29,
            ERROR_START_ADDRESS_MISMATCH = 16,
            SEVERE_ERROR_START_ADDRESS_MISMATCH = 30,
            SEVERE_UNKNOWN_WRITING_DATA_FORMAT_OR_MISS_ADDRESS = 31,
            ERROR_UNKNOWN_DATA_FORMAT = 17,
            ERROR_TERMINATE_PROCEDURE_UNSUCCESSFULLY = 18,
            FILE_ERROR_FILE_IS_VALID = 0,
            FILE_ERROR_FILE_1_INCORRECT = 1,
            FILE_ERROR_FILE_2_INCORRECT = 2,
            FILE_ERROR_FILE_1_NO_HEADER = 3,
            FILE_ERROR_FILE_2_NO_HEADER = 4,
    FLOW2_IGNORE_PROCEDURE_CHANGED = 15;

    /**
     * Each failure status has a success partner formed by appending the digit 1, as in 32→321,
     * 33→331 and 34→341. This keeps the success values clear of the plain range 32 to 38.
     */
    public static final int PRESERVE_DATA_SIZE_INVALID = 32,
            PRESERVE_DATA_SIZE_VALID = 321,
            PRESERVE_DATA_DOES_NOT_COMPLETE = 33,
            PRESERVE_DATA_COMPLETE = 331,
            PRESERVE_DATA_CHECKSUM_DOES_NOT_MATCHED = 34,
            PRESERVE_DATA_CHECKSUM_MATCHED = 341,
            PRESERVE_DATA_PROGRESS_UPDATE = 35,
            PRESERVE_DATA_PROCESS_COMPLETE = 36,
            PRESERVE_DATA_HAS_BEEN_ELIMINATED = 37,
            PRESERVE_DATA_ADDRESS_INVALID = 38;

    private String bt_reset_notifying, ota_function_enabled, in_ota_loop, speed_mode, notification_title,
            decryption_key, dialog_error_no_bluetooth, dialog_error_no_ble, bt_reset_notifying_title,
            updating_result;

    private int counter_3Bytes;
    private int counter_7Bytes;
    private final String APIVersion;

    /**
     * proStatus is static, so only one procedure status exists per process.
     */
    public static procedureStatus proStatus;

    private List<String> procedureFlowString;
    private Map<Integer, String> procedureFlow;
    private Thread tFlowCheckingThread;
    private int procedureFlowStartNum;

    private List<PreserveData> preserveDatas;
    private List<Boolean> preserveDataCompleteFlags;
    private long preserveDataRequestStartTime;
    private long preserveDataResponseInterval;
    private Thread requestPreserveDataTimeCounterThread;
    private Handler requestPreserveDataTimeCounterHandler;
    private boolean preserveDataCmdSupport;
    private boolean requestedPreserveDataInformation;
    private boolean requestedPreserveData;

    private int ThreeByteUpdateDone;
    private boolean standardOtaExist;
    private boolean otaExist;
    private boolean ThreeByteExist;
    private boolean errorAndInterruptFlag;
    private boolean checksumSupported;
    private boolean flowSelectionSupported;
    private boolean startWithoutDisconnectSupported;
    private boolean enableFlowSelection;

    private byte[] OTAstatus;
    private boolean DECRYPTION_MODE;
    private byte[] currentDecryptionKey;
    private boolean onDestroyed;
    private int progressCurrent;
    private int progressMax;
    private int sendDataCount;
    private int threeByteBinSize;
    private int OTA_STATUS_INT;
    private int File_Check_Result;
    private boolean FILE1_OK, FILE2_OK, FILE1_HEADER_OK, FILE2_HEADER_OK;

    private Thread checkOTAcmdThread;
    private Handler hAutoUpdateProcess;
    private Handler superHandler;
    private Thread tRequestOTALoop;
    private Thread tResetConnInterval;
    private Thread oneSecondTimerThread;
    private Handler oneSecondTimerHandler;
    private BleManager.WriteCharacteristicListener writeCharacteristicListener;
    private Activity activity;

    /**
     * These two chooser codes must stay distinct so each result can be routed to the first or the
     * second file.
     */
    public static final int FILE_CHOOSER = 0, FILE_CHOOSER2 = 1;
}
