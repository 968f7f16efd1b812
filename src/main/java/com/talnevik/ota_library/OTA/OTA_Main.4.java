package com.talnevik.ota_library.OTA;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import com.talnevik.ota_library.Ble.BleManager;
import com.talnevik.ota_library.Ble.BleService;
import com.talnevik.ota_library.Ble.BleServiceListener;
import com.talnevik.ota_library.Ble.CCallBack;
import com.talnevik.ota_library.Ble.CallBack;
import com.talnevik.ota_library.Tools.Log;
import com.talnevik.ota_library.Tools.Utils;
import java.util.Arrays;
import java.util.UUID;

public class OTA_Main implements BleServiceListener, ServiceConnection {
    public static final String TAG = OTA_Main.class.getSimpleName();

    private static boolean SupportWOnly = false; // change this to support Write Only packet transferring

    private static final UUID UUID_STANDARD_OTA = UUID.fromString("0000fdf2-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_OTA_DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
    private static UUID CHARACTERISTIC_USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");

    private static final UUID UUID_3BYTE = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_3BYTE_USER_APP_OTA = UUID.fromString("0000ffb3-0000-1000-8000-00805f9b34fb");
    /**
     * These are compared with Arrays.equals against descriptor or characteristic values, so length
     * and every byte must match.
     */
    private static final byte[] OTA_DATA = new byte[]{0x4F, 0x54, 0x41, 0x5F, 0x44, 0x41, 0x54, 0x41};
    private static final byte[] OTA_CMD = new byte[]{0x4F, 0x54, 0x41, 0x5F, 0x43, 0x4D, 0x44};
    private static final byte[] USER_APP_OTA = new byte[]{0x55, 0x53, 0x45, 0x52, 0x5F, 0x41, 0x50, 0x50, 0x5F, 0x4F, 0x54, 0x41};
    /**
     * These are static, so they are shared by every OTA_Main instance. CONNECTION_MODE 2 with a
     * paired HID link makes onServiceConnected return early.
     */
    public static int CONNECTION_MODE = -1;
    /**
     * 0 chooses the procedure automatically. check3byteUUID sets 3, and checkOTAcmd may set 1.
     */
    public static int OTAmode = 0;

    private Activity activity;
    private BleService bleService;

    private BluetoothGattService OTAService;
    private BluetoothGattCharacteristic dataChar;
    private BluetoothGattCharacteristic cmdChar;

    public static procedureStatus proStatus;

    private ErrorReportListener errorReportListener;
    private TransferringDirectionListener transferringDirectionListener;
    private ProcedureListener procedureListener;
    private ServiceConnectionListener serviceConnectionListener;
    private BleServiceListener bleServiceListener;
    private boolean extendedPacketMode;
    private int packetSize;
    private byte[] packetLengthValue;
    private boolean ServConnFlag;
    private boolean standardOtaExist;
    private boolean otaExist;
    private boolean ThreeByteExist;
    private boolean checksumSupported;
    private boolean flowSelectionSupported;
    private boolean pairedHIDModeConnected;
    private Handler hAutoUpdateProcess;
    private final BroadcastReceiver mReceiver;
    private BleManager.WriteCharacteristicListener writeCharacteristicListener;

    private Thread tFlowCheckingThread;
    private Thread checkOTAcmdThread;


    // BleServiceListener callback
    @Override
    public void onServiceDiscovered() {
        // 135 is requested so that 128-byte packets fit; the callback below sets the size actually
        // used.
        if(!bleService.getBleManager().setMTU(135, new BleManager.MTUListener() {
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                // An ATT MTU of 135 leaves 132 bytes after the 3-byte ATT header, which fits a
                // 128-byte packet (0x80). Otherwise the 23-byte default leaves 20 bytes, so
                // 16-byte packets (0x10) are used.
                if (mtu >= 135) {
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
            // setMTU returned false, so no MTU callback will come. Discovery goes on with the
            // packet size and length byte already held.
            serviceDiscoveredProcess();
        }
    }

    // Override function for ServiceConnection
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        // This returns before ServConnFlag is set, so a discovery flow already waiting in
        // serviceDiscoveredProcess keeps polling.
        if (CONNECTION_MODE == 2 && pairedHIDModeConnected)
            return;

        // The discovery flow waits on this flag only, not on initialize succeeding.
        ServConnFlag = true;

        Log.d(TAG, "Bind bleService and initialize Adapter.");
        bleService = ((BleService.LocalBinder) service).getService();
        bleService.setServiceListener(this);
        bleService.getBleManager().setWriteCharacteristicListener(writeCharacteristicListener);
        bleService.getBleManager().setActivity(activity);

        // On failure ServConnFlag is already true, so the discovery flow proceeds, yet
        // serviceConnectionListener is not notified.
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
        IntentFilter ACL_CONNECTED = new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED");
        IntentFilter ACL_DISCONNECT_REQUEST = new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
        IntentFilter ACL_DISCONNECTED = new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED");

        activity.registerReceiver(mReceiver, ACL_CONNECTED);
        activity.registerReceiver(mReceiver, ACL_DISCONNECT_REQUEST);
        activity.registerReceiver(mReceiver, ACL_DISCONNECTED);
    }

    /**
     * This marks ServiceFound and reports direction 0 before any check. It then picks the OTA
     * service and characteristics and starts the check for OTAmode.
     */
    private void serviceDiscoveredProcess() {
        Log.d(TAG, "serviceDiscoveredProcess()");

        proStatus = procedureStatus.ServiceFound;

        if (transferringDirectionListener != null)
            transferringDirectionListener.PacketTransferring(0);

        tFlowCheckingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                // This polls every 50 ms with no timeout.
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

                // This loop only sets flags; it does not clear ones left from an earlier pass.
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

                BluetoothGattCharacteristic UserAppOta = null;
                // Exactly one of the two OTA services must be present, and both at once is
                // reported as an invalid device. The 3-byte service is used only when neither
                // exists.
                if (standardOtaExist && !otaExist) {
                    OTAService = bleService.getBleManager().getSupportedGattService(UUID_STANDARD_OTA);
                    cmdChar = OTAService.getCharacteristic(UUID_OTA_CMD);
                    dataChar = OTAService.getCharacteristic(UUID_OTA_DATA);
                } else if (!standardOtaExist && otaExist) {
                    OTAService = bleService.getBleManager().getSupportedGattService(UUID_OTA);
                    cmdChar = OTAService.getCharacteristic(UUID_OTA_CMD);
                    dataChar = OTAService.getCharacteristic(UUID_OTA_DATA);
                } else if (standardOtaExist && otaExist) {
                    errorReportListener.ErrorReport(0, "Invalid device");
                    return;
                } else if (ThreeByteExist) {
                    OTAService = bleService.getBleManager().getSupportedGattService(UUID_3BYTE);
                    UserAppOta = OTAService.getCharacteristic(UUID_3BYTE_USER_APP_OTA);
                } else {
                    // With no known service the flow ends without an error report, and
                    // bleServiceListener is not notified.
                    OTAService = null;
                    return;
                }

                Log.d(TAG, "standardOtaExist: " + standardOtaExist + ", otaExist: " + otaExist + ", ThreeByteExist: " + ThreeByteExist);

                // Check OTA service
                Log.d(TAG, "OTAmode: "+OTAmode);
                // OTAmode 0 picks the procedure from the services found. 1 or 2 forces the OTA
                // path, and 3 forces the user-app path.
                if (OTAmode == 0) {
                    if ((standardOtaExist || otaExist) && !ThreeByteExist)
                        checkOTAdata(OTAService);
                    else if (!standardOtaExist && !otaExist && ThreeByteExist)
                    {
                        // The user is asked to choose, and the user-app check also starts at once.
                        procedureListener.onOTAModeChoosing();
                        check3byteUUID();
                    }
                    else if ((standardOtaExist || otaExist) && ThreeByteExist) {
                        bleService.getBleManager().readCharacteristic(UserAppOta, new CCallBack() {
                            @Override
                            public void callBack(BluetoothGattCharacteristic characteristic, int status) {
                                // A value equal to USER_APP_OTA leaves the choice to the user
                                // through onOTAModeChoosing and ProcedureChoose. Any other value
                                // goes straight to the user-app check.
                                if(Arrays.equals(characteristic.getValue(), USER_APP_OTA))
                                    procedureListener.onOTAModeChoosing();
                                else
                                    check3byteUUID();
                            }
                        });
                    }
                } else if (OTAmode == 1 || OTAmode == 2) {
                    checkOTAdata(OTAService);
                } else if (OTAmode == 3) {
                    check3byteUUID();
                }

                // This is reached only when no branch above returned. The checks started above
                // finish asynchronously, so this can fire before they complete.
                if(bleServiceListener != null)
                    bleServiceListener.onServiceDiscovered();
            }
        });

        // Handler.post runs this object's run() on the handler's looper, and the Thread is never
        // started. The wait loop below therefore occupies that looper until ServConnFlag becomes
        // true.
        hAutoUpdateProcess.post(tFlowCheckingThread);
    }


