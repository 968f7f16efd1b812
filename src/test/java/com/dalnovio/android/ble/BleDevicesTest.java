/*
 * Checks the app's BLE flow against FakePeripheral devices from standin.devices. A test installs
 * the device, starts it advertising and runs one of the app's scanners. The scanner's result map,
 * keyed by MAC address, is kept in found until the device's address appears. connect then checks
 * the advertised name, calls BleDevice.conn and waits until the handle's listener reports real
 * connected for that same MAC. Once connected, a test sends a command through the type's handle
 * and waits for the callback, and the QEMS test also checks that its link stays open across
 * reconnects.
 */
package com.dalnovio.android.ble;

import static com.dalnovio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.devices.FakePeripheral;
import standin.devices.MassagerDevice;
import standin.devices.QBraDevice;
import standin.devices.QMeterDevice;
import standin.devices.QmassDevice;

/**
 * Each device type found by the app's scanners with its advertised name, connected through
 * BleDevice up to "real connected", and one command answered through its handle.
 */
@RunWith(RobolectricTestRunner.class)
public class BleDevicesTest {
    /**
     * The test application's context, which both the fake devices and the scanners are given.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The latest map a scanner reported, shared by all scans in a test; it is null until the first
     * result, so waits check it first.
     */
    private Map<String, BleDevice> found;
    private final BleScanner.ScanListener listener = new BleScanner.ScanListener() {
        @Override
        public void scanResult(Map<String, BleDevice> devices) {
            found = devices;
        }

        // Failures are ignored, so a scan that never finds the device shows up only as waitFor's
        // ten-second timeout.
        @Override
        public void scanFail(int errCode) {
        }
    };

    /**
     * Installs the device, scans with the general scanner and connects the result; it needs the
     * device's address to be reported by that scan.
     */
    private BleDevice scan(FakePeripheral device, String name) {
        device.install(ctx);
        device.advertise();
        BleScanner.getInstance(ctx).setScanListener(listener);
        BleScanner.getInstance(ctx).startBleScan();
        waitFor(() -> found != null && found.containsKey(device.address));
        return connect(found.get(device.address), name);
    }

    private BleDevice connect(BleDevice d, String name) {
        // The name the app saw must be the one the device advertised, or the scan matched the
        // wrong device.
        assertEquals(name, d.bindSR.getDevice().getName());
        // A one-element array, so the anonymous listener can set a flag the enclosing method
        // reads.
        boolean[] up = {false};
        d.bleHandle.setBleConnListener(new BaseBleHandle.BleConnListener() {
            @Override
            public void connRealConnected(String mac) {
                // Only a real-connected report for this device's own MAC sets the flag; a report
                // for another device resets it to false.
                up[0] = mac.equals(d.bindSR.getDevice().getAddress());
            }

            @Override
            public void connFailConnected(String mac) {
            }

            @Override
            public void connDisConnected(String mac) {
            }
        });
        d.conn();
        // Waits until the handle reports real connected, not just until the GATT link is up.
        waitFor(() -> up[0]);
        return d;
    }

    @Test
    public void qems_isFoundConnectsAndReportsItsBattery() {
        MassagerDevice qems = new MassagerDevice("A2:00:00:00:00:01", "QEMS");
        // Set before scanning, so the battery the device reports is known ahead.
        qems.battery = 57;
        ELCDeviceHandle handle = scan(qems, "QEMS").getELCDeviceHandle();
        // Starts at -1, which is not a battery value, so only a real reply can end the wait.
        float[] power = {-1};
        handle.setCallback(new ELCDeviceHandle.Callback() {
            @Override
            public void onResultPower(float p) {
                power[0] = p;
            }

            @Override
            public void onCommonResult(int commandType, int result) {
            }

            @Override
            public void onStopRun() {
            }

            @Override
            public void onDeviceState(int mode, int level, int power, int temp, String s) {
            }
        });
        handle.cmdGetPower();
        // The float from the callback is compared exactly with 57, so any scaling of the reported
        // value would fail here.
        waitFor(() -> power[0] == 57);
    }

