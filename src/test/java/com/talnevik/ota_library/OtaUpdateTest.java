/*
 * Drives OTA_Main through whole update sessions under Robolectric against a QmassDevice
 * peripheral, with its listeners wired as the app's home screen wires them. start() installs the
 * device, binds a real BleService instance, sets every listener and then binds; the service
 * connection triggers connect, and the device check reports through
 * onRemoteDeviceInformationChecked, which for flow 2 imports both files and starts the update.
 * Callbacks record their results in fields and in reports, which runUntil polls while idling the
 * main looper. firmware() builds update files with a known header and a seeded random image, and
 * image() cuts that image back out to compare with what the device stored.
 */
package com.talnevik.ota_library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.talnevik.ota_library.Ble.BleService;
import com.talnevik.ota_library.Ble.BleServiceListener;
import com.talnevik.ota_library.OTA.NotificationListener;
import com.talnevik.ota_library.OTA.OTA_Main;
import com.talnevik.ota_library.OTA.ProcedureListener;
import com.talnevik.ota_library.OTA.ServiceConnectionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.devices.QmassDevice;

/**
 * The firmware update driven as HomeFragment drives it, against the QMASS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OtaUpdateTest {
    static final String MAC = "C0:4A:00:12:34:56";
    /**
     * The same CUSTOMER and PRODUCT arrays go into the device and into bytes 0-7 of every file
     * firmware() writes, so the header of each generated file agrees with the device.
     */
    static final byte[] CUSTOMER = {0, 0, 0, 7}, PRODUCT = {0, 0, 3, 1}, DEVICE_FIRMWARE = {0, 1, 0, 4};

    Activity activity;
    QmassDevice device;
    OTA_Main ota;
    File file1, file2;
    /**
     * When false, the check listener stops after setting ready, so a test can import files and
     * start the update itself.
     */
    boolean update = true;
    volatile boolean ready;
    /**
     * Written by the listeners that start() installs and read by the conditions that runUntil
     * polls; finished stays null until onProcedureFinished reports a result.
     */
    volatile int readyFlow;
    volatile Boolean finished;
    volatile int progressEnds, progressInit;
    /**
     * Every code passed to the error report listener, in order; tests clear it before the step
     * whose codes they check.
     */
    final List<Integer> reports = new CopyOnWriteArrayList<>();

    @Test
    public void flow2Update_sendsBothImagesAndFinishes() throws Exception {
        file1 = firmware("ota_1.bin", new int[][]{{0, 0x3FF}}, 1);
        file2 = firmware("ota_2.bin", new int[][]{{0, 0x1FF}, {0x200, 0x5FF}}, 2);
        start();
        runUntil(() -> finished != null);

        assertEquals(Boolean.TRUE, finished);
        assertEquals(2, progressEnds);
        assertArrayEquals(image(file1, 1), device.image(1));
        assertArrayEquals(image(file2, 2), device.image(2));
        for (int code : reports)
            assertEquals(-99, code);
    }

    @Test
    public void importedFiles_areCheckedAndDecrypted() throws Exception {
        // The session stops once the device is checked, so this test feeds each file to importFile
        // by hand and reads the code each import reports.
        update = false;
        start();
        runUntil(() -> ready);

        byte[] plain = read(firmware("ota_x.bin", new int[][]{{0, 0x3FF}}, 3));
        byte[] broken = plain.clone();
        broken[8 + 20] = 'X'; // HEAD_END of a one-block file starts at 28
        ota.importFile(write("ota_broken.bin", broken), 1);
        assertEquals(Arrays.asList(11), reports);

        reports.clear();
        // The same valid content, under a name without the ota_ prefix and into slot 2, is
        // expected to report 8.
        ota.importFile(write("fw_2.bin", plain), 2);
        assertEquals(Arrays.asList(8), reports);

        ota.importFile(new File(activity.getCacheDir(), "ota_missing.bin"), 1);
        assertFalse(ota.StartUpdate()); // nothing read, nothing sent

        reports.clear();
        String key = "000102030405060708090a0b0c0d0e0f";
        ota.SetDecryptionKey(key);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(key), "AES"));
        // AES/ECB with no padding only accepts whole 16-byte blocks; firmware() pads its output to
        // a multiple of 16 (1072 bytes here), so the whole file encrypts as is.
        ota.importFile(write("ota_enc.bin", cipher.doFinal(plain)), 1);
        assertEquals(Arrays.asList(-99), reports);
        // onProgressInit stores its total in progressInit, and this checks the value reported for
        // the decrypted import.
        assertEquals(8, progressInit); // 1024 bytes in 128-byte packets
    }

    @Test
    public void flow2Update_sendsABlockShorterThanFourPackets() throws Exception {
        file1 = firmware("ota_1.bin", new int[][]{{0, 0x17F}}, 1); // 3 packets of 128 bytes
        file2 = firmware("ota_2.bin", new int[][]{{0, 0x1FF}}, 2);
        start();
        runUntil(() -> finished != null);

        assertEquals(Boolean.TRUE, finished);
        assertArrayEquals(image(file1, 1), device.image(1));
        // file2 has only one block in this test, so image() must be told 1; the block count sets
        // where the image starts (8 * 1 + 28 = 36).
        assertArrayEquals(image(file2, 1), device.image(2));
    }

    @Test
    public void checks_goOnPastCharacteristicsDescribedOtherwise() throws Exception {
        update = false;
        // The initializer adds two extra characteristics to the device's OTA service, each with a
        // user-description descriptor; the test only expects the check to still reach ready.
        device = new QmassDevice(MAC, CUSTOMER, PRODUCT, DEVICE_FIRMWARE) {{
            otaService.addCharacteristic(characteristic(UUID.fromString("0000fa13-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, "ERROR_STATUS"));
            otaService.addCharacteristic(characteristic(UUID.fromString("0000fa14-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_INDICATE, "PRESERVE"));
        }};
        start();
        runUntil(() -> ready);
    }

    @Test
    public void closedAndConnectedAgain_checksTheDeviceAgain() throws Exception {
        update = false;
        start();
        runUntil(() -> ready);

        // Cleared so that the next wait can only end on a check made after the reconnect.
        ready = false;
        ota.getBleManager().close();
        ota.getBleManager().connect(activity, MAC);
        runUntil(() -> ready);
    }

    @Test
    public void withTheUserAppServiceBeside_theDeviceLetsTheUserChoose() throws Exception {
        update = false;
        device = new UserAppDevice("USER_APP_OTA"); // leaves the choice to the app, which takes the OTA update
        start();
        runUntil(() -> ready);
    }

    @Test
    public void userAppUpdate_sendsACodeThatIsNotWhole16ByteBlocks() throws Exception {
        UserAppDevice userApp = new UserAppDevice("APP");
        device = userApp;
        start();
        // This device reports flow 3, and the listener returns early for any flow but 2, so
        // nothing is imported automatically.
        runUntil(() -> readyFlow == 3);

        byte[] code = new byte[40];
        new Random(4).nextBytes(code);
        // Layout taken by importFile here: byte 0 = type, byte 2 = code length (40), code from
        // byte 4.
        byte[] f = new byte[4 + code.length];
        f[0] = 1; // an app
        f[2] = (byte) code.length;
        System.arraycopy(code, 0, f, 4, code.length);
        ota.importFile(write("app_1.bin", f), 1);
        assertTrue(ota.StartUpdate());
        runUntil(() -> finished != null);

        assertEquals(Boolean.TRUE, finished);
        // The device keeps 16 bytes from every data packet, so 40 bytes arrive as 3 packets and 48
        // stored bytes; only the first 40 are compared.
        assertArrayEquals(code, Arrays.copyOf(userApp.code.toByteArray(), code.length));
    }

    /**
     * A QMASS that also offers the user-app update service (ffb0: choice ffb3, replies ffb1,
     * requests ffb2); each reply is the request with bit 7 of its first byte set.
     */
    static class UserAppDevice extends QmassDevice {
        static final UUID CHOICE = UUID.fromString("0000ffb3-0000-1000-8000-00805f9b34fb"),
                REPLY = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb"),
                REQUEST = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
        final ByteArrayOutputStream code = new ByteArrayOutputStream();

        UserAppDevice(String choice) {
            super(MAC, CUSTOMER, PRODUCT, DEVICE_FIRMWARE);
            addService(UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb"),
                    characteristic(CHOICE, BluetoothGattCharacteristic.PROPERTY_READ, null),
                    characteristic(REPLY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null),
                    characteristic(REQUEST, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null));
            setValue(CHOICE, choice.getBytes());
        }

        @Override
        protected synchronized void onWrite(UUID characteristic, byte[] value) {
            // Writes to any other characteristic keep the QmassDevice handling.
            if (!characteristic.equals(REQUEST)) {
                super.onWrite(characteristic, value);
                return;
            }
            // Offset 2 skips the opcode and the counter byte.
            if (value[0] == 0x02) // data: a 1-byte counter, then 16 bytes of code
                code.write(value, 2, 16);
            // Sets bit 7 in place, for example 0x02 becomes 0x82, and echoes the whole request
            // back as the reply.
            value[0] |= (byte) 0x80;
            notify(REPLY, value);
        }
    }

    /** The session as HomeFragment.initDialog and its listeners set it up. */
    void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (device == null)
            device = new QmassDevice(MAC, CUSTOMER, PRODUCT, DEVICE_FIRMWARE);
        device.install(activity);
        // The shadow application hands this service's binder to bindService, so bindBleService at
        // the end connects to a real BleService.
        BleService service = Robolectric.buildService(BleService.class).create().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, BleService.class), service.onBind(new Intent(activity, BleService.class)));

        ota = new OTA_Main(activity);
        ota.newProcedure();
        ota.setBleServiceListener(new BleServiceListener() {
            public void onConnected() {
            }

            // Reconnects at once, as the app does, so a session continues after the link drops.
            public void onDisconnected() {
                ota.getBleManager().connect(activity, MAC);
            }

            public void onServiceDiscovered() {
            }

            public void onDataAvailable(String s, String c, String h, byte[] v) {
            }
        });
        ota.setErrorReportListener((code, message) -> reports.add(code));
        ota.setOTAMainProcedureListener(new ProcedureListener() {
            public void onRemoteDeviceInformationChecked(int flow, int status, BluetoothGattService s) {
                readyFlow = flow;
                if (flow != 2)
                    return;
                ready = true;
                if (!update)
                    return;
                ota.importFile(file1, 1);
                ota.importFile(file2, 2);
                // Only these two statuses start the transfer; any other status leaves the session
                // idle and finished null.
                if (status == OTA_Main.FLOW2_DEVICE_IS_READY_FOR_BIN1 || status == OTA_Main.FLOW2_DEVICE_IS_READY_FOR_BIN2)
                    ota.StartUpdate();
            }

            public void onProcedureFinished(boolean success) {
                finished = success;
            }

            public void FeatureSupported(int feature) {
            }

            public void onProcedureEnd() {
            }

            public void onProgressUpdate(double current, double max) {
                if (current == max)
                    progressEnds++;
            }

            public void onProgressInit(int total) {
                progressInit = total;
            }

            public void onOTAModeChoosing() {
                // Answers the mode question with choice 0, as the comment at the user-app device
                // notes, which takes the OTA update.
                ota.ProcedureChoose(0);
            }
        });
        ota.setServiceConnectionListener(new ServiceConnectionListener() {
            public void onServiceConnected() {
                ota.getBleManager().connect(activity, MAC);
            }

            public void onServiceDisconnected() {
            }
        });
        ota.setTransferringDirectionListener(direction -> { });
        ota.setNotificationListener(new NotificationListener() {
            public void ModifyTitle(CharSequence title) {
            }

            public void SetAndShow(CharSequence title, CharSequence message) {
            }

            public void SetProgress(String percentage) {
            }
        });
        ota.SpeedModeSetting(1);
        // Must come last: binding leads to onServiceConnected and then to connect, so every
        // listener has to be set first.
        ota.bindBleService();
    }

    /**
     * Up to 4000 rounds of idling the main looper and sleeping 5 ms, about 20 seconds, so
     * callbacks the device posts run; it fails if the condition is still false.
     */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 4000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * An update file: versions, block table, HEAD_END, then the image (blocks at their addresses),
     * padded to whole 16-byte blocks.
     */
    static File firmware(String name, int[][] blocks, int seed) throws Exception {
        // Header is 8 bytes of customer and product, 12 version bytes ending in the block count at
        // byte 19, one 8-byte entry per block, then HEAD_END; for one block {0, 0x3FF} the image
        // starts at 36 and is 1024 bytes, so the file is (36 + 1024 + 15) / 16 * 16 = 1072 bytes.
        int n = blocks.length, headStart = 8 * n + 28, size = blocks[n - 1][1] + 1;
        byte[] f = new byte[(headStart + size + 15) / 16 * 16];
        System.arraycopy(CUSTOMER, 0, f, 0, 4);
        System.arraycopy(PRODUCT, 0, f, 4, 4);
        System.arraycopy(new byte[]{0, 1, 0, 0, 0, 1, 0, 9, 0, 0, 0, (byte) n}, 0, f, 8, 12);
        for (int i = 0; i < n; i++)
            for (int k = 0; k < 3; k++) {
                // Each entry leaves its first two bytes zero and stores start and end as 3
                // big-endian bytes; for block 0 these are 22-24 and 25-27, so 0x3FF becomes 00 03
                // FF.
                f[22 + 8 * i + k] = (byte) (blocks[i][0] >> (16 - 8 * k));
                f[25 + 8 * i + k] = (byte) (blocks[i][1] >> (16 - 8 * k));
            }
        System.arraycopy("HEAD_END".getBytes(), 0, f, 8 * n + 20, 8);
        byte[] image = new byte[size];
        // One random run fills the whole span up to the last end address, gaps between blocks
        // included, and the seed makes the content repeatable.
        new Random(seed).nextBytes(image);
        System.arraycopy(image, 0, f, headStart, size);
        return write(name, f);
    }

    static byte[] image(File f, int blocks) throws Exception {
        byte[] data = read(f);
        int headStart = 8 * blocks + 28;
        // Reads the last block's end address back from the header, big-endian, and adds 1 to get
        // the image length: 00 03 FF gives 1024.
        int end = ((data[25 + 8 * (blocks - 1)] & 0xFF) << 16 | (data[26 + 8 * (blocks - 1)] & 0xFF) << 8 | (data[27 + 8 * (blocks - 1)] & 0xFF)) + 1;
        return Arrays.copyOfRange(data, headStart, headStart + end);
    }

    /**
     * Writes into the application's cache directory, replacing any file of the same name.
     */
    static File write(String name, byte[] data) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    /**
     * Each two hex characters become one byte, so "0a" gives 10; an odd final character is
     * dropped.
     */
    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
