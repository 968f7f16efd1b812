/*
 * Wraps one scanned BLE peripheral and drives its GATT connection on behalf of a device-specific
 * BaseBleHandle. conn() opens a client with bgc as the callback and starts a 15 s timeout. On
 * STATE_CONNECTED the callback starts service discovery. onServicesDiscovered then picks the write
 * and notify characteristics whose UUIDs start with the handle's prefixes. read() enables
 * notifications, gives the handle a BleSender and marks the device really connected. State changes
 * reach the handle through onConnStateChange and notify payloads through handleNotify on the main
 * thread, while realConnState, mBluetoothGatt and tasks are shared between GATT callbacks, posted
 * runnables and the synchronized conn()/disConn().
 */
package com.dalnovio.android.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.UIUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

public class BleDevice {
	private static final String TAG = "BleDevice";
	/**
	 * Values a caller passes as deviceType to BleScanner.startBleScan; 1 to 4 select the bra, ELC,
	 * shake and QMeter handles for a targeted device.
	 */
	public static final int DEVICE_TYPE_BRA = 1;
	public static final int DEVICE_TYPE_ELC = 2;
	public static final int DEVICE_TYPE_SHAKE = 3;
	public static final int DEVICE_TYPE_QMETER = 4;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Current GATT client: null before the first conn() and again after disConn()'s delayed close.
	 * GATT callbacks and posted runnables read it as well as the thread that sets it.
	 */
	public volatile BluetoothGatt mBluetoothGatt;
	public ScanResult bindSR;// 必须  绑定当前设备与对应的扫描结果 里面包含了 BluetoothDevice对象
	public BaseBleHandle bleHandle;
	/**
	 * write and notify are assigned in onServicesDiscovered and keep their values until a later
	 * discovery replaces them; getSender copies the current references into a BleSender.
	 */
	BluetoothGattCharacteristic write, notify, read;
	/**
	 * Time from DateUtils.getCurrentTimeMillis when the device was created, updated by BleScanner
	 * each time the device is heard again.
	 */
	public long scanTime;
	/**
	 * Set by conn() from the bound device and sent with every onConnStateChange; null until the
	 * first conn().
	 */
	String macAddress;
	// 真正连接状态 -1 表示 notify 设置成功，已真正连接
	public static interface MyBluetoothProfile extends BluetoothProfile {
		// 已真正连接（notify 设置成功）
		public static final int STATE_REAL_CONNECTED = -1;
		// 未知状态
		public static final int STATE_UNKNOW = -2;
	}

	/**
	 * Holds the last newState from onConnectionStateChange, or STATE_REAL_CONNECTED once read()
	 * succeeds; only while it is still STATE_UNKNOW does getConnectState ask BluetoothManager.
	 */
	private int realConnState = MyBluetoothProfile.STATE_UNKNOW;
	

	private Context context;
	Handler handler;

	public BleDevice(Context context, ScanResult bindSR,
			BaseBleHandle bleHandle, long scanTime) {
		super();
		this.context = context;
		getAdapter(context);
		// Main-looper handler that runs queued tasks 1.5 s after a notification.
		this.handler = new Handler(context.getMainLooper());
		this.bindSR = bindSR;
		this.bleHandle = bleHandle;
		this.scanTime = scanTime;
	}

	/**
	 * Only ever incremented, so the limit of three discovery retries counts across every
	 * connection this object makes.
	 */
	int reConnService = 0;

	/**
	 * Posted 300 ms after discoverServices returns false; the first three runs retry discovery,
	 * and any later run reports STATE_DISCONNECTED to the handle instead.
	 */
	Runnable connService = new Runnable() {
		@Override
		public void run() {
			if (reConnService < 3) {
				reConnService++;
				if (mBluetoothGatt != null) {
					mBluetoothGatt.discoverServices();
				}
			} else {
				if (bleHandle != null) {
					bleHandle.onConnStateChange(BluetoothProfile.STATE_DISCONNECTED, macAddress);
				}
			}
		}
	};