    /** Whether the app's latest link to the device has been closed. */
    private static boolean linkClosed(BleDevice d) {
        // Robolectric keeps every GATT the app opened to this device, in order; the last one is
        // the current link, so at least one connect must have happened.
        List<BluetoothGatt> links = shadowOf(d.bindSR.getDevice()).getBluetoothGatts();
        return shadowOf(links.get(links.size() - 1)).isClosed();
    }

    @Test
    public void qems_keepsItsLinkWhenConnectedAgainAndWhenReconnectedRightAfterADisconnect() {
        BleDevice d = scan(new MassagerDevice("A2:00:00:00:00:02", "QEMS"), "QEMS");
        // a screen that finds it connected connects it again: the link stays open
        assertEquals(BleDevice.MyBluetoothProfile.STATE_REAL_CONNECTED, d.conn());
        assertFalse(linkClosed(d));
        // disconnected, and connected again at once: the new link stays open
        d.disConn();
        // Waits for the disconnect to finish before reconnecting, so the new link is opened from a
        // disconnected state.
        waitFor(() -> d.getConnectState() == BluetoothProfile.STATE_DISCONNECTED);
        connect(d, "QEMS");
        // Runs main-looper tasks due within 300 ms, so a close scheduled by the earlier disconnect
        // would already have hit the new link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(linkClosed(d));
    }

    @Test
    public void qmass_isFoundConnectsAndStarts() {
        QmassDevice qmass = new QmassDevice("A3:00:00:00:00:01");
        ShakeDeviceHandle handle = scan(qmass, "QMASS").getShakeDeviceHandle();
        // -1 marks no reply yet, and the wait below needs a result of 0.
        int[] started = {-1};
        handle.setCallback(new ShakeDeviceHandle.Callback() {
            @Override
            public void onResultPower(float power) {
            }

            @Override
            public void onStopRun() {
            }

            @Override
            public void onDataResult(byte[] data) {
            }

            @Override
            public void onCommonResult(int cmdId, int result) {
                // Only replies to command id 5 are recorded, so other replies cannot end the wait.
                if (cmdId == 5)
                    started[0] = result;
            }

            @Override
            public void onDeviceState(int cmdId, int isRun, int mode, int level, String time) {
            }
        });
        handle.cmdStart(3, 9);
        waitFor(() -> started[0] == 0);
        // The device's own state must match the mode 3 and level 9 that cmdStart sent.
        assertTrue(qmass.running);
        assertEquals(3, qmass.mode);
        assertEquals(9, qmass.level);
    }

    @Test
    public void qbra_isFoundByTheBraScannerAndSendsItsLastFrame() {
        QBraDevice bra = new QBraDevice("A1:00:00:00:00:01");
        bra.install(ctx);
        bra.advertise();
        // The bra scanner takes a callback, a list holding only this device's address and a count,
        // and reports into the same found field.
        BleScannerQBra.getInstance(ctx).startBleScan(devices -> found = devices,
                Collections.singletonList(bra.address), 1);
        waitFor(() -> found != null && found.containsKey(bra.address));
        BleDevice d = connect(found.get(bra.address), "QBra");
        float[][] temps = {null};
        // Keeps the temperature array from the latest notification, and the wait below ends on the
        // first non-null one.
        d.getQBraDeviceHandle().addBleNotifyListener((json, battery, t, mac) -> temps[0] = t);
        d.getQBraDeviceHandle().writeX61GetLastData();
        waitFor(() -> temps[0] != null);
        // The last frame must carry 30 temperatures, each matching the device's own value within
        // 0.01.
        assertEquals(30, temps[0].length);
        for (int i = 0; i < 30; i++)
            assertEquals(bra.temperatures[i], temps[0][i], 0.01f);
    }

    @Test
    public void qmeter_connectionReachesItsListener() {
        QMeterDevice meter = new QMeterDevice("A4:00:00:00:00:01");
        meter.install(ctx);
        meter.advertise();
        // This scan is limited to the meter's address and the QMeter device type.
        BleScanner.getInstance(ctx).startBleScan(meter.address, BleDevice.DEVICE_TYPE_QMETER, listener);
        waitFor(() -> found != null && found.containsKey(meter.address));
        assertNotNull(connect(found.get(meter.address), "QMeter").getQMeterDeviceHandle());
    }
}
