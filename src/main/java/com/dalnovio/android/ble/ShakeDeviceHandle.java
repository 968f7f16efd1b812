/*
 * Drives a BLE shaker device: each cmd method writes a short frame through the inherited
 * bleSender, led by an opcode byte and followed by 8-bit parameters, and handleNotify decodes the
 * device's replies by the same opcode and hands them to Callback. The constructor calls
 * setCmdMode, which fills the service, write and notify UUID prefixes that the three overridden
 * getters return to the base class. Every cmd method throws RuntimeException when bleSender is
 * null.
 */
package com.dalnovio.android.ble;

import android.util.Log;

import com.dalnovio.android.utils.LogUtil;

/**
 * 摇摇设备
 *
 */
public class ShakeDeviceHandle extends BaseBleHandle {
    public ShakeDeviceHandle(String macAddress) {
        super(macAddress);
        setCmdMode();
    }

    /**
     * Public, so it can be set directly or through setCallback; every use in handleNotify checks
     * it for null first.
     */
    public Callback callback;

    public void cmdGetPower() {
        if(bleSender == null) throw new RuntimeException("bleSender is null");
        byte[] data = new byte[]{0x01};
        bleSender.send(data);
        Log.i(TAG,"cmdGetPower");
    }

    public void cmdGetTemp() {
        if(bleSender == null) throw new RuntimeException("bleSender is null");
        byte[] data = new byte[]{0x02};
        bleSender.send(data);
        Log.i(TAG,"cmdGetTemp");
    }

    public void cmdSetMode(int mode) {
        if(bleSender == null) throw new RuntimeException("bleSender is null");
        // The mode is cast to a byte, so only its low 8 bits are sent: 300 goes out as 0x2C.
        byte[] data = new byte[]{0x03, (byte)mode};
        bleSender.send(data);
        Log.e(TAG, "cmdSetMode="+data[0]+" / "+data[1]);
    }

    public void cmdSetShakeLevel(int level) {
        if(bleSender == null) throw new RuntimeException("bleSender is null");
        byte[] data = new byte[]{0x04, (byte)level};
        bleSender.send(data);
        Log.i(TAG,"cmdSetShakeLevel "+level);
    }

    public void cmdStart(int mode, int level) {
        if(bleSender == null) throw new RuntimeException("bleSender is null");
        // Three-byte frame: opcode 0x05, then mode and level, each truncated to 8 bits.
        byte[] data = new byte[]{0x05, (byte)mode , (byte)level};
        bleSender.send(data);
        Log.e(TAG,"cmdStart["+data[0]+"|"+data[1]+"|"+data[2]+"]");
    }

    public void cmdStop() {
        if(bleSender == null) throw new RuntimeException("bleSender is null");
        byte[] data = new byte[]{0x06};
        bleSender.send(data);
        Log.e(TAG,"cmdStop");
    }
    public void cmdGetState() {
        if(bleSender == null) throw new RuntimeException("bleSender is null");
        byte[] data = new byte[]{0x08};
        bleSender.send(data);
        Log.e(TAG,"cmdStop");
    }

    public void cmdStopDelay(int delayTime) {
        if(bleSender == null) throw new RuntimeException("bleSender is null");
        // The 0xff placeholder is always overwritten before the one send below.
        byte[] data = new byte[]{0x07, (byte)0xff};
        // Values above 120 send nothing and only log; values at or below it, negative ones
        // included, are cast to their low 8 bits, so 90 sends [0x07, 0x5A].
        if(delayTime <= 120) {//最长2小时
            data[1] = (byte) delayTime;
            bleSender.send(data);
            Log.i(TAG,"cmdStopDelay["+data[0]+" "+data[1]+"]");
        }else {
            Log.e(TAG,"cmdStopDelay minutes too big");
        }
    }

    public void cmdUpData(byte[] bytes) {
        if(bleSender == null) throw new RuntimeException("bleSender is null");
        // Unlike the other commands, the bytes go out unchanged through sendUp rather than send,
        // with no opcode added.
        bleSender.sendUp(bytes);
        Log.e(TAG,"cmdStop");
    }


    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onConnStateChange(int newState, String address){
        super.onConnStateChange(newState,address);
    }