	private BluetoothGattCallback bgc = new BluetoothGattCallback() {
		// 连接状态改变 status代表是否成功
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			Log.e(TAG, "连接状态吗=" + status + " / "
					+ gatt.getDevice().getAddress());
			// Stored before the status check, so a failed transition also replaces STATE_UNKNOW,
			// and getConnectState returns this value from then on.
			realConnState = newState;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				switch (newState) {
				case BluetoothProfile.STATE_CONNECTED:
					Log.e(bindSR.getDevice().getName(), "STATE_CONNECTED");
					// 连接成功了
					// 搜索服务
					UIUtil.postRunDelayOnMain(new Runnable() {
						@Override
						public void run() {
							if (mBluetoothGatt != null) {
								if (!mBluetoothGatt.discoverServices()) {
									Log.e("11111", "获取服务失败");
									/*
									 * 获取服务失败时重试（三次机会）
									 */
									UIUtil.postRunDelayOnMain(connService, 300);
								} else {
									/*
									 * 成功搜索了服务（不一定搜索到可用服务）
									 */
									UIUtil.handler.removeCallbacks(connService);
									Log.e("11111", "获取服务成功");
								}
							}
						}
					}, 0);
					break;
				case BluetoothProfile.STATE_CONNECTING:
					Log.e(bindSR.getDevice().getName(), "STATE_CONNECTING");
					break;
				case BluetoothProfile.STATE_DISCONNECTED:// 连接断开了
					Log.e(bindSR.getDevice().getName(), "STATE_DISCONNECTED");
					// The client is closed but the field stays set; getConnectState then returns
					// the stored STATE_DISCONNECTED, so the next conn() closes and refreshes it
					// again before reconnecting.
					if (mBluetoothGatt != null) {
						mBluetoothGatt.close();
					}
					if (bleHandle != null) {
						bleHandle.onConnStateChange(newState, macAddress);
					}
					break;
				case BluetoothProfile.STATE_DISCONNECTING:
					Log.e(bindSR.getDevice().getName(), "STATE_DISCONNECTING");
					break;
				default:
					break;
				}
			} else {
				// 异常了 // 强制关闭
				disConn();
				// Status 133 and GATT_FAILURE are reported as STATE_UNKNOW; any other failing
				// status goes to the handle in the place of a state code.
				if (bleHandle != null) {
					if (status == 133 || status == BluetoothGatt.GATT_FAILURE) {
						bleHandle.onConnStateChange(MyBluetoothProfile.STATE_UNKNOW, macAddress);
					} else {
						bleHandle.onConnStateChange(status, macAddress);
					}
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> services = gatt.getServices();
				for (BluetoothGattService s : services) {
					Log.w(bindSR.getDevice().getName(), "service uuid "
							+ s.getUuid());
					List<BluetoothGattCharacteristic> characteristics = s
							.getCharacteristics();
					for (BluetoothGattCharacteristic characteristic : characteristics) {

						Log.w(bindSR.getDevice().getName(),
								"    characteristic uuid " + characteristic.getUuid().toString()
										+ "|| permission : " + characteristic.getPermissions()
										+ " || properties : "
										+ characteristic.getProperties());
						Log.w(bindSR.getDevice().getName(), bleHandle.getServiceUUIDPrefix() + " / " + s.getUuid().toString().toLowerCase());
							// Only services whose lowercase UUID starts with the handle's service
							// prefix count. The write prefix is tested first, so a characteristic
							// matching both prefixes becomes write, and a later match overwrites
							// an earlier one.
							if (s.getUuid().toString().toLowerCase()
									.startsWith(bleHandle.getServiceUUIDPrefix())) {
								if (characteristic.getUuid().toString().toLowerCase().
										startsWith(bleHandle.getBleWriteCharacteristicUUIDPrefix())) {
									write = characteristic;
									Log.d(bindSR.getDevice().getName(), characteristic.getUuid().toString().toLowerCase() + " 1/1 " + bleHandle.getBleWriteCharacteristicUUIDPrefix());
								} else if (characteristic.getUuid().toString().toLowerCase().startsWith(bleHandle.getBleNotifyCharacteristicUUIDPrefix())) {
									notify = characteristic;
									Log.d(bindSR.getDevice().getName(), characteristic.getUuid().toString().toLowerCase() + " 2/2 " + bleHandle.getBleNotifyCharacteristicUUIDPrefix());
								}
							}
						}
				}
				// Runs after every successful discovery, whatever was matched; if enabling
				// notifications fails or throws, read() reports STATE_DISCONNECTED.
				read();
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			LogUtil.i(TAG,"onCharacteristicRead values length : "+characteristic.getValue().length);
			// The raw value is passed on whatever the status is.
			bleHandle.onReadValues(characteristic.getValue());
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			Log.e("onCharacteristicWrite中", "数据发送了哦 " + status);
			// Write results are only logged; nothing is retried or reported to the handle.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.e("onCharacteristicWrite中", "写入成功");
			} else if (status == BluetoothGatt.GATT_FAILURE) {
				Log.e("onCharacteristicWrite中", "写入失败");
			} else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
				Log.e("onCharacteristicWrite中", "没权限");
			}
		}

        /**
         *  notify 特征值发生改变时回调，交给 bleHandle 处理，并执行排队中的任务
         */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Compared by reference, so only the characteristic chosen in the last discovery is
			// handled.
			if (characteristic == notify) {
				// The bytes are captured here and handed to handleNotify later on the main thread.
				final byte[] characteristicValueBytes = characteristic.getValue();
				UIUtil.postRunOnMain(new Runnable() {
					@Override
					public void run() {
						if (bleHandle != null) {
							bleHandle.handleNotify(characteristicValueBytes);
						}
					}
				});
				// Each notification releases at most one queued task, taken from the head of the
				// queue and run 1.5 s later on the main handler.
				if (tasks.size() > 0) {
					handler.postDelayed(tasks.pop(), 1500);
				}
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
		}

		@Override
		public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy,
				int status) {
		}

		@Override
		public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy,
				int status) {
		}
	};

	/**
	 * FIFO queue of runnables, released one per notification by onCharacteristicChanged.
	 */
	private LinkedList<Runnable> tasks = new LinkedList<Runnable>();

	/**
	 * 真正连接状态
	 */
	public int getConnectState() {
		// Example: before any callback the state is STATE_UNKNOW, so with no client this returns
		// STATE_DISCONNECTED, and with a client it returns the system's GATT state for the bound
		// device. After a callback has stored a state, that value (including STATE_REAL_CONNECTED,
		// -1) is returned without asking the system.
		int state = realConnState;
		if (state == MyBluetoothProfile.STATE_UNKNOW) {
			if (mBluetoothGatt == null || bindSR == null) {
				return BluetoothProfile.STATE_DISCONNECTED;
			}
			BluetoothManager bluetoothManager = (BluetoothManager) this.context
					.getSystemService(Context.BLUETOOTH_SERVICE);
			return bluetoothManager.getConnectionState(bindSR.getDevice(), BluetoothProfile.GATT);
		}
		return state;
	}

	// 连接后第一步读取是否具备读写环境
	private void read() {
		// Enables local notification and then writes ENABLE_NOTIFICATION_VALUE to every descriptor
		// of notify. STATE_REAL_CONNECTED is set as soon as these calls are issued;
		// onDescriptorWrite is empty, so no confirmation is awaited.
		try {
			// 设置通知
			if (mBluetoothGatt.setCharacteristicNotification(notify, true)) {
				// 必须设置，否则没法进入onCharacteristicChanged回调中
				for (BluetoothGattDescriptor descriptor : notify
						.getDescriptors()) {
					descriptor
							.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					mBluetoothGatt.writeDescriptor(descriptor);
					Log.i(bindSR.getDevice().getName(),
							"writeDescriptor,  BluetoothGattDescriptor uuid "
									+ descriptor.getUuid().toString());
				}
				// The sender is set before the state is announced, so the handle can send as soon
				// as it hears STATE_REAL_CONNECTED.
				setBleSender(); 
				Log.i(bindSR.getDevice().getName(), "========> conn real success !!");
				realConnState = MyBluetoothProfile.STATE_REAL_CONNECTED;
				if (this.bleHandle != null) {
					bleHandle.onConnStateChange(
							MyBluetoothProfile.STATE_REAL_CONNECTED, macAddress);
				}
				// Cancels conn()'s 15 s timeout.
				UIUtil.handler.removeCallbacks(this.connRunnable);
			} else {
				if (this.bleHandle != null) {
					bleHandle.onConnStateChange(
							BluetoothProfile.STATE_DISCONNECTED, macAddress);
				}
				// Cancelling here too means the handle gets only STATE_DISCONNECTED, not a later
				// STATE_UNKNOW from the timeout.
				UIUtil.handler.removeCallbacks(this.connRunnable);
				Log.e(bindSR.getDevice().getName(), "设置notify失败！！！");
			}
		} catch (Throwable e) {
			if (this.bleHandle != null) {
				bleHandle.onConnStateChange(
						BluetoothProfile.STATE_DISCONNECTED, macAddress);
			}
			UIUtil.handler.removeCallbacks(this.connRunnable);
			Log.e(bindSR.getDevice().getName(), "设置notify异常！！！", e);
		}
	}

	private void setBleSender() {
		// Each call builds a new BleSender from the current write characteristic and client.
		bleHandle.setBleSender(getSender());
	}

	public QBraDeviceHandle getQBraDeviceHandle() {
		// Returns null when the handle is of another type; the three getters below work the same
		// way.
		if (!(bleHandle instanceof QBraDeviceHandle)) {
			return null;
		}
		return (QBraDeviceHandle) bleHandle;
	}

	public ELCDeviceHandle getELCDeviceHandle() {
		if (!(bleHandle instanceof ELCDeviceHandle)) {
			return null;
		}

		return (ELCDeviceHandle) bleHandle;
	}

	public ShakeDeviceHandle getShakeDeviceHandle() {
		if (!(bleHandle instanceof ShakeDeviceHandle)) {
			return null;
		}

		return (ShakeDeviceHandle) bleHandle;
	}

	public QMeterDeviceHandle getQMeterDeviceHandle() {
		if (!(bleHandle instanceof QMeterDeviceHandle)) {
			return null;
		}

		return (QMeterDeviceHandle) bleHandle;
	}

	private BluetoothAdapter getAdapter(Context mContext) {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return mBluetoothAdapter;
	}

	/**
	 * Keeps the characteristics and client it was built with; read() gives the handle a new sender
	 * on each real connection.
	 */
	public static class BleSender {
		public BleSender(BluetoothGattCharacteristic write,
				BluetoothGattCharacteristic read, BluetoothGatt mBluetoothGatt) {
			super();
			this.write = write;
			this.read = read;
			this.mBluetoothGatt = mBluetoothGatt;
		}

		private BluetoothGattCharacteristic write, read;
		private BluetoothGatt mBluetoothGatt;

		public void read() {
			if (read != null) {
				mBluetoothGatt.readCharacteristic(read);
			} else {
				LogUtil.e(TAG, "read 特征 is null !!???");
			}
		}

		public void send(byte[] bytes) {
			// The return value of writeCharacteristic is not checked; the outcome appears only in
			// onCharacteristicWrite's log.
			if (write != null && mBluetoothGatt != null) {
				write.setValue(bytes);
				mBluetoothGatt.writeCharacteristic(write);
				Log.e(TAG, "cmd sended");
			} else {
				LogUtil.e(TAG, "设备没有连接");
			}
		}

		public void sendUp(byte[] bytes) {
			// Same steps as send.
			if (write != null && mBluetoothGatt != null) {
				write.setValue(bytes);
				mBluetoothGatt.writeCharacteristic(write);
				Log.e(TAG, "cmd sended");
			} else {
				LogUtil.e(TAG, "设备没有连接");
			}
		}
	}

	private BleSender getSender() {
		return new BleSender(write, read, mBluetoothGatt);
	}

	/**
	 * Only when getConnectState is STATE_DISCONNECTED does it close and refresh any previous client
	 * and connect; a connected or connecting client is kept. It returns the state after that.
	 */
	public synchronized int conn() {
		/*
		 * 先关闭旧的 gatt 并刷新缓存
		 */
		if (mBluetoothGatt != null && getConnectState() == BluetoothGatt.STATE_DISCONNECTED) {
			// The stale client is closed and its cache refreshed before a new client replaces it.
			LogUtil.e("3333", "刷新蓝牙");
			mBluetoothGatt.close();
			refresh();
		}

		// Checked again because close does not change realConnState; after a STATE_DISCONNECTED
		// callback both checks see 0, and a new connection starts.
		if (getConnectState() == BluetoothGatt.STATE_DISCONNECTED) { // 没有连接才能去连接

			// Removes any earlier timeout so that only one 15 s timer is pending.
			UIUtil.handler.removeCallbacks(connRunnable);
			Log.e("connSmartBra", "connecting ble "+bindSR.getDevice().getAddress());
			macAddress = bindSR.getDevice().getAddress();
			// autoConnect false asks for a direct connection attempt; every callback goes to bgc.
			mBluetoothGatt = bindSR.getDevice().connectGatt(context, false, bgc);
			/*
			 * 15秒连接超时，超时后关闭客户端
			 */
			UIUtil.postRunDelayOnMain(this.connRunnable, 15000);
		}
		// Usually returns the stored state rather than the new attempt's; after an earlier
		// STATE_DISCONNECTED callback it still returns STATE_DISCONNECTED right after connectGatt.
		return getConnectState();
	}

	/**
	 * Timeout that conn() posts; read() cancels it on success and on failure. If it fires, the
	 * client is closed without a disconnect, the field and realConnState are left as they are, and
	 * the handle gets STATE_UNKNOW.
	 */
	Runnable connRunnable = new Runnable() {
		@Override
		public void run() {
			if (mBluetoothGatt != null) {
				mBluetoothGatt.close();
				LogUtil.e("3333", "连接超时");
			}
			if (bleHandle != null) {
				bleHandle.onConnStateChange(MyBluetoothProfile.STATE_UNKNOW,
						macAddress);
			}
		}
	};

	/**
	 * Does nothing without a client. The close runs 200 ms after disconnect, then mBluetoothGatt
	 * is cleared so a later conn() skips the close-and-refresh step. A client that a conn() made in
	 * those 200 ms is left alone.
	 */
	public synchronized void disConn() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			final BluetoothGatt disconnected = mBluetoothGatt;
			/*
			 * 断开后延迟关闭 gatt
			 */
			UIUtil.postRunDelayOnMain(new Runnable() {
				@Override
				public void run() {
					if (mBluetoothGatt != disconnected) return;
					if (mBluetoothGatt != null) {
						LogUtil.e("3333", "主动断开连接");
						// refresh() acts on mBluetoothGatt, so it runs while the field still
						// points at the old client.
						refresh();
						mBluetoothGatt.close();
					}
					mBluetoothGatt = null;
				}
			}, 200);
			Log.i("BleCenter", "do disconnect!");
		}
	}

	// 通过反射调用隐藏的 refresh 方法刷新 gatt 缓存
	private void refresh() {
		// Calls BluetoothGatt's hidden refresh through reflection on whatever the field holds; the
		// three caught reflection exceptions are printed and ignored.
		BluetoothGatt localBluetoothGatt = mBluetoothGatt;
		try {
			Method localMethod = BluetoothGatt.class.getMethod(
					"refresh", new Class[0]);
			if (localMethod != null) {
				localMethod.setAccessible(true);
				boolean bool = ((Boolean) localMethod.invoke(localBluetoothGatt,
						new Object[0])).booleanValue();
				LogUtil.e("333", "刷新=" + bool);
				return;
			}
		} catch (NoSuchMethodException localNoSuchMethodException) {
			localNoSuchMethodException.printStackTrace();
			return;
		} catch (IllegalAccessException localIllegalAccessException) {
			localIllegalAccessException.printStackTrace();
			return;
		} catch (InvocationTargetException localInvocationTargetException) {
			localInvocationTargetException.printStackTrace();
		}
	}

	interface ConnStateChangeListener {
		void onConnStateChange(int state, String macaddress);
	}
}
