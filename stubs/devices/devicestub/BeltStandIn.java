package devicestub;

import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * Stand-in for the smart belt (type "BLT", name "SmartBelt"): what DeviceStandIn does, and at
 * version 2 the standard heart-rate service 0x180D with its measurement 0x2A37 (notify): flags 0x00
 * and the rate in one byte (flags 0x01 and a u16 LE above 255), once a connected round.
 * The store commands are answered by its BeltStore (framing at the top of BeltStore).
 * <pre>
 *   BeltStandIn belt = new BeltStandIn("D9:21:67:37:E6:FF");
 *   belt.setVersion(2);  belt.setHeartRate(72);  belt.setBreathRate(12);
 *   belt.attach();  belt.tick(3);
 * </pre>
 */
public class BeltStandIn extends DeviceStandIn {
    public static final int HEART_RATE_SERVICE = 0x180D, HEART_RATE_MEASUREMENT = 0x2A37;
    private int heartRate = 70;

    public BeltStandIn(String mac) {
        super(mac, "BLT", "SmartBelt");
        setPipeExtension(new BeltStore());
    }

    public void setHeartRate(int perMinute) {
        heartRate = perMinute;
    }

    @Override
    protected void addServices(List<BluetoothGattService> services) {
        if (getVersion() == 2) {
            BluetoothGattService hr = service(HEART_RATE_SERVICE);
            add(hr, HEART_RATE_MEASUREMENT, NOTIFY, new byte[]{0, 0});
            services.add(hr);
        }
    }

    @Override
    protected void onRound() {
        if (heartRate > 255)
            notify(HEART_RATE_MEASUREMENT, new byte[]{1, (byte) heartRate, (byte) (heartRate >> 8)});
        else
            notify(HEART_RATE_MEASUREMENT, new byte[]{0, (byte) heartRate});
    }
}
