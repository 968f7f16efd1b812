/*
 * Runs a Bluetooth LE firmware update from an Android activity. It binds the BLE service, works
 * out which update service the peripheral offers, reads and checks the image files, and streams
 * them to the device in addressed packets. After discovery it asks for a larger MTU. For the OTA
 * services it then walks the characteristics in a chain: data descriptor, status, command, error
 * status, then preserve-data command. The chain ends in a feature request whose answer leads,
 * through the preserve-data read-back, to onRemoteDeviceInformationChecked, which tells the app
 * the device is ready. StartUpdate then checks customer, product and firmware versions, patches
 * the image with read-back data, and negotiates loop, speed, notification and checksum options. It
 * sends each block followed by a finish command, and an end command after the last block.
 * importFile has to run before StartUpdate, because it fills the image bytes and the block tables
 * that the sender reads.
 */
package com.talnevik.ota_library.OTA;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import com.talnevik.ota_library.Ble.BleActionsReceiver;
import com.talnevik.ota_library.Ble.BleDevicesScanner;
import com.talnevik.ota_library.Ble.BleManager;
import com.talnevik.ota_library.Ble.BleScanCallback;
import com.talnevik.ota_library.Ble.BleService;
import com.talnevik.ota_library.Ble.BleServiceListener;
import com.talnevik.ota_library.Ble.BleUtils;
import com.talnevik.ota_library.Ble.CCallBack;
import com.talnevik.ota_library.Ble.CallBack;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the whole state of one BLE firmware-update session and receives both BLE events and
 * service bind/unbind callbacks. It drives the update, the preserve-data exchange included, over
 * GATT as a state machine whose progress proStatus tracks: command responses arrive on the
 * command characteristic, packet acknowledgements on the data characteristic, and error and
 * preserve-data reports on their own characteristics, and onDataAvailable routes each one by
 * UUID; each response handler first checks that proStatus matches the request it answers, then
 * sets the next state before writing the next command, so the reply to that command finds the
 * state already advanced. Many fields are public static (OTAmode, proStatus and the shared
 * preferences among them), so their values are shared by every instance in the process.
 */
public class OTA_Main implements BleServiceListener, ServiceConnection
{
    public static final String TAG = OTA_Main.class.getSimpleName();

    /**
     * Values of the static CONNECTION_MODE. Within this class only the ACL receiver changes it,
     * from -1 to 2, and only onServiceConnected reads it, to skip binding while a paired HID link
     * is up.
     */
    public static final int NORMAL_CONNECTION_MODE = 0;
    public static final int PAIRED_CONNECTION_MODE = 1;
    private static final int UNKNOWN_CONNECTION_MODE = -1;
    private static final int PAIRED_HID_CONNECTION_MODE = 2;

    /**
     * ProcedureChoose tests its argument against the literals 0 and 1, which equal the first two
     * of these values; any other value makes it do nothing.
     */
    public static final int OTA_MODE_DoOTAUUID = 0;
    public static final int OTA_MODE_Do3ByteUUID = 1;
    public static final int OTA_MODE_ForChoosing = 2;

    /**
     * Values held in the static OTAmode. onRemoteDeviceInformationChecked passes 1 and 2 on to the
     * procedure listener through these names and passes 3 as a literal. FLOW_UNKNOWN makes that
     * method tell the listener nothing.
     */
    public static final int FLOW_UNKNOWN = 0;
    public static final int FLOW_OTA_1 = 1;
    public static final int FLOW_OTA_2 = 2;
    public static final int FLOW_3BYTE = 3;

    /**
     * The write listener below reports the literal numbers 0, 1 and 2 rather than these names: 0
     * for incoming notifications and reads, 1 for writes, and 2 for data writes in write-only
     * mode.
     */
    public static final int TRANSFERRING_DIRECTION_MASTER_TO_SLAVE = 0,
            TRANSFERRING_DIRECTION_SLAVE_TO_MASTER = 1,
            TRANSFERRING_DIRECTION_DATA_TRANSFERRING = 2;

    /**
     * checkErrorStatus sets this when the error-status descriptor matches. newProcedure clears it,
     * and so does the high-speed handler when slow mode is stored. Because it is static, one
     * session's value carries into the next until one of these resets it.
     */
    private static boolean SupportWOnly = false; // change this to support Write Only packet transferring

    /**
     * checkFile compares the lower-cased file-name prefix with the literals "ota", "os" and "app",
     * which hold the same text as these constants.
     */
    private static final String OTA_HEAD = "ota", OS_HEAD = "os", AP_HEAD = "app";
    /**
     * CodeType takes one of these four strings in 3-byte mode. StartUpdate sends the 3-byte start
     * command for the first two and the 7-byte start command for the last two.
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
    //UUIDs for OTA service and associated characteristics.
    //Service UUID
    private static final UUID UUID_STANDARD_OTA = UUID.fromString("0000fdf2-0000-1000-8000-00805f9b34fb");
    /**
     * If the peripheral offers both this service and the standard one, serviceDiscoveredProcess
     * reports BOTH_SERVICES_EXIST and stops. With only one of them present, that service supplies
     * cmdChar and dataChar.
     */
    public static final UUID UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");
    //Characteristic UUID
    /**
     * Writes to this characteristic are reported as direction 2 when SupportWOnly is set.
     */
    public static final UUID UUID_OTA_DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");
    /**
     * onDataAvailable routes notifications on this UUID through FlowControlCommands.ResponseCheck.
     * createThreadToWriteCharacteristic logs each write to it, and to the preserve-data command,
     * with the short id.
     */
    public static final UUID UUID_OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
    /**
     * The value read from this characteristic becomes OTAstatus, which picks the first or second
     * image in flow 2.
     */
    private static final UUID UUID_OTA_STATUS = UUID.fromString("0000fa12-0000-1000-8000-00805f9b34fb");
    /**
     * Notifications here that carry 0x02 or 0x03 in byte 3 set errorAndInterruptFlag, which halts
     * the write-only packet chain.
     */
    private static final UUID UUID_DATA_ERROR_STATUS = UUID.fromString("0000fa13-0000-1000-8000-00805f9b34fb");
    /**
     * Indications on this characteristic carry the preserve-data information and data responses.
     * The two requested flags decide which handler gets them.
     */
    private static final UUID UUID_PRESERVE_DATA_CMD = UUID.fromString("0000fa14-0000-1000-8000-00805f9b34fb");
    /**
     * Each check reads this descriptor, the standard 0x2901 characteristic user description, and
     * compares its bytes with one of the byte arrays below. A match confirms that the
     * characteristic plays the expected role.
     */
    private static UUID CHARACTERISTIC_USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    /**
     * serviceDiscoveredProcess sets ThreeByteExist when a service with this UUID is present.
     */
    private static final UUID UUID_3BYTE = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_3BYTE_RESP = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_3BYTE_WRITE = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
    /**
     * Read only when an OTA service sits beside the 3-byte service. A value equal to USER_APP_OTA
     * hands the choice to the listener.
     */
    private static final UUID UUID_3BYTE_USER_APP_OTA = UUID.fromString("0000ffb3-0000-1000-8000-00805f9b34fb");

    // ASCII-encoded names: "OTA_DATA", "OTA_CMD", "USER_APP_OTA", "HEAD_END", "PRESERVE_DATA_CMD", "OTA_STATUS"
    private static final byte[] OTA_DATA = {79, 84, 65, 95, 68, 65, 84, 65};
    private static final byte[] OTA_CMD = {79, 84, 65, 95, 67, 77, 68};
    private static final byte[] USER_APP_OTA = {85, 83, 69, 82, 95, 65, 80, 80, 95, 79, 84, 65};
    private static final byte[] HEAD_END = {72, 69, 65, 68, 95, 69, 78, 68};
    private static final byte[] PRESERVE_DATA_CMD = {80, 82, 69, 83, 69, 82, 86, 69, 95, 68, 65, 84, 65, 95, 67, 77, 68};
    private static final byte[] OTA_STATUS = {79, 84, 65, 95, 83, 84, 65, 84, 85, 83};
    /**
     * STATUS_1 and STATUS_2 share the first byte 2 and differ only in the second byte.
     * OTAstatus starts as STATUS_0. Only a content match with STATUS_2 makes a mode-2 start use the
     * second file.
     * These arrays are compared with Arrays.equals, so OTAstatus must hold one of them or equal
     * contents.
     */
    private static final byte[] STATUS_0 = {1, 0};
    private static final byte[] STATUS_1 = {2, 0};
    private static final byte[] STATUS_2 = {2, 1};
    // ASCII-encoded name: "DATA_ERROR_STATUS"
    private static final byte[] DATA_ERROR_STATUS = {68, 65, 84, 65, 95, 69, 82, 82, 79, 82, 95, 83, 84, 65, 84, 85, 83};

    /**
     * Created only inside the scan-callback binding made by initializeScanner. It is null until
     * then, so startScan and stopScan just log.
     */
    private BleDevicesScanner scanner;
    /**
     * Passed as-is to BleDevicesScanner.setScanPeriod when the scanner is created.
     */
    private static final long SCAN_PERIOD = 500;

    /**
     * Each constructor replaces this static with its own activity's private preferences. Every
     * instance therefore reads and writes the store of the most recently constructed one.
     */
    public static SharedPreferences sharedPref;
    /**
     * Each put in this class is followed by commit, which writes synchronously, so a value stored
     * by one handler is already visible to the next handler that reads it.
     */
    public static SharedPreferences.Editor editor;

    /**
     * The MTU requested after service discovery. If the device grants at least this value, packets
     * grow from 16 to 128 data bytes.
     */
    private final int MTUValue = 135;
    /**
     * Block count read from image bytes 16 to 19. Each finish response compares currentBlock with
     * it to decide between the next block and the end command.
     */
    private long blockSize;
    // Packet size settings
    private boolean extendedPacketMode = false;
    /**
     * Data bytes per packet, 16 or 128, chosen by the MTU callback. checkFile divides each block's
     * length by it. StartUpdate runs checkFile again, so the packet counts match the size in force
     * when sending starts.
     */
    private int packetSize = 16;
    /**
     * A one-byte array sent as the length field of every Data_Request. The MTU callback writes
     * 0x10 or 0x80 into it together with packetSize, so the two always agree.
     */
    private byte[] packetLengthValue = new byte[] {16};//packet length field of the data request
    /**
     * Taken from whichever OTA service was found. They stay null when only the 3-byte service
     * exists, and newProcedure clears them.
     */
    private BluetoothGattCharacteristic cmdChar , dataChar ;
    /**
     * 3-bytes OTA Mode
     */
    private BluetoothGattCharacteristic writeCodeChar;
    /**
     * Set by checkPreserveDataCmd. It is non-null only when the OTA service has the preserve-data
     * characteristic.
     */
    private BluetoothGattCharacteristic preserveDataCmdChar;

    /**
     * file is the image used by flows 1 and 3 and the first image of flow 2. file2 is the second
     * image in flow 2, which StartUpdate requires in that flow.
     */
    private File file;
    private File file2;

    /**
     * The service chosen by serviceDiscoveredProcess, or null when none was found. It is handed to
     * the listener in onRemoteDeviceInformationChecked.
     */
    private BluetoothGattService OTAService;

    /**
     * Read index into the image bytes. 3-byte mode starts it at 4, after the code header. OTA mode
     * sets it to startHead[currentBlock] when a block starts, and each packet moves it on by
     * packetSize.
     */
    private int head ; //file head position
    /**
     * File offset of each block's data: its 3-byte start address plus the table length. For
     * example, address 0x000100 with 2 blocks gives 256 + 44 = 300.
     */
    private int[] startHead;
    /**
     * Packets still to send per block. The write callbacks decrement it, and reaching 0 triggers
     * the finish command.
     */
    private int[] updateCount;
    /**
     * Big-endian 3-byte device address of the packet last prepared. A data response must echo it,
     * through Data_Response_Success, before the next packet goes out.
     */
    private byte[] currentAddress;
    /**
     * One buffer of packetSize bytes, reused and refilled from head before every data or 3-byte
     * request.
     */
    private byte[] updateData;//file split array
    private byte[] filedata;
    private byte[] filedata2;
    /**
     * Index into startAddress, startHead and updateCount of the block being sent. checkFile resets
     * it to 0, and each accepted finish response adds 1.
     */
    private int currentBlock;//app file currently used, appfile or app2file
    /**
     * Set true in onServiceConnected. The service-check runnable waits for it before touching
     * bleService.
     */
    private boolean ServConnFlag = false;
    /**
     * Set when the status characteristic is read successfully and cleared on disconnect. It
     * decides which flow type the logs name.
     */
    private boolean hasStatus = false;
    private boolean dataCharHasChecked = false, cmdCharHasChecked = false, statusCharHasChecked = false, dataErrorStatusCharHasChecked = false;
    private boolean preserveDataCmdCharHasChecked = false;
    /*
     * Check characteristic have been read or not
     */
    private final int CHARACTERISTIC_CHECK_ORDER_DATA = 0;
    private final int CHARACTERISTIC_CHECK_ORDER_CMD = 1;
    private final int CHARACTERISTIC_CHECK_ORDER_STATUS = 2;
    private final int CHARACTERISTIC_CHECK_ORDER_DATA_ERROR_STATUS = 3;
    private final int CHARACTERISTIC_CHECK_ORDER_PRESERVE_DATA_CMD = 4;
    /**
     * Set only by checkFile in 3-byte mode, to one of the four format strings. StartUpdate calls
     * equals on it, so a 3-byte update needs a checked file first.
     */
    private String CodeType;
    /**
     * Set when the high-speed structure request succeeds and cleared when it is refused. While
     * set, each accepted data response sends a group of up to four packets instead of one.
     */
    private boolean Support4W1N = false;
    private final int highSpeedSendTimes = 4;
    /*
     * Data Control
     */
    private int firstSendingCounter = 0;

    /**
     * Null until onServiceConnected binds it. Most methods here dereference it without a check, so
     * they need a bound service.
     */
    private BleService bleService;
    private BleServiceListener bleServiceListener;
    private ServiceConnectionListener serviceConnectionListener;
    private OTAMainScanListener otaMainScanListener;
    // Connection to the scan callback service
    private ServiceConnection scanCallbackServiceConnection;
    public static BleScanCallback bleScanCallback;
    /**
     * Tracks the ACL link reported by mReceiver. Together with CONNECTION_MODE 2 it makes
     * onServiceConnected skip binding.
     */
    private boolean pairedHIDModeConnected = false;
    private TransferringDirectionListener transferringDirectionListener;
    private NotificationListener notificationListener;
    private ErrorReportListener errorReportListener;
    /**
     * preserveDataErrorMessage is rebuilt from the block states on each report.
     * preserveDataContent is a running transcript of requests (marked ---->) and responses (marked
     * <----). preserveDataFlow empties both when it asks for the information.
     */
    private String preserveDataErrorMessage = "";
    private String preserveDataContent = "";
    private ProcedureListener procedureListener;

