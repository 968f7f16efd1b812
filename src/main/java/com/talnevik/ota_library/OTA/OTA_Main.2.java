package com.talnevik.ota_library.OTA;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;

import com.talnevik.ota_library.Ble.BleActionsReceiver;
import com.talnevik.ota_library.Ble.BleDevicesScanner;
import com.talnevik.ota_library.Ble.BleManager;
import com.talnevik.ota_library.Ble.BleService;
import com.talnevik.ota_library.Ble.BleServiceListener;
import com.talnevik.ota_library.Ble.CCallBack;
import com.talnevik.ota_library.Ble.CallBack;
import com.talnevik.ota_library.Tools.Log;
import com.talnevik.ota_library.Tools.Utils;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OTA_Main implements BleServiceListener, ServiceConnection
{
  public static final String TAG = OTA_Main.class.getSimpleName();
  public static procedureStatus proStatus;
  public static SharedPreferences sharedPref;
  private Activity activity;
  private ErrorReportListener errorReportListener;
  private TransferringDirectionListener transferringDirectionListener;
  private BluetoothAdapter bluetoothAdapter;
  private BleDevicesScanner scanner;
  private BleService bleService;
  public static SharedPreferences.Editor editor;
  private BluetoothGattCharacteristic cmdChar;
  private File file;
  private File file2;
  //Handler for 1 second timer & Counting
  private Handler oneSecondTimerHandler;
  private boolean errorAndInterruptFlag = false;

  private boolean checksumSupported = false;

  //Initial of procedure flow selection
  private boolean flowSelectionSupported = false;
  private boolean startWithoutDisconnectSupported = false;
  private boolean enableFlowSelection = false;

  /**
   * -1 means no connection mode has been set yet. It is static, so every instance shares it.
   */
  public static int CONNECTION_MODE = -1;
  private boolean pairedHIDModeConnected = false;

  /**
   * OTAstatus starts as STATUS_0. Only a content match with STATUS_2 makes a mode-2 start use the
   * second file.
   */
  private static final byte[] STATUS_0 = new byte[] {0x01,0x00};
  private static final byte[] STATUS_2 = new byte[] {0x02,0x01};

  private static boolean SupportWOnly =false;
  public static int OTAmode =0;

  public static boolean speedModeCheckingStart = false;
  public static int speedModeCheckingCounter = 0;
  public static int speedModeCheckingThreshold = 30;
  /**
   * This is the 16-bit UUID 0xFA10 placed in the Bluetooth base UUID. Writes to this
   * characteristic are reported as direction 2 when SupportWOnly is set.
   */
  public static final UUID UUID_OTA_DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");

  private static final int SPEED_MODE_FAST_UPDATE = 1;

  // **************************** TOOLS **********************************
  private Handler hAutoUpdateProcess = new Handler();

  private Thread tRequestOTALoop = new Thread(new Runnable() {
    @Override
    public void run() {
      // This writes the OTA loop request with response. The write result is ignored, and nothing
      // is sent once onDestroyed is set.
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
  private Handler superHandler = new Handler();
  private Thread tResetConnInterval = new Thread(new Runnable() {
    @Override
    public void run() {
      // This writes the link reset request with response. The write result is ignored, and nothing
      // is sent once onDestroyed is set.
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
  private final String APIVersion = "3.22.0";

  private Thread oneSecondTimerThread = new Thread(new Runnable() {
    @Override
    public void run() {

      if(speedModeCheckingStart)
      {

        // The counter starts at 0 and grows by one per tick. With threshold 30 this test first
        // passes when the counter is 31, about 31 seconds after speedModeCheckingStart becomes
        // true.
        if(speedModeCheckingCounter > speedModeCheckingThreshold)
        {
          speedModeCheckingStart = false;
          speedModeCheckingCounter = 0;
          Log.d(TAG,"[4]speedModeCheckingStart = " +speedModeCheckingStart);

          // The default of 1 equals SPEED_MODE_FAST_UPDATE, so a missing preference is treated as
          // fast update and error 13 is reported.
          int CHECK_SPEED_MODE = sharedPref.getInt(speed_mode,1); //Default 1
          Log.d(TAG,"CHECK_SPEED_MODE: "+CHECK_SPEED_MODE);
          Log.i(TAG,"(CHECK_SPEED_MODE==SPEED_MODE_FAST_UPDATE):"+(CHECK_SPEED_MODE==SPEED_MODE_FAST_UPDATE));

          if(CHECK_SPEED_MODE == SPEED_MODE_FAST_UPDATE) {

            Log.i(TAG, "errorReportListener!=null: " + (errorReportListener != null));

            errorReportListener.ErrorReport(13, "Master does not support FAST UPDATE");
          }
        }
        // This also runs right after the reset above, so the counter ends that tick at 1. The next
        // tick takes the else branch and clears it to 0.
        Log.d(TAG,"Counting speedModeCheckingCounter: "+speedModeCheckingCounter+"/"+speedModeCheckingThreshold);
        speedModeCheckingCounter ++;
      }
      else
      {
        speedModeCheckingCounter = 0;
      }

    // Re-posting itself every 1000 ms makes this a repeating one-second tick. It runs until
    // StopUpdateProcedure removes the handler's callbacks and sets the handler to null.
    oneSecondTimerHandler.postDelayed(oneSecondTimerThread, 1000);
    }
  });

  /**
   * 11000 ms is 11 seconds.
   */
  private long fstConnRetryCountdownTime = 11000;

  private BroadcastReceiver bleActionsReceiver = new BleActionsReceiver(this);

  private byte[] currentAddress;
  private String CodeType;

  private byte[] filedata;
  private byte[] filedata2;
  private boolean DECRYPTION_MODE = false;
  private byte[] currentDecryptionKey;
  private Map<Integer,String> procedureFlow = new HashMap<Integer,String>();
  private List<String> procedureFlowString = new ArrayList<>();
  private int procedureFlowStartNum = 1;

  private long preserveDataRequestStartTime = 0;
  /**
   * The interval is in milliseconds.
   */
  private long preserveDataResponseInterval = 200;
  private Handler requestPreserveDataTimeCounterHandler = new Handler();
  private String preserveDataContent = "";
  private String preserveDataErrorMessage = "";

  // Packet size settings
  private boolean extendedPacketMode = false;
  /**
   * packetLengthValue holds the same 16 as a single byte, so the two must change together.
   */
  private int packetSize = 16;
  private byte[] packetLengthValue = new byte[] {16};
  private final int MTUValue = 135;
  private boolean ServConnFlag = false;
  private boolean hasStatus = false;
  private boolean UpdatingProcedureStarted = false;
  private int ThreeByteUpdateDone = 0;

  private boolean standardOtaExist = false;
  private boolean otaExist = false;
  private boolean ThreeByteExist = false;
  private boolean Support4W1N = false;

  private boolean preserveDataCmdSupport = false;
  private boolean requestedPreserveDataInformation = false;
  private boolean requestedPreserveData = false;

  /*
   * Check characteristic have been read or not
   */
  private final int CHARACTERISTIC_CHECK_ORDER_DATA = 0;
  private final int CHARACTERISTIC_CHECK_ORDER_CMD = 1;
  private final int CHARACTERISTIC_CHECK_ORDER_STATUS = 2;
  private final int CHARACTERISTIC_CHECK_ORDER_DATA_ERROR_STATUS = 3;
  private final int CHARACTERISTIC_CHECK_ORDER_PRESERVE_DATA_CMD = 4;

  private boolean dataCharHasChecked = false;
  private boolean cmdCharHasChecked = false;
  private boolean statusCharHasChecked = false;
  private boolean dataErrorStatusCharHasChecked = false;
  private boolean preserveDataCmdCharHasChecked = false;

  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

      if(BluetoothDevice.ACTION_FOUND.equals(action)){
        Log.d(TAG,"Device found");
      }

      else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
        // The mode is set to 2 only if it is still unset (-1), so an earlier mode is kept. The
        // paired flag follows the ACL link either way.
        if(CONNECTION_MODE == -1)
          CONNECTION_MODE = 2;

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
        // The direction codes are: 0 for data coming in (change, read, descriptor read), 1 for a
        // write, and 2 for a write to the data characteristic when SupportWOnly is set.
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

  /*
   * Data Control
   */
  private int firstSendingCounter = 0;
  private final int highSpeedSendTimes = 4;

  private int progressCurrent = 0;
  private int progressMax = 0;
  private int sendDataCount = 0;

  private byte[] OTAstatus =STATUS_0;

  private boolean onDestroyed = false;

  /*Constant String*/
  private String dialog_error_no_ble = "Bluetooth Low Energy technology is not supported on your device.";
  private String dialog_error_no_bluetooth = "Bluetooth is not supported on your device.";


  private String notification_title = "OTA Updating";
  private String bt_reset_notifying_title= "Bluetooth resetting request.";
  private String bt_reset_notifying = "Please go back to application.";
  private boolean FILE1_OK = true;
  private boolean FILE2_OK = true;
  private boolean FILE1_HEADER_OK = true;
  private boolean FILE2_HEADER_OK = true;



  /**
   * 3-bytes OTA Mode
   */
  private BluetoothGattCharacteristic writeCodeChar;

  private int threeByteBinSize = 2;

  /*********************************************************************
   * Keys for SharedPreference storing
   *********************************************************************/
  private String updating_result =                                            "ota_library_Setting_Result";
  private String ota_function_enabled =                                       "ota_library_OTA_function_enabled";
  private String in_ota_loop =                                                "ota_library_OTA_Loop";
  private String speed_mode =                                                 "ota_library_Speed_Mode";
  /**
   * This key stores the decryption key as a hex string. Its absence means decryption mode is off.
   */
  private String decryption_key =                                             "ota_library_e";


  private int OTA_STATUS_INT = 0;

  private int File_Check_Result = 0;

  public OTA_Main(Activity activity){
    Log.d(TAG, "OTA_Main()");
    this.activity = activity;
    // getPreferences is scoped to this activity. The static sharedPref and editor are replaced by
    // every new instance.
    sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
    editor = sharedPref.edit();
    editor.apply();

    // "none" marks that no key is stored. Any other stored string is read as hex and turns on
    // decryption mode.
    String key = sharedPref.getString(decryption_key,"none");

    if(!("none".equals(key)))
    {
      DECRYPTION_MODE = true;


      currentDecryptionKey = Utils.hexStringToByteArray(key);
    }


    initializeListeners();
    initializeBluetoothAdapter();

    if(oneSecondTimerHandler !=null)
    {
      oneSecondTimerHandler.removeCallbacksAndMessages(null);
      oneSecondTimerHandler = null;
    }

    // The handler uses the constructing thread's looper, and the first tick runs as soon as that
    // looper gets to it.
    oneSecondTimerHandler = new Handler();
    oneSecondTimerHandler.post(oneSecondTimerThread);

    procedureFlowString.add("CHKPT1_FISRT_CONNECTED");;
  }


  /**
   * Bind Connection to the Ble Service
   */
  public void bindBleService() {
    Log.d(TAG, "bindBleService()");
    activity.registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());

    Intent bleServiceIntent = new Intent(activity, BleService.class);
    activity.bindService(bleServiceIntent, this, Context.BIND_AUTO_CREATE);
  }

  public void unBindBleService() {
    Log.d(TAG, "unBindBleService()");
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

    // A second file is required only in mode 2.
    if(file ==null || (file2 ==null && OTAmode==2))
    {
      //Please select a file!!
      errorReportListener.ErrorReport(12,"Please select a file");
      return false;
    }


    // Only modes 1, 2 and 3 with read file data are accepted. Mode 2 also needs the second file's
    // data, and any other case returns false without starting.
    if((file!=null && filedata !=null) && (OTAmode == 1 || OTAmode==3 || (OTAmode == 2 && filedata2 !=null && filedata !=null )))
    {
      if(OTAmode == 3)
      {
        Log.d(TAG,"Device is 3bytes or 7bytes");
        Uuid request_uuid = new UuidManager(activity).get();

        final BluetoothGattService updateCodeService = bleService.getBleManager()
            .getSupportedGattService(request_uuid.getUUID_UPDATE_CODE_SERVICE());

        writeCodeChar = updateCodeService.getCharacteristic(request_uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC());

        // CodeType must be set before a mode-3 start. "00000000"/"00000001" select the 3-byte
        // request and "00000100"/"00000101" the 7-byte one.
        if(CodeType.equals("00000000") || CodeType.equals("00000001"))
        {
          writeCodeChar.setValue(FlowControlCommands.Update_Code_Start_Request_Command_3Bytes());
        }
        else if(CodeType.equals("00000100") || CodeType.equals("00000101"))
        {
          // The 7-byte start request takes bytes 0 to 3 of the first file, so filedata must hold
          // at least 4 bytes here.
          writeCodeChar.setValue(FlowControlCommands.Update_Code_Start_Request_Command_7Bytes(filedata[0],new byte[]{filedata[1] , filedata[2]},filedata[3]));
        }

        writeCodeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        BluetoothGattCharacteristic indicationChar = updateCodeService
            .getCharacteristic(request_uuid.getUUID_RESP_INDICATION_CHARACTERISTIC());
        // The start request is written only from the descriptor callback. This way the response
        // indication is already enabled before the device is asked to start.
        bleService.getBleManager().notifyCharacteristic(indicationChar, true, new CallBack() {
          @Override
          public void callBack(BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
            proStatus = procedureStatus.DataTransferring;
            bleService.getBleManager().writeCharacteristic(writeCodeChar, new CCallBack() {
              @Override
              public void callBack(BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {}
            });
          }
        });
      }
      else {
        if (OTAmode == 2) {
          // Arrays.equals compares contents. In mode 2, a status equal to STATUS_2 selects the
          // second file, and any other status selects the first.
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
        // proStatus names the current step of the procedure. It moves to CusVerChk before the
        // customer version request is sent.
        proStatus = procedureStatus.CusVerChk;
        createThreadToWriteCharacteristic(cmdChar, new CCallBack() {
          @Override
          public void callBack(BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {

          }
        });
        // Each mode 1 or 2 start begins from a fresh 3-byte address of zeros.
        currentAddress = new byte[3];
      }
      // This is set for all accepted modes, mode 3 included.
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
    // An abort alert is sent only while a transfer is partly done, with progress strictly between
    // 0 and the maximum, and the link is connected.
    if(progressCurrent>0 && progressCurrent<progressMax)
    {
      if(bleService != null)
      {
        Log.d(TAG, "Update is aborted!");

        if(bleService.getBleManager().getConnectionState() == 2) // 2 means connected
          vSendAbortAlert();

      }
    }

    if(oneSecondTimerHandler !=null) {
      oneSecondTimerHandler.removeCallbacksAndMessages(null);
      oneSecondTimerHandler = null;
    }
    speedModeCheckingStart = false;
    speedModeCheckingCounter = 0;

    // From now on, the loop request and link reset tasks skip their writes.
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
    if(scanner.getScanningState()) return true;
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

    // Mode 3 reports its own completion flag. Other modes return the stored result, which is 0 if
    // none was ever stored.
    if(OTAmode == 3)
      return ThreeByteUpdateDone;

    return sharedPref.getInt(updating_result,0);
  }

  /*********************************************************************
   * IMPORT THE File
   *********************************************************************/
  public void importFile(File str, int File_number) {
    Log.d(TAG,"File_number: " +File_number);
    // File numbers other than 1 and 2 are ignored.
    if (File_number ==1) {
      file= str;

      filedata = read(file);
      checkFile(file,filedata,1);
    }
    else if (File_number ==2) {
      file2 = str;
      Log.d(TAG,"file2: "+file2.getAbsolutePath());
      filedata2 = read(file2);
      checkFile(file2, filedata2, 2);
    }
  }

  public int isTheImportedFileValid() {
    return File_Check_Result;
  }



  public BleManager getBleManager() {
    return bleService.getBleManager();
  }

  public String getProcedureStatus() {
    // proStatus is static and starts as null. Switching on a null enum throws
    // NullPointerException, so a step must have set it before this is called.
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

}
