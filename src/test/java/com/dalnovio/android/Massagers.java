package com.dalnovio.android;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalnovio.android.ble.BaseBleHandle;
import com.dalnovio.android.ble.BleDevice;
import com.dalnovio.android.view.controller.ControllerView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * What the massager tests share: a link that records the bytes a handle sends, and touches as a
 * user makes them on the mode ring, the wheel and the seek bar.
 */
final class Massagers {

    /** A device held by the app whose commands are only recorded, as Arrays.toString of the bytes. */
    static BleDevice recordingLink(String mac, BaseBleHandle handle, List<String> sent) {
        ScanResult scan = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), null, -50, 0);
        handle.setBleSender(new BleDevice.BleSender(null, null, null) {
            @Override
            public void send(byte[] bytes) {
                sent.add(Arrays.toString(bytes));
            }
        });
        return new BleDevice(RuntimeEnvironment.getApplication(), scan, handle, 0);
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** A drag by dy pixels, as a finger moves a wheel or a seek bar. */
    static void drag(View view, float x, float y, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /**
     * A tap on the ring slice of mode 1..8 (eight equal slices, mode 1 at the top, clockwise), or
     * on the centre for mode 0. The ring is drawn first, as the screen shows it before a touch.
     */
    static void tapMode(ControllerView ring, int mode) {
        ring.draw(new Canvas(Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888)));
        float cx = ring.getWidth() / 2f, cy = ring.getHeight() / 2f;
        if (mode == 0) {
            tap(ring, cx, cy);
            return;
        }
        double angle = Math.toRadians(-90 + 45 * (mode - 1));
        float r = Math.min(cx, cy) * 0.75f;
        tap(ring, cx + (float) (r * Math.cos(angle)), cy + (float) (r * Math.sin(angle)));
    }
}