    /**
     * Receives ACL broadcasts only after registerReceiver registers it. ACTION_FOUND and
     * DISCOVERY_FINISHED never reach it through those three filters.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if(BluetoothDevice.ACTION_FOUND.equals(action)){
                Log.d(TAG,"Device found");
            }

            else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
                // The first ACL connection seen while no mode is set switches to paired-HID mode.
                // From then on, onServiceConnected ignores bindings while such a link is up.
                if(CONNECTION_MODE == UNKNOWN_CONNECTION_MODE)
                    CONNECTION_MODE = PAIRED_HID_CONNECTION_MODE;

                pairedHIDModeConnected = true;
            }

            else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                Log.d(TAG,"Done searching");
            }

            else if(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)){
                Log.d(TAG,"Device is about to disconnect");
            }

            else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
                pairedHIDModeConnected = false;
            }
        }
    };
    /**
     * Registered in bindBleService and unregistered in unBindBleService.
     */
    private BroadcastReceiver bleActionsReceiver = new BleActionsReceiver(this);
    /**
     * The start time is taken when the first data packet is built, and the end time when the end
     * response arrives. Their difference is only logged.
     */
    private long UpdatingStartTime, UpdatingEndTime;
    /**
     * Set by StartUpdate and cleared by newProcedure. Before it is set, generatePreserveFile does
     * nothing, and preserveDataFlow treats a device reporting a status other than STATUS_0 as not
     * needing a read-back.
     */
    private boolean UpdatingProcedureStarted = false;

    /**
     * The 3-byte start address of each block, copied from the block table. The first packet of a
     * block uses it.
     */
    private List<byte[]> startAddress;

    /**
     * Null when BleUtils reports no Bluetooth or no BLE support.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * CONNECTION_MODE and OTAmode are static, so setting either affects every instance, not only
     * the current session.
     * CONNECTION_MODE -1 means no connection mode has been set yet; CONNECTION_MODE 2 with a
     * paired HID link makes onServiceConnected return early.
     * OTAmode 0 chooses the procedure automatically. check3byteUUID sets 3, and checkOTAcmd may
     * set 1. OTAmode selects the file check: 3 expects os/app files, 1 and 2 expect ota files, and
     * also which image replaceThePreserveData patches.
     */
    public static int CONNECTION_MODE = UNKNOWN_CONNECTION_MODE;
    public static int OTAmode = FLOW_UNKNOWN; //1: Flow1, 2: Flow2

    /**
     * These are non-final, so they cannot be switch case labels and any code can reassign them.
     * DEVICE_IS_READY and FLOW2_DEVICE_IS_READY_FOR_BIN1 are both 1, so a status of 1 alone does
     * not tell the two apart; listeners tell them apart by the mode argument passed with them.
     */
    public static int ENABLING_OTA_FUNCTION = 0, DEVICE_IS_READY = 1,
            FLOW2_DEVICE_IS_READY_FOR_BIN1 = 1, FLOW2_DEVICE_IS_READY_FOR_BIN2 = 2,
            UPDATE_IS_COMPLETE = 3;

    /**
     * Codes passed as the first argument of ErrorReport. NORMAL is reported with a null message
     * after an OTA image passes its checks.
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

    /**
     * Stored under the speed_mode key. A missing value reads as SPEED_MODE_FAST_UPDATE.
     */
    public static final int SPEED_MODE_SLOW_UPDATE = 0,SPEED_MODE_FAST_UPDATE = 1;
    private long fstConnRetryCountdownTime = 11000;
    /**
     * While true, the one-second timer counts ticks. Once the count passes
     * speedModeCheckingThreshold, it clears itself and reports SLOW_MODE_CHANGE if fast mode is
     * stored.
     */
    public static boolean speedModeCheckingStart = false;
    public static int speedModeCheckingCounter = 0;
    /**
     * Set to 6 when data transfer starts and back to 30 when the end command is sent, so the speed
     * check fires sooner during transfer.
     */
    public static int speedModeCheckingThreshold = 30;
    /**
     * Passed to ProcedureListener.FeatureSupported when the device offers flow selection and
     * enableFlowSelection is on.
     */
    public static int FEATURE_TYPE_FLOW_SELECT = 1;
    /**
     * The message for this code is "<current status>-<expected status>", built from
     * procedureStatus.status(), and it is sent when a response arrives in the wrong state.
     */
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
     * Of these, the class reports PROGRESS_UPDATE and PROCESS_COMPLETE with the preserve-data
     * report, HAS_BEEN_ELIMINATED from preserveDataFlow, and ADDRESS_INVALID from
     * replaceThePreserveData.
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

    /*Constant String*/
    private String dialog_error_no_ble = "Bluetooth Low Energy technology is not supported on your device.";
    /**
     * initializeBluetoothAdapter logs this and dialog_error_no_ble when the adapter cannot be
     * used.
     */
    private String dialog_error_no_bluetooth = "Bluetooth is not supported on your device.";
    private String notification_title = "OTA Updating";
    private String bt_reset_notifying_title= "Bluetooth resetting request.";
    private String bt_reset_notifying = "Please go back to application.";
    /*********************************************************************
     * Keys for SharedPreference storing
     *********************************************************************/
    private String updating_result =                                            "ota_library_Setting_Result";
    private String ota_function_enabled =                                       "ota_library_OTA_function_enabled";
    private String in_ota_loop =                                                "ota_library_OTA_Loop";
    private String speed_mode =                                                 "ota_library_Speed_Mode";
    private String decryption_key =                                             "ota_library_e";

    /**
     * Sequence number sent with each 3-byte data request, formatted by Utils.decToHex to
     * threeByteBinSize. checkFile sets it to 1, and each accepted data response adds 1.
     */
    private int counter_3Bytes;
    private int counter_7Bytes;
    private final String APIVersion = "3.22.0";

    /**
     * Static and null until onConnected or StartUpdate first sets it. Each response handler
     * compares it with the state its request set.
     */
    public static procedureStatus proStatus;

    private List<String> procedureFlowString = new ArrayList<>();
    private Map<Integer,String> procedureFlow = new HashMap<Integer,String>();
    private Thread tFlowCheckingThread;
    private int procedureFlowStartNum = 1;

    /**
     * Null until an information response lists at least one block. It holds one entry per block
     * and is parallel to preserveDataCompleteFlags.
     */
    private List<PreserveData> preserveDatas;
    private List<Boolean> preserveDataCompleteFlags;
    /**
     * Time the last preserve-data request went out. Each response measures its delay from here.
     */
    private long preserveDataRequestStartTime = 0;
    /**
     * Delay of the last preserve-data response. The re-send timer waits three times this value, so
     * the initial 200 only matters if no response has been measured yet.
     */
    private long preserveDataResponseInterval = 200;
    private Thread requestPreserveDataTimeCounterThread;
    /**
     * new Handler() binds to the Looper of the thread that constructs OTA_Main. The re-send
     * runnable posted here therefore runs on that thread, even though it is a Thread object.
     */
    private Handler requestPreserveDataTimeCounterHandler = new Handler();
    private boolean preserveDataCmdSupport = false; //preserve-data command supported or not
    /**
     * Exactly one of these two flags must be true for an indication on the preserve-data
     * characteristic to be handled. With both false or both true, the indication is only logged.
     */
    private boolean requestedPreserveDataInformation = false; //which preserve-data response is expected
    private boolean requestedPreserveData = false;

    private int ThreeByteUpdateDone = 0;
    private boolean standardOtaExist = false;
    private boolean otaExist = false;
    private boolean ThreeByteExist = false;
    /**
     * Set by error notifications while data is sent. It halts the write-only chain and is cleared
     * on disconnect.
     */
    private boolean errorAndInterruptFlag = false; //Data_Error_Status characteristic handle, error or not
    /**
     * Set from bit 0 of the feature byte. When set, a Write_Checksum request goes before each
     * Update_Procedure_Start.
     */
    private boolean checksumSupported = false;
    //Initial of procedure flow selection
    private boolean flowSelectionSupported = false;
    private boolean startWithoutDisconnectSupported = false;
    private boolean enableFlowSelection = false;

    private byte[] OTAstatus =STATUS_0;
    /**
     * Set by a 32-hex-character key. When set, read decrypts every image it loads.
     */
    private boolean DECRYPTION_MODE = false;
    private byte[] currentDecryptionKey;
    /**
     * Set by StopUpdateProcedure and cleared by newProcedure. While set,
     * createThreadToWriteCharacteristic returns at once, retry loops stop, and the two posted
     * request runnables do nothing.
     */
    private boolean onDestroyed = false;
    /**
     * Progress counter and total passed to onProgressUpdate. The OTA flows count packets; the
     * 3-byte flow counts image bytes.
     */
    private int progressCurrent = 0;
    private int progressMax = 0;
    private int sendDataCount = 0;
    /**
     * Width passed to Utils.decToHex for the 3-byte sequence number. checkFile sets it to 4 when
     * the code exceeds 4096 bytes and to 2 otherwise.
     */
    private int threeByteBinSize = 2;
    private int OTA_STATUS_INT = 0;
    /**
     * Last result of checkFile across both images. The four flags below let a good check of one
     * image still report the other image's earlier failure.
     */
    private int File_Check_Result = FILE_ERROR_FILE_IS_VALID;
    private boolean FILE1_OK = true;
    private boolean FILE2_OK = true;
    private boolean FILE1_HEADER_OK = true;
    private boolean FILE2_HEADER_OK = true;

    /**
     * Thread that enables indication on the command characteristic. onDisconnected interrupts and
     * drops it.
     */
    private Thread checkOTAcmdThread;
    // **************************** TOOLS **********************************
    private Handler hAutoUpdateProcess = new Handler();
    private Handler superHandler = new Handler();
    /**
     * A Thread used only as a Runnable. When posted, it writes the OTA-loop request with a no-op
     * callback, unless the session was stopped.
     */
    private Thread tRequestOTALoop = new Thread(new Runnable() {
        @Override
        public void run() {
            if(!onDestroyed)
            {
                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                cmdChar.setValue(FlowControlCommands.Request_OTA_Loop());
                bleService.getBleManager().writeCharacteristic(cmdChar, new CCallBack() {
                    @Override
                    public void callBack(BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {}
                });
            }
        }
    });
    /**
     * Posted through a new Handler when the OTA-loop request is refused and the device is not yet
     * in update mode. It writes the link-reset request, whose answer has request code 9.
     */
    private Thread tResetConnInterval = new Thread(new Runnable() {
        @Override
        public void run() {
            if(!onDestroyed)
            {
                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                cmdChar.setValue(FlowControlCommands.Request_Link_Reset());
                bleService.getBleManager().writeCharacteristic(cmdChar, new CCallBack() {
                    @Override
                    public void callBack(BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {}
                });
            }
        }
    });
    /**
     * Re-posts itself every 1000 ms through oneSecondTimerHandler and drives the speed-mode check.
     * For example, with threshold 30 the report fires on the 32nd tick after the check starts,
     * when the counter reads 31.
     */
    private Thread oneSecondTimerThread = new Thread(new Runnable() {
        @Override
        public void run() {

            if(speedModeCheckingStart)
            {

                if(speedModeCheckingCounter > speedModeCheckingThreshold)
                {
                    speedModeCheckingStart = false;
                    speedModeCheckingCounter = 0;
                    Log.d(TAG,"[4]speedModeCheckingStart = " +speedModeCheckingStart);

                    int CHECK_SPEED_MODE = sharedPref.getInt(speed_mode,SPEED_MODE_FAST_UPDATE); //Default 1
                    Log.d(TAG,"CHECK_SPEED_MODE: "+CHECK_SPEED_MODE);
                    Log.i(TAG,"(CHECK_SPEED_MODE==SPEED_MODE_FAST_UPDATE):"+(CHECK_SPEED_MODE==SPEED_MODE_FAST_UPDATE));

                    if(CHECK_SPEED_MODE == SPEED_MODE_FAST_UPDATE) {

                        Log.i(TAG, "errorReportListener!=null: " + (errorReportListener != null));

                        // errorReportListener is never null unless a caller sets null, because
                        // initializeListeners installs a no-op listener.
                        errorReportListener.ErrorReport(SLOW_MODE_CHANGE, "Master does not support FAST UPDATE");
                    }
                }
                Log.d(TAG,"Counting speedModeCheckingCounter: "+speedModeCheckingCounter+"/"+speedModeCheckingThreshold);
                speedModeCheckingCounter ++;
            }
            else
            {
                speedModeCheckingCounter = 0;
            }

        oneSecondTimerHandler.postDelayed(oneSecondTimerThread, 1000);
        }
    });
    //Handler for 1 second timer & Counting
    private Handler oneSecondTimerHandler;
    // Reports the direction of each packet to transferringDirectionListener
    private BleManager.WriteCharacteristicListener writeCharacteristicListener = new BleManager.WriteCharacteristicListener() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if(transferringDirectionListener != null)
                transferringDirectionListener.PacketTransferring(0);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
            if(transferringDirectionListener != null)
            {
                if(characteristic.getUuid().equals(UUID_OTA_DATA) && SupportWOnly)
                    transferringDirectionListener.PacketTransferring(2);
                else
                    transferringDirectionListener.PacketTransferring(1);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if(transferringDirectionListener != null)
                transferringDirectionListener.PacketTransferring(0);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if(transferringDirectionListener != null)
                transferringDirectionListener.PacketTransferring(0);
        }
    };
    private Activity activity;

    public static final int FILE_CHOOSER = 0, FILE_CHOOSER2 = 1;

  /**
   * Makes the activity's private preferences the shared store, restores a saved decryption key,
   * installs no-op listeners, looks up the adapter and starts the one-second timer. Binding to the
   * BLE service is left to bindBleService.
   */
  public OTA_Main(Activity activity){
    Log.d(TAG, "OTA_Main()");
    this.activity = activity;
    sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
    editor = sharedPref.edit();
    editor.apply();

    // "none" is the marker for no key; DeleteDecryptionKey writes it back.
    String key = sharedPref.getString(decryption_key,"none");

    if(!("none".equals(key)))
    {
      DECRYPTION_MODE = true;


      currentDecryptionKey = Utils.hexStringToByteArray(key);
    }


    // No-op listeners let later callbacks be invoked without null checks until the setters replace
    // them.
    initializeListeners();
    initializeBluetoothAdapter();

    if(oneSecondTimerHandler !=null)
    {
      oneSecondTimerHandler.removeCallbacksAndMessages(null);
      oneSecondTimerHandler = null;
    }

    oneSecondTimerHandler = new Handler();
    // The first tick runs as soon as the Looper processes it; after that the runnable re-posts
    // itself.
    oneSecondTimerHandler.post(oneSecondTimerThread);

    procedureFlowString.add("CHKPT1_FISRT_CONNECTED");;
  }


  /**
   * Bind Connection to the Ble Service
   */
  public void bindBleService() {
    // onServiceConnected arrives later through the ServiceConnection callback. Until it does,
    // bleService is null.
    Log.d(TAG, "bindBleService()");
    activity.registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());

    Intent bleServiceIntent = new Intent(activity, BleService.class);
    activity.bindService(bleServiceIntent, this, Context.BIND_AUTO_CREATE);
  }

  public void unBindBleService() {
    Log.d(TAG, "unBindBleService()");
    // unregisterReceiver throws IllegalArgumentException if bindBleService did not register the
    // receiver first.
    activity.unregisterReceiver(bleActionsReceiver);

    Intent bleServiceIntent = new Intent(activity, BleService.class);
    activity.bindService(bleServiceIntent, this, Context.BIND_AUTO_CREATE);

    activity.unbindService(this);

  }

