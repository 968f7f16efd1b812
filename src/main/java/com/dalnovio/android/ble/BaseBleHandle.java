package com.dalnovio.android.ble;

import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.UIUtil;

/**
 * Base for per-device BLE handlers: it holds the device MAC, a sender for outgoing data and an
 * optional connection listener. Subclasses supply the service and characteristic UUID prefixes and
 * parse incoming notifications in handleNotify. onConnStateChange records each state change and
 * forwards it to the listener on UIUtil.handler.
 */
public abstract class BaseBleHandle implements BleDevice.ConnStateChangeListener {
    /**
     * Holds the last state passed to onConnStateChange; it is set on the calling thread before the
     * listener is notified.
     */
    public int connStatus;
    public BleConnListener bleConnListener;
    /**
     * Stays null until setBleSender is called; subclasses use it to send data to the device.
     */
    protected BleDevice.BleSender bleSender;
    private String macAddress;
    protected String TAG=getClass().getSimpleName();

    public BaseBleHandle(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setBleConnListener(BleConnListener bleConnListener) {
        this.bleConnListener = bleConnListener;
    }

    /*
    * 连接状态回调接口
    * */
    public interface BleConnListener {
        void connRealConnected(String macAddress);//连接成功

        void connFailConnected(String macAddress);//连接失败

        void connDisConnected(String macAddress);//断开连接
    }

    public void setBleSender(BleDevice.BleSender bleSender){
        this.bleSender=bleSender;
    }

    public abstract void handleNotify(byte[] data);

    /**
     * Does nothing by default; subclasses override it to handle values read from the device.
     */
    public void onReadValues(byte[] data){
    }

    public abstract String getServiceUUIDPrefix();

    public abstract String getBleWriteCharacteristicUUIDPrefix();

    public abstract String getBleNotifyCharacteristicUUIDPrefix();

    /**
     * Returns null by default; only a subclass that uses a read service returns a prefix.
     */
    public String getBleReadServiceUUIDPrefix(){
        return null;
    }
    @Override
    public void onConnStateChange(final int state, final String macAddress) {
        // The state is stored right away rather than inside the posted runnable, so connStatus is
        // current before the listener runs.
        this.connStatus = state;
        // The listener is read when the runnable runs, so one set or cleared in between is the one
        // used. With no listener, the state is only recorded in connStatus.
        UIUtil.handler.post(new Runnable() {
            @Override
            public void run() {
                // -1: 连接成功, -2: 连接失败, 其他: 断开连接
                if (state == BleDevice.MyBluetoothProfile.STATE_REAL_CONNECTED) {
                    if (bleConnListener != null) {
                        LogUtil.e("蓝牙连接","连接成功");
                        bleConnListener.connRealConnected(macAddress);
                    }
                } else if (state == BleDevice.MyBluetoothProfile.STATE_UNKNOW) {
                    if (bleConnListener != null) {
                        LogUtil.e("蓝牙连接","连接失败");
                        bleConnListener.connFailConnected(macAddress);
                    }
                } else {
                    if (bleConnListener != null) {
                        LogUtil.e("蓝牙连接","断开连接");
                        bleConnListener.connDisConnected(macAddress);
                    }
                }
            }
        });
    }
}
