/*
 * Encodes commands for a device on the fff0 service family and decodes its notifications into
 * Callback events. Each cmd method needs the base class bleSender and sends a frame whose first
 * byte is the command code, followed by raw argument bytes. handleNotify switches on a
 * notification's first byte: replies 1 and 3 to 8 echo the command code, and 9 reports that the
 * device stopped. About a second after the connection reaches STATE_REAL_CONNECTED, the handle
 * asks for power without being called.
 */
package com.dalnovio.android.ble;

import android.util.Log;

import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.UIUtil;

public class ELCDeviceHandle extends BaseBleHandle {
    /**
     * May be null; notifications are then still parsed and logged but delivered to no one.
     */
    public Callback callback;


    public static interface Callback {
        void onResultPower(float power);

        /**
         *
         * @param commandType  操作响应指令类型
         * @param result       操作结果
         */
        void onCommonResult(int commandType, int result);

        /**
         * 设备停止运行
         */
        void onStopRun();

        /**
         * Values arrive as the raw signed bytes of the reply, not masked to 0 to 255.
         */
        void onDeviceState(int commandType,int isRun,int mode,int level,String leftTime);

    }

    public ELCDeviceHandle(String macAddress) {
        super(macAddress);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void cmdGetPower() {
        // Every command throws a RuntimeException when the base class has no bleSender attached,
        // and nothing is sent.
        if (bleSender == null) {
            throw new RuntimeException("bleSender is null");
        }
        byte[] sendbyte =  {1};
        bleSender.send(sendbyte);
        Log.e(TAG, "cmdGetPower" );
    }

    public void cmdSetMode(int modeNumber) {
        if (bleSender == null) {
            throw new RuntimeException("bleSender is null");
        }
        // The int is cast to byte, so only its low eight bits go out: 300 becomes 44, and 200 is
        // sent as the byte that reads back as -56.
        byte[] sendbyte ={3,(byte) modeNumber};
        bleSender.send(sendbyte);
        Log.e(TAG, "" + sendbyte[0] + " / " + sendbyte[1] + "]");
        Log.i(TAG, "cmdSetMode" );
    }

    public void cmdShakeLevelChange(int power){
        if (bleSender == null) {
            throw new RuntimeException("bleSender is null");
        }
        byte[] sendbyte ={4,(byte) power};
        bleSender.send(sendbyte);
        Log.e(TAG, "" + sendbyte[0] + " / " + sendbyte[1] + "]");
        Log.i(TAG, "cmdShakeChange" );
    }

    /**
     * Sends the given level as is, the same frame as cmdAdd, so the caller passes the new absolute
     * level, not a step.
     */
    public void cmdWeaken(int value) {
        cmdShakeLevelChange(value);
    }

    public void cmdAdd(int value) {
        cmdShakeLevelChange(value);
    }

    public void cmdStart(int mode,int power) {
        if (bleSender == null) {
            throw new RuntimeException("bleSender is null");
        }
        // Code 5, then mode, then power, each cut to a byte.
        byte[] sendbyte = {5,(byte) mode,(byte) power};
        bleSender.send(sendbyte);
        Log.i(TAG, "cmdStart" );
    }

    public void cmdStop() {
        if (bleSender == null) {
            throw new RuntimeException("bleSender is null");
        }
        // Three bytes with only the code set, so both argument bytes go out as zero.
        byte[] sendbyte = new byte[3];
        sendbyte[0]=6;
        bleSender.send(sendbyte);
        Log.i(TAG, "cmdStop" );
    }
    public void cmdDelayStop(int value) {
        if (bleSender == null) {
            throw new RuntimeException("bleSender is null");
        }
        byte[] sendbyte ={7,(byte)value};
        bleSender.send(sendbyte);
        Log.i(TAG, "cmdDelayStop" +sendbyte[0]+" / "+sendbyte[1]);
    }

    public void cmdGetDeviceState() {
        if (bleSender == null) {
            throw new RuntimeException("bleSender is null");
        }
        byte[] sendbyte = {8};
        bleSender.send(sendbyte);
        Log.i(TAG, "cmdDelayStop" );
    }

    /**
     * The base class handles the change first. Only the real-connected state triggers the power
     * query, delayed one second on the UI handler.
     */
    @Override
    public void onConnStateChange(int connSate, String macAddress) {
        super.onConnStateChange(connSate, macAddress);
        if (connSate == BleDevice.MyBluetoothProfile.STATE_REAL_CONNECTED) {
            UIUtil.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cmdGetPower();
                }
            }, 1000);
        }

    }

    @Override
    public void handleNotify(byte[] data) {
            // Null or empty frames are ignored. Each case below checks its own minimum length, so
            // a short frame is dropped instead of being read past its end, and unknown codes do
            // nothing.
            if (data == null || data.length == 0) return;
            switch (data[0]){
                case 1:
                    if (data.length < 2) break;
                    // Masked to unsigned: a raw byte of -56 reports as 200.0.
                    float resultPower = data[1]& 0xff;
                    LogUtil.i(TAG, "power : " + resultPower);
                    if (callback != null) callback.onResultPower(resultPower);
                    break;
                case 3:
                    if (data.length < 2) break;
                    byte camdSetMode = data[1];
                    LogUtil.i(TAG, "setMode result : " + camdSetMode);
                    // data[0] is passed as commandType so a single onCommonResult handler can tell
                    // replies 3 to 7 apart.
                    if (callback != null) callback.onCommonResult(data[0],camdSetMode);
                    break;
                case 4:
                    if (data.length < 2) break;
                    byte cmdSetShakeLevel = data[1];
                    LogUtil.i(TAG, "cmdSetShakeLevel result : " + cmdSetShakeLevel);
                    if (callback != null) callback.onCommonResult(data[0],cmdSetShakeLevel);
                    break;
                case 5:
                    if (data.length < 2) break;
                    byte startRun = data[1];
                    LogUtil.i(TAG, "start result : " + startRun);
                    if (callback != null) callback.onCommonResult(data[0],startRun);
                    break;

                case 6:
                    if (data.length < 2) break;
                    byte stopRun = data[1];
                    LogUtil.i(TAG, "stop result : " + stopRun);
                    if (callback != null) callback.onCommonResult(data[0],stopRun);
                    break;
                case 7:
                    if (data.length < 2) break;
                    byte stopDelay = data[1];
                    LogUtil.i(TAG, "set stop delay result : " + stopDelay);
                    if (callback != null) callback.onCommonResult(data[0],stopDelay);
                    break;
                case 8:
                    if (data.length < 4) break;
                    String deviceTem = BleConnDevice.getInstance().bytesToHex(data);
                    // substring(8) needs at least eight characters. leftTime is whatever text
                    // follows them, while bytes 1 to 3 go out as isRun, mode and level.
                    if (deviceTem == null || deviceTem.length() < 8) break;
                    LogUtil.e("" , BleConnDevice.getInstance().bytesToHex(data));
                    if (callback != null) callback.onDeviceState(data[0],data[1],data[2],data[3],deviceTem.substring(8));
                    break;
                case 9:
                    // Code 9 carries no payload, so it needs no length check.
                    if (callback != null) callback.onStopRun();
                    break;
            }
    }

    @Override
    public String getServiceUUIDPrefix() {
        // Matches the service the scanner filters on; the notify and write prefixes below pick the
        // characteristics inside it.
        return "0000fff0";
    }

    @Override
    public String getBleNotifyCharacteristicUUIDPrefix() {
        return "0000fff1";
    }

    @Override
    public String getBleWriteCharacteristicUUIDPrefix() {
        return "0000fff2";
    }
}
