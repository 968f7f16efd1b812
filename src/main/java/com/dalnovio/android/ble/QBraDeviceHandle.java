/*
 * Drives a device on the fff0 service. writeX60 to writeX66 build command frames that end in the
 * same three fixed trailer bytes, and handleNotify decodes frames 0x50, 0x51 and 0x52. Decoded
 * frames carry a timestamp, a battery byte and up to thirty scaled readings, and are passed to
 * every registered BleNotifyListener on the main thread. About 1.5 seconds after the connection
 * reaches STATE_REAL_CONNECTED, the handle sends the phone's current time with writeX60UpdateTime.
 * Every write needs the base class bleSender to be set.
 */
package com.dalnovio.android.ble;

import android.util.Log;

import com.dalnovio.android.utils.DateUtils;
import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.UIUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class QBraDeviceHandle extends BaseBleHandle {


    // A listener may remove itself while it is called (TemperatureSetActivity does).
    private List<BleNotifyListener> bleNotifyListeners=new CopyOnWriteArrayList<> ();

    public QBraDeviceHandle(String macAddress) {
        super(macAddress);
    }

    /**
     * Duplicates are ignored, so each listener is called once per notification.
     */
    public void addBleNotifyListener(BleNotifyListener bleNotifyListener){

        if(!bleNotifyListeners.contains (bleNotifyListener))
        {
            bleNotifyListeners.add (bleNotifyListener);
        }
    }

    /**
     * 是否已经添加了
     * @param bleNotifyListener
     * @return
     */
    public boolean hasAddedBleNotifyListener(BleNotifyListener bleNotifyListener){
        if(bleNotifyListener==null) return false;
        return bleNotifyListeners.contains (bleNotifyListener);
    }

    public void removeBleNotifyListener(BleNotifyListener bleNotifyListener){

        if(bleNotifyListener==null) return ;

        if(hasAddedBleNotifyListener (bleNotifyListener))
        {
            bleNotifyListeners.remove (bleNotifyListener);
        }
    }

        /**
         * The time sync goes out 1.5 seconds after the real-connected state, once the base class
         * has handled the change. Other states only reach the base class.
         */
        @Override
    public void onConnStateChange(int connSate, String macAddress) {
            super.onConnStateChange(connSate, macAddress);
            if(connSate== BleDevice.MyBluetoothProfile.STATE_REAL_CONNECTED)
                {
                    UIUtil.handler.postDelayed(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       writeX60UpdateTime ();
                                                   }
                                               }
                            , 1500);
            }
    }

    public void writeX60UpdateTime() {
        if(bleSender==null)
        {
            throw new RuntimeException ("bleSender is null");
        }
        byte[] sendbyte = new byte[10];
        sendbyte[0]=0x60;
        // Local time in the default zone; the locale changes calendar conventions such as the
        // first day of the week, not the field values read here.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.CHINA);
        String year = String.valueOf (cal.get (Calendar.YEAR));
        // Last two digits of the four-digit year, parsed as decimal so the value fits a signed
        // byte.
        sendbyte[1] = Byte.valueOf(year.substring (2));
        // Calendar months start at 0, so January is sent as 1.
        sendbyte[2] = Byte.valueOf(String.valueOf (cal.get (Calendar.MONTH)+1));
        sendbyte[3] = Byte.valueOf(String.valueOf (cal.get (Calendar.DAY_OF_MONTH)));
        sendbyte[4] = Byte.valueOf(String.valueOf (cal.get (Calendar.HOUR_OF_DAY)));
        sendbyte[5] = Byte.valueOf(String.valueOf (cal.get (Calendar.MINUTE)));
        sendbyte[6] = Byte.valueOf(String.valueOf (cal.get (Calendar.SECOND)));
        // The same three trailer bytes end every command frame in this class.
        sendbyte[7] = -16;
        sendbyte[8] = -15;
        sendbyte[9] = -14;
        bleSender.send(sendbyte);
        Log.i("write cmd", "writeX60UpdateTime" );
    }
    public void writeX61GetLastData() {
        if(bleSender==null)
        {
            throw new RuntimeException ("bleSender is null");
        }
        byte[] sendbyte = {0x61, -16, -15, -14};
        bleSender.send(sendbyte);
        Log.i("write cmd", "" );
    }
    public void writeX62GetHistoryData() {
        if(bleSender==null)
        {
            throw new RuntimeException ("bleSender is null");
        }
        byte[] sendbyte = {0x62, -16, -15, -14};
        bleSender.send(sendbyte);
        Log.i("write cmd", "" );
    }
    public void writeX63SaveBattery() {
        if(bleSender==null)
        {
            throw new RuntimeException ("bleSender is null");
        }
        byte[] sendbyte = {0x63, -16, -15, -14};
        bleSender.send(sendbyte);
        Log.i("write cmd", "writeX63SaveBattery" );
    }
    public void writeX64TurnOnStartMeasure() {
        if(bleSender==null)
        {
            throw new RuntimeException ("bleSender is null");
        }
        byte[] sendbyte = {0x64, -16, -15, -14};
        bleSender.send(sendbyte);
        Log.i("write cmd", "writeX64TurnOnStartMeasure" );
    }
    public void writeX65(short tempRef) {
        if(bleSender==null)
        {
            throw new RuntimeException ("bleSender is null");
        }

        // Scaled by ten before encoding, so 36 becomes 360 and goes out low byte first as 104 then
        // 1. The multiplication runs in int and is cast back, so results above 32767 wrap.
        byte[] byte2short = short2byte((short) (tempRef *10));
        byte[] sendbyte = {0x65,byte2short[0],byte2short[1],-16,-15,-14};
        bleSender.send(sendbyte);
        Log.i("write cmd", "writeX65" );
    }
    public void writeX66(short value) {
        if(bleSender==null)
        {
            throw new RuntimeException ("bleSender is null");
        }
        // Unlike writeX65 the value is sent unscaled, low byte first: 300 goes out as 44, then 1.
        byte[] byte2short = short2byte(value);
        byte[] bytes = {0x66,byte2short[0],byte2short[1],-16,-15,-14};
        bleSender.send(bytes);
        LogUtil.e ("writeX66",BleConnDevice.getInstance().bytesToHex (bytes));
        Log.i("write cmd", "writeX66" );
    }

    @Override
    public void handleNotify(byte[] data) {
        if (data == null || data.length == 0) return;
        BleConnDevice.getInstance().bytesToHex(data);
        switch (data[0]) {
            case (byte) 0x50:
                // Needs the six time bytes, the battery at index 7 and at least one reading, since
                // readings start at index 8.
                if (data.length < 9) break;
                final String time = getTime(data);
                final byte battery = data[7];
                final String temp = getTemp (data,DateUtils.getStringDate ("yyyy-MM-dd"));
                final float [] temps = getTempF(data);

                Log.i("QBraNotify", "0x50 time " + time + " | Battery : " + battery + " | temp : " + (temp));
                // The values are final copies captured for the runnable, which runs later on the
                // main thread. The listener list is read at that time, so a listener removed
                // before then is not called.
                if(bleNotifyListeners.size ()>0) {
                    UIUtil.postRunOnMain (new Runnable () {
                        @Override
                        public void run() {
                            for (BleNotifyListener bleNotifyListener : bleNotifyListeners) {
                                bleNotifyListener.onResult (time + "!@#" + battery + "!@#" + temp, battery, temps, getMacAddress ());
                            }
                        }
                    });
                }
                break;
            case (byte) 0x51:
                if (data.length < 9) break;
                final String time51=getTime(data);
                final byte battery51=data[7];
                // Decoded the same way as 0x50; only the log label differs.
                final String temp51=getTemp (data,null);
                final float [] temps51=getTempF(data);
                Log.i("QBraNotify", "0x51 time "+time51+" | Battery : "+battery51+" | temp : "+(temp51));
                if(bleNotifyListeners.size ()>0) {
                    UIUtil.postRunOnMain (new Runnable () {
                            @Override
                            public void run() {
                                for (BleNotifyListener bleNotifyListener : bleNotifyListeners) {
                                    bleNotifyListener.onResult(time51+"!@#"+battery51+"!@#"+temp51,battery51,temps51,getMacAddress ());
                                }
                            }
                        });
                }

                break;
            case (byte) 0x52:
                // Needs bytes up to index 10: time in 1 to 6, battery in 7, status in 8, cycle in
                // 9 and 10.
                if (data.length < 11) break;
                final String timeX=getTime(data);
                final byte batteryX = data[7];
                // measure cycle: data[9] low byte, data[10] high byte
                final int measureCycle = (data[9] & 255) + ((data[10] & 255) << 8);
                // Adding 0x100 forces a nine-digit binary string, and dropping its first digit
                // leaves exactly eight zero-padded bits: 5 gives 100000101, then 00000101.
                final String statusBits = Integer.toBinaryString(0x0100 + (data[8]&255)).substring(1);
                Log.i("QBraNotify", "0x52 time "+timeX+" | Battery : "+batteryX+" | Recharge & save status : "+statusBits+" | measure cycle : " + measureCycle);
                if(bleNotifyListeners.size ()>0) {
                    UIUtil.postRunOnMain (new Runnable () {
                        @Override
                        public void run() {
                            for (BleNotifyListener bleNotifyListener : bleNotifyListeners) {
                                // This frame has no readings, so listeners get an empty array, and
                                // the summary text in place of the fields joined with !@#.
                                bleNotifyListener.onResult("0x52 time "+timeX+" | Battery : "+batteryX+" | Recharge & save status : "+statusBits+" | measure cycle : " + measureCycle,batteryX,new float[0],getMacAddress ());
                            }
                        }
                    });
                }

                break;
        }
    }


    /**
     * The year is "20" followed by data[1] as a signed decimal without padding. The other fields
     * are zero-padded to two digits by oneToTwo.
     */
    private String getTime(byte[] data) {
        /**
         *  {@code (byte) 0x50}
         *  0x50时间
         *  02 14 05 10 24 24
         */
        return "20" + data[1] + "-" + oneToTwo(data[2]) + "-" + oneToTwo(data[3]) + " " + oneToTwo(data[4]) +
                ":" + oneToTwo(data[5]) + ":" + oneToTwo(data[6]);
    }

    private String getTemp(byte[] data,String time) {
        String temp = "";
        // Readings start at byte 8, and j counts them, so at most thirty are read whatever the
        // frame length.
        int i = 8;
        int j=1;
        while(i<data.length)
        {
            // Each byte is read unsigned, divided by ten and offset by 18: byte 175 gives 17.5 +
            // 18 = 35.5, and a raw -81 also reads as 175.
            temp += "," + (getUint8(data[i])/ 10.0f + 18f);
            if(j==30)
            {
                break;
            }
            i++;
            j++;
        }
        // Drops the leading comma. Callers only get here with at least one reading byte, so the
        // string is never empty.
        return temp.substring(1);
    }
    private float [] getTempF(byte[] data){
        // Always thirty slots. Slots past the frame's readings stay 0.0, so a frame with five
        // readings gives five values followed by zeros.
        float [] temps =new float[30];
        int j=1;
        int i=8;
        while(i<data.length)
        {
            temps [j-1]=getUint8(data[i]) / 10.0f + 18f;
            if(j==30)
            {
                break;
            }
            i++;
            j++;
        }
    return temps;
    }

    /**
     * Pads single-character values: 5 becomes 05, while 12 and negatives such as -5 stay as they
     * are.
     */
    private String oneToTwo(int arg) {
        String value = String.valueOf(arg);
        return value.length() == 1 ? ("0" + value) : value;
    }

    /**
     * Takes a short, but callers pass bytes, which widen with their sign; the mask brings them
     * back to 0 to 255.
     */
    private short getUint8(short arg) {
        return (short) (arg & 0xff);
    }
    /**
     * Little-endian: low byte first, then high byte. The shift is arithmetic, so negative input
     * keeps its sign bits in the high byte.
     */
    private byte [] short2byte(short tempRef){
        byte[] bytes = new byte[2];
        bytes[0] = (byte) tempRef;
        bytes[1] = (byte) (tempRef >> 8);
        return bytes;
    }
    public static interface BleNotifyListener{
        /**
         * deviceData is text whose fields are joined by !@#, and batteryLevel is the signed
         * battery byte widened to float.
         */
        void onResult(String deviceData,float batteryLevel,float [] temps,String macAddress);
    }
    @Override
    public String getServiceUUIDPrefix() {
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
