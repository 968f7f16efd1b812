package com.talnevik.ota_library.Ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.talnevik.ota_library.OTA.OTA_Main;
import com.talnevik.ota_library.Tools.Log;
import com.talnevik.ota_library.Tools.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

/**
 * Wraps one GATT connection and receives its callbacks through the executor built in the
 * constructor. The connection and GATT state fields are static, so every instance shares them.
 */
public class BleManager implements BleExecutorListener{
    private static final String TAG = BleManager.class.getSimpleName();

    /**
     * Standard Client Characteristic Configuration Descriptor (0x2902). Writing it turns
     * notifications or indications on or off at the remote device.
     */
    private static UUID CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
    private BluetoothAdapter adapter;
    private BleGattExecutor executor;
    public static BluetoothGatt mainGatt;
    private BluetoothGatt gatt;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;


    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(int connectionState) {
        // Writes the static field, so the change is seen by every BleManager instance.
        BleManager.connectionState = connectionState;
    }

    public static int connectionState = STATE_DISCONNECTED;


    public static final int STATE_IDLE = 0;
    public static final int STATE_SERVICE_DISCOVERING = 1;

    public int getGattState() {
        return gattState;
    }

    public static int gattState = STATE_IDLE;
    private static int rediscoverServiceCounter = 1;
    public String getConnectedDeviceAddress() {
        return deviceAddress;
    }

    private String deviceAddress;
    private Activity activity;
    // callbacks interface
    private BleServiceListener serviceListener;
    private WriteCharacteristicListener writeCharacteristicListener;
    private MTUListener mtuListener;
    /**
     * There is one slot per callback kind. A second request started before the first completes
     * replaces the stored callback, so the earlier caller is never called back.
     */
    private CallBack writeDescriptorCallback,readDescriptorCallback;
    private CCallBack writeCharacteristicCallback,readCharacteristicCallback;

    public void setServiceListener(BleServiceListener serviceListener) {
        this.serviceListener = serviceListener;
    }
    public void setWriteCharacteristicListener(WriteCharacteristicListener listener) {
        writeCharacteristicListener = listener;
    }

    public BleManager(){
        executor = BleUtils.createExecutor(this);
    }

