/*
 * Runs BluetoothBLE against the device classes from devicestub, with handlers that record each
 * message's what and obj in order. The tests cover scanning (which devices are reported, with
 * their type, name and version) and a connection whose handler runs a handshake, one operation per
 * message. They also cover sample notifications, disconnection, link loss, and saving and loading
 * a DeviceInfo as JSON.
 */
package com.teltetec.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import devicestub.BandStandIn;
import devicestub.BeltStandIn;
import devicestub.ManStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothBLETest {
    /**
     * whats and objs grow together, so whats[i] and objs[i] come from the same message.
     */
    private final List<Integer> whats = new ArrayList<>();
    private final List<Object> objs = new ArrayList<>();
    private Handler handler;

    @Before
    public void setUp() {
        // init runs before every test, so BluetoothBLE.Instance works with that test's
        // application.
        BluetoothBLE.init(RuntimeEnvironment.getApplication());
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                whats.add(msg.what);
                objs.add(msg.obj);
            }
        };
    }

    @Test
    public void scanFindsEachStandInWithItsType() {
        BeltStandIn belt = new BeltStandIn("D9:21:67:37:E6:FF");
        belt.setVersion(2);
        belt.attach();
        BandStandIn band = new BandStandIn("C6:B1:47:E4:D4:40");
        band.attach();
        band.advertise();                   // no scan running yet: unheard
        ManStandIn man = new ManStandIn("C4:56:99:F4:3C:C8");
        // Set to false so the test can check that isApplicationStatus is reported as advertised.
        man.setApplicationStatus(false);
        man.attach();

        BluetoothBLE.Instance.scanBluetoothBLE(handler);
        belt.tick(1);
        man.advertise();
        band.advertise();
        // Scan results reach the handler only when the main looper is idled.
        ShadowLooper.idleMainLooper();
        BluetoothBLE.Instance.stopBluetoothBLEScan();
        belt.advertise();
        // The second idle runs anything the advert sent after stopping may have posted.
        ShadowLooper.idleMainLooper();

        Map<String, BluetoothBLE.DeviceInfo> found = new HashMap<>();
        for (Object o : objs)
            found.put(((BluetoothBLE.DeviceInfo) o).getBluetoothDeviceMac(), (BluetoothBLE.DeviceInfo) o);
        // Exactly three reports are expected, one for each address.
        assertEquals(3, objs.size());
        BluetoothBLE.DeviceInfo b = found.get("D9:21:67:37:E6:FF");
        assertEquals("BLT", b.getBluetoothDeviceType());
        assertEquals(2, b.getVersion());
        assertEquals("SmartBelt", b.getBluetoothDeviceName());
        assertTrue(b.isApplicationStatus());
        assertEquals("BAN", found.get("C6:B1:47:E4:D4:40").getBluetoothDeviceType());
        assertEquals("MAN", found.get("C4:56:99:F4:3C:C8").mBluetoothDeviceType);
        assertFalse(found.get("C4:56:99:F4:3C:C8").isApplicationStatus());
    }

    /** The caller's handshake (SManBLE/SmartBandBLE order): one operation per 1001/1005. */
    private static final int[][] HANDSHAKE = {
            {0x180A, 0x2A24, 0}, {0x180A, 0x2A25, 0}, {0x8001, 0x8006, 0}, {0x8001, 0x2A19, 0},
            {0x8001, 0x2A19, 1}, {0x8001, 0x8002, 1}, {0x8001, 0x8003, 1}, {0x8001, 0x8004, 1},
            {0x8001, 0x8005, 1}, {0x8001, 0x808F, 1}};
    /**
     * Shared between the handshake test and its handler: the connection, the characteristics of
     * each 1003 message, and a count of completed passes.
     */
    private BluetoothBLE.BluetoothConnect conn;
    private final List<Integer> read = new ArrayList<>();
    /**
     * Counts 1001 or 1005 messages that found every HANDSHAKE step already done.
     */
    private int readyAfterSetup = 0;

    @Test
    public void connectRunsTheHandshakeAndSamplesReachTheHandler() {
        BandStandIn band = new BandStandIn("C6:B1:47:E4:D4:40");
        band.attach();
        Handler shaking = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                whats.add(msg.what);
                objs.add(msg.obj);
                // A 1003 message carries a DeviceData, and its characteristic is recorded both for
                // read answers and for later notifications.
                if (msg.what == 1003)
                    read.add(((BluetoothBLE.DeviceData) msg.obj).characteristic);
                if (msg.what != 1001 && msg.what != 1005)
                    return;
                // Each HANDSHAKE row holds a service, a characteristic, and 0 to read it or 1 to
                // enable its notifications. Only the first unfinished step runs before returning,
                // so the next step waits for the next 1001 or 1005.
                for (int[] op : HANDSHAKE) {
                    if (op[2] == 0 && !read.contains(op[1])) {
                        conn.readCharacteristic(op[0], op[1]);
                        return;
                    }
                    if (op[2] == 1 && !conn.isCharacteristicEnable(op[1])) {
                        conn.setCharacteristicNotification(op[0], op[1], true);
                        return;
                    }
                }
                readyAfterSetup++;
            }
        };
        conn = BluetoothBLE.Instance.connect(RuntimeEnvironment.getApplication(), "C6:B1:47:E4:D4:40", shaking);
        // A single idle runs the whole handshake, because the message answering each step triggers
        // the next one.
        ShadowLooper.idleMainLooper();

        assertEquals(Integer.valueOf(1001), whats.get(0));
        // The four reads arrive in HANDSHAKE order.
        assertEquals(List.of(0x2A24, 0x2A25, 0x8006, 0x2A19), read);
        // The bytes of the first read answer spell the band's device ID.
        assertEquals(band.deviceId(), new String(((BluetoothBLE.DeviceData) objs.get(whats.indexOf(1003))).value));
        assertEquals(1, readyAfterSetup);

        band.tick(2);
        ShadowLooper.idleMainLooper();
        // Skips the four handshake reads; each tick then notifies 0x8002 to 0x8005, with 0x2A19
        // between the two ticks.
        List<Integer> samples = read.subList(4, read.size());
        assertEquals(List.of(0x8002, 0x8003, 0x8004, 0x8005, 0x2A19, 0x8002, 0x8003, 0x8004, 0x8005), samples);
        // Each notified sample carries 20 bytes.
        assertEquals(20, ((BluetoothBLE.DeviceData) objs.get(objs.size() - 1)).value.length);
        assertTrue(readyAfterSetup > 1);

        conn.disconnect();
        int before = whats.size();
        band.tick(1);
        ShadowLooper.idleMainLooper();
        // After disconnect, a tick adds no message and the band reports itself unconnected.
        assertEquals(before, whats.size());
        assertFalse(band.isConnected());
    }

    @Test
    public void linkLossIsReportedAndABadAddressGivesNoConnection() {
        BeltStandIn belt = new BeltStandIn("D9:21:67:37:E6:FF");
        belt.attach();
        // An address that is not a MAC gives null instead of a connection.
        assertNull(BluetoothBLE.Instance.connect(RuntimeEnvironment.getApplication(), "not a mac", handler));
        conn = BluetoothBLE.Instance.connect(RuntimeEnvironment.getApplication(), "D9:21:67:37:E6:FF", handler);
        belt.dropLink();
        ShadowLooper.idleMainLooper();
        // This handler runs no handshake, so only 1001 arrives, followed by 1002 after dropLink.
        assertEquals(List.of(1001, 1002), whats);
    }

    @Test
    public void boundDeviceKeepsItsFieldsAndEqualsItsScanByMac() throws Exception {
        BeltStandIn belt = new BeltStandIn("D9:21:67:37:E6:FF");
        belt.setVersion(2);
        belt.attach();
        BluetoothBLE.Instance.scanBluetoothBLE(handler);
        belt.advertise();
        ShadowLooper.idleMainLooper();
        BluetoothBLE.DeviceInfo scanned = (BluetoothBLE.DeviceInfo) objs.get(0);

        JSONObject saved = new JSONObject();
        // save writes the fields into the JSON, and the round trip through toString checks that
        // they survive as text.
        scanned.save(saved);
        BluetoothBLE.DeviceInfo loaded = new BluetoothBLE.DeviceInfo();
        loaded.load(new JSONObject(saved.toString()));
        assertEquals(scanned, loaded);
        assertEquals("BLT", loaded.getBluetoothDeviceType());
        assertEquals(2, loaded.getVersion());
        assertEquals(scanned.getTypeName(), loaded.getTypeName());
        assertEquals("SmartBelt", loaded.getBluetoothDeviceName());
        // A newly made DeviceInfo must not equal the scanned one.
        assertNotEquals(scanned, new BluetoothBLE.DeviceInfo());
    }
}
