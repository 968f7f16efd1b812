package com.dalnovio.android;

import com.dalnovio.android.ble.BleConnDevice;
import com.dalnovio.android.ble.BleScanner;
import com.dalnovio.android.ble.BleScannerQBra;
import com.dalnovio.android.service.KeepBGService;
import com.talnevik.ota_library.Ble.BleManager;

import androidx.core.content.FileProvider;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The app as the tests run it (robolectric.properties names it): MyApplication, with Retrofit made
 * to see the Android platform it sees on a device, so that replies reach their callbacks on the
 * main looper (Retrofit picks its platform once, from the VM name, when its Platform class loads),
 * and with the app's singletons empty at each test's start, as in a new process.
 */
public class TestMyApplication extends MyApplication implements TestLifecycleApplication {
    static {
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, TestMyApplication.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vmName);
        }
    }

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(BleScanner.class, "bleScanner", null);
        ReflectionHelpers.setStaticField(BleScannerQBra.class, "bleScanner", null);
        ReflectionHelpers.setStaticField(BleConnDevice.class, "bleConnDevice", null);
        ReflectionHelpers.setStaticField(KeepBGService.class, "bleScannerQBra", null);
        ReflectionHelpers.setStaticField(KeepBGService.class, "connDevice", new ArrayList<>());
        ReflectionHelpers.setStaticField(KeepBGService.class, "notifyDataPool", new ConcurrentLinkedQueue<>());
        ReflectionHelpers.setStaticField(KeepBGService.class, "macList", new ArrayList<>());
        // the share FileProvider's roots, which lie under each test's own storage folders
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        BleManager.connectionState = BleManager.STATE_DISCONNECTED;
        BleManager.gattState = BleManager.STATE_IDLE;
        BleManager.mainGatt = null;
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * Each test ends once the replies it asked for are in.
     */
    @Override
    public void afterTest(Method method) {
        TestSupport.waitForReplies();
    }
}
