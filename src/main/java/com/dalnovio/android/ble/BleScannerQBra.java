/*
 * Runs one shared Bluetooth LE scan that keeps only devices whose advertised name starts with
 * "QBra" and whose MAC address is in a target list set by the caller, wrapping each in a BleDevice
 * with a QBraDeviceHandle. Target MACs must be given before or together with startBleScan, because
 * results are dropped while the list is empty. Matched devices are stored by MAC in one shared
 * map, and every registered ScanListener gets that live map on each start call and each QBra
 * result that passes the name and target checks. destory stops the scan, disconnects and forgets
 * all devices and clears the targets.
 */
package com.dalnovio.android.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import com.dalnovio.android.utils.DateUtils;
import com.dalnovio.android.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BleScannerQBra {

    private static final String TAG ="" ;
    private static BleScannerQBra bleScanner;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Stops a second platform scan from starting with the same callback; set true by each start
     * call while Bluetooth is on and false by stopBleScan.
     */
    private boolean isScanning=false;
    private List<ScanListener> scanListeners=new ArrayList<> ();
    /**
     * Keyed by MAC address and read and written from both the scan callback and caller methods,
     * hence a concurrent map. Listeners get this same instance, so they see later additions and
     * the clear in allDeviceDisconn.
     */
    private Map<String,BleDevice> devices=new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so the loops in the scan callback never hit a concurrent modification while
     * the target methods change the list.
     */
    private List<String> justConnThisDeviceMacList=new CopyOnWriteArrayList<>();

    private Context context;

    protected BleScannerQBra(Context context){
        this.context=context;
        getAdapter (context);
    }

    public void addScanListener(ScanListener scanListener){
        if(scanListener==null) return;
        if(!scanListeners.contains (scanListener))
        {
            this.scanListeners.add (scanListener);
        }
    }
    public void removeScanListener(ScanListener scanListener){

        if(scanListener==null) return;
        if(scanListeners.contains (scanListener))
        {
            this.scanListeners.remove (scanListener);
        }
    }


    /**
     *
     * 监听标记锁定mac地址的设备，这样别的设备的数据就不会
     * @param macStrings
     */
    public void addTargetMac(List<String> macStrings){
        // A null list leaves the targets unchanged, and duplicates are skipped, so passing the
        // same MAC twice keeps one entry.
        if(macStrings==null) return;
        for(String mac:macStrings)
        {
            if(!this.justConnThisDeviceMacList.contains (mac)) this.justConnThisDeviceMacList.add (mac);
        }
    }

    /**
     * 添加目标mac之前，清空旧的mac
     * @param macStrings
     */
    public void addTargetMacAfterClear(List<String> macStrings){
        if(macStrings==null) return;
        // The clear runs only after the null check, so a null list keeps the old targets instead
        // of emptying them.
        this.justConnThisDeviceMacList.clear ();
        for(String mac:macStrings)
        {
            if(!this.justConnThisDeviceMacList.contains (mac)) this.justConnThisDeviceMacList.add (mac);
        }
    }
    public void removeTargetMac(){
        this.justConnThisDeviceMacList.clear ();
        // With no targets every result would be discarded anyway, so the scan is stopped as well.
        this.stopBleScan ();
    }
    /**
     * Creates the single instance lazily under the class lock. The context from the first call is
     * kept and later contexts are ignored.
     */
    public static synchronized BleScannerQBra getInstance(Context context){
        if(bleScanner==null) bleScanner=new BleScannerQBra (context);
        return bleScanner;
    }

    public void allDeviceDisconn(){
        for(BleDevice bleDevice:devices.values ())
        {
            bleDevice.disConn ();
        }
        // Cleared after disconnecting, so a later match builds a new BleDevice instead of updating
        // a disconnected one.
        devices.clear ();
    }

    public void destory(){
        // Stopping first keeps new scan results from putting devices back into the map while it is
        // being emptied.
        stopBleScan ();
        allDeviceDisconn ();
        this.justConnThisDeviceMacList.clear ();
    }


    //获取蓝牙适配器
    private BluetoothAdapter getAdapter(Context context){

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter;
    }

    public boolean isBLEEnable(){
        return mBluetoothAdapter.isEnabled ();
    }

    public void startBleScan(ScanListener scanListener){
        startBleScan (scanListener,null,0);
    }
    public void startBleScanQBra(){
        startBleScan (null,null,BleDevice.DEVICE_TYPE_BRA);
    }
    /**
     * @param scanListener 如果不需要监听回调，这里可以传null
     */
    public void startBleScan(ScanListener scanListener, List<String> macStrings, int productType){

        // When Bluetooth is off, the MACs and listener passed here are dropped, not stored for
        // later.
        if(mBluetoothAdapter.isEnabled ()) {
            if (macStrings != null) {
                this.addTargetMac (macStrings);
            }
            if (scanListener != null) this.addScanListener (scanListener);

            List<ScanFilter> filters = new ArrayList<> ();
            // Platform-side filter on the same service prefix the device handles report, so only
            // advertisers of that service are delivered.
            filters.add (new ScanFilter.Builder ().setServiceUuid (ParcelUuid.fromString ("0000fff0-0000-1000-8000-00805f9b34fb")).build ());
            ScanSettings settings=new ScanSettings.Builder ().build ();
            // A repeat call while scanning still merges the MACs and listener above and pushes the
            // current map, but does not restart the platform scan.
            if(!isScanning) {
                LogUtil.i(TAG, "ready to do scan ble");
                mBluetoothAdapter.getBluetoothLeScanner ().startScan (filters, settings, mScanCallback);
            }
            isScanning=true;
            // Fires at once, so a newly added listener gets the devices already found without
            // waiting for the next advertisement.
            actionCallback ();
        }else{
            LogUtil.e(TAG,"没有打开蓝牙");
        }
    }
    //停止 蓝牙Scan
    public void stopBleScan(){
        // Android gives no LE scanner while Bluetooth is off, so there is nothing to stop in that
        // case.
        if(mBluetoothAdapter.getBluetoothLeScanner ()==null) return;
            mBluetoothAdapter.getBluetoothLeScanner ().stopScan (mScanCallback);
        isScanning=false;
    }


    private ScanCallback mScanCallback =new ScanCallback (){
        @Override
        public void onScanResult(int callbackType, final ScanResult bindSR) {
            String name = bindSR.getDevice().getName();
            final String address=bindSR.getDevice ().getAddress();
            // The checks run in order: name present, "QBra" prefix, non-empty target list, then
            // MAC match. Each of the first three returns before listeners are told.
            if (name == null || name.isEmpty ()) return;
            if (!name.startsWith("QBra")) return;
            if(justConnThisDeviceMacList.size ()<=0) return;//没有设置过mac 就放弃
            boolean findIt=false;
            for(String mac:justConnThisDeviceMacList)
            {
            }

            if(justConnThisDeviceMacList.size ()>0)
            {
                for(String mac:justConnThisDeviceMacList)
                {
                    if(mac.equals (address)) findIt=true;
                }
            }
            // For example, with targets A and B, a QBra result from B sets findIt and stores B. A
            // result from C skips storage but still notifies listeners below.
            if(findIt)
            {
                // Built for every match but stored only on first sighting. For a known MAC only
                // the new ScanResult replaces the old one, so the existing BleDevice and its
                // connection are kept.
                BleDevice bleDevice = new BleDevice(context, bindSR,new QBraDeviceHandle(address),
                        DateUtils.getCurrentTimeMillis());
                if(devices.containsKey (address))
                {
                    devices.get (address).bindSR=bindSR;
                }else{
                    devices.put (address,bleDevice);
                }
            }
            actionCallback ();

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("onScanFailed", "err code : " + errorCode);
        }
    };
    /**
     * Calls listeners on whichever thread called this method, the caller of startBleScan or the
     * scan callback.
     */
    private void actionCallback(){
        if(scanListeners.size ()>0)
        {
            for(ScanListener scanListener:scanListeners)
            {
                scanListener.scanResult (devices );
            }
        }
    }
    public interface ScanListener{
        void scanResult(Map<String,BleDevice> devices);
    }

    /**
     * Returns the live map, so changes made through it affect what the scanner and listeners see.
     */
    public Map<String, BleDevice> getDevices() {
        return devices;
    }
}
