package standin.devices;

import android.os.SystemClock;

import java.util.UUID;

/**
 * Stand-in for the massagers' command side: the QEMS electro-therapy massager as it is
 * (new MassagerDevice(mac, "QEMS")), and the QMASS vibration massager through QmassDevice.
 * <p>
 * Commands come on the command service (fff0, write fff2) and each is answered on notify fff1:
 * 01 → {01, battery %}; 02 → {02, left, right} in big-endian hundredths of °C; 03 m (mode),
 * 04 l (level), 05 m l (start), 06 (stop), 07 min (stop after min minutes: from now when running,
 * else from the next start) → {cmd, 0}; 08 → {08, running, mode, level, remaining time in
 * half-seconds, 2 bytes big-endian, 0 without a timer}. When its timer runs out, on the main
 * looper's clock, the device stops and sends {09}. It keeps running when the app disconnects.
 */
public class MassagerDevice extends FakePeripheral {
    public volatile boolean running;
    public volatile int mode = 1, level = 1;
    /** Left and right temperature, hundredths of °C. */
    public volatile int tempLeft = 3650, tempRight = 3680;
    private int delayMinutes;
    private long stopAt;
    private final Runnable timeUp = () -> {
        stop();
        notify(CMD_NOTIFY, new byte[]{9});
    };

    public MassagerDevice(String address, String name) {
        super(address, name);
        addCommandService();
    }

    /** Starts running, as 05 does or a press on the device. */
    public void start(int mode, int level) {
        this.mode = mode;
        this.level = level;
        running = true;
        if (delayMinutes > 0)
            stopIn(delayMinutes);
    }

    public void stop() {
        running = false;
        delayMinutes = 0;
        stopAt = 0;
        main.removeCallbacks(timeUp);
    }

    /** As 07 does. */
    public void delayStop(int minutes) {
        delayMinutes = minutes;
        if (running)
            stopIn(minutes);
    }

    public long remainingMillis() {
        return stopAt == 0 ? 0 : Math.max(0, stopAt - SystemClock.uptimeMillis());
    }

    private void stopIn(int minutes) {
        main.removeCallbacks(timeUp);
        stopAt = SystemClock.uptimeMillis() + minutes * 60_000L;
        main.postAtTime(timeUp, stopAt);
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] v) {
        if (!characteristic.equals(CMD_WRITE) || v.length == 0)
            return;
        switch (v[0]) {
            case 1:
                reply(1, battery);
                break;
            case 2:
                notify(CMD_NOTIFY, new byte[]{2, (byte) (tempLeft >> 8), (byte) tempLeft, (byte) (tempRight >> 8), (byte) tempRight});
                break;
            case 3:
                mode = v[1];
                reply(3, 0);
                break;
            case 4:
                level = v[1];
                reply(4, 0);
                break;
            case 5:
                start(v[1], v[2]);
                reply(5, 0);
                break;
            case 6:
                stop();
                reply(6, 0);
                break;
            case 7:
                delayStop(v[1] & 0xFF);
                reply(7, 0);
                break;
            case 8:
                int half = (int) ((remainingMillis() + 499) / 500);
                notify(CMD_NOTIFY, new byte[]{8, (byte) (running ? 1 : 0), (byte) mode, (byte) level, (byte) (half >> 8), (byte) half});
                break;
            default:
                break;
        }
    }

    private void reply(int cmd, int result) {
        notify(CMD_NOTIFY, new byte[]{(byte) cmd, (byte) result});
    }
}
