package standin.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the QMASS vibration massager: the command service of MassagerDevice, and the
 * update side: the firmware-update service that the OTA library (com.talnevik.ota_library)
 * drives, flow 2 (two images).
 * <p>
 * Service fdf2 with OTA_DATA (fa10: data packets in, acknowledgements out), OTA_CMD (fa11:
 * flow-control commands in, replies out by indication) and OTA_STATUS (fa12: {1,0} running,
 * {2,0} waiting for image 1, {2,1} waiting for image 2). The device answers the version requests
 * with its own versions, supports the checksum feature, asks for a link reset while it is running
 * normally, and after a link reset or the end of an image restarts (drops the link) in its next
 * state. It keeps the two images it receives, and acknowledges data packet by packet, or every
 * fourth packet once the app asked for the high-speed structure.
 */
public class QmassDevice extends MassagerDevice {
    public static final UUID OTA_SERVICE = UUID.fromString("0000fdf2-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_STATUS = UUID.fromString("0000fa12-0000-1000-8000-00805f9b34fb");
    static final byte[] RUNNING = {1, 0}, WAITING_IMAGE_1 = {2, 0}, WAITING_IMAGE_2 = {2, 1};
    /** Feature bits of the Get_feature reply: bit 0, checksum. */
    static final byte FEATURES = 0x01;

    /** The update service, for a variant with more characteristics on it. */
    protected final BluetoothGattService otaService;
    private final byte[] customerVersion, productVersion, firmwareVersion;
    private final byte[][] images = {new byte[0], new byte[0]};
    private byte[] status = RUNNING;
    private boolean highSpeed;
    private int packets;
    private long sum;
    private byte[] expectedChecksum;

    public QmassDevice(String address) {
        this(address, new byte[]{0, 0, 0, 1}, new byte[]{0, 0, 0, 1}, new byte[]{0, 0, 0, 1});
    }

    /** The versions are 4 bytes each, as the update files' header carries them. */
    public QmassDevice(String address, byte[] customerVersion, byte[] productVersion, byte[] firmwareVersion) {
        super(address, "QMASS");
        this.customerVersion = customerVersion;
        this.productVersion = productVersion;
        this.firmwareVersion = firmwareVersion;
        otaService = addService(OTA_SERVICE,
                characteristic(OTA_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, "OTA_DATA"),
                characteristic(OTA_CMD, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE, "OTA_CMD"),
                characteristic(OTA_STATUS, BluetoothGattCharacteristic.PROPERTY_READ, "OTA_STATUS"));
        setValue(OTA_STATUS, status);
    }

    /** The image received for 1 (first) or 2 (second), up to its highest written address. */
    public synchronized byte[] image(int n) {
        return images[n - 1].clone();
    }

    @Override
    protected synchronized void onConnected() {
        highSpeed = false;
        packets = 0;
        expectedChecksum = null;
    }

    @Override
    protected synchronized void onWrite(UUID characteristic, byte[] value) {
        if (characteristic.equals(OTA_DATA))
            receive(value);
        else if (characteristic.equals(OTA_CMD))
            command(value);
        else
            super.onWrite(characteristic, value);
    }

    private void receive(byte[] packet) {
        int address = ((packet[0] & 0xFF) << 16) | ((packet[1] & 0xFF) << 8) | (packet[2] & 0xFF);
        int length = packet[3] & 0xFF;
        int slot = Arrays.equals(status, WAITING_IMAGE_2) ? 1 : 0;
        if (images[slot].length < address + length)
            images[slot] = Arrays.copyOf(images[slot], address + length);
        System.arraycopy(packet, 4, images[slot], address, length);
        for (int i = 4; i < 4 + length; i++)
            sum += packet[i] & 0xFF;
        packets++;
        if (!highSpeed || packets % 4 == 0)
            notify(OTA_DATA, new byte[]{packet[0], packet[1], packet[2], 0x01});
    }

    private void command(byte[] c) {
        switch (c[0]) {
            case 0x01:
                reply(c[0], 1, customerVersion);
                break;
            case 0x02:
                reply(c[0], 1, productVersion);
                break;
            case 0x03:
                reply(c[0], 1, firmwareVersion);
                break;
            case 0x0f:
                reply(c[0], 1, new byte[]{FEATURES});
                break;
            case 0x0b: // OTA loop: only once the device waits for an image
                reply(c[0], Arrays.equals(status, RUNNING) ? 2 : 1);
                break;
            case 0x09: // link reset: restart waiting for image 1
                reply(c[0], 1);
                restart(WAITING_IMAGE_1);
                break;
            case 0x0e: // back to the first image
                reply(c[0], 1);
                restart(WAITING_IMAGE_1);
                break;
            case 0x0c:
                highSpeed = true;
                reply(c[0], 1);
                break;
            case 0x0d:
                reply(c[0], 1);
                break;
            case 0x10:
                expectedChecksum = c.length == 5 ? Arrays.copyOfRange(c, 1, 5) : null;
                reply(c[0], c.length == 5 ? 1 : 7);
                break;
            case 0x04:
                packets = 0;
                sum = 0;
                reply(c[0], 1);
                break;
            case 0x05:
                byte[] got = {(byte) (sum >> 24), (byte) (sum >> 16), (byte) (sum >> 8), (byte) sum};
                reply(c[0], expectedChecksum == null || Arrays.equals(expectedChecksum, got) ? 1 : 7);
                expectedChecksum = null;
                break;
            case 0x07: // end of an image: restart waiting for the next one, or running the new firmware
                reply(c[0], 1);
                restart(Arrays.equals(status, WAITING_IMAGE_1) ? WAITING_IMAGE_2 : RUNNING);
                break;
            default:
                break;
        }
    }

    private void reply(byte code, int result, byte... parameters) {
        byte[] r = new byte[2 + parameters.length];
        r[0] = code;
        r[1] = (byte) result;
        System.arraycopy(parameters, 0, r, 2, parameters.length);
        notify(OTA_CMD, r);
    }

    private void restart(byte[] next) {
        status = next;
        setValue(OTA_STATUS, status);
        disconnect();
    }
}
