/*
 * Checks parts of the OTA library on their own, under a plain Application so that none of the
 * app's setup runs. AES packet decryption is checked against a known vector. OTA_Main's handling
 * of device notifications is checked through the error codes it reports, and its scanner callback
 * service is checked for scan results that carry no record.
 */
package com.talnevik.ota_library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.talnevik.ota_library.Ble.BleScanCallback;
import com.talnevik.ota_library.OTA.OTA_Main;
import com.talnevik.ota_library.Tools.AESFunc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OtaRulesTest {
    @Test
    public void aesFunc_decryptsTheFips197Vector() {
        byte[] key = OtaUpdateTest.hex("000102030405060708090a0b0c0d0e0f");
        byte[] cipher = OtaUpdateTest.hex("69c4e0d86a7b0430d8cdb78070b4c55a");
        // The key, ciphertext and plaintext form a known AES-128 test vector, so one 16-byte block
        // must decrypt to exactly the expected plaintext.
        assertArrayEquals(OtaUpdateTest.hex("00112233445566778899aabbccddeeff"), AESFunc.decryptPack(cipher, key));
        // 15 bytes is one short of an AES block, and decryptPack returns null for it rather than
        // throwing.
        assertNull(AESFunc.decryptPack(new byte[15], key));
    }

    @Test
    public void deviceRepliesAndAcks_reachTheirReports() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OTA_Main ota = new OTA_Main(activity);
        // A fresh procedure is started before any notifications are fed to the instance.
        ota.newProcedure();
        List<Integer> reports = new ArrayList<>();
        ota.setErrorReportListener((code, message) -> reports.add(code));
        String cmd = OTA_Main.UUID_OTA_CMD.toString(), data = OTA_Main.UUID_OTA_DATA.toString();
        // Each case gives the characteristic UUID, the notification bytes, and the one error code
        // that notification must report.
        Object[][] cases = {
                {cmd, new byte[]{0x04, 3}, 18}, {cmd, new byte[]{0x01, 4}, 19}, {cmd, new byte[]{0x07, 5}, 20},
                {cmd, new byte[]{0x05, 7}, 28}, {cmd, new byte[]{0x10, 7}, 28}, {cmd, new byte[]{0x09, 2}, 25},
                {cmd, new byte[]{0x0e, 2}, 15},
                {cmd, new byte[]{0x11, 1, 0}, 29}, {cmd, new byte[]{0x11, 1, 1}, 30}, {cmd, new byte[]{0x11, 1, 2}, 31},
                {cmd, new byte[]{0x01, 1, 0}, 14}, {cmd, new byte[]{0x42, 1}, 14},
                {data, new byte[]{0, 0, 0, 2}, 16}, {data, new byte[]{0, 0, 0, 3}, 17},
        };
        for (Object[] c : cases) {
            // The list is cleared per case, so the assertion requires exactly one report, and the
            // case's code is the failure message.
            reports.clear();
            ota.onDataAvailable("0000fdf2-0000-1000-8000-00805f9b34fb", (String) c[0], "", (byte[]) c[1]);
            assertEquals(String.valueOf(c[2]), List.of(c[2]), reports);
        }
        reports.clear();
        ota.onDataAvailable("", cmd, "", new byte[]{0x11, 0, 0}); // no battery or address problem
        assertEquals(List.of(), reports);
    }

    @Test
    public void scanning_isOffBeforeAScannerAndHearsAResultWithoutARecord() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OTA_Main ota = new OTA_Main(activity);
        assertFalse(ota.getScanningState());
        // Called before any scan has started, so releasing must cope with no scanner.
        ota.onDestroy(); // no scanner to release

        BleScanCallback callbacks = Robolectric.buildService(BleScanCallback.class).create().get();
        List<String> heard = new ArrayList<>();
        callbacks.setServiceListener((device, rssi, record, name) -> heard.add(device.getAddress()));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(OtaUpdateTest.MAC);
        // The result is built with a null scan record, so this checks that a result without a
        // record still reaches the listener.
        callbacks.getScanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));
        // Idling the main looper lets a delivery posted from the callback reach the listener
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(OtaUpdateTest.MAC), heard);
    }
}
