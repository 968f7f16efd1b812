package standin.devices;

import android.os.SystemClock;

import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for the QBra bra thermometer: 30 temperature points and a clock, on the command service
 * (fff0, write fff2, notify fff1). Commands end with F0 F1 F2: 60 yy MM dd HH mm ss sets the clock,
 * which then runs on the main looper's clock; 61 → a 51 frame of the latest measurement; 63 saves
 * battery (no live frames), 64 measures again, each answered by a 52 status frame; 65 lo hi sets the
 * reference temperature (×10); 66 lo hi the sampling interval in seconds, answered by a 52 frame;
 * 62 (history) gets no answer.
 * While connected and measuring it sends a live 50 frame every sampling interval. Frames:
 * 50/51 yy MM dd HH mm ss battery t1..t30 (each b, temperature = b/10 + 18 °C); 52 yy MM dd HH mm
 * ss battery status (bit 0 charging, bit 1 saving) interval-lo interval-hi.
 */
public class QBraDevice extends FakePeripheral {
    /** Sampling interval in seconds (66). */
    public volatile int interval = 60;
    /** The time the app last set (60), "yyyy-MM-dd HH:mm:ss", null before. */
    public volatile String timeSet;
    public volatile float tempRef;
    public volatile boolean saving;
    /** The 30 points it measures, °C from 18.0 to 43.5. */
    public final float[] temperatures = new float[30];
    private long clockBase = System.currentTimeMillis(), clockAt = SystemClock.uptimeMillis();
    private final Runnable live = new Runnable() {
        @Override
        public void run() {
            if (!saving)
                QBraDevice.this.notify(CMD_NOTIFY, frame(0x50));
            main.postDelayed(this, interval * 1000L);
        }
    };

    public QBraDevice(String address) {
        super(address, "QBra");
        addCommandService();
        for (int i = 0; i < 30; i++)
            temperatures[i] = 36f + (i % 6) / 10f;
    }

    @Override
    protected void onConnected() {
        main.removeCallbacks(live);
        main.postDelayed(live, interval * 1000L);
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] v) {
        if (!characteristic.equals(CMD_WRITE) || v.length == 0)
            return;
        switch (v[0]) {
            case 0x60:
                Calendar c = Calendar.getInstance(Locale.CHINA);
                c.set(2000 + v[1], v[2] - 1, v[3], v[4], v[5], v[6]);
                c.set(Calendar.MILLISECOND, 0);
                clockBase = c.getTimeInMillis();
                clockAt = SystemClock.uptimeMillis();
                timeSet = String.format(Locale.ROOT, "%tF %<tT", c);
                break;
            case 0x61:
                notify(CMD_NOTIFY, frame(0x51));
                break;
            case 0x63:
            case 0x64:
                saving = v[0] == 0x63;
                notify(CMD_NOTIFY, status());
                break;
            case 0x65:
                tempRef = ((v[1] & 0xFF) | (v[2] & 0xFF) << 8) / 10f;
                break;
            case 0x66:
                interval = (v[1] & 0xFF) | (v[2] & 0xFF) << 8;
                onConnected();
                notify(CMD_NOTIFY, status());
                break;
            default:
                break;
        }
    }

    private byte[] frame(int op) {
        byte[] f = head(op, 38);
        for (int i = 0; i < 30; i++)
            f[8 + i] = (byte) Math.round((temperatures[i] - 18) * 10);
        return f;
    }

    private byte[] status() {
        byte[] f = head(0x52, 11);
        f[8] = (byte) ((charging ? 1 : 0) | (saving ? 2 : 0));
        f[9] = (byte) interval;
        f[10] = (byte) (interval >> 8);
        return f;
    }

    /** Opcode, the device's time now and the battery. */
    private byte[] head(int op, int length) {
        Calendar c = Calendar.getInstance(Locale.CHINA);
        c.setTimeInMillis(clockBase + SystemClock.uptimeMillis() - clockAt);
        byte[] f = new byte[length];
        f[0] = (byte) op;
        f[1] = (byte) (c.get(Calendar.YEAR) % 100);
        f[2] = (byte) (c.get(Calendar.MONTH) + 1);
        f[3] = (byte) c.get(Calendar.DAY_OF_MONTH);
        f[4] = (byte) c.get(Calendar.HOUR_OF_DAY);
        f[5] = (byte) c.get(Calendar.MINUTE);
        f[6] = (byte) c.get(Calendar.SECOND);
        f[7] = (byte) battery;
        return f;
    }
}
