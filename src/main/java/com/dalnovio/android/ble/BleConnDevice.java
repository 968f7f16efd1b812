package com.dalnovio.android.ble;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide registry of BleDevice objects, reached through getInstance. addConnDevice appends a
 * device and, for the bra, ELC and shake types, sets a listener on the matching handle so that a
 * disconnect calls reMoveConnDevice. getDevice finds a listed device by its Bluetooth address.
 * bytesToHex is a standalone hex formatter.
 */
public class BleConnDevice {

    private static BleConnDevice bleConnDevice;
    /**
     * Shared list with no synchronization; getConnList hands out this same list, so callers see
     * and can change it.
     */
    private List<BleDevice> connList = new ArrayList<>();

    /**
     * Lazy creation with a double-checked lock on the class, so the object is built on first use.
     */
    public static BleConnDevice getInstance() {
        if (bleConnDevice == null) {
            synchronized (BleConnDevice.class) {
                if(bleConnDevice == null){
                    bleConnDevice =new BleConnDevice();
                }
            }
        }
        return bleConnDevice;
    }

    /**
     * 加设备
     * @param bleDevice device
     */
    public void addConnDevice(final BleDevice bleDevice, int deviceType) {
        // The device is added before any listener is set, and nothing prevents duplicates, so
        // adding the same device twice lists it twice.
        connList.add(bleDevice);

        // The device type chooses which handle gets a listener that removes the device when it
        // disconnects. Other values add the device without one, so it stays listed until
        // reMoveConnDevice is called.
        switch (deviceType) {
            case BleDevice.DEVICE_TYPE_BRA:
                //配置设备状态
                bleDevice.getQBraDeviceHandle().setBleConnListener(new BaseBleHandle.BleConnListener() {
                    @Override
                    public void connRealConnected(String mac) {

                    }

                    @Override
                    public void connFailConnected(String mac) {

                    }

                    @Override
                    public void connDisConnected(String mac) {
                        reMoveConnDevice(bleDevice);

                    }
                });
                break;
            case BleDevice.DEVICE_TYPE_ELC:
                bleDevice.getELCDeviceHandle().setBleConnListener(new BaseBleHandle.BleConnListener() {
                    @Override
                    public void connRealConnected(String mac) {

                    }

                    @Override
                    public void connFailConnected(String mac) {

                    }

                    @Override
                    public void connDisConnected(String mac) {
                        reMoveConnDevice(bleDevice);
                    }
                });
                break;
            case BleDevice.DEVICE_TYPE_SHAKE:
                bleDevice.getShakeDeviceHandle().setBleConnListener(new BaseBleHandle.BleConnListener() {
                    @Override
                    public void connRealConnected(String mac) {

                    }

                    @Override
                    public void connFailConnected(String mac) {

                    }

                    @Override
                    public void connDisConnected(String mac) {
                        reMoveConnDevice(bleDevice);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * 移除设备
     * @param bleDevice device
     */
    public void reMoveConnDevice(BleDevice bleDevice){
        // Removes the first entry equal to the argument; if the device is not listed, nothing
        // changes.
        connList.remove(bleDevice);
    }

    /**
     * 根据mac查找已连接设备
     * @param mac
     * @return
     */
    public BleDevice getDevice(String mac) {
        // Returns the first device whose bindSR address exactly equals mac (case-sensitive
        // String.equals), or null when none matches, including for an empty list.
        if (connList.size() > 0) {
            for (BleDevice bleDevice : connList) {
                if (bleDevice.bindSR.getDevice().getAddress().equals(mac)) {
                    return bleDevice;
                }
            }

        }
        return null;
    }

    /**
     * 获取已连接设备的列表
     * @return
     */
    public List<BleDevice> getConnList() {
        return connList;
    }

    /**
     * 判断是否有已连接的设备
     * @return
     */
    public boolean isListSizeZero() {
        return (connList.size() == 0);
    }


    /**
     * byte类型转换为十六进制字符串
     * @param array byte[] 数组
     * @return 十六进制字符串
     */
    public String bytesToHex(byte[] array) {
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < array.length; i++) {
            // Masking with 0xFF maps a negative byte to 0–255, e.g. -1 gives "ff". Single-digit
            // values get a leading zero, e.g. 10 gives "0a". The output is lowercase with two
            // characters per byte, and an empty array gives "".
            String hv = Integer.toHexString(array[i] & 0xFF);
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString();
    }

}