  /**
   * Return BluetoothAdapter
   */
  public BluetoothAdapter getBluetoothAdapter() {
    return bluetoothAdapter;
  }

  /**
   * Whether the Ble Service is connected
   */
  public boolean isServiceConnected() {
    return ServConnFlag;
  }


  /*********************************************************************
   * StartUpdate
   * If we provide binary files, we can launch update process
   *********************************************************************/
  public boolean StartUpdate(){

    // An update needs the first image, and flow 2 also needs the second. A missing image reports
    // FILE_IS_NOT_YET_CHOSEN and returns false.
    if(file ==null || (file2 ==null && OTAmode==FLOW_OTA_2))
    {
      //Please select a file!!
      errorReportListener.ErrorReport(FILE_IS_NOT_YET_CHOSEN,"Please select a file");
      return false;
    }


    // filedata is null when read failed. In that case, or when flow 2 lacks the second image's
    // bytes, the method returns false without reporting.
    if((file!=null && filedata !=null) && (OTAmode == FLOW_OTA_1 || OTAmode==FLOW_3BYTE || (OTAmode == FLOW_OTA_2 && filedata2 !=null && filedata !=null )))
    {
      if(OTAmode == FLOW_3BYTE)
      {
        Log.d(TAG,"Device is 3bytes or 7bytes");
        // UuidManager supplies the 3-byte service and characteristic UUIDs that check3byteUUID
        // already verified.
        Uuid request_uuid = new UuidManager(activity).get();

        final BluetoothGattService updateCodeService = bleService.getBleManager()
            .getSupportedGattService(request_uuid.getUUID_UPDATE_CODE_SERVICE());

        writeCodeChar = updateCodeService.getCharacteristic(request_uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC());

        // CodeType, set by checkFile, picks the command length. The 7-byte start command carries
        // the header bytes: byte 0, bytes 1 to 2 and byte 3.
        if(CodeType.equals("00000000") || CodeType.equals("00000001"))
        {
          writeCodeChar.setValue(FlowControlCommands.Update_Code_Start_Request_Command_3Bytes());
        }
        else if(CodeType.equals("00000100") || CodeType.equals("00000101"))
        {
          writeCodeChar.setValue(FlowControlCommands.Update_Code_Start_Request_Command_7Bytes(filedata[0],new byte[]{filedata[1] , filedata[2]},filedata[3]));
        }

        writeCodeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        BluetoothGattCharacteristic indicationChar = updateCodeService
            .getCharacteristic(request_uuid.getUUID_RESP_INDICATION_CHARACTERISTIC());
        // The start command is written only from the callback that follows enabling notifications,
        // so the device's start response cannot arrive unobserved.
        bleService.getBleManager().notifyCharacteristic(indicationChar, true, new CallBack() {
          @Override
          public void callBack(BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
            // DataTransferring is set before the write, so the 3-byte handler runs in the right
            // state when the reply comes.
            proStatus = procedureStatus.DataTransferring;
            bleService.getBleManager().writeCharacteristic(writeCodeChar, new CCallBack() {
              @Override
              public void callBack(BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {}
            });
          }
        });
      }
      else {
        // checkFile runs again on the image about to be sent. This resets currentBlock, the packet
        // counts and progress from any earlier run, and it uses the second image when flow 2
        // reports STATUS_2.
        if (OTAmode == FLOW_OTA_2) {
          if (Arrays.equals(OTAstatus, STATUS_2)) {
            checkFile(file2, filedata2, 2);

          } else {
            checkFile(file, filedata, 1);

          }

        } else {
          checkFile(file, filedata, 1);

        }
        cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        Log.d(TAG, "Set value Request_Customer_Version");
        cmdChar.setValue(FlowControlCommands.Request_Customer_Version());
        // The state is set before the write so that the customer-version handler accepts the
        // reply.
        proStatus = procedureStatus.CusVerChk;
        createThreadToWriteCharacteristic(cmdChar, new CCallBack() {
          @Override
          public void callBack(BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {

          }
        });
        // Replaced by the block's start address when the start response arrives.
        currentAddress = new byte[3];
      }
      // Marks the session as updating. generatePreserveFile and preserveDataFlow change behaviour
      // once this is set.
      UpdatingProcedureStarted = true;
    }
    else {
      //There is no binary file imported.
      return false;
    }
    return true;
  }

  /*********************************************************************
   * StopUpdate
   *********************************************************************/
  public void StopUpdateProcedure(){
    // The abort alert goes out only mid-transfer. With progressCurrent at 0 or equal to
    // progressMax, for example 120 of 120, nothing is sent.
    if(progressCurrent>0 && progressCurrent<progressMax)
    {
      if(bleService != null)
      {
        Log.d(TAG, "Update is aborted!");

        if(bleService.getBleManager().getConnectionState() == BleManager.STATE_CONNECTED)
          vSendAbortAlert();

      }
    }

    // Drops the timer. The runnable re-posts through oneSecondTimerHandler, so stopping depends on
    // this field being cleared.
    if(oneSecondTimerHandler !=null) {
      oneSecondTimerHandler.removeCallbacksAndMessages(null);
      oneSecondTimerHandler = null;
    }
    speedModeCheckingStart = false;
    speedModeCheckingCounter = 0;

    // From here on, createThreadToWriteCharacteristic returns at once and the retry loops stop.
    // newProcedure clears the flag again.
    onDestroyed = true;
  }

  /*********************************************************************
   * Scanning Fuction
   *********************************************************************/
  public void startScan() {   if (scanner != null) {scanner.start();}
    else
    {
      Log.d(TAG, "scanner is not initialized.");
    }
  }

  public void stopScan() {
    if (scanner != null) { scanner.stop();}
    else
    {
      Log.d(TAG, "scanner is not initialized.");
    }
  }

  /*********************************************************************
   * Scanning State
   *********************************************************************/
  public boolean getScanningState(){
    if(scanner != null && scanner.getScanningState()) return true;
    else return false;
  }

  /*
  * Provide OTA Mode
  */
  public int getFlowType(){
    return OTAmode;
  }

  /**
   * whether update is complete
   */
  public int isUpdateComplete() {

    // The 3-byte flow returns its own counter. The other flows return the stored updating_result,
    // which is 1 once an update finished and 0 otherwise.
    if(OTAmode == FLOW_3BYTE)
      return ThreeByteUpdateDone;

    return sharedPref.getInt(updating_result,0);
  }

  /*********************************************************************
   * IMPORT THE File
   *********************************************************************/
  public void importFile(File importedFile, int File_number) {
    // File_number 1 loads the main image and 2 the second image; other numbers are ignored. A
    // failed read leaves the bytes null, and checkFile then does nothing.
    Log.d(TAG,"File_number: " +File_number);
    if (File_number ==1) {
      file= importedFile;

      filedata = read(file);
      checkFile(file,filedata,1);
    }
    else if (File_number ==2) {
      file2 = importedFile;
      Log.d(TAG,"file2: "+file2.getAbsolutePath());
      filedata2 = read(file2);
      checkFile(file2, filedata2, 2);
    }
  }

  public int isTheImportedFileValid() {
    return File_Check_Result;
  }



  /**
   * Requires a bound service, because bleService is dereferenced directly.
   */
  public BleManager getBleManager() {
    return bleService.getBleManager();
  }

  public String getProcedureStatus() {
    // proStatus is null until the first connection or StartUpdate sets it, and switching on a null
    // enum throws NullPointerException. States without a case, such as GetFeature, give an empty
    // string.
    switch (proStatus) {
      case CusVerChk:
        return "->Costumer version checking<-";
      case ProVerChk:
        return "->Product version checking<-";
      case FirmVerChk:
        return "->Firmware version checking<-";

      case OTALoop:
        return "->OTA loop support checking<-";
      case HighSpdStructure:
        return "->High speed structure checking<-";
      case PrepareStart:
        return "->Prepare to starting<-";
      case DataTransferring:
        return "->binary data transferring<-";
      case ProcedureFin:
        return "->End of the bin file<-";
      case ProcedureEnd:
        return "->Finish update<-";
      case ServiceDiscovering:
        return "->Services discovering<-";
      case ServiceFound:
        return "->Service found out, Initializing<-";
      default:
        return "";
    }
  }

    /**
     * Clears per-device discovery results and both stored flags, so the next connection starts at
     * FLOW_UNKNOWN with STATUS_0. Image bytes, block tables and the decryption key are kept.
     */
    public void newProcedure(){
        //reset
        ThreeByteUpdateDone = 0;
        cmdChar = dataChar = null;
        standardOtaExist = otaExist = ThreeByteExist = false;
        OTAstatus = STATUS_0;
        OTAmode = FLOW_UNKNOWN;
        SupportWOnly = false;
        preserveDataCmdSupport = false;
        File_Check_Result = FILE_ERROR_FILE_IS_VALID;
        onDestroyed = false;
        UpdatingProcedureStarted = false;
        checksumSupported = false;
        flowSelectionSupported = false;
        startWithoutDisconnectSupported = false;
        if(preserveDatas != null) {
            preserveDatas.clear();
            preserveDatas = null;
        }
        editor.putInt(updating_result, 0);
        editor.commit();
        editor.putInt(ota_function_enabled, 0);
        editor.commit();
    }

    /**
     * The high-speed handler reads this value: 0 turns write-only transfer off. The one-second
     * timer reads it too and reports SLOW_MODE_CHANGE only when the stored mode is fast.
     */
    public void SpeedModeSetting(int speedMode){
        Log.i(TAG, "SpeedModeSetting(" + speedMode + ")");
        editor.putInt(speed_mode, speedMode);
        editor.commit();
    }

    public void SetDecryptionKey(String key){
        // The key must be 32 characters that match the hex pattern, giving a 16-byte key. It is
        // stored so that the constructor restores it. Images already imported are not decrypted
        // again, so import them after setting the key.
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
        // Clears the key only when one is stored, writing the "none" marker back.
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
        // Meant for use after FeatureSupported reports flow selection. It sets the static OTAmode
        // and goes straight to onRemoteDeviceInformationChecked, without the preserve-data
        // exchange.
        if(flowSelectionSupported){
            OTAmode = processMode;
            onRemoteDeviceInformationChecked();
        } else {
            Log.i(TAG, "Remote device does't support flow selection feature.");
        }
    }

    public void onDestroy(){
        // Only the scanner binding is released; the BLE service binding is left to
        // unBindBleService.
        releaseScanner();
    }

    public void setOTAMainScanListener(OTAMainScanListener otaMainScanListener){
        this.otaMainScanListener = otaMainScanListener;
    }

    /**
     * Many call sites invoke this listener without a null check, so passing null makes them throw
     * NullPointerException. The same holds for the procedure listener.
     */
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

    /**
     * Must be set before the feature response arrives. That response reads it once to decide
     * whether to offer flow selection.
     */
    public void enableFlowSelection(boolean enable){
        this.enableFlowSelection = enable;
    }

    public boolean getEnableFlowSelection(){
        return this.enableFlowSelection;
    }

    @Override
    public void onConnected() {
        Log.i(TAG, "Connected: " + getBleManager().getConnectedDeviceAddress());
        // ServiceDiscovering lets getProcedureStatus report progress until
        // serviceDiscoveredProcess moves to ServiceFound.
        proStatus = procedureStatus.ServiceDiscovering;
        if(transferringDirectionListener != null)
            transferringDirectionListener.PacketTransferring(1);
        if(bleServiceListener != null)
            bleServiceListener.onConnected();
    }

    @Override
    public void onDataAvailable(String serviceUuid, String characteristicUuid, String hexData, byte[] rawData) {
        // Characters 4 to 8 of the full UUID string are the 16-bit short id, e.g. "0000fa11-..."
        // gives "fa11"; characteristicUuid must be at least 8 characters.
        String shortUuid = characteristicUuid.substring(4, 8);
        Log.i(TAG, "Received Response(0x" + shortUuid + "): " + hexData);
        // In 3-byte mode every notification goes to the 3-byte handler, whatever UUID it came on.
        if(OTAmode == FLOW_3BYTE){
            OTA_Flow_3Byte_onDataAvailable_Process(rawData);
        } else if (characteristicUuid.equals(UUID_OTA_CMD.toString())) {
            // Dispatch the command response by its request code and result
            ResponseCheckInfo res_checking = FlowControlCommands.ResponseCheck(rawData);
            if (null != res_checking) {
                // Results 3, 4 and 5 are reported and end handling for any request code. Other
                // results that a branch does not name are dropped silently.
                if (res_checking.Result == 3) {
                    errorReportListener.ErrorReport(ERROR_TERMINATE_PROCEDURE_UNSUCCESSFULLY, "ERROR:Terminate (abort) the procedure unsuccessfully");
                    return;
                }
                if (res_checking.Result == 4) {
                    errorReportListener.ErrorReport(ERROR_NO_VERSION_VALUE_FOUND, "ERROR:No version value found");
                    return;
                }
                if (res_checking.Result == 5) {
                    errorReportListener.ErrorReport(ERROR_PROCEDURE_NOT_COMPLETE, "ERROR:Procedure not complete");
                    return;
                }
                // Request codes map to the request each handler follows up: 1 customer, 2 product
                // and 3 firmware version, 4 start, 5 finish, 7 end, 9 link reset, 0x0b loop, 0x0c
                // high speed, 0x0d notification disable, 0x0e flow-2 change, 0x0f feature, 0x10
                // checksum.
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
                        errorReportListener.ErrorReport(CHECKSUM_ERROR, "Checksum Error: Checksum data donesn't match.");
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
                        errorReportListener.ErrorReport(IGNORE_RESET_CONNECTION_INTERVAL, "");
                    }
                } else if (res_checking.RequestCode == 0x0a) {
                    if (res_checking.Result == 1) {
                        //Enable Flow Selection Success
                    }
                } else if (res_checking.RequestCode == 0x0b) {//OTA Loop
                    if (res_checking.Result == 1) {
                        OTA_Response_OTA_Loop_onDataAvailable_Process();
                    } else if (res_checking.Result == 2) {
                        // A refused loop request either resets the link or goes on to the
                        // write-only check. The link is reset when the device is not yet updating,
                        // which means STATUS_0 in flow 2 or no stored ota_function_enabled in flow
                        // 1.
                        if (OTAmode == FLOW_OTA_2) {
                            if (Arrays.equals(OTAstatus, STATUS_0))
                                new Handler().post(tResetConnInterval);
                            else
                                writeOnlyProcedureChecking();
                        } else if (OTAmode == FLOW_OTA_1) {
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
                        // A refused high-speed structure means one packet per data response.
                        Support4W1N = false;
                        writeOnlyProcedureChecking();
                    }
                } else if (res_checking.RequestCode == 0x0d) {
                    if (res_checking.Result == 1) {
                        OTA_Response_Notification_Disable_onDataAvailable_Process();
                    } else if (res_checking.Result == 2) {
                        // A refused notification-disable continues exactly as a success does, with
                        // a checksum if supported and then the start request.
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
                        errorReportListener.ErrorReport(FLOW2_IGNORE_PROCEDURE_CHANGED, "The last app.bin-updating has aborted, procedure will start from this one");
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
                        errorReportListener.ErrorReport(CHECKSUM_ERROR, "Checksum Error: Invalid checksum length.");
                    }
                }
            } else if (rawData[0] == 0x11){
                // Byte 2 of a 0x11 frame is read only when byte 1, through Utils.byte2int, is
                // above zero. Values 0, 1 and 2 map to the three severe reports.
                if(rawData.length > 1 && Utils.byte2int(rawData[1]) > 0){
                    if(rawData[2] == 0) {
                        errorReportListener.ErrorReport(THE_BATTERY_CHARGE_IS_CRITICALLY_LOW_LEVEL, "The remote's battery charge is Critically Low Level, please replace the battery.");
                    } else if(rawData[2] == 1){
                        errorReportListener.ErrorReport(SEVERE_ERROR_START_ADDRESS_MISMATCH, "The start address has mismatched.");
                    } else if(rawData[2] == 2){
                        errorReportListener.ErrorReport(SEVERE_UNKNOWN_WRITING_DATA_FORMAT_OR_MISS_ADDRESS, "Slave received unknown data format or the address has missed.");
                    }
                }
            } else {
                errorReportListener.ErrorReport(INCORRECT_DATA_LENGTH, "ERROR:The length of response data is not correct");
            }
        } else if (characteristicUuid.equals(UUID_OTA_DATA.toString())) {
            // Byte 3 of a data response is its result. 0x02 and 0x03 are reported as errors.
            // Otherwise all four bytes must equal the success frame built for currentAddress, or
            // the response is only logged.
            if(rawData.length > 3) {
                if (rawData[3] == 0x02) {
                    errorReportListener.ErrorReport(ERROR_START_ADDRESS_MISMATCH, "ERROR:The start address has mismatched.");
                } else if (rawData[3] == 0x03) {
                    errorReportListener.ErrorReport(ERROR_UNKNOWN_DATA_FORMAT, "ERROR:Slave received unknown data format or the address has missed.");
                } else if (Arrays.equals(new byte[]{rawData[0], rawData[1], rawData[2], rawData[3]},
                        FlowControlCommands.Data_Response_Success(currentAddress))) {
                    if (updateCount[currentBlock] > 0) {
                        int seln = 1;
                        // The second image is sent only in flow 2 with STATUS_2, matching the
                        // choice StartUpdate made.
                        if ((OTAmode == FLOW_OTA_2) && Arrays.equals(OTAstatus, STATUS_2))
                            seln = 2;
                        // advance the 3-byte address by one packet
                        String newAddressStr = Integer.toHexString(Integer.parseInt(String.format("%02x", currentAddress[0])
                                + String.format("%02x", currentAddress[1])
                                + String.format("%02x", currentAddress[2]), 16) + packetSize);
                        // Pads to six hex digits before the conversion to three bytes. For
                        // example, 0x00FFF0 + 16 gives "10000", which becomes "010000" and then
                        // {0x01, 0x00, 0x00}.
                        if (newAddressStr.length() < 6) {
                            int j = 6 - newAddressStr.length();
                            for (int i = 0; i < j; i++)
                                newAddressStr = "0" + newAddressStr;
                        }
                        currentAddress = Utils.hexStringToByteArray(newAddressStr);
                        for (int i = 0; i < packetSize; i++) {
                            if (seln == 1)
                                updateData[i] = filedata[head];
                            else
                                updateData[i] = filedata2[head];
                            head++;
                        }
                        dataChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        dataChar.setValue(FlowControlCommands.Data_Request(currentAddress, packetLengthValue, updateData));
                        // In 4-in-1 mode the callback re-posts itself after each write until four
                        // packets have gone or the block runs out. The device answers the group
                        // with a single response.
                        if (Support4W1N) {
                            firstSendingCounter = 0;//reset firstSendingCounter
                            int file_selector = seln;
                            CCallBack callBack = new CCallBack() {
                                @Override
                                public void callBack(BluetoothGattCharacteristic cha, int status) {

                                    byte[] b = new byte[4];
                                    System.arraycopy(cha.getValue(), 0, b, 0, 4);
                                    Log.i(TAG, "updateCount: " + updateCount[currentBlock] + ", data: " + Utils.byteArray2String(b));
                                    progressCurrent++;
                                    procedureListener.onProgressUpdate(progressCurrent, progressMax);
                                    updateCount[currentBlock]--;
                                    //send up to 4 packets in one round
                                    firstSendingCounter += 1;
                                    // With the counter at 1, 2 or 3 after a write, another packet
                                    // follows. At 4 the chain stops and waits for the next data
                                    // response.
                                    if(firstSendingCounter < 4) {
                                        if (updateCount[currentBlock] > 0) {
                                            String newAddressStr = Integer.toHexString(Integer.parseInt(String.format("%02x", currentAddress[0])
                                                    + String.format("%02x", currentAddress[1])
                                                    + String.format("%02x", currentAddress[2]), 16) + packetSize);
                                            if (newAddressStr.length() < 6) {
                                                int j = 6 - newAddressStr.length();
                                                for (int i = 0; i < j; i++)
                                                    newAddressStr = "0" + newAddressStr;
                                            }
                                            currentAddress = Utils.hexStringToByteArray(newAddressStr);
                                            for (int i = 0; i < packetSize; i++) {
                                                if (file_selector == 1)
                                                    updateData[i] = filedata[head];
                                                else
                                                    updateData[i] = filedata2[head];
                                                head++;
                                            }
                                            dataChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                            dataChar.setValue(FlowControlCommands.Data_Request(currentAddress, packetLengthValue, updateData));
                                            // Passing this reuses the same callback, so the
                                            // counter and the file choice carry through the group.
                                            createThreadToWriteCharacteristic(dataChar, this);
                                        } else {
                                            //The last part does not send for 4 packets
                                            Log.d(TAG, "The last part does not send for 4 packets.");
                                            // The block ran out inside a group, so no further data
                                            // response will come. The finish request goes out here
                                            // instead.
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
                            // One packet per response: the next packet waits until the device
                            // acknowledges this one.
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
                        // ProcedureFin is set before the write so that the finish handler accepts
                        // the reply.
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
        } else if (characteristicUuid.equals(UUID_DATA_ERROR_STATUS.toString())){
            if(rawData.length > 3) {
                if (rawData[3] == 0x02) {
                    // The flag stops the write-only chain at its next callback. The error itself
                    // goes to the listener.
                    errorAndInterruptFlag = true;
                    errorReportListener.ErrorReport(ERROR_START_ADDRESS_MISMATCH, "ERROR:The start address has mismatched.");
                } else if (rawData[3] == 0x03) {
                    errorAndInterruptFlag = true;
                    errorReportListener.ErrorReport(ERROR_UNKNOWN_DATA_FORMAT, "ERROR:Slave received unknown data format or the address has missed.");
                }
            }
        } else if (characteristicUuid.equals(UUID_PRESERVE_DATA_CMD.toString())){
            Log.i(TAG, "requestedPreserveDataInformation: " + requestedPreserveDataInformation
                    + ", requestedPreserveData: " + requestedPreserveData);
            // An information response is expected right after preserveDataFlow asks for it, and a
            // data response after each block request.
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
        // The speed check stops and the discovery flags clear, so a reconnect scans the services
        // afresh.
        speedModeCheckingStart = false;
        speedModeCheckingCounter = 0;
        errorAndInterruptFlag = hasStatus = standardOtaExist = otaExist =
                ThreeByteExist = false;
        if(checkOTAcmdThread != null){
            checkOTAcmdThread.interrupt();
            checkOTAcmdThread = null;
        }
        // Setting Normal also ends any retry loop in createThreadToWriteCharacteristic, because
        // those loops run only while the state is not Normal.
        proStatus = procedureStatus.Normal;
        if(bleServiceListener != null)
            bleServiceListener.onDisconnected();
    }

    // BleServiceListener callback
    @Override
    public void onServiceDiscovered() {
        // When setMTU returns false, the check goes on with the packet size already set, which may
        // be 128 from an earlier connection.
        if(!bleService.getBleManager().setMTU(MTUValue, new BleManager.MTUListener() {
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                // For example, a granted MTU of 247 selects 128-byte packets, and 23 keeps 16-byte
                // packets.
                if (mtu >= MTUValue) {
                    packetSize = 128;
                    packetLengthValue[0] = (byte) 0x80;
                    extendedPacketMode = true;
                } else {
                    packetSize = 16;
                    packetLengthValue[0] = (byte) 0x10;
                    extendedPacketMode = false;
                }
                serviceDiscoveredProcess();
            }
        })) {
            serviceDiscoveredProcess();
        }
    }

    // Override function for ServiceConnection
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        // While a paired HID link is up, the binding is ignored. bleService stays null and
        // ServConnFlag stays false.
        if (CONNECTION_MODE == PAIRED_HID_CONNECTION_MODE && pairedHIDModeConnected)
            return;

        ServConnFlag = true;

        Log.d(TAG, "Bind bleService and initialize Adapter.");
        bleService = ((BleService.LocalBinder) service).getService();
        bleService.setServiceListener(this);
        bleService.getBleManager().setWriteCharacteristicListener(writeCharacteristicListener);
        bleService.getBleManager().setActivity(activity);

        // If initialize fails, ServConnFlag is already true but the connection listener is not
        // told.
        if (!bleService.getBleManager().initialize(activity.getBaseContext())) {
            Log.d(TAG, "Unable to initialize Bluetooth");
            return;
        }

        // Announce we now have service connected
        if (null != serviceConnectionListener)
            serviceConnectionListener.onServiceConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Announce we now have service disconnected
        if (null != serviceConnectionListener)
            serviceConnectionListener.onServiceDisconnected();
    }

    private void registerReceiver() {
        // Registers mReceiver once for each of three ACL actions, so it hears connection and
        // disconnection of any device.
        IntentFilter ACL_CONNECTED = new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED");
        IntentFilter ACL_DISCONNECT_REQUEST = new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
        IntentFilter ACL_DISCONNECTED = new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED");

        activity.registerReceiver(mReceiver, ACL_CONNECTED);
        activity.registerReceiver(mReceiver, ACL_DISCONNECT_REQUEST);
        activity.registerReceiver(mReceiver, ACL_DISCONNECTED);
    }

    private void serviceDiscoveredProcess() {
        Log.d(TAG, "serviceDiscoveredProcess()");

        // ServiceFound marks discovery as done while the checks below run.
        proStatus = procedureStatus.ServiceFound;

        if (transferringDirectionListener != null)
            transferringDirectionListener.PacketTransferring(0);

        tFlowCheckingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                // This wait runs on the thread of hAutoUpdateProcess's Looper and blocks it, in 50
                // ms steps, until the service binding has completed.
                while (!ServConnFlag) {
                    try {
                        Log.d(TAG, "Wait for binding service... (" + i + ")");
                        Thread.sleep(50);
                        i++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TAG, "Start to check OTA service");

                // Every discovered service is checked, so all three presence flags are set before
                // the choice below.
                for (int j = 0; j < bleService.getBleManager().getSupportedGattServices().size(); j++) {
                    if (bleService.getBleManager().getSupportedGattServices().get(j).getUuid().equals(UUID_STANDARD_OTA)) {
                        Log.d(TAG, "Standard OTA service exist, UUID: " + bleService.getBleManager().getSupportedGattServices().get(j).getUuid());
                        standardOtaExist = true;
                    }
                    if (bleService.getBleManager().getSupportedGattServices().get(j).getUuid().equals(UUID_OTA)) {
                        Log.d(TAG, "OTA service exist, UUID: " + bleService.getBleManager().getSupportedGattServices().get(j).getUuid());
                        otaExist = true;
                    }
                    if (bleService.getBleManager().getSupportedGattServices().get(j).getUuid().equals(UUID_3BYTE)) {
                        Log.d(TAG, "3Byte service exist, UUID: " + bleService.getBleManager().getSupportedGattServices().get(j).getUuid());
                        ThreeByteExist = true;
                    }
                }

                // Read when an OTA service sits beside the 3-byte one, to choose between them.
                BluetoothGattCharacteristic UserAppOta = ThreeByteExist ? bleService.getBleManager().getSupportedGattService(UUID_3BYTE).getCharacteristic(UUID_3BYTE_USER_APP_OTA) : null;
                // Exactly one of the two OTA services selects cmdChar and dataChar. Both report
                // BOTH_SERVICES_EXIST and stop. With neither, the 3-byte service is used if
                // present; otherwise the method stops without reporting.
                if (standardOtaExist && !otaExist) {
                    OTAService = bleService.getBleManager().getSupportedGattService(UUID_STANDARD_OTA);
                    cmdChar = OTAService.getCharacteristic(UUID_OTA_CMD);
                    dataChar = OTAService.getCharacteristic(UUID_OTA_DATA);
                } else if (!standardOtaExist && otaExist) {
                    OTAService = bleService.getBleManager().getSupportedGattService(UUID_OTA);
                    cmdChar = OTAService.getCharacteristic(UUID_OTA_CMD);
                    dataChar = OTAService.getCharacteristic(UUID_OTA_DATA);
                } else if (standardOtaExist && otaExist) {
                    errorReportListener.ErrorReport(BOTH_SERVICES_EXIST, "Invalid device");
                    return;
                } else if (ThreeByteExist) {
                    OTAService = bleService.getBleManager().getSupportedGattService(UUID_3BYTE);
                    UserAppOta = OTAService.getCharacteristic(UUID_3BYTE_USER_APP_OTA);
                } else {
                    OTAService = null;
                    return;
                }

                Log.d(TAG, "standardOtaExist: " + standardOtaExist + ", otaExist: " + otaExist + ", ThreeByteExist: " + ThreeByteExist);

                // Check OTA service
                Log.d(TAG, "OTAmode: "+OTAmode);
                // With no mode chosen yet, the services present decide: OTA only checks the OTA
                // characteristics, 3-byte only checks the 3-byte ones, and both read the user-app
                // characteristic to decide.
                if (OTAmode == FLOW_UNKNOWN) {
                    if ((standardOtaExist || otaExist) && !ThreeByteExist)
                        checkOTAdata(OTAService);
                    else if (!standardOtaExist && !otaExist && ThreeByteExist)
                    {
                        procedureListener.onOTAModeChoosing();
                        check3byteUUID();
                    }
                    else if ((standardOtaExist || otaExist) && ThreeByteExist) {
                        bleService.getBleManager().readCharacteristic(UserAppOta, new CCallBack() {
                            @Override
                            public void callBack(BluetoothGattCharacteristic characteristic, int status) {
                                // A match leaves the choice to the listener, which answers through
                                // ProcedureChoose. Any other value goes straight to the 3-byte
                                // check.
                                if(Arrays.equals(characteristic.getValue(), USER_APP_OTA))
                                    procedureListener.onOTAModeChoosing();
                                else
                                    check3byteUUID();
                            }
                        });
                    }
                } else if (OTAmode == FLOW_OTA_1 || OTAmode == FLOW_OTA_2) {
                    checkOTAdata(OTAService);
                } else if (OTAmode == FLOW_3BYTE) {
                    check3byteUUID();
                }

                // The listener hears of discovery once the checks have been started. Most of them
                // finish later in GATT callbacks.
                if(bleServiceListener != null)
                    bleServiceListener.onServiceDiscovered();
            }
        });

        // The runnable runs on this handler's Looper thread, not as a new thread.
        hAutoUpdateProcess.post(tFlowCheckingThread);
    }


    private interface CharacteristicCheckListener {
        void checkComplete(boolean success);
    }

    /**
     * Reads the user description of the given characteristic and calls the listener with true on a
     * match. A mismatch calls nothing, and a failed read retries with no limit.
     */
    private void checkCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] checkStringArray, final CharacteristicCheckListener listener) {
        Log.i(TAG, "checkCharacteristic(" + characteristic.getUuid() + ", " + Utils.byteArray2String(checkStringArray) + ")");

        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION);

        if (descriptor != null)
            bleService.getBleManager().readDescriptor(descriptor, new CallBack() {
                @Override
                public void callBack(BluetoothGattDescriptor descriptor, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        String tmp = "";
                        for (int i = 0; i < descriptor.getValue().length; i++)
                            tmp += Integer.toHexString(descriptor.getValue()[i]).toUpperCase() + " ";
                        Log.i(TAG, "Descriptor: " + tmp);

                        if (Arrays.equals(descriptor.getValue(), checkStringArray))
                            listener.checkComplete(true);
                    } else
                        checkCharacteristic(characteristic, checkStringArray, listener);
                }
            });
        else {
            Log.w(TAG, "descriptor \"OTA_DATA\" not found!!");
            errorReportListener.ErrorReport(DESCRIPTOR_OTA_DATA_NOT_EXIST, "Descriptor OTA_DATA not found! please push backspace and retry to connect");
        }

        if (transferringDirectionListener != null)
            transferringDirectionListener.PacketTransferring(1);
    }



    private void writeOnlyProcedureChecking() {
        // This is where the write-only, checksum or plain start path is chosen once the loop and
        // speed steps are settled. Each branch sets the state its reply handler expects.
        if (SupportWOnly) {
            // Disable BLE notification and response
            proStatus = procedureStatus.NotificationDisable;
            cmdChar.setValue(FlowControlCommands.Request_Notification_Disable());
            cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            CCallBack cCallBack = new CCallBack() {
                @Override
                public void callBack(BluetoothGattCharacteristic characteristic, int status) {
                    Log.i(TAG, "Wrote: " + Utils.byteArray2String(characteristic.getValue()));
                }
            };

            createThreadToWriteCharacteristic(cmdChar, cCallBack);
        } else if (checksumSupported)
            OTA_Request_Checksum_Process();
        else {
            // Start Update procedure
            proStatus = procedureStatus.PrepareStart;
            cmdChar.setValue(FlowControlCommands.Update_Procedure_Start());
            cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            CCallBack cCallBack = new CCallBack() {
                @Override
                public void callBack(BluetoothGattCharacteristic characteristic, int status) {
                    Log.i(TAG, "Wrote: " + Utils.byteArray2String(characteristic.getValue()));
                }
            };

            createThreadToWriteCharacteristic(cmdChar, cCallBack);
        }
    }

    /**
     * Called by the app after onOTAModeChoosing. 0 runs the OTA characteristic checks and 1 the
     * 3-byte checks.
     */
    public void ProcedureChoose(int Mode) {
        if (Mode == 0)
            // Use OTA procedure
            checkOTAdata(OTAService);
        else if (Mode == 1)
            // Use User app procedure
            check3byteUUID();
    }

    /**
     * Verifies the 3-byte service, its response characteristic and its write characteristic,
     * reporting the first one missing. On success it sets flow 3 and reports the device ready.
     */
    private void check3byteUUID() {
        Uuid uuid = new UuidManager(activity).get();

        //Get service of peripheral
        BluetoothGattService bluetoothGattService = null;
        for (int i = 0; i < bleService.getBleManager().getSupportedGattServices().size(); i++) {
            if (bleService.getBleManager().getSupportedGattServices().get(i).getUuid().equals(uuid.getUUID_UPDATE_CODE_SERVICE())) {
                bluetoothGattService = bleService.getBleManager().getSupportedGattServices().get(i);
                break;
            }
        }

        //If service not found, send error report
        if (bluetoothGattService == null) {
            errorReportListener.ErrorReport(SERVICE_NOT_FOUND, "Service UUID is not found for connected device");
            return;
        }

        //Scan all characteristic to retrieve notify characteristics
        BluetoothGattCharacteristic notifyCharacteristic = null;
        for (int i = 0; i < bluetoothGattService.getCharacteristics().size(); i++) {
            if (bluetoothGattService.getCharacteristics().get(i).getUuid().equals(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC())) {
                notifyCharacteristic = bluetoothGattService.getCharacteristics().get(i);
                break;
            }
        }

        //If notification characteristic not found, send error report
        if (notifyCharacteristic == null) {
            errorReportListener.ErrorReport(CHARACTERISTIC_RESPONSE_NOT_FOUND, "Response UUID is not found for connected device");
            return;
        } else {
            Log.d(TAG, "respChar: " + notifyCharacteristic.getUuid().toString());
            // The properties must equal PROPERTY_NOTIFY exactly, so a characteristic that also
            // allows reading fails this test.
            if (notifyCharacteristic.getProperties() != BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                errorReportListener.ErrorReport(CHARACTERISTIC_RESPONSE_PROPERTY_NOT_FOUND, "Response characteristic property is not notify");
                return;
            }
        }

        //Scan all characteristic to retrieve write characteristics
        BluetoothGattCharacteristic writeCharacteristic = null;
        for (int i = 0; i < bluetoothGattService.getCharacteristics().size(); i++) {
            if (bluetoothGattService.getCharacteristics().get(i).getUuid().equals(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC())) {
                writeCharacteristic = bluetoothGattService.getCharacteristics().get(i);
                break;
            }
        }

        //If write characteristic not found, send error report
        if (writeCharacteristic == null) {
            errorReportListener.ErrorReport(CHARACTERISTIC_WRITE_NOT_FOUND, "Write code UUID is not found for connected device");
            return;
        } else {
            Log.d(TAG, "writeChar: " + writeCharacteristic.getUuid().toString());
            // The same exact test applies: the write characteristic must offer
            // write-without-response and nothing else.
            if (writeCharacteristic.getProperties() != BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) {
                errorReportListener.ErrorReport(CHARACTERISTIC_WRITE_PROPERTY_NOT_FOUND, "Write code characteristic property is not write command");
                return;
            }
        }

        // if all characteristics can be found and characteristic properties are correct,
        // send results to listener
        OTAmode = FLOW_3BYTE;
        onRemoteDeviceInformationChecked();
    }


    /**
     * First link of the OTA chain. A matching data descriptor leads to the status check. A
     * different description, or no data characteristic at all, falls back to the 3-byte check.
     */
    private void checkOTAdata(final BluetoothGattService service) {
        Log.d(TAG, "dataChar!=null: " + (dataChar != null));
        if (dataChar != null) {
            Log.i(TAG, dataChar.getUuid().toString() + " is exist");
            if (dataChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION) != null) {
                bleService.getBleManager().readDescriptor(dataChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {
                    @Override
                    public void callBack(BluetoothGattDescriptor descriptor, int status) {
                        // A failed read re-enters checkOTAdata and reads again, with no retry count.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            String tmp = "";
                            for (int i = 0; i < descriptor.getValue().length; i++)
                                tmp += Integer.toHexString(descriptor.getValue()[i]).toUpperCase() + " ";
                            Log.i(TAG, "OTA DATA Descriptor: " + tmp);

                            if (Arrays.equals(descriptor.getValue(), OTA_DATA))
                                checkOTAstatus(service);
                            else
                                check3byteUUID();
                        } else
                            checkOTAdata(service);
                    }
                });
            } else {
                Log.w(TAG, "descriptor \"OTA_DATA\" not found!!");
                errorReportListener.ErrorReport(DESCRIPTOR_OTA_DATA_NOT_EXIST, "Descriptor OTA_DATA not found! please push backspace and retry to connect");
            }

            if (transferringDirectionListener != null)
                transferringDirectionListener.PacketTransferring(1);
        } else
            check3byteUUID();

    }

