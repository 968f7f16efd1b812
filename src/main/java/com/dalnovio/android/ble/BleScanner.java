/*
 * Singleton that runs a low-latency BLE scan, turns named results into BleDevice objects keyed by
 * MAC address and hands the whole map to a ScanListener after each result. In normal mode a
 * device's type comes from its name prefix, and a known device only gets a fresh ScanResult and
 * time. In single-target mode, set by the three-argument startBleScan, only the given MAC is
 * accepted, the scan stops when it is first seen, and the caller's deviceType chooses the handle.
 * devices is cleared by each startBleScan and by destory, which also disconnects every device.
 */
package com.dalnovio.android.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dalnovio.android.utils.DateUtils;
import com.dalnovio.android.utils.LogUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * bluetooth mobile device scan center
 *
 */
public class BleScanner {
	public interface ScanListener {
		public void scanResult(Map<String, BleDevice> devices);
		public void scanFail(int errCode);
	}

	private static final String TAG = "BleScanner";
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * The listener receives this live map, not a snapshot, so later results change what it holds.
	 */
	private Map<String, BleDevice> devices = new ConcurrentHashMap<>();
	/**
	 * Set to true by a result only while a listener is registered, and to false on stop or
	 * failure; starting a scan does not set it.
	 */
	private boolean isScan = false;
	private String justConnThisDeviceMac ; //只去连接这个设备，其它设备无论扫描到什么都不要去连接了

	private int deviceType ;

	ScanListener scanListener;