    private interface CharacteristicCheckListener {
        void checkComplete(boolean success);
    }

    /**
     * Only a match is reported through listener. A mismatch produces no callback, and a failed
     * read retries without limit.
     */
    private void checkCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] checkStringArray, final CharacteristicCheckListener listener) {
        Log.i(TAG, "checkCharacteristic(" + characteristic.getUuid() + ", " + Utils.byteArray2String(checkStringArray) + ")");

        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION);

        if (descriptor != null)
            bleService.getBleManager().readDescriptor(descriptor, new CallBack() {
                @Override
                public void callBack(BluetoothGattDescriptor descriptor, int status) {
                    if (status == 0) {
                        String tmp = "";
                        // Integer.toHexString sign-extends bytes, so a byte 0x80 is logged as
                        // FFFFFF80.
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
            errorReportListener.ErrorReport(1, "Descriptor OTA_DATA not found! please push backspace and retry to connect");
        }

        if (transferringDirectionListener != null)
            transferringDirectionListener.PacketTransferring(1);
    }



    private void writeOnlyProcedureChecking() {
        // Precedence is write-only mode first, then the checksum request, then a plain start;
        // exactly one of them runs.
        if (SupportWOnly) {
            // Disable BLE notification and response
            proStatus = procedureStatus.NotificationDisable;
            // proStatus is updated before the write is queued, so it already names this step when
            // the write completes.
            cmdChar.setValue(FlowControlCommands.Request_Notification_Disable());
            // WRITE_TYPE_DEFAULT is a write with response, so each command is acknowledged by the
            // peripheral.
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
     * This answers onOTAModeChoosing: 0 runs the OTA check and 1 the user-app check. Any other
     * value does nothing.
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
     * The UUIDs come from UuidManager. The service, the response characteristic and the write
     * characteristic must all exist with exact properties.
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
            // Errors in this method run from 3 to 7, one per failed check. Codes 0 to 2 come from
            // the OTA checks.
            errorReportListener.ErrorReport(3, "Service UUID is not found for connected device");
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
            errorReportListener.ErrorReport(4, "Response UUID is not found for connected device");
            return;
        } else {
            Log.d(TAG, "respChar: " + notifyCharacteristic.getUuid().toString());
            // The property comparison is exact, not a bit test. PROPERTY_NOTIFY is 0x10, so a
            // characteristic flagged notify plus read (0x12) is rejected with error 5.
            if (notifyCharacteristic.getProperties() != BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                errorReportListener.ErrorReport(5, "Response characteristic property is not notify");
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
            errorReportListener.ErrorReport(6, "Write code UUID is not found for connected device");
            return;
        } else {
            Log.d(TAG, "writeChar: " + writeCharacteristic.getUuid().toString());
            // This is the same exact match. Only PROPERTY_WRITE_NO_RESPONSE alone (0x04) passes;
            // write-no-response plus write (0x0C) gives error 7.
            if (writeCharacteristic.getProperties() != BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) {
                errorReportListener.ErrorReport(7, "Write code characteristic property is not write command");
                return;
            }
        }

        // if all characteristics can be found and characteristic properties are correct,
        // send results to listener
        OTAmode = 3;
        // OTAmode becomes 3 only after the service, the notify response characteristic and the
        // write characteristic have all passed.
        onRemoteDeviceInformationChecked();
    }


    /**
     * The data characteristic is accepted by its user-description descriptor (0x2901) before the
     * status check. Without the characteristic it falls to the user-app path.
     */
    private void checkOTAdata(final BluetoothGattService service) {
        Log.d(TAG, "dataChar!=null: " + (dataChar != null));
        if (dataChar != null) {
            Log.i(TAG, dataChar.getUuid().toString() + " is exist");
            if (dataChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION) != null) {
                bleService.getBleManager().readDescriptor(dataChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {
                    @Override
                    public void callBack(BluetoothGattDescriptor descriptor, int status) {
                        // Status 0 is GATT success. A failed read re-enters checkOTAdata and reads
                        // again, with no retry count.
                        if (status == 0) {
                            String tmp = "";
                            for (int i = 0; i < descriptor.getValue().length; i++)
                                tmp += Integer.toHexString(descriptor.getValue()[i]).toUpperCase() + " ";
                            Log.i(TAG, "OTA DATA Descriptor: " + tmp);

                            // The match is byte-exact, including length. A descriptor other than
                            // OTA_DATA sends the device down the user-app path instead.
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
                errorReportListener.ErrorReport(1, "Descriptor OTA_DATA not found! please push backspace and retry to connect");
            }

            // This runs as soon as the read is issued, before its callback arrives.
            if (transferringDirectionListener != null)
                transferringDirectionListener.PacketTransferring(1);
        } else
            check3byteUUID();

    }

    /**
     * The command characteristic is accepted by its user-description descriptor before indication
     * is enabled. Without it, the user-app path runs.
     */
    private void checkOTAcmd(final BluetoothGattService service) {
        Log.d(TAG, "cmdChar != null: " + (cmdChar != null));
        if (cmdChar != null) {
            Log.i(TAG, cmdChar.getUuid().toString() + " is exist");
            if (cmdChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION) != null) {
                // Without flow selection, the mode is pinned to the OTA path before the descriptor
                // is read.
                if (!flowSelectionSupported)
                    OTAmode = 1;
                bleService.getBleManager().readDescriptor(cmdChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {
                    @Override
                    public void callBack(BluetoothGattDescriptor descriptor, int status) {
                        if (status == 0) {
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

                                // Indication is enabled from a new thread, and checkErrorStatus
                                // runs only from the indication callback.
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
                errorReportListener.ErrorReport(2, "Descriptor OTA_CMD not found! please push backspace and retry to connect");
            }

            if (transferringDirectionListener != null)
                transferringDirectionListener.PacketTransferring(1);
        } else {
            check3byteUUID();
        }
    }

}
