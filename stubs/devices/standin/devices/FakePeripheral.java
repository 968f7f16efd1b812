package standin.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a Bluetooth LE peripheral (there is no radio under Robolectric), built on
 * Robolectric's Bluetooth shadows. It has an address, an advertised name and the GATT services it
 * offers. When the app calls connectGatt on its address, it takes the connection: the services
 * become discoverable and every callback reaches the app on the main looper, as with a Handler
 * given to connectGatt. Each write the app makes to a characteristic goes to onWrite, which may
 * answer with notify(); disconnect() drops the link from the peripheral's side.
 * <p>
 * advertise() makes it heard by the phone's LE scans once a second on the main looper's clock, as
 * the app's scanners read it: its name, the 16-bit UUIDs of its services and manufacturer data
 * carrying its MAC, then the charge type (1 = charging) and the battery %. Robolectric's scanner
 * shadow hands stored results only to scans started later, so each advertisement also goes to the
 * scans already running whose filters it matches.
 */
public abstract class FakePeripheral {
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    /** The device family's command service: the app writes to CMD_WRITE, replies come on CMD_NOTIFY. */
    public static final UUID CMD_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID CMD_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID CMD_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    public final String address;
    public final String name;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Set<UUID> subscribed = ConcurrentHashMap.newKeySet();
    protected final Handler main = new Handler(Looper.getMainLooper());
    /** What the advertisements carry; a change shows from the next one. */
    public volatile int battery = 80;
    public volatile boolean charging;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    protected FakePeripheral(String address, String name) {
        this.address = address;
        this.name = name;
    }

    /** A write the app made to one of the peripheral's characteristics. */
    protected abstract void onWrite(UUID characteristic, byte[] value);

    /** A new connection from the app; per-connection state starts over. */
    protected void onConnected() {
    }

    protected BluetoothGattService addService(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics)
            service.addCharacteristic(c);
        services.add(service);
        return service;
    }

    protected void addCommandService() {
        addService(CMD_SERVICE,
                characteristic(CMD_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null),
                characteristic(CMD_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null));
    }

    /**
     * A characteristic with the given properties; notify and indicate ones get a client
     * configuration descriptor, and a description gets a readable user-description descriptor.
     */
    protected static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, String description) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0)
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        if (description != null) {
            BluetoothGattDescriptor d = new BluetoothGattDescriptor(USER_DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ);
            d.setValue(description.getBytes(StandardCharsets.US_ASCII));
            c.addDescriptor(d);
        }
        return c;
    }

    /**
     * Puts the peripheral in range of the phone: Bluetooth on, LE supported, and connections to
     * its address land here.
     */
    public void install(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Starts advertising (or sends the next advertisement now); install first. */
    public void advertise() {
        main.removeCallbacks(beacon);
        main.post(beacon);
    }

    /** Out of range: no more advertisements, and scans started later no longer find it. */
    public void stopAdvertising() {
        main.removeCallbacks(beacon);
        heard().removeIf(r -> r.getDevice().getAddress().equals(address));
    }

    private final Runnable beacon = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                    ScanRecord.parseFromBytes(record()), -60, SystemClock.elapsedRealtimeNanos());
            stopAdvertising();
            heard().add(result);
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans()))
                if (scan.scanCallback() != null && shadowOf(scanner).getActiveScans().contains(scan)
                        && (scan.scanFilters() == null || scan.scanFilters().isEmpty()
                        || scan.scanFilters().stream().anyMatch(f -> f.matches(result))))
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            main.postDelayed(this, 1000);
        }
    };

    /** The results the scanner shadow hands to each scan that starts. */
    private static Set<ScanResult> heard() {
        return ReflectionHelpers.getField(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()), "scanResults");
    }

    private byte[] record() {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(2);
        r.write(0x01); // flags: LE general discoverable, no BR/EDR
        r.write(0x06);
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        r.write(n.length + 1);
        r.write(0x09); // complete local name
        r.write(n, 0, n.length);
        r.write(services.size() * 2 + 1);
        r.write(0x03); // complete list of 16-bit service UUIDs
        for (BluetoothGattService s : services) {
            int u = (int) (s.getUuid().getMostSignificantBits() >>> 32);
            r.write(u);
            r.write(u >> 8);
        }
        r.write(9);
        r.write(0xFF); // manufacturer data: MAC, charge type, battery
        for (String part : address.split(":"))
            r.write(Integer.parseInt(part, 16));
        r.write(charging ? 1 : 0);
        r.write(battery);
        return r.toByteArray();
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        app = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new Link());
        for (BluetoothGattService service : services) {
            shadowOf(newGatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics())
                shadowOf(newGatt).allowCharacteristicNotification(c); // a real stack allows it on any
        }
        shadowOf(newGatt).notifyConnection(address);
    }

    /** Sends a value on a notify or indicate characteristic, if the app has enabled it. */
    protected void notify(UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = find(characteristic);
        if (!subscribed.contains(characteristic))
            return;
        main.post(() -> {
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c, value);
        });
    }

    /** The value the app reads from a readable characteristic. */
    protected void setValue(UUID characteristic, byte[] value) {
        find(characteristic).setValue(value);
    }

    /** Drops the link, after everything already sent has arrived. */
    public void disconnect() {
        main.post(() -> shadowOf(gatt).notifyDisconnection(address));
    }

    private BluetoothGattCharacteristic find(UUID uuid) {
        for (BluetoothGattService service : services)
            if (service.getCharacteristic(uuid) != null)
                return service.getCharacteristic(uuid);
        throw new IllegalArgumentException("no characteristic " + uuid);
    }

    /** Sits between the shadow GATT and the app's callback. */
    @SuppressWarnings("deprecation")
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            subscribed.clear();
            if (newState == BluetoothProfile.STATE_CONNECTED)
                onConnected();
            // as on a phone, a client closed in the meantime (disconnect() then close()) hears nothing
            main.post(() -> {
                if (!shadowOf(g).isClosed())
                    app.onConnectionStateChange(g, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            main.post(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            main.post(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            main.post(() -> app.onDescriptorRead(g, d, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getUuid().equals(CLIENT_CONFIG)) {
                UUID c = d.getCharacteristic().getUuid();
                if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE))
                    subscribed.remove(c);
                else
                    subscribed.add(c);
            }
            main.post(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            main.post(() -> app.onCharacteristicWrite(g, c, status));
            onWrite(c.getUuid(), value);
        }
    }
}