    /** Initializes a reference to the local Bluetooth adapter.
     * @return Return true if the initialization is successful.
     */
    public boolean initialize(Context context) {
        // The adapter is cached once obtained. A disabled adapter is kept but still makes this
        // return false.
        if (adapter == null) {
            adapter = BleUtils.getBluetoothAdapter(context);
        }

        if (adapter == null || !adapter.isEnabled()) {
            Log.w(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setGattNull() {
        gatt = null;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }
    public BluetoothAdapter getBluetoothAdapter(){
        return adapter;
    }

    private boolean tryingServiceDiscovering = false;

    /** Connects to the GATT server hosted on the Bluetooth LE device.
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result is reported asynchronously through the callback.
     */
    public boolean connect(Context context, final String address) { //連線
        Log.i(TAG, "Start connect()");
        if (adapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (deviceAddress != null && address.equals(deviceAddress) && gatt != null) {
            Log.d(TAG, "Trying to use an existing BluetoothGatt for connection.");
            if (gatt.connect()) {
                connectionState = STATE_CONNECTING;
                Log.d(TAG, "connectionState: STATE_CONNECTING");
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // new Handler() binds to the calling thread's Looper, so this branch must run on a
            // thread that has one.
            Handler mainHandler = new Handler();
            // Requests the LE transport and 1M PHY. autoConnect is false, so this is a direct
            // connection attempt.
            gatt = device.connectGatt(context, false, executor, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, mainHandler); //26 connect
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            gatt = device.connectGatt(context, false, executor, BluetoothDevice.TRANSPORT_LE); //23 connect
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){   //20
            // For API 20 to 22, the four-argument overload and TRANSPORT_LE are reached by
            // reflection. On any exception the trace is printed, gatt keeps its previous value,
            // and execution continues below.
            try {
                Method connectGatt = device.getClass().
                        getDeclaredMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                Field transport_le = device.getClass().getDeclaredField("TRANSPORT_LE");
                int transportLE = transport_le.getInt(null);
                gatt = (BluetoothGatt) connectGatt.invoke(device, context, false, executor, transportLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            gatt = device.connectGatt(context, false, executor); //default connect
        }

        // The state becomes CONNECTING before any callback arrives. onConnectionStateChange relies
        // on it to decide whether a disconnect should be reported.
        connectionState = STATE_CONNECTING;
        Log.i(TAG, "connectionState: STATE_CONNECTING");
        // We want to directly connect to the device, so we are setting the autoConnect parameter to false.
        deviceAddress = address;

        return true;
    }

    /** Disconnects an existing connection or cancel a pending connection. The disconnection result is reported asynchronously through the callback.
     */
    public void disconnect() {
        Log.d(TAG, "Start disconnect()");
        if (adapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Only disconnects. gatt stays set so connect() can reuse it, and close() must still be
        // called to release it.
        gatt.disconnect();
        // Don't close gatt here.
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are released properly.
     */
    public void close() {
        if (gatt == null) {
            return;
        }
        // Disconnects, closes, then nulls gatt. Every request method returns false until connect()
        // runs again. A closed gatt reports no disconnect, so the next connection may discover
        // services again from here.
        gatt.disconnect();
        gatt.close();
        gatt = null;
        tryingServiceDiscovering = false;
    }

    /**
     * Retrieves a list of supported GATT services on the connected device.
     * This should be invoked only after {@code BluetoothGatt#discoverServices()}
     * completes successfully.
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() { //可讀寫的gatt表
        // Returns null when no connection object exists, not an empty list.
        if (gatt == null) return null;
        return gatt.getServices(); //回傳可讀寫的gatt表
    }

    public BluetoothGattService getSupportedGattService(UUID uuid) { //傳出使用者自訂的gatt表
        if (gatt == null) return null;
        return gatt.getService(uuid); //回傳使用者查詢的gatt
    }

    /** Reads data from a given descriptor.
     * @param descriptor Specifies the reading destination.
     * @return Returns true if the initiation is successful.
     */

    public boolean readDescriptor(BluetoothGattDescriptor descriptor, CallBack callBack){
        Log.d(TAG, "Start readDescriptor()");

        if (adapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        this.readDescriptorCallback = callBack;
        return gatt.readDescriptor(descriptor);
    }

    /** Write data on a given descriptor.
     * @param descriptor Specifies the destination.
     * @return Returns true if the initiation is successful.
     */
    public boolean writeDescriptor(BluetoothGattDescriptor descriptor, CallBack callback){
        Log.d(TAG, "Start writeDescriptor()");
        if (adapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        this.writeDescriptorCallback = callback;
        return  gatt.writeDescriptor(descriptor);
    }

    /** Reads data from a given characteristic.
     * @param characteristic Specifies the reading destination.
     * @return Returns true if the initiation is successful.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic, CCallBack callBack) {
        Log.d(TAG, "Start readCharacteristic()");

        if (adapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        this.readCharacteristicCallback = callBack;
        return gatt.readCharacteristic(characteristic);
    }

    /** Writes back characteristic to the given characteristic.
     * @param characteristic Specifies the writing destination.
     * @return Returns true if the initiation is successful.
     */
    public boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic, CCallBack callBack) { //藍牙寫資料
        if (adapter == null || gatt == null) {
            Log.d(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        this.writeCharacteristicCallback = callBack;

        // Speed Checking
        OTA_Main.speedModeCheckingStart = true;

        return gatt.writeCharacteristic(characteristic);
    }

    /** Enables/Disables notification on a characteristic.
     * @param characteristic Characteristic to act on.
     * @param enable If true, enable notification. False otherwise.
     * @return Returns true if the initiation is successful.
     */
    public boolean notifyCharacteristic(BluetoothGattCharacteristic characteristic, boolean enable, CallBack callback) {
        Log.d(TAG, "Notification set enable(" + enable + ")");

        if (adapter == null || gatt == null) {
            Log.i(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        // setCharacteristicNotification only registers locally. The remote side changes only after
        // the CCCD write below. If the descriptor is missing, the local registration has already
        // been made and false is returned.
        gatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }

        this.writeDescriptorCallback = callback;
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    /** Enables/Disables indication on a characteristic.
     * @param characteristic Characteristic to act on.
     * @param enable If true, enable indication. False otherwise.
     * @return Returns true if the initiation is successful.
     */
    public boolean indicateCharacteristic(BluetoothGattCharacteristic characteristic, boolean enable, CallBack callback) {
        Log.d(TAG, "Indication set enable(" + enable + ")");

        if (adapter == null || gatt == null) {
            Log.i(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        // The local registration is always switched on, even when disabling.
        // DISABLE_NOTIFICATION_VALUE clears both the notification and indication bits in the
        // descriptor.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }

        this.writeDescriptorCallback = callback;
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    /** Requests a higher MTU, supported since Android 5.0.
     * @param mtu Desired MTU size.
     * @return Returns true if the initiation is successful.
     */
    public boolean setMTU(int mtu, MTUListener listener) {
        Log.i(TAG, "setMTU("+mtu+")");

        // requestMtu exists from API 21. The listener is stored even when gatt is null and false
        // is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.mtuListener = listener;
            Log.d(TAG, "gatt==null: "+(gatt == null));
            if (gatt == null) return false;

            return gatt.requestMtu(mtu); //設定手機MTU
        }

        return false;
    }

    /**
     * These three use gatt with no null check. They require a live connection object.
     */
    public boolean beginReliableWrite(){
        return gatt.beginReliableWrite();
    }
    public boolean executeReliableWrite(){
        return gatt.executeReliableWrite();
    }
    public void abortReliableWrite(){
        gatt.abortReliableWrite();
    }

    public interface MTUListener {

        /**
         * request mtu callback
         * @param gatt
         * @param mtu
         * @param status
         */
        void onMtuChanged(BluetoothGatt gatt, int mtu, int status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) { //newState控制狀態
        Log.i(TAG, "onConnectionStateChange: " + newState);
        Utils.printTalnevikStackTrace(TAG);
        if (newState == BluetoothGatt.STATE_CONNECTED) {  //if 成功連線>>else if 連線狀態
            if (gattState == STATE_SERVICE_DISCOVERING){
                Log.d(TAG, "Unreasonable connectionChanged callback.");
            }
            if (serviceListener != null)
                serviceListener.onConnected();
            connectionState = STATE_CONNECTED;
            Log.d(TAG, "connectionState: STATE_CONNECTED");

            // Discovery runs 400 ms after the connected callback, on its own thread, using the
            // gatt passed to the callback.
            Thread bleDiscoverThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(400);
                        Log.i(TAG, "Attempting to start service discovery: " + gatt.discoverServices());//Discovers services offered by a remote device as well as their characteristics and descriptors.
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Starts at most one discovery per connection. The flag is reset on disconnect or
            // close, and gattState returns to IDLE in onServicesDiscovered.
            if (!tryingServiceDiscovering){
                tryingServiceDiscovering = true;
                bleDiscoverThread.start();
                gattState = STATE_SERVICE_DISCOVERING;
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {  //if 取消>>else if 斷開狀態
            tryingServiceDiscovering = false;
            // A disconnect during discovery or while connecting is reported. A repeat disconnect
            // when already DISCONNECTED returns early, so onDisconnected is not sent twice.
            if (gattState == STATE_SERVICE_DISCOVERING || connectionState == STATE_CONNECTING){
                // Do nothing.
            }else if (connectionState == STATE_DISCONNECTED){
                Log.d(TAG, "Connection state has been disconnected.");
                return;
            }

            Log.i(TAG, "Disconnected from GATT server.");
            connectionState = STATE_DISCONNECTED;

            if (serviceListener != null)
                serviceListener.onDisconnected();

        } else {  //if 因故離線
            // Any other state closes and reconnects to the last address using the Activity as
            // context, so setActivity must have been called.
            close();
            connect(activity, deviceAddress); //重新連接
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Cleared whatever the status, so a failed discovery does not leave the state stuck in
        // SERVICE_DISCOVERING.
        gattState = STATE_IDLE;
        for (int i = 0; i < gatt.getServices().size(); i++) {
            Log.i(TAG, "service uuid: " + gatt.getServices().get(i).getUuid().toString());
            if (gatt.getServices().get(i).getUuid().equals(UUID_OTA)){

            }
        }

        // Listeners hear about discovery only on success. A failure is only logged.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (serviceListener != null)
                serviceListener.onServiceDiscovered();
        } else {
            Log.w(TAG, "onServicesDiscovered received: " + status);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.i(TAG, "onCharacteristicRead: " + characteristic.getStringValue(0));
        // A failed read is logged but reaches neither the listener nor the stored callback.
        if (status != BluetoothGatt.GATT_SUCCESS) return;

        if (writeCharacteristicListener != null)
            writeCharacteristicListener.onCharacteristicRead(gatt, characteristic, status);
        if (readCharacteristicCallback!=null)
            readCharacteristicCallback.callBack(characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String data = Utils.byteArray2String(characteristic.getValue());
        if (UUID_OTA_CMD.toString().equals(characteristic.getUuid().toString())){
            Log.i(TAG, "Flow control command: " + data);
        }

        if (UUID_OTA_DATA.toString().equals(characteristic.getUuid().toString())){

        }

        if (writeCharacteristicListener != null)
            writeCharacteristicListener.onCharacteristicWrite(characteristic); //透過interface來call另一個java function
        if (writeCharacteristicCallback!=null)
            writeCharacteristicCallback.callBack(characteristic, status); //另一種callback, ex.設定可讀寫設定

        // Speed Checking
        OTA_Main.speedModeCheckingCounter = 0;
        OTA_Main.speedModeCheckingStart = false;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (writeCharacteristicListener != null)
            writeCharacteristicListener.onCharacteristicChanged(gatt, characteristic);

        // The listener gets the raw characteristic first, then serviceListener gets the UUIDs and
        // value through broadcastUpdate.
        broadcastUpdate(characteristic);  //call below private function

    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.d(TAG, "onDescriptorRead " + status);
        if (writeCharacteristicListener != null)
            writeCharacteristicListener.onDescriptorRead(gatt, descriptor, status);

        if (readDescriptorCallback!=null)
            readDescriptorCallback.callBack(descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        String data = Utils.byteArray2String(descriptor.getValue());
        Log.i(TAG, "onDescriptorWrite " + status + " " + data);
        if (writeDescriptorCallback!=null)
            writeDescriptorCallback.callBack(descriptor, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Log.i(TAG, "Device current mtu value: " + mtu + ", status: " + status);
        if (mtuListener != null)
            mtuListener.onMtuChanged(gatt, mtu, status);
    }

    @Override
    public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
        Log.i(TAG, "Connection parameter updated, interval: " + interval +
                                ", latency: " + latency +
                                ", timeout: " + timeout +
                                ", status: " + status);
    }

    /**
     * Listeners receive the value both as the text Utils.byteArray2String renders and as the raw
     * bytes.
     */
    private void broadcastUpdate(BluetoothGattCharacteristic characteristic) {

        String uuid_service = characteristic.getService().getUuid().toString();
        String uuid_char = characteristic.getUuid().toString();
        String hexData = null;

        byte[] data = characteristic.getValue();
        hexData = Utils.byteArray2String(data);
        if (serviceListener != null)
            serviceListener.onDataAvailable(uuid_service, uuid_char, hexData, data);
    }

    /**
     * Calls the non-public refresh() by reflection. Any exception, including a null gatt or a
     * missing method, yields false.
     */
    public boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null) {
                return ((Boolean) localMethod.invoke(localBluetoothGatt, new Object[0])).booleanValue();
            }
        }
        catch (Exception localException) {
            Log.i(TAG, "An exception occured while refreshing device");
        }
        return false;
    }

    public interface WriteCharacteristicListener {
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicWrite(BluetoothGattCharacteristic characteristic);

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    }
}