	private ScanCallback mScanCallback = new ScanCallback() {

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			if (scanListener == null) {
				isScan = false;
			} else {
				isScan = true;
			}
			String name = result.getDevice().getName();
			String key = result.getDevice().getAddress();
			// Results without a name are dropped, and the listener is not called for them.
			if (name != null) {
				if(justConnThisDeviceMac!=null){
					if(justConnThisDeviceMac.equals(key)){
						//检索到了要连接的这个设备，停止扫描
						stopBleScan();
						BleDevice  bd = null;
						switch (deviceType){
							case BleDevice.DEVICE_TYPE_BRA:
								bd = new BleDevice(context, result, new QBraDeviceHandle(key),DateUtils.getCurrentTimeMillis());
								break;
							case BleDevice.DEVICE_TYPE_ELC:
								bd = new BleDevice(context, result, new ELCDeviceHandle(key),DateUtils.getCurrentTimeMillis());
								break;
							case BleDevice.DEVICE_TYPE_SHAKE:
								bd = new BleDevice(context, result, new ShakeDeviceHandle(key),DateUtils.getCurrentTimeMillis());
								break;
							case BleDevice.DEVICE_TYPE_QMETER:
								bd = new BleDevice(context, result, new QMeterDeviceHandle(key),DateUtils.getCurrentTimeMillis());
								break;
						}
						// The map was cleared when this scan started, so the first sighting stores
						// a new device; a result delivered before the stop takes effect only
						// rebinds the scan result.
						if(devices.size()==0){
							devices.put(key,bd);
						}else{
							BleDevice temp = devices.get(key);
							temp.bindSR = result;
						}
					}
				}else{
									// 按设备名前缀区分设备类型
									if (!devices.containsKey(key)) {
										// Names matching none of the four prefixes are not stored,
										// but the listener is still called.
										if (name.startsWith("QBra")) {
											BleDevice bd = new BleDevice(context, result, new QBraDeviceHandle(key), DateUtils.getCurrentTimeMillis());
											devices.put(key, bd);
										} else if (name.startsWith("QEMS")) {
											BleDevice bd = new BleDevice(context, result, new ELCDeviceHandle(key), DateUtils.getCurrentTimeMillis());
											devices.put(key, bd);
										} else if (name.startsWith("QMASS")) {
											BleDevice bd = new BleDevice(context, result, new ShakeDeviceHandle(key), DateUtils.getCurrentTimeMillis());
											devices.put(key, bd);
										} else if (name.startsWith("QMeter")) {
											BleDevice bd = new BleDevice(context, result, new QMeterDeviceHandle(key), DateUtils.getCurrentTimeMillis());
											devices.put(key, bd);
										}
									} else {
										// A known device keeps its BleDevice and connection. The
										// scan result and the time it was last heard are replaced.
										BleDevice temp = devices.get(key);
										temp.bindSR = result;
										temp.scanTime = DateUtils.getCurrentTimeMillis();
									}
				}

				if (scanListener != null) {
					scanListener.scanResult(devices);
				} else {
					LogUtil.e("onScanResult", "scanListener为空");
				}
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			// Batch results are only logged and never reach devices.
			for (ScanResult sr : results) {
				Log.e("onBatchScanResults", "sr : " + sr.toString());
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			Log.e("onScanFailed", "err code : " + errorCode);
			isScan = false;
			if (scanListener != null) {
				scanListener.scanFail(errorCode);
			}
		}

	};

	Handler handler;
	
	Context context ;

	public void setScanListener(ScanListener scanListener) {
		this.scanListener = scanListener;
	}

	public void setJustConnThisDeviceMac(String justConnThisDeviceMac) {
		this.justConnThisDeviceMac = justConnThisDeviceMac;
	}

	protected BleScanner(Context context) {
		this.context = context;
		getAdapter(context);
		handler = new Handler(context.getMainLooper());
	}

	private static BleScanner bleScanner;

	/**
	 * Not synchronized; the first caller's context is kept and used for every later BleDevice.
	 */
	public static BleScanner getInstance(Context context) {
		if (bleScanner == null) {
			bleScanner = new BleScanner(context);
		}
		return bleScanner;
	}

	/**
	 * 销毁
	 */
	public void destory() {
		// deviceType 0 matches no case, and a null MAC puts the scanner back in name-prefix mode.
		stopBleScan();
		for (BleDevice bd : devices.values()) {
			bd.disConn();
		}
		devices.clear();
		justConnThisDeviceMac = null;
		deviceType = 0;
	}



	private BluetoothAdapter getAdapter(Context mContext) {
		// 获取手机本地的蓝牙适配器
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return mBluetoothAdapter;
	}

	public boolean isBLEEnable() {
		return mBluetoothAdapter.isEnabled();
	}
	
	public void openBle(){
		if (mBluetoothAdapter!=null){
			// Returns immediately; startBleScan keeps logging and skipping until the adapter
			// reports that it is enabled.
			mBluetoothAdapter.enable();
		}
	}

	public void startBleScan() {
		// Cleared before the enabled check, so even a refused start forgets all devices; the MAC
		// and type from an earlier targeted scan are kept.
		devices.clear();
		if (mBluetoothAdapter.isEnabled()) {
			// Stopping first keeps mScanCallback from being registered twice.
			stopBleScan();
			ScanSettings settings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
			// A null filter list means every advertisement reaches mScanCallback.
			mBluetoothAdapter.getBluetoothLeScanner().startScan(null, settings,
					mScanCallback);
		} else {
			LogUtil.e(TAG, "没有打开蓝牙");
		}
	}

	/**
	 * 扫描只连接一个设备时的方法 否则用上面的
	 */
	public void startBleScan(String justConnThisDeviceMac,int deviceType,ScanListener scanListener) {
		devices.clear();
		if (mBluetoothAdapter.isEnabled()) {
			stopBleScan();
			// The target, type and listener are stored only when Bluetooth is on; otherwise the
			// previous ones stay.
			this.justConnThisDeviceMac = justConnThisDeviceMac;
			this.deviceType = deviceType ;
			this.scanListener = scanListener;
			ScanSettings settings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
			mBluetoothAdapter.getBluetoothLeScanner().startScan(null, settings,
					mScanCallback);
		} else {
			LogUtil.e(TAG, "没有打开蓝牙");
		}

	}

	public void stopBleScan() {
		// 扫描器可能为空
		if (this.mBluetoothAdapter.getBluetoothLeScanner() == null)
			return;
		mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
		isScan = false;
	}

	public boolean isScan() {
		return isScan;
	}

}
