package com.dalnovio.android;

/**
 * The app as the tests run it (robolectric.properties names it): MyApplication, with Retrofit made
 * to see the Android platform it sees on a device, so that replies reach their callbacks on the
 * main looper. Retrofit picks its platform once, from the VM name, when its Platform class loads.
 */
public class TestMyApplication extends MyApplication {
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
}