    @Override
    public void handleNotify(byte[] device_data) {
        // Every notification, known opcode or not, reaches onDataResult before it is decoded.
        if(callback!=null)
            callback.onDataResult(device_data);
        // The opcode is read as unsigned; a frame shorter than the bytes a case reads makes the
        // array access throw, after onDataResult has already run.
        int cmdId = device_data[0]&0xff;
        switch (cmdId){
            case 0x1:
                // Battery level is the unsigned second byte, so 0xC8 yields 200.0.
                float power = device_data[1]&0xff;
                LogUtil.i(TAG,"power : "+power);
                if(callback!=null){
                    callback.onResultPower(power);
                }else{
                    LogUtil.e(TAG,"callback为空");
                }
                break;

            case 0x2:
                // Each temperature is a big-endian 16-bit value in hundredths: bytes 0x09 0xC4
                // give 2500 / 100 = 25.0.
                float tl = (float)((device_data[1]&0xff)*256+(device_data[2]&0xff))/100;
                float tr = (float)((device_data[3]&0xff)*256+(device_data[4]&0xff))/100;
                LogUtil.i(TAG,"left : "+tl+", right : "+ tr);
                break;

            case 0x3:
                // Opcodes 0x3 to 0x7 each report one unsigned status byte through onCommonResult
                // together with the opcode.
                int setMode_result = device_data[1]&0xff;
                LogUtil.i(TAG,"setMode result : "+setMode_result);
                if(callback!=null)
                    callback.onCommonResult(cmdId,setMode_result);
                break;

            case 0x4:
                int set_shake_result = device_data[1]&0xff;
                LogUtil.i(TAG,"cmdSetShakeLevel result : "+set_shake_result);
                if(callback!=null)
                    callback.onCommonResult(cmdId,set_shake_result);
                break;

            case 0x5:
                int start_result = device_data[1]&0xff;
                LogUtil.i(TAG,"start result : "+start_result);
                if(callback!=null)
                    callback.onCommonResult(cmdId,start_result);
                break;

            case 0x6:
                int stop_result = device_data[1]&0xff;
                LogUtil.i(TAG,"stop result : "+stop_result);
                if(callback!=null)
                    callback.onCommonResult(cmdId,stop_result);
                break;

            case 0x7:
                int stopDelay_result = device_data[1]&0xff;
                LogUtil.i(TAG,"set stop delay result : "+stopDelay_result);
                if(callback!=null)
                    callback.onCommonResult(cmdId,stopDelay_result);
                break;
            case 0x08:
                // Run flag, mode and level come from bytes 1 to 3; the time string handed to
                // onDeviceState is the frame's hex text with its first eight characters cut off.
                String data = BleConnDevice.getInstance().bytesToHex(device_data);
                LogUtil.e("状态返回", BleConnDevice.getInstance().bytesToHex(device_data));
                if(callback!=null) {
                    callback.onDeviceState(cmdId, device_data[1] & 0xff,
                            device_data[2] & 0xff, device_data[3] & 0xff,
                            data.substring(8));
                }
                break;
            case 0x09:
                if(callback!=null) {
                    callback.onStopRun();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Running it sends a power query, with the same null check on bleSender as a direct call.
     */
    Runnable power = new Runnable() {
        @Override
        public void run() {
            cmdGetPower();
        }
    };

    /**
     * Empty until setCmdMode runs; the constructor calls it, so a constructed handle returns the
     * fff0 service, fff2 write and fff1 notify prefixes.
     */
    String service = "";
    String write = "";
    String notify = "";

    @Override
    public String getServiceUUIDPrefix() {
        return service;
    }

    @Override
    public String getBleWriteCharacteristicUUIDPrefix() {
        return write;
    }

    @Override
    public String getBleNotifyCharacteristicUUIDPrefix() {
        return notify;
    }

    /**
     * 设置 cmd 模式的配置
     */
    public void setCmdMode() {
        service = "0000fff0";
        write = "0000fff2";
        notify = "0000fff1";
    }


    /**
     * Receives replies decoded by handleNotify; onDataResult gets every raw frame, the other
     * methods only the opcodes that produce them.
     */
    public interface Callback {
        void onResultPower(float power);

        void onStopRun();


        void onDataResult(byte[] data);


        void onCommonResult(int cmdId, int result);


        void onDeviceState(int cmdId, int isRun, int mode, int level, String time);
    }
}
