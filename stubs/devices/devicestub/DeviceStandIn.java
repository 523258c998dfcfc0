package devicestub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.teltetec.bluetooth.BluetoothBLE;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the BLE wearables (belt, band, posture monitor), which cannot be had here: the shared
 * work of BeltStandIn, BandStandIn and ManStandIn, on Robolectric's Bluetooth shadows.
 *
 * Use (in a Robolectric test or the start command):
 * <pre>
 *   BandStandIn band = new BandStandIn("C6:B1:47:E4:D4:40");
 *   band.setVersion(1);  band.setBreathRate(15);  band.setPosture(DeviceStandIn.SUPINE);
 *   band.setStepsPerDay(6000, 1200);          // walking and running steps of a whole day
 *   band.attach();            // adapter on; connectGatt to this MAC now reaches the stand-in
 *   band.advertise();         // one advertisement to every running LE scan
 *   band.tick(5);             // 5 rounds of 1 s: while not connected it advertises, while connected
 *                             // it notifies 10 samples per enabled channel (0x8002 sensor, 0x8003-5
 *                             // acc X/Y/Z), the battery every 30th round (belt v2: heart rate too)
 *   ShadowLooper.idleMainLooper();   // runs what the app posted to its handlers
 *   band.dropLink();          // the device goes out of range (the app sees a disconnect)
 * </pre>
 * Advertising (scan record): flags 02 01 06; local name (AD 0x09); manufacturer data (AD 0xFF):
 * company FF FF, the type "BLT"/"BAN"/"MAN" in ASCII, the version byte, a status byte (bit 0 set =
 * application running). BluetoothBLE.DeviceInfo reads type, version and status from it.
 *
 * GATT, 16-bit ids on the Bluetooth base UUID, notifying ones with a 0x2902 descriptor:
 * 0x180A: 0x2A24 device id (type + MAC hex digits), 0x2A25 version text ("1.0" for version 1).
 * 0x8001: 0x8002 fibre sensor (10 x u16 LE, raw = v*65535/(15000+v), v = level +/- 3000 breathing at
 * the breath rate, 40 % inhale), 0x8003/4/5 acceleration X/Y/Z (10 x s16 LE, raw = g*32768/range;
 * gravity of the posture: X to the wearer's left, Y to the head, Z out of the front), 0x8006 range in g
 * (4), 0x2A19 battery %, 0x808F command pipe (write, notify).
 *
 * Pipe 0x808F: a command is [0x02, op, ...]; answers are notifications on 0x808F.
 * - op 0x01 day totals: [2,1,YY,MM,DD,hh,mm,ss,tM,tD] (phone time, which sets the device clock, then
 *   the target month and day, latest such day not after the clock). Version 0 answers 13 bytes
 *   [2,1,tM,tD, walk u32, run u32, 0]; later versions 17 bytes [2,1,tM,tD, walk u24, walk s u24,
 *   run u24, run s u24, 0] (100 steps/min walking, 160 running).
 * - op 0x42 sections: [2,0x42,YY,MM,DD,n,start u16] answers 20-byte packets [2,0x42, 4 x (walk u16,
 *   run u16), start low 8 bits, b19] from the start section down to 1, 4 records each (record i is
 *   section start-i); b19: bit 7 more packets follow, bits 4-6 record count, bits 0-3 start high bits.
 *   A day's steps lie evenly on sections 29..88 (07:00-22:00); today only on the sections passed.
 * - any other op goes to the PipeExtension set with setPipeExtension; each answer it returns is
 *   notified (use a new op and answers of a length other than 13 and 17 with byte 1 = op).
 */
public abstract class DeviceStandIn {
    public static final int SUPINE = 1, RIGHT_SIDE = 2, LEFT_SIDE = 3, PRONE = 4, UP = 5;
    public static final int PIPE = 0x808F;
    protected static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    protected static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    protected static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int RANGE = 4;

    /** Answers pipe commands the stand-in does not know (e.g. the belt's store commands). */
    public interface PipeExtension {
        List<byte[]> answer(byte[] command);
    }

    private final String mac, type, name;
    private int version = 1, rssi = -60, battery = 80, posture = UP, walkPerDay, runPerDay;
    private double breathRate = 15;
    private boolean application = true;
    private PipeExtension extension;

    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private ShadowBluetoothGatt shadow;
    private BluetoothGattCallback app;
    private final Map<Integer, BluetoothGattCharacteristic> chars = new HashMap<Integer, BluetoothGattCharacteristic>();
    private final Set<UUID> notifying = new HashSet<UUID>();
    private long round = 0;
    private double phase = 0;
    private Calendar clock = null;

    protected DeviceStandIn(String mac, String type, String name) {
        this.mac = mac;
        this.type = type;
        this.name = name;
    }

    public void setVersion(int version) { this.version = version; }
    public int getVersion() { return version; }
    public void setBreathRate(double perMinute) { breathRate = perMinute; }
    public void setPosture(int posture) { this.posture = posture; }
    public void setStepsPerDay(int walk, int run) { walkPerDay = walk; runPerDay = run; }
    public void setApplicationStatus(boolean running) { application = running; }
    public void setPipeExtension(PipeExtension extension) { this.extension = extension; }

    public void setBattery(int percent) {
        battery = percent;
        if (chars.containsKey(0x2A19))
            chars.get(0x2A19).setValue(new byte[]{(byte) percent});
    }

    public String deviceId() {
        return type + mac.replace(":", "");
    }

    public String getMac() {
        return mac;
    }

    private static BluetoothAdapter adapter() {
        Context ctx = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public DeviceStandIn attach() {
        BluetoothAdapter ad = adapter();
        ((org.robolectric.shadows.ShadowBluetoothAdapter) Shadow.extract(ad)).setEnabled(true);
        device = ad.getRemoteDevice(mac);
        ShadowBluetoothDevice sd = Shadow.extract(device);
        sd.setName(name);
        sd.setGattConnectionInterceptor(this::connected);
        return this;
    }

    public byte[] scanRecord() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] r = new byte[3 + 2 + n.length + 10];
        int i = 0;
        r[i++] = 2; r[i++] = 1; r[i++] = 6;
        r[i++] = (byte) (n.length + 1); r[i++] = 0x09;
        System.arraycopy(n, 0, r, i, n.length);
        i += n.length;
        r[i++] = 8; r[i++] = (byte) 0xFF; r[i++] = (byte) 0xFF; r[i++] = (byte) 0xFF;
        for (byte b : type.getBytes(StandardCharsets.US_ASCII))
            r[i++] = b;
        r[i++] = (byte) version;
        r[i] = (byte) (application ? 1 : 0);
        return r;
    }

    public void advertise() {
        org.robolectric.shadows.ShadowBluetoothAdapter sa = Shadow.extract(adapter());
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<BluetoothAdapter.LeScanCallback>(sa.getLeScanCallbacks()))
            cb.onLeScan(device, rssi, scanRecord());
    }

    public boolean isConnected() {
        return shadow != null && shadow.isConnected() && !shadow.isClosed();
    }

    public void dropLink() {
        if (isConnected())
            shadow.notifyDisconnection(mac);
    }

    public void tick(int rounds) {
        for (int k = 0; k < rounds; k++, round++) {
            if (!isConnected()) {
                advertise();
                phase = (phase + breathRate / 60.0) % 1.0;
                continue;
            }
            byte[] sensor = new byte[20], x = new byte[20], y = new byte[20], z = new byte[20];
            double[] g = gravity();
            for (int i = 0; i < 10; i++) {
                double a = 3000 * (phase < 0.4 ? -Math.cos(Math.PI * phase / 0.4) : Math.cos(Math.PI * (phase - 0.4) / 0.6));
                double v = sensorLevel() + a;
                put16(sensor, i, (int) Math.round(v * 65535 / (15000 + v)));
                put16(x, i, acc(g[0]));
                put16(y, i, acc(g[1]));
                put16(z, i, acc(g[2]));
                phase = (phase + breathRate / 600.0) % 1.0;
            }
            notify(0x8002, sensor);
            notify(0x8003, x);
            notify(0x8004, y);
            notify(0x8005, z);
            if (round % 30 == 0)
                notify(0x2A19, new byte[]{(byte) battery});
            onRound();
        }
    }

    /** The fibre sensor's resting level, around which it breathes; subclasses may move it. */
    protected double sensorLevel() {
        return 15000;
    }

    /** Called once a connected round; subclasses notify their own channels here. */
    protected void onRound() {
    }

    /** Subclasses add services of their own (called on each connection). */
    protected void addServices(List<BluetoothGattService> services) {
    }

    /** Notifies the value on the characteristic if the app switched its notification on. */
    protected void notify(int id, byte[] value) {
        BluetoothGattCharacteristic c = chars.get(id);
        if (c == null || !isConnected() || !notifying.contains(c.getUuid()))
            return;
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c, value.clone());
    }

    protected BluetoothGattService service(int id) {
        return new BluetoothGattService(BluetoothBLE.uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    protected BluetoothGattCharacteristic add(BluetoothGattService s, int id, int props, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(BluetoothBLE.uuid(id), props,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((props & NOTIFY) != 0)
            c.addDescriptor(new BluetoothGattDescriptor(BluetoothBLE.uuid(0x2902),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        c.setValue(value);
        s.addCharacteristic(c);
        chars.put(id, c);
        return c;
    }

    private void connected(BluetoothGatt g) {
        gatt = g;
        shadow = Shadow.extract(g);
        app = shadow.getGattCallback();
        chars.clear();
        notifying.clear();
        List<BluetoothGattService> list = new ArrayList<BluetoothGattService>();
        BluetoothGattService info = service(0x180A);
        add(info, 0x2A24, READ, deviceId().getBytes(StandardCharsets.US_ASCII));
        add(info, 0x2A25, READ, (version + ".0").getBytes(StandardCharsets.US_ASCII));
        BluetoothGattService main = service(0x8001);
        for (int id = 0x8002; id <= 0x8005; id++)
            add(main, id, READ | NOTIFY, new byte[20]);
        add(main, 0x8006, READ, new byte[]{RANGE});
        add(main, 0x2A19, READ | NOTIFY, new byte[]{(byte) battery});
        add(main, PIPE, WRITE | NOTIFY, new byte[0]);
        list.add(info);
        list.add(main);
        addServices(list);
        for (BluetoothGattService s : list) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics())
                if ((c.getProperties() & NOTIFY) != 0)
                    shadow.allowCharacteristicNotification(c);
        }
        shadow.setGattCallback(new Wrapper(app));
        shadow.notifyConnection(mac);
    }

    /** Sits before the app's callback: sees the notification switches and the pipe commands. */
    private class Wrapper extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        Wrapper(BluetoothGattCallback to) {
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            to.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            to.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            to.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            to.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            byte[] v = d.getValue();
            if (v != null && v.length > 0 && v[0] != 0)
                notifying.add(d.getCharacteristic().getUuid());
            else
                notifying.remove(d.getCharacteristic().getUuid());
            to.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] command = c.getValue() == null ? new byte[0] : c.getValue().clone();
            to.onCharacteristicWrite(g, c, status);
            if (c.getUuid().equals(BluetoothBLE.uuid(PIPE)))
                onPipe(command);
        }
    }

    /** Answers a command written to the pipe (see the top of this file). */
    protected void onPipe(byte[] cmd) {
        if (cmd.length >= 10 && cmd[0] == 2 && cmd[1] == 1) {
            clock = new GregorianCalendar(2000 + (cmd[2] & 0xFF), (cmd[3] & 0xFF) - 1, cmd[4] & 0xFF,
                    cmd[5] & 0xFF, cmd[6] & 0xFF, cmd[7] & 0xFF);
            Calendar day = new GregorianCalendar(clock.get(Calendar.YEAR), (cmd[8] & 0xFF) - 1, cmd[9] & 0xFF);
            if (day.after(clock))
                day.add(Calendar.YEAR, -1);
            int walk = sum(sectionSteps(day, walkPerDay)), run = sum(sectionSteps(day, runPerDay));
            byte[] r;
            if (version == 0) {
                r = new byte[13];
                put(r, 4, walk, 4);
                put(r, 8, run, 4);
            } else {
                r = new byte[17];
                put(r, 4, walk, 3);
                put(r, 7, walk * 60 / 100, 3);
                put(r, 10, run, 3);
                put(r, 13, run * 60 / 160, 3);
            }
            r[0] = 2; r[1] = 1; r[2] = cmd[8]; r[3] = cmd[9];
            notify(PIPE, r);
        } else if (cmd.length >= 8 && cmd[0] == 2 && cmd[1] == 0x42) {
            Calendar day = new GregorianCalendar(2000 + (cmd[2] & 0xFF), (cmd[3] & 0xFF) - 1, cmd[4] & 0xFF);
            int[] walk = sectionSteps(day, walkPerDay), run = sectionSteps(day, runPerDay);
            for (int s = Math.min(96, (cmd[6] & 0xFF) | (cmd[7] & 0xFF) << 8); s >= 1; s -= 4) {
                int n = Math.min(4, s);
                byte[] p = new byte[20];
                p[0] = 2; p[1] = 0x42;
                for (int i = 0; i < n; i++) {
                    put(p, 2 + 4 * i, walk[s - i], 2);
                    put(p, 4 + 4 * i, run[s - i], 2);
                }
                p[18] = (byte) s;
                p[19] = (byte) ((s - n >= 1 ? 0x80 : 0) | n << 4 | (s >> 8) & 0x0F);
                notify(PIPE, p);
            }
        } else if (extension != null) {
            List<byte[]> answers = extension.answer(cmd);
            if (answers != null)
                for (byte[] a : answers)
                    notify(PIPE, a);
        }
    }

    /** Steps per 15-minute section (index 1..96) of the day, as the device counted them by its clock. */
    private int[] sectionSteps(Calendar day, int perDay) {
        Calendar now = clock != null ? clock : Calendar.getInstance();
        int[] s = new int[97];
        Calendar midnight = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        int passed = day.before(midnight) ? 96 : day.after(midnight) ? 0
                : (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) / 15;
        for (int n = 29; n <= 88 && n <= passed; n++)
            s[n] = perDay / 60 + (n - 29 < perDay % 60 ? 1 : 0);
        return s;
    }

    private static int sum(int[] a) {
        return Arrays.stream(a).sum();
    }

    private static void put(byte[] b, int at, int value, int bytes) {
        for (int i = 0; i < bytes; i++)
            b[at + i] = (byte) (value >> (8 * i));
    }

    private static void put16(byte[] b, int index, int value) {
        put(b, 2 * index, Math.max(-32768, Math.min(65535, value)), 2);
    }

    private static int acc(double g) {
        return Math.max(-32768, Math.min(32767, (int) Math.round(g * 32768 / RANGE)));
    }

    private double[] gravity() {
        switch (posture) {
            case SUPINE: return new double[]{0, 0, 1};
            case PRONE: return new double[]{0, 0, -1};
            case RIGHT_SIDE: return new double[]{1, 0, 0};
            case LEFT_SIDE: return new double[]{-1, 0, 0};
            default: return new double[]{0, 1, 0};
        }
    }
}
