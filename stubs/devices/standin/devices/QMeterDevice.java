package standin.devices;

import java.util.UUID;

/**
 * Stand-in for the QMeter massage device: it advertises and takes the connection on the command
 * service (fff0, write fff2, notify fff1); the app sends it no commands, and it answers none.
 */
public class QMeterDevice extends FakePeripheral {
    public QMeterDevice(String address) {
        super(address, "QMeter");
        addCommandService();
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
    }
}