    /**
     * Confirms the command characteristic by its description, enables indications on it, and then
     * moves on to the error-status check. A non-matching description falls back to the 3-byte
     * check.
     */
    private void checkOTAcmd(final BluetoothGattService service) {
        Log.d(TAG, "cmdChar != null: " + (cmdChar != null));
        if (cmdChar != null) {
            Log.i(TAG, cmdChar.getUuid().toString() + " is exist");
            if (cmdChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION) != null) {
                // Sets flow 1 before the read. checkOTAstatus sets flow 2 after this method
                // returns, so flow 2 wins whenever a status was read.
                if (!flowSelectionSupported)
                    OTAmode = FLOW_OTA_1;
                bleService.getBleManager().readDescriptor(cmdChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {
                    @Override
                    public void callBack(BluetoothGattDescriptor descriptor, int status) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (Arrays.equals(descriptor.getValue(), OTA_CMD)) {

                                String tmp = "";
                                for (int i = 0; i < descriptor.getValue().length; i++)
                                    tmp += Integer.toHexString(descriptor.getValue()[i]).toUpperCase() + " ";
                                Log.i(TAG, "OTA CMD Descriptor: " + tmp);

                                // enable indication
                                checkOTAcmdThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        bleService.getBleManager().indicateCharacteristic(cmdChar, true, new CallBack() {
                                            @Override
                                            public void callBack(BluetoothGattDescriptor descriptor, int status) {
                                                Log.d(TAG, "OTA_CMD indication enabled");
                                                checkErrorStatus(service);
                                            }
                                        });
                                    }
                                });

                                checkOTAcmdThread.start();
                            } else {
                                check3byteUUID();
                            }
                        } else
                            checkOTAcmd(service);
                    }
                });
            } else {
                Log.w(TAG, "descriptor \"OTA_CMD\" not found!!");
                errorReportListener.ErrorReport(DESCRIPTOR_OTA_CMD_NOT_EXIST, "Descriptor OTA_CMD not found! please push backspace and retry to connect");
            }

            if (transferringDirectionListener != null)
                transferringDirectionListener.PacketTransferring(1);
        } else {
            check3byteUUID();
        }
    }

    /**
     * A matching status descriptor is followed by a read of the status value. Any other
     * description, or no status characteristic, means flow 1.
     */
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
                                statusValue += Integer.toHexString(descriptor.getValue()[i]).toUpperCase() + " ";
                            }
                            Log.i(TAG, "OTA STATUS Descriptor: " + statusValue);
                            bleService.getBleManager().readCharacteristic(statusChar, new CCallBack() {
                                @Override
                                public void callBack(final BluetoothGattCharacteristic characteristic, int status) {
                                    if (status == BluetoothGatt.GATT_SUCCESS) {
                                        hasStatus = true;
                                        // checkOTAcmd is called before OTAmode is set to 2, so the
                                        // flow-1 value it sets is overwritten here.
                                        checkOTAcmd(service);
                                        if (!flowSelectionSupported) {
                                            OTAmode = FLOW_OTA_2;
                                        }
                                        // The device's status, compared later with STATUS_0,
                                        // STATUS_1 and STATUS_2 to pick the image and the
                                        // preserve-data handling.
                                        OTAstatus = characteristic.getValue();
                                        Log.i(TAG, "Get Status from device: " + String.format("%02x", OTAstatus[0]) + " " + String.format("%02x", OTAstatus[1]));
                                    } else {
                                        checkOTAstatus(service);
                                    }
                                }
                            });
                        } else {
                            Log.w(TAG, "Service contain status but is not OTA_STATUS");
                            if (!flowSelectionSupported) {
                                OTAmode = FLOW_OTA_1;
                            }
                            checkOTAcmd(service);
                        }
                    } else {
                        checkOTAstatus(service);
                    }
                }
            });
            if (transferringDirectionListener != null) {
                transferringDirectionListener.PacketTransferring(1);
            }
        } else {
            Log.w(TAG, UUID_OTA_STATUS.toString() + " is not exist");
            if (!flowSelectionSupported) {
                OTAmode = FLOW_OTA_1;
            }
            checkOTAcmd(service);
        }
    }

    /**
     * A matching error-status descriptor turns write-only mode on. The chain moves to the
     * preserve-data check only after notifications are confirmed enabled; a failed enable ends it
     * there.
     */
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
                                    if (status == BluetoothGatt.GATT_SUCCESS && Arrays.equals(val, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                                        Log.d(TAG, "DATA_ERROR_STATUS notify enabled");
                                        checkPreserveDataCmd(service);
                                    }
                                }
                            });
                        } else {
                            // Another description: no error status to enable, the chain goes on.
                            checkPreserveDataCmd(service);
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

    /**
     * Each path ends with the Get_feature request in state GetFeature. The exception is a failed
     * indication enable on the preserve-data characteristic, which stops the chain.
     */
    private void checkPreserveDataCmd(final BluetoothGattService service) {
        preserveDataCmdChar = service.getCharacteristic(UUID_PRESERVE_DATA_CMD);
        if (preserveDataCmdChar != null) {
            Log.d(TAG, preserveDataCmdChar.getUuid().toString() + " is exist");
            BluetoothGattDescriptor des = preserveDataCmdChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION);
            bleService.getBleManager().readDescriptor(des, new CallBack() {
                @Override
                public void callBack(BluetoothGattDescriptor descriptor, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (Arrays.equals(descriptor.getValue(), PRESERVE_DATA_CMD)) {
                            // Set only when the description matches. preserveDataFlow then runs
                            // the read-back, and generatePreserveFile patches the image.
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
                                    if (status == BluetoothGatt.GATT_SUCCESS && Arrays.equals(val, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                                        Log.d(TAG, "PRESERVE_DATA_CMD indicate enabled");
                                        // Normal is set first and GetFeature right after, so the
                                        // feature response finds GetFeature.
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
                        } else {
                            // Another description: no preserve data, the feature request goes out
                            // as when the characteristic is absent.
                            proStatus = procedureStatus.GetFeature;
                            cmdChar.setValue(FlowControlCommands.Get_feature());
                            cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            createThreadToWriteCharacteristic(cmdChar, new CCallBack() {
                                @Override
                                public void callBack(BluetoothGattCharacteristic characteristic, int status) {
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
        // Decides whether the device's preserved data still has to be read.
        // preserveDatasGetComplete starts true only if every listed block already has data.
        if (preserveDataCmdSupport) {
            Log.d(TAG, "preserveDatas!=null: " + (preserveDatas != null));
            boolean preserveDatasGetComplete = false;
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
            // Before an update starts, a device reporting a status other than STATUS_0 without
            // start-without-disconnect support is not asked. STATUS_1 also warns that its
            // preserved data is gone.
            if (!UpdatingProcedureStarted && !Arrays.equals(OTAstatus, STATUS_0) && !startWithoutDisconnectSupported) {
                String s = "\nPreserve data: " + (preserveDatasGetComplete ? "Kept" : "Not Keep");
                if (Arrays.equals(OTAstatus, STATUS_1)) {
                    errorReportListener.ErrorReport(PRESERVE_DATA_HAS_BEEN_ELIMINATED, "Caution: the preserve data in this device has been eliminated." + s);
                    preserveDatasGetComplete = true;
                } else {
                    preserveDatasGetComplete = true;
                }
            }
            // The second image of flow 2 is being sent, so the data read before the first image is
            // kept.
            if (UpdatingProcedureStarted && Arrays.equals(OTAstatus, STATUS_2)) {
                preserveDatasGetComplete = true;
            }
            // A finished update needs no read-back; onRemoteDeviceInformationChecked then confirms
            // the firmware version.
            if (sharedPref.getInt(updating_result, 0) == 1) {
                preserveDatasGetComplete = true;
            }
            Log.i(TAG, "preserveDatasGetComplete: " + preserveDatasGetComplete);
            if (preserveDatasGetComplete) {
                onRemoteDeviceInformationChecked();
            } else {
                // The state and the two flags are set for the information response, which the
                // preserve-data branch of onDataAvailable routes by these flags.
                proStatus = procedureStatus.PreserveDataInformation;
                preserveDataCmdChar.setValue(PreserveDataCommands.Request_Preserve_Data_Information());
                preserveDataCmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                CCallBack writeCallBack = new CCallBack() {
                    @Override
                    public void callBack(BluetoothGattCharacteristic characteristic, int status) {

                    }
                };
                preserveDataContent = "";
                preserveDataErrorMessage = "";
                String s = Utils.byteArray2String(preserveDataCmdChar.getValue()) + "\n--------------->\n";
                preserveDataContent += s;
                reportPreserveDataProgress(false);
                createThreadToWriteCharacteristic(preserveDataCmdChar, writeCallBack);
                requestedPreserveDataInformation = true;
                requestedPreserveData = false;
            }
        } else {
            onRemoteDeviceInformationChecked();
        }
    }

    //3 byte length Flow
    private void OTA_Flow_3Byte_onDataAvailable_Process(byte[] value) {
        // The sequence number formatted for this response. The data-response test below compares
        // against this same value before it is incremented.
        String counterInHex = Utils.decToHex(counter_3Bytes, threeByteBinSize);
        // The start response triggers the first data block. The write is retried every 50 ms until
        // BleManager accepts it, blocking the callback thread meanwhile.
        if (Arrays.equals(value, FlowControlCommands.Update_Code_Start_Response_Command_3Bytes())) {
            Log.d(TAG, "Start successfully 3Bytes " + head);
            Log.d(TAG, "Start counter_3Bytes: " + counter_3Bytes);
            for (int i = 0; i < 16 && head < filedata.length; i++) {
                // Each block takes up to 16 bytes of filedata from head; the last block takes what
                // is left, e.g. a 70-byte file with head at 64 sends 6 more bytes, and then head
                // equals 70.
                updateData[i] = filedata[head];
                head++;
            }
            writeCodeChar.setValue(FlowControlCommands.Send_Update_Code_Data_Request_3Bytes(counterInHex, updateData));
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
        // Only a response echoing the current sequence number and block bytes moves the transfer
        // on. The image is complete when head reaches its length.
        if (Arrays.equals(value, FlowControlCommands.Send_Update_Code_Data_Response_3Bytes(counterInHex, updateData))) {
            counter_3Bytes = counter_3Bytes + 1;
            Log.d(TAG, "Send successfully 3Bytes, start head: " + head);
            Log.d(TAG, "Next counter_3Bytes: " + counter_3Bytes);
            if (head == filedata.length) {
                writeCodeChar.setValue(FlowControlCommands.Update_Code_End_Request_Command_3Bytes());
                bleService.getBleManager().writeCharacteristic(writeCodeChar, new CCallBack() {
                    @Override
                    public void callBack(BluetoothGattCharacteristic characteristic, int status) {

                    }
                });
            } else {
                String nextCounterInHex = Utils.decToHex(counter_3Bytes, threeByteBinSize);
                for (int i = 0; i < 16 && head < filedata.length; i++) {
                    updateData[i] = filedata[head];
                    head++;
                }
                writeCodeChar.setValue(FlowControlCommands.Send_Update_Code_Data_Request_3Bytes(nextCounterInHex, updateData));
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
        // Success stores updating_result 1 for isUpdateComplete. Either outcome is passed to
        // onProcedureFinished.
        if (Arrays.equals(value, FlowControlCommands.Update_Code_End_Response_Command_Success_3Bytes())) {
            editor.putInt(updating_result, 1);
            editor.commit();
            procedureListener.onProcedureFinished(true);
            Log.d(TAG, "Update successfully");
        } else if (Arrays.equals(value, FlowControlCommands.Update_Code_End_Response_Command_Fail_3Bytes())) {
            procedureListener.onProcedureFinished(false);
            Log.d(TAG, "Update unsuccessfully");
        }
        // In 3-byte mode progress is measured in image bytes, with progressMax equal to the file
        // length.
        progressCurrent = head;
        procedureListener.onProgressUpdate(progressCurrent, progressMax);
    }

    private void OTA_Response_Customer_Version_onDataAvailable_Process(byte[] value) {
        // Compares the 4-byte response parameter with image bytes 0 to 3. A match moves on to the
        // product-version request, and a mismatch reports and stops.
        if (proStatus == procedureStatus.CusVerChk) {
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
                errorReportListener.ErrorReport(NOT_MATCH_CUSTOMER_VERSION, "ERROR:Customer version do not match");
            }
        } else {
            String s = proStatus.status() + "-" + procedureStatus.CusVerChk.status();
            errorReportListener.ErrorReport(WRONG_PROCEDURE_DETECTED, s);
        }
    }

    private void OTA_Response_Product_Version_onDataAvailable_Process(byte[] value) {
        // Image bytes 4 to 7 hold the product version that must equal the device's answer.
        if (proStatus == procedureStatus.ProVerChk) {
            byte[] charValue = new byte[4];
            charValue[0] = value[0];
            charValue[1] = value[1];
            charValue[2] = value[2];
            charValue[3] = value[3];
            byte[] fileCusVer = new byte[4];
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
                errorReportListener.ErrorReport(NOT_MATCH_PRODUCT_VERSION, "ERROR:Product version do not match");
            }
        } else {
            String s = proStatus.status() + "-" + procedureStatus.ProVerChk.status();
            errorReportListener.ErrorReport(WRONG_PROCEDURE_DETECTED, s);
        }
    }

    private void OTA_Response_Firmware_Version_onDataAvailable_Process(byte[] matchValue) {
        Log.d(TAG, "OTA_Response_Firmware_Version_onDataAvailable_Process()");
        Log.d(TAG, "proStatus: " + proStatus + ", procedureStatus.FirmVerChk: " + procedureStatus.FirmVerChk);

        if (proStatus != procedureStatus.FirmVerChk) {
            String s = "" + proStatus.status() + "-" + procedureStatus.FirmVerChk.status();
            errorReportListener.ErrorReport(WRONG_PROCEDURE_DETECTED, s);
        } else {
            // Image bytes 8 to 11 and 12 to 15 give the accepted range of device versions. For
            // example, start 0x00010000 and end 0x0001FFFF accept a device at 0x00010203.
            String hexValue = String.format("%02x", filedata[8]) + String.format("%02x", filedata[9]) + String.format("%02x", filedata[10]) + String.format("%02x", filedata[11]);
            int fileStartVersion = Integer.parseInt(hexValue, 16);
            hexValue = String.format("%02x", filedata[12]) + String.format("%02x", filedata[13]) + String.format("%02x", filedata[14]) + String.format("%02x", filedata[15]);
            // Only the end version is parsed as a long. The start and device values use
            // Integer.parseInt, which throws NumberFormatException above 0x7FFFFFFF.
            long fileEndVersion = Long.parseLong(hexValue, 16);
            hexValue = String.format("%02x", matchValue[0]) + String.format("%02x", matchValue[1]) + String.format("%02x", matchValue[2]) + String.format("%02x", matchValue[3]);
            int deviceVersion = Integer.parseInt(hexValue, 16);

            Log.i(TAG, "The update file firmware start: " + String.format("%02x", filedata[8]) + " " + String.format("%02x", filedata[9]) + " " + String.format("%02x", filedata[10]) + " " + String.format("%02x", filedata[11]) + ", value: " + fileStartVersion);
            Log.i(TAG, "The update file firmware end: " + String.format("%02x", filedata[12]) + " " + String.format("%02x", filedata[13]) + " " + String.format("%02x", filedata[14]) + " " + String.format("%02x", filedata[15]) + ", value: " + fileEndVersion);
            Log.i(TAG, "Device firmware version: " + String.format("%02x", matchValue[0]) + " " + String.format("%02x", matchValue[1]) + " " + String.format("%02x", matchValue[2]) + " " + String.format("%02x", matchValue[3]) + ", value: " + deviceVersion);

            if (deviceVersion < fileStartVersion || deviceVersion > fileEndVersion) {
                // After a finished update this is the confirming check. Being out of range reports
                // failure and being in range reports success, instead of starting again.
                if (sharedPref.getInt(updating_result, 0) == 1) {
                    procedureListener.onProcedureFinished(false);
                } else
                    errorReportListener.ErrorReport(NOT_MATCH_FIRMWARE_VERSION, "ERROR:Firmware version do not match");

            } else {
                if (sharedPref.getInt(updating_result, 0) == 1) {
                    procedureListener.onProcedureFinished(true);
                } else {
                    Log.d(TAG, "Firmware version matched.");
                    // Patches the image with the read-back data before sending. A rejected address
                    // stops the procedure here.
                    if (!generatePreserveFile()) {
                        return;
                    }
                    proStatus = procedureStatus.OTALoop;
                    cmdChar.setValue(FlowControlCommands.Request_OTA_Loop());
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
            errorReportListener.ErrorReport(WRONG_PROCEDURE_DETECTED, s);

        } else {

            // Bit 0 is checksum support, bit 1 flow selection and bit 2 start without disconnect,
            // as tested by FlowControlCommands.bitChecking. The other bits are only logged.
            if (FlowControlCommands.bitChecking(value, 0)) {
                Log.d(TAG, "Support checksum.");
                checksumSupported = true;
            }

            if (FlowControlCommands.bitChecking(value, 1)) {
                Log.d(TAG, "Support flow section.");
                // The first time, flow selection is offered to the app and the procedure waits for
                // selectFlow. If it is already on, as on a later feature response, the read-back
                // starts directly.
                if (flowSelectionSupported == false) {
                    if (enableFlowSelection) {
                        flowSelectionSupported = true;
                        procedureListener.FeatureSupported(FEATURE_TYPE_FLOW_SELECT);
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

            // Without flow selection the procedure goes on to the preserve-data read-back in any
            // case.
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
            errorReportListener.ErrorReport(WRONG_PROCEDURE_DETECTED, s);
            return;
        }

        // During transfer the speed check fires after 6 ticks instead of 30.
        speedModeCheckingThreshold = 6;

        proStatus = procedureStatus.DataTransferring;
        final int file_selector;

        if (OTAmode != FLOW_OTA_2 || !Arrays.equals(OTAstatus, STATUS_2)) {
            file_selector = 1;
        } else {
            file_selector = 2;
        }
        // Notifications on the data characteristic are enabled before the first packet, so the
        // first acknowledgement is received.
        bleService.getBleManager().notifyCharacteristic(dataChar, true, new CallBack() {
            @Override
            public void callBack(BluetoothGattDescriptor descriptor, int status) {
                Log.d(TAG, "OTA_DATA notification enabled");


                // Each block starts reading at its own offset. For example, block 0 at address 0
                // with 2 blocks starts at byte 44.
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
                UpdatingStartTime = System.currentTimeMillis();

                // Write-only mode chains packets from the write callbacks without waiting for
                // acknowledgements. The chain stops when the link drops or an error notification
                // sets errorAndInterruptFlag.
                if (SupportWOnly) {
                    createThreadToWriteCharacteristic(dataChar, new CCallBack() {
                        @Override
                        public void callBack(BluetoothGattCharacteristic _char, int status) {

                            Log.i(TAG, "updateCount: " + updateCount[currentBlock] + ", data: " + Utils.byteArray2String(_char.getValue()));

                            progressCurrent++;
                            if (procedureListener != null) {
                                procedureListener.onProgressUpdate(progressCurrent, progressMax);
                            }

                            updateCount[currentBlock]--;

                            if (updateCount[currentBlock] > 0) {
                                if (bleService.getBleManager().getConnectionState() == BluetoothProfile.STATE_CONNECTED && !errorAndInterruptFlag) {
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
                                    dataChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                    dataChar.setValue(FlowControlCommands.Data_Request(currentAddress, packetLengthValue, updateData));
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
                    // in all (fewer when the block is shorter), and then the chain stops here.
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

                            if (firstSendingCounter < 4 && updateCount[currentBlock] > 0) {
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
                            } else if (firstSendingCounter < 4) {
                                // The block ran out before four packets, so no response comes;
                                // it is finished here, as the response path does.
                                proStatus = procedureStatus.ProcedureFin;
                                cmdChar.setValue(FlowControlCommands.Update_Procedure_Finish());
                                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                createThreadToWriteCharacteristic(cmdChar, new CCallBack() {
                                    @Override
                                    public void callBack(BluetoothGattCharacteristic _char, int status) {
                                    }
                                });
                            }
                        }
                    });
                } else {

                    // Plain mode sends one packet here. Each data response in onDataAvailable then
                    // sends the next one.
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

        // Each finish answer closes one block. For example, with blockSize 2 the first answer
        // sends the start for block 1, and the second answer sends the end request.
        if (proStatus != procedureStatus.ProcedureFin) {
            String s = "" + proStatus.status() + "-" + procedureStatus.ProcedureFin.status();
            errorReportListener.ErrorReport(WRONG_PROCEDURE_DETECTED, s);
        } else {
            Log.d(TAG, "sendDataCount: " + sendDataCount);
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
            errorReportListener.ErrorReport(WRONG_PROCEDURE_DETECTED, s);
        } else {
            proStatus = procedureStatus.Normal;

            // Flow 1 and flow 3 count as complete after one image. Flow 2 counts as complete only
            // after the second image, which is the STATUS_2 case.
            if (OTAmode == FLOW_OTA_1 || OTAmode == FLOW_3BYTE) {
                editor.putInt(updating_result, 1);
                editor.commit();
            } else if (OTAmode == FLOW_OTA_2 && Arrays.equals(OTAstatus, STATUS_2)) {
                editor.putInt(updating_result, 1);
                editor.commit();
            }
            UpdatingEndTime = System.currentTimeMillis();
            // The duration is in seconds. For example, 95400 ms gives 95.4.
            double updatingTime = (double) (UpdatingEndTime - UpdatingStartTime) / 1000;

            Log.d(TAG, "Update time: " + String.valueOf(updatingTime) + "s");
            procedureListener.onProcedureEnd();

        }
    }


    private void OTA_Response_Notification_Disable_onDataAvailable_Process() {
        // A successful disable means the device stops acknowledging packets. The procedure then
        // goes on to the checksum or start request, as on refusal.
        if (proStatus != procedureStatus.NotificationDisable) {
            String s = "" + proStatus.status() + "-" + procedureStatus.NotificationDisable.status();
            errorReportListener.ErrorReport(WRONG_PROCEDURE_DETECTED, s);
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
        // This handler does not check the state; it moves straight to the high-speed structure
        // request.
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
            errorReportListener.ErrorReport(WRONG_PROCEDURE_DETECTED, s);

        } else {
            Support4W1N = true;
            Log.d(TAG, "SupportWOnly: " + SupportWOnly);

            int speedMode = sharedPref.getInt(speed_mode, SPEED_MODE_FAST_UPDATE);

            Log.i(TAG, "CHECK_SPEED_MODE: " + speedMode);
            Log.i(TAG, "CHECK_SPEED_MODE==SPEED_MODE_SLOW_UPDATE: " + (speedMode == SPEED_MODE_SLOW_UPDATE));

            // Slow mode clears the static write-only flag. It stays cleared until a later
            // error-status check sets it again.
            if (speedMode == SPEED_MODE_SLOW_UPDATE) {
                SupportWOnly = false;
            }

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

    private void OTA_Response_Link_Reset_onDataAvailable_Process() {
        editor.putInt(ota_function_enabled, 1);
        editor.commit();
    }

    private void OTA_Request_Checksum_Process() {
        // The checksum request covers the block about to be sent: the image, the block's start
        // offset and its packet count times packetSize. For example, offset 44 with 16 packets of
        // 16 bytes covers 256 bytes.
        proStatus = procedureStatus.WriteChecksum;
        switch (OTAmode) {
            case FLOW_OTA_1:
                cmdChar.setValue(
                        FlowControlCommands.Write_ChecksumAttachParameter(filedata, startHead[currentBlock], updateCount[currentBlock] * packetSize));
                break;
            case FLOW_OTA_2:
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
            case FLOW_3BYTE:
                cmdChar.setValue(FlowControlCommands.Write_ChecksumAttachParameter(filedata, startHead[currentBlock], updateCount[currentBlock] * packetSize
                ));
                break;
        }
        cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        CCallBack callBack = new CCallBack() {
            @Override
            public void callBack(BluetoothGattCharacteristic characteristic, int status) {

            }
        };
        createThreadToWriteCharacteristic(cmdChar, callBack);

    }

    private void OTA_Response_Write_Checksum_onDataAvailable_Process() {
        if (proStatus != procedureStatus.WriteChecksum) {
            String proStatusUnmatch = proStatus.status() + "-" + String.valueOf(procedureStatus.WriteChecksum.status());
            errorReportListener.ErrorReport(
                    WRONG_PROCEDURE_DETECTED, proStatusUnmatch);
            return;
        }
        // An accepted checksum leads to the start request, the same step taken when checksums are
        // not supported.
        proStatus = procedureStatus.PrepareStart;
        cmdChar.setValue(FlowControlCommands.Update_Procedure_Start());
        cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        CCallBack callBack = new CCallBack() {
            @Override
            public void callBack(BluetoothGattCharacteristic characteristic, int status) {

            }
        };
        createThreadToWriteCharacteristic(cmdChar, callBack);
    }

    private void OTA_Response_Preserve_Data_Information_onDataavailable_Process(byte[] data) {
        Log.i(TAG, "OTA_Response_Preserve_Data_Information_onDataavailable_Process(" + Utils.byteArray2String(data) + ")");
        // Layout: byte 0 is the block count, 0 to 2. Then come 9 bytes per block: a 3-byte
        // address, 2 size bytes and 4 checksum bytes. The address bytes are passed to
        // byteArrayToInt in reverse order.
        if (proStatus != procedureStatus.PreserveDataInformation) {
            String proStatusUnmatch = proStatus.status() + "-" + String.valueOf(procedureStatus.PreserveDataInformation.status());
            errorReportListener.ErrorReport(WRONG_PROCEDURE_DETECTED, proStatusUnmatch);
            return;
        }

        if (errorReportListener != null) {
            preserveDataContent += Utils.byteArray2String(data) + "\n" + "<---------------" + "\n";
            reportPreserveDataProgress(false);
        }
        if (data.length < 1) {
            Log.i(TAG, "Invalid preserve data information length!");
            return;
        }
        int numOfBlocks = data[0];
        Log.i(TAG, "numOfBlocks: " + numOfBlocks);
        // data[0] is a signed byte, so counts of 0x80 and above read as negative and are rejected
        // along with counts above 2.
        if (numOfBlocks > 0x02 || numOfBlocks < 0) {
            Log.i(TAG, "Invalid number of blocks!");
            return;
        }
        // For example, two blocks need at least 1 + 2 × 9 = 19 bytes; shorter frames are dropped.
        if (data.length < 1 + numOfBlocks * 9) {
            Log.i(TAG, "Invalid preserve data information length!");
            return;
        }

        // No preserved blocks: the read-back is done, and the device is reported ready.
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
            requestedPreserveDataInformation = false;
            if (preserveDatas.size() > 0) {
                proStatus = procedureStatus.PreserveData;
                // The request address is the block start plus the bytes already received,
                // converted to 3 bytes and sent in reverse order.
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
                preserveDataRequestStartTime = System.currentTimeMillis();
                requestedPreserveData = true;
            }
        }
    }

    private void OTA_Response_Preserve_Data_onDataavailable_Process(byte[] data) {
        Log.i(TAG, "OTA_Response_Preserve_Data_onDataavailable_Process(" + Utils.byteArray2String(data) + ")");
        if (proStatus != procedureStatus.PreserveData) {
            String proStatusUnmatch = proStatus.status() + "-" + String.valueOf(procedureStatus.PreserveData.status());
            errorReportListener.ErrorReport(WRONG_PROCEDURE_DETECTED, proStatusUnmatch);
            return;
        }

        preserveDataContent += Utils.byteArray2String(data) + "\n" + "<---------------" + "\n";
        reportPreserveDataProgress(false);

        // A response needs its 3 address bytes. Bytes 3 onward are the payload for the first
        // incomplete block.
        if (data.length < 3) {
            Log.i(TAG, "Invalid preserve data length!");
            return;
        }

        // Cancels the pending re-send before arming a new one, so at most one timeout is pending.
        requestPreserveDataTimeCounterHandler.removeCallbacksAndMessages(null);
        if (requestPreserveDataTimeCounterThread != null) {
            requestPreserveDataTimeCounterThread.interrupt();
            requestPreserveDataTimeCounterThread = null;
        }
        // The re-send waits three times this measured delay. For example, a reply after 120 ms
        // arms a re-send after 360 ms unless the next reply cancels it.
        preserveDataResponseInterval = System.currentTimeMillis() - preserveDataRequestStartTime;
        Log.i(TAG, "Set re-send interval: 3*" + preserveDataResponseInterval);
        // Re-sends the request for the first pending block if no response arrives in time
        requestPreserveDataTimeCounterThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Picks the first block whose flag is still false and asks again from its current
                // offset.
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
        // Only the first incomplete block receives the payload; the break at the end stops the
        // loop after it.
        for(int i=0; i<preserveDatas.size(); i++){
            if(preserveDataCompleteFlags.get(i)){
                continue;
            }
            PreserveData mPreserveData = preserveDatas.get(i);
            mPreserveData.updateData(startAddress, preserveData);
            preserveDatas.set(i, mPreserveData);
            Log.i(TAG, "preserveDatas.get(i).getData()!=null: "+(preserveDatas.get(i).getData()!=null));
            if(preserveDatas.get(i).getData()!=null){
                requestPreserveDataTimeCounterHandler.removeCallbacksAndMessages(null);
                if (requestPreserveDataTimeCounterThread != null) {
                    requestPreserveDataTimeCounterThread.interrupt();
                    requestPreserveDataTimeCounterThread = null;
                }
                preserveDataCompleteFlags.set(i, true);
                requestedPreserveData = false;
                Log.i(TAG, "i: "+i+", preserveDatasSize: "+preserveDatas.size());
                // The last block completing ends the read-back. Any other block completing
                // requests the next block from its start.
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

    private void onRemoteDeviceInformationChecked(){
        // After a finished update the firmware version is requested to confirm it, and the
        // listener hears UPDATE_IS_COMPLETE. Otherwise the listener hears a ready status for the
        // current flow.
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
            if (OTAmode == FLOW_OTA_1) {
                if (procedureListener != null)
                    procedureListener.onRemoteDeviceInformationChecked(FLOW_OTA_1, DEVICE_IS_READY, OTAService);
            } else if (OTAmode == FLOW_OTA_2) {
                // Flow 2 is ready for the first image unless the device reports STATUS_2, which
                // means the second image is next.
                if (!Arrays.equals(OTAstatus, STATUS_2)) {
                    if (procedureListener != null)
                        procedureListener.onRemoteDeviceInformationChecked(FLOW_OTA_2, FLOW2_DEVICE_IS_READY_FOR_BIN1, OTAService);
                } else {
                    if (procedureListener != null)
                        procedureListener.onRemoteDeviceInformationChecked(FLOW_OTA_2, FLOW2_DEVICE_IS_READY_FOR_BIN2, OTAService);
                }
            } else if (OTAmode == FLOW_3BYTE) {
                if (procedureListener != null)
                    procedureListener.onRemoteDeviceInformationChecked(3, DEVICE_IS_READY, OTAService);
            }
        }
    }

    public void reOTARequest() { //要求裝置進行OTA處理
        // The answer arrives with request code 0x0e: result 1 is only logged, and result 2 reports
        // FLOW2_IGNORE_PROCEDURE_CHANGED.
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
        // Sent without response, since the procedure is being abandoned.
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
     * DECRYPTION_MODE is set. A file that cannot be read gives null, as a failed decryption does.
     */
    private byte[] read(File file) {
        Log.i(TAG, "File size: " + file.length());
        // The length is cast to int, and the loop fills the array from the stream before the
        // stream is closed.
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
            return null;
        } catch (IOException e) {
            Log.i(TAG, e.toString());
            return null;
        }
        if (DECRYPTION_MODE) {
            Log.d(TAG, "Enc data:");
            byte[] decryptedData = null;
            Log.d(TAG, "Dec data:");
            // A length that is a multiple of 16 is decrypted whole. Otherwise only the leading
            // whole 16-byte blocks are decrypted, and size minus 16 bytes are kept. For example, a
            // 100-byte file decrypts 96 bytes and keeps the first 84.
            if (size % 16 == 0) {
                decryptedData = AESFunc.decryptPack(bytes, currentDecryptionKey);
            } else {
                decryptedData = new byte[size-16];
                byte[] bytesModFrom16 = new byte[size-size%16];
                System.arraycopy(bytes, 0, bytesModFrom16, 0, bytesModFrom16.length);
                byte[] decryptedModFrom16Data = AESFunc.decryptPack(bytesModFrom16, currentDecryptionKey);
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
        // Before StartUpdate, there is nothing to patch yet.
        if(!UpdatingProcedureStarted){
            Log.i(TAG, "Updating procedure is not started");
            return true;
        }
        Log.i(TAG, "preserveDataCmdSupport: "+preserveDataCmdSupport);
        if(preserveDataCmdSupport && preserveDatas!=null) {
            // Every block that has received data is written into the image. The first rejected
            // address returns false.
            for(PreserveData preserveData:preserveDatas){
                Log.i(TAG, "preserveData.getData()!=null: "+(preserveData.getData()!=null));
                if (preserveData.getData() != null ) {
                    boolean replaceResult = replaceThePreserveData(preserveData.startAddress, preserveData.getData());
                    if(!replaceResult)
                        return false;
                }
            }
            try {
                if (OTAmode == FLOW_OTA_1) {
                    // Replaces the last four characters of the path. For example, "/x/ota_a.bin"
                    // becomes "/x/ota_a_Preserved.bin", which keeps the "ota" prefix that
                    // checkFile looks for.
                    String generatedPreserveFilePath = file.getPath().substring(0, file.getPath().length()-4) + "_Preserved.bin";
                    FileOutputStream fos = new FileOutputStream(generatedPreserveFilePath);
                    fos.write(filedata);
                    fos.flush();
                    fos.close();
                    File generatedPreserveFile = new File(generatedPreserveFilePath);
                    importFile(generatedPreserveFile, 1);
                    Log.i(TAG, "Preserve file has generated: "+generatedPreserveFile.getName());
                } else if (OTAmode == FLOW_OTA_2) {
                    String generatedPreserveFilePath = file2.getPath().substring(0, file2.getPath().length()-4) + "_Preserved.bin";
                    FileOutputStream fos = new FileOutputStream(generatedPreserveFilePath);
                    fos.write(filedata2);
                    fos.flush();
                    fos.close();
                    File generatedPreserveFile = new File(generatedPreserveFilePath);
                    importFile(generatedPreserveFile, 2);
                    // Re-imported to reload the patched bytes. The image that StartUpdate chose is
                    // then checked again, so the block tables match it.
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

    private void reportPreserveDataProgress(boolean finished) {
        this.preserveDataErrorMessage = "";

        if (this.preserveDatas != null) {
            for (int i = 0; i < this.preserveDatas.size(); i++) {
                boolean dataSizeIsValid = true;
                this.preserveDataErrorMessage += "Block" + (i + 1) + ":\n";

                // Bit 0 of dataStatus set means the block size is not a multiple of 4 bytes.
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

        // The report lists each block's state, then a separator, then the request and response
        // transcript.
        String report = this.preserveDataErrorMessage + "\n" + "=========================" + "\n" + this.preserveDataContent;
        if (this.errorReportListener != null) {
            if (!finished) {
                this.errorReportListener.ErrorReport(PRESERVE_DATA_PROGRESS_UPDATE, report);
            } else {
                this.errorReportListener.ErrorReport(PRESERVE_DATA_PROCESS_COMPLETE, report);
            }
        }
    }


    private void createThreadToWriteCharacteristic(final BluetoothGattCharacteristic requestingCharacteristic, final CCallBack callBack) {
        // Logs only writes to the command and preserve-data characteristics, keeping data packets
        // out of the log.
        if (requestingCharacteristic.getUuid().toString().equals(OTA_Main.UUID_OTA_CMD.toString()) || requestingCharacteristic.getUuid().toString().equals(UUID_PRESERVE_DATA_CMD.toString())) {
            String currentUUID = requestingCharacteristic.getUuid().toString().substring(4, 8);
            Log.i(TAG, "createThreadToWriteCharacteristic(0x" + currentUUID + ", " + Utils.byteArray2String(requestingCharacteristic.getValue()) + ")");
        }

        if (onDestroyed == true) {
            Log.i(TAG, "OTA has abort, stop the process.");
            return;
        }

        Thread requestingThread = new Thread(new Runnable() {
            public void run() {
                // Writes through the characteristic with the same UUID on the discovered OTA
                // service, copying the value and write type from the given one.
                BluetoothGattService targetService = bleService.getBleManager().getSupportedGattService(UUID_STANDARD_OTA);

                if (targetService == null) {
                    targetService = bleService.getBleManager().getSupportedGattService(UUID_OTA);
                }

                BluetoothGattCharacteristic targetCharacteristic = targetService.getCharacteristic(requestingCharacteristic.getUuid());
                targetCharacteristic.setValue(requestingCharacteristic.getValue());
                targetCharacteristic.setWriteType(requestingCharacteristic.getWriteType());
                boolean writeResult = bleService.getBleManager().writeCharacteristic(targetCharacteristic, callBack);

                Log.i(TAG, "writeResult: " + writeResult + ", onDestroyed: " + onDestroyed);
                // Up to 101 retries, 500 ms apart, so about 50 s. They stop early on success,
                // abort, or a return to Normal.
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



    private void initializeListeners() {
        // No-op defaults, so callbacks can fire before the app sets its own listeners.
        this.otaMainScanListener = new OTAMainScanListener() {
            @Override
            public void onLeScanListener(BluetoothDevice device, int rssi, byte[] scanRecord, String deviceName) {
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
            public void onRemoteDeviceInformationChecked(int flow, int status, BluetoothGattService service) {
            }

            @Override
            public void onProcedureFinished(boolean success) {
            }

            @Override
            public void FeatureSupported(int feature) {
            }

            @Override
            public void onProcedureEnd() {
            }

            @Override
            public void onProgressUpdate(double current, double max) {
            }

            @Override
            public void onProgressInit(int total) {
            }

            @Override
            public void onOTAModeChoosing() {
            }
        };


    }


    private void checkFile(File in, byte[] filedata, int filenum) {
        //檢查檔案是否無誤
        if (filedata != null && filedata.length > 0) {
            Log.i(TAG, "Load file(" + in.getAbsolutePath() + "," + filedata.length + ")");

            // For example, a 5000-byte file has 4996 code bytes, more than 4096, so the sequence
            // number is 4 hex digits wide.
            if ((filedata.length - 4) > 4096) {
                threeByteBinSize = 4;
            } else {
                threeByteBinSize = 2;
            }
            // Only the name before the first underscore matters. For example, "OTA_main.bin" gives
            // "ota" and "app_v1.bin" gives "app".
            String[] filehead = in.getName().toLowerCase().split("_");
            if (OTAmode==FLOW_3BYTE) {
                if(filehead[0].toLowerCase().equals("os")||filehead[0].toLowerCase().equals("app")) {
                    // Code size comes from bytes 1 and 2. For example, 0x12 0x34 gives 4660, and
                    // the file must then be 4664 bytes.
                    int CODE_SIZE = Integer.parseInt(String.format("%02x", filedata[1]) + String.format("%02x", filedata[2]), 16);
                    // Byte 0 becomes 8 binary digits. For example, 0x05 gives "101", padded to
                    // "00000101". The os/app prefix must then agree with it.
                    String CODE_TYPE = Integer.toBinaryString(Integer.parseInt(String.format("%02x", filedata[0]), 16));
                    int fillZero = 8 - CODE_TYPE.length();
                    if (fillZero > 0) {
                        for (int i = 0; i < fillZero; i++) {
                            CODE_TYPE = "0" + CODE_TYPE;
                        }
                    }
                    Log.i(TAG, "filehead[0].equals(OS_HEAD): " + filehead[0].equals("os"));
                    if (filehead[0].equals("os")) {
                        if (CODE_TYPE.equals("00000000")) {
                            CodeType="00000000";
                        } else if (CODE_TYPE.equals("00000100")) {
                            CodeType="00000100";
                        } else {
                            errorReportListener.ErrorReport(CODE_TYPE_INCORRECT, "ERROR:CODE_TYPE與 程式碼檔名 不吻合");
                        }
                    } else if (filehead[0].equals("app")) {
                        if (CODE_TYPE.equals("00000001")) {
                            CodeType="00000001";
                        } else if (CODE_TYPE.equals("00000101")) {
                            CodeType="00000101";
                        } else {
                            errorReportListener.ErrorReport(CODE_TYPE_INCORRECT, "ERROR:CODE_TYPE與 程式碼檔名 不吻合");
                        }
                    } else {
                        errorReportListener.ErrorReport(CODE_TYPE_INCORRECT, "ERROR:CODE_TYPE與 程式碼檔名 不吻合");
                    }
                    Log.i(TAG, "code type: " + CodeType);
                    if (CODE_SIZE != in.length() - 4) {
                        errorReportListener.ErrorReport(CODE_SIZE_INCORRECT, "ERROR:CODE_SIZE != file size - 4");
                    }
                    // Prepares a 3-byte run: sequence number 1, reading from byte 4, with progress
                    // counted in bytes.
                    counter_3Bytes = 1;
                    counter_7Bytes = 1;
                    head = 4;
                    updateData = new byte[packetSize];
                    progressCurrent = 0;
                    progressMax = filedata.length;
                    procedureListener.onProgressInit(progressMax);
                }else{
                    errorReportListener.ErrorReport(DEVICE_FILE_INCORRECT, "ERROR:Device do not correspond with file.");
                    File_Check_Result = FILE_ERROR_FILE_1_INCORRECT;
                    FILE1_OK = false;
                }
            }
            else if (OTAmode==FLOW_OTA_1||OTAmode==FLOW_OTA_2) {
                if(filehead[0].toLowerCase().equals("ota")) {
                    // Block count from bytes 16 to 19. The table of 8-byte entries starts at 22,
                    // and HEAD_END sits right after it.
                    blockSize = Long.parseLong(String.format("%02x", filedata[16]) + String.format("%02x", filedata[17]) + String.format("%02x", filedata[18]) + String.format("%02x", filedata[19]), 16);

                    Log.i(TAG, "blockSize: " + blockSize);

                    // For example, 2 blocks give headRear 36, where HEAD_END is checked, and
                    // headStart 44, where image data begins.
                    int headStart = (int) blockSize * 8 + 28;
                    int headRear = (int) blockSize * 8 + 20;

                    // The 8 bytes at headRear must lie inside the image. A short file reports
                    // FILE_NO_HEADER, as a mismatch does.
                    if (headRear > 0 && headRear + 7 < filedata.length) {
                        byte[] data = new byte[]{filedata[headRear], filedata[headRear + 1], filedata[headRear + 2], filedata[headRear + 3], filedata[headRear + 4], filedata[headRear + 5], filedata[headRear + 6], filedata[headRear + 7]};
                        if (!Arrays.equals(data, HEAD_END)) {
                            errorReportListener.ErrorReport(FILE_NO_HEADER, "ERROR:The file do not have header");
                            if (filenum == 1) {
                                File_Check_Result = FILE_ERROR_FILE_1_NO_HEADER;
                                FILE1_HEADER_OK = false;
                            }
                            if (filenum == 2) {
                                File_Check_Result = FILE_ERROR_FILE_2_NO_HEADER;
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
                            // Each entry holds a 3-byte start and a 3-byte end address. For
                            // example, 0x000000 to 0x0000FF is 256 bytes, which gives 16 packets
                            // of 16 bytes or 2 of 128.
                            updateCount[i] = (Integer.parseInt(String.format("%02x", filedata[addrPointer + 3]) + String.format("%02x", filedata[addrPointer + 4]) + String.format("%02x", filedata[addrPointer + 5]), 16) - (Integer.parseInt(String.format("%02x", filedata[addrPointer]) + String.format("%02x", filedata[addrPointer + 1]) + String.format("%02x", filedata[addrPointer + 2]), 16)) + 1) / packetSize;
                            startHead[i] = Integer.parseInt(String.format("%02x", filedata[addrPointer]) + String.format("%02x", filedata[addrPointer + 1]) + String.format("%02x", filedata[addrPointer + 2]), 16) + headStart;
                            Log.i(TAG, "startAddress " + Utils.byteArray2String(new byte[]{filedata[addrPointer], filedata[addrPointer + 1], filedata[addrPointer + 2]}) + " startHead " + startHead[i] + " updateCount " + updateCount[i]);
                            addrPointer += 8;
                        }
                        int totalPackets = 0;
                        for (int j : updateCount) {
                            totalPackets += j;
                        }
                        // Resets the sender to the first block and sets progress to the total
                        // packet count of all blocks.
                        currentBlock = 0;
                        updateData = new byte[packetSize];
                        progressCurrent = 0;
                        progressMax = totalPackets;
                        procedureListener.onProgressInit(progressMax);

                        // A good check of one image leaves File_Check_Result showing the other
                        // image's earlier failure. It becomes valid only when all four flags are
                        // true.
                        if (filenum == 1) {
                            FILE1_OK = true;
                            FILE1_HEADER_OK = true;

                            if (!FILE2_OK) {
                                File_Check_Result = FILE_ERROR_FILE_2_INCORRECT;
                            } else if (!FILE2_HEADER_OK) {
                                File_Check_Result = FILE_ERROR_FILE_2_NO_HEADER;
                            }
                        }
                        if (filenum == 2) {
                            FILE2_OK = true;
                            FILE2_HEADER_OK = true;

                            if (!FILE1_OK) {
                                File_Check_Result = FILE_ERROR_FILE_1_INCORRECT;
                            } else if (!FILE1_HEADER_OK) {
                                File_Check_Result = FILE_ERROR_FILE_1_NO_HEADER;
                            }
                        }
                        if (FILE1_OK && FILE2_OK && FILE1_HEADER_OK && FILE2_HEADER_OK) {
                            File_Check_Result = FILE_ERROR_FILE_IS_VALID;
                        }
                        errorReportListener.ErrorReport(NORMAL, null);
                    }else {
                        errorReportListener.ErrorReport(FILE_NO_HEADER, "ERROR:The file do not have header");
                        if (filenum == 1) {
                            File_Check_Result = FILE_ERROR_FILE_1_NO_HEADER;
                            FILE1_HEADER_OK = false;
                        }
                        if (filenum == 2) {
                            File_Check_Result = FILE_ERROR_FILE_2_NO_HEADER;
                            FILE2_HEADER_OK = false;
                        }
                    }
                }else {
                    errorReportListener.ErrorReport(DEVICE_FILE_INCORRECT, "ERROR:Device do not correspond with file.");
                    if (filenum == 1) {
                        File_Check_Result = FILE_ERROR_FILE_1_INCORRECT;
                        FILE1_OK = false;
                    }
                    if (filenum == 2) {
                        File_Check_Result = FILE_ERROR_FILE_2_INCORRECT;
                        FILE2_OK = false;
                    }
                }
            }
        }

    }


    /**
     * Writes read-back data into the image of the current flow at startAddress plus the table
     * length. It returns false and reports when the address is below the computed threshold or the
     * data does not fit.
     */
    private boolean replaceThePreserveData(int startAddress, byte[] oldData) {
        Log.i(TAG, "replaceThePreserveData(" + startAddress + ", " + Utils.byteArray2String(oldData) + ")");
        if(OTAmode==FLOW_OTA_1) {
            long blockCount = Long.parseLong(String.format("%02x", filedata[16]) + String.format("%02x", filedata[17]) + String.format("%02x", filedata[18]) + String.format("%02x", filedata[19]), 16);

            Log.i(TAG, "blockSize: " + blockCount);
            int headStart = (int) blockCount * 8 + 28;
            int addrPointer = 22;
            // Starts above any 3-byte address, so the loop below keeps the smallest block start.
            long previousStartaddress = headStart + 16777215; // Set the threshold to 0xFFFFFF, it is the max. 3 bytes address value.

            for (int i = 0; i < blockCount; i++) {
                long currentStartaddress = Integer.parseInt(String.format("%02x", filedata[addrPointer]) + String.format("%02x", filedata[addrPointer + 1]) + String.format("%02x", filedata[addrPointer + 2]), 16) + headStart;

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
                    this.errorReportListener.ErrorReport(PRESERVE_DATA_ADDRESS_INVALID, "The address of preserve data is invalid, the remote device try to modify the ble firmware's image file.");
                }
            }

            return false;
        } else if(OTAmode==FLOW_OTA_2){
            // Read in the block size.
            long blockCount = Long.parseLong(String.format("%02x", filedata2[16]) + String.format("%02x", filedata2[17]) + String.format("%02x", filedata2[18]) + String.format("%02x", filedata2[19]), 16);
            Log.i(TAG, "blockSize: " + blockCount);

            // The image data starts after the block table (block size * 8 + 28).
            int headStart = (int) blockCount * 8 + 28;
            int addrPointer = 22;
            long previousStartaddress = headStart + 16777215; // Set the threshold to 0xFFFFFF, it is the max. 3 bytes address value.

            for (int i = 0; i < blockCount; i++) {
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
                    this.errorReportListener.ErrorReport(PRESERVE_DATA_ADDRESS_INVALID, "The address of preserve data is invalid, the remote device try to modify the ble firmware's image file.");
                }
            }

            return false;
        }
        return false;
    }

    /**
     * Rejects null arrays, negative offsets and data running past the end. For example, 10 bytes
     * at offset 990 fit a 1000-byte image and 11 do not.
     */
    private static boolean fitsInImage(byte[] image, long offset, byte[] data) {
        return image != null && data != null && offset >= 0 && offset + data.length <= image.length;
    }

    private void binaryDataPrinter(byte[] data, int pointer) {
        // Logs the data in 128-byte rows and marks with ">" the row holding pointer. For example,
        // pointer 300 marks the row that starts at 256.
        StringBuilder sb = new StringBuilder();

        sb.append("[HEAD]\n");
        Log.i(TAG, "data length: " + data.length);
        for (int i = 0; i < data.length; i += 128) {
            byte[] newData;

            int endIndex = (i + 128) >= data.length ? data.length - i : 128;
            newData = new byte[endIndex];
            System.arraycopy(data, i + 0, newData, 0, endIndex);
            sb.append((i <= pointer && (i + 128) > pointer) ? ">" : "").append(Utils.byteArray2String(newData)).append("\n");
        }
        Log.i(TAG, "length: " + sb.length());
        Log.i(TAG, sb.toString());
    }

    private void initializeScanner() {
        // Binds the scan-callback service. The scanner is created only when that binding
        // completes.
        Intent intent = new Intent(activity, BleScanCallback.class);

        scanCallbackServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.d(TAG, "onServiceConnected");
                bleScanCallback = ((BleScanCallback.LocalBinder) iBinder).getService();

                BleScanCallback.BleServiceListener listener = new BleScanCallback.BleServiceListener() {
                    @Override
                    public void onLeScanListener(BluetoothDevice device, int rssi, byte[] scanRecord, String deviceName) {
                        if (otaMainScanListener != null) {
                            otaMainScanListener.onLeScanListener(device, rssi, scanRecord, deviceName);
                        }
                    }
                };
                bleScanCallback.setServiceListener(listener);
                scanner = new BleDevicesScanner(bluetoothAdapter, bleScanCallback);
                scanner.setScanPeriod(SCAN_PERIOD);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                bleScanCallback = null;
            }
        };
        activity.bindService(intent, scanCallbackServiceConnection, Service.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds the connection that initializeScanner made, if it made one.
     */
    private void releaseScanner() {
        if (scanCallbackServiceConnection != null)
            activity.unbindService(scanCallbackServiceConnection);
    }

    private void initializeBluetoothAdapter() {
        // BleUtils status 1 logs that Bluetooth is missing and 2 that BLE is missing. Only other
        // values fetch the adapter.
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

    private void showData(byte[] data) {
        // Logs the data in 256-byte chunks with a final shorter chunk. For example, 600 bytes give
        // 256, 256 and 88, and a length that is an exact multiple of 256 ends with an empty chunk.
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
        return APIVersion;
    }
}
