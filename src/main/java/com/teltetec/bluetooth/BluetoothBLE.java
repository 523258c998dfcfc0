package com.teltetec.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The app's BLE link, on Android's Bluetooth API. Services and characteristics are named by their
 * 16-bit ids on the Bluetooth base UUID (0000xxxx-0000-1000-8000-00805f9b34fb).
 *
 * Messages to the handlers:
 * 1001 connected (services already discovered), 1002 disconnected, 1003 data (obj = DeviceData,
 * a read result or a notification), 1004 scan result (obj = DeviceInfo), 1005 ready for the next
 * GATT operation: sent after each finished read, write or notification switch, and after each
 * notification while no operation is in flight (not queued twice).
 */
public class BluetoothBLE {
    private static final int MSG_CONNECTED = 1001;
    private static final int MSG_DISCONNECTED = 1002;
    private static final int MSG_DATA = 1003;
    private static final int MSG_SCAN = 1004;
    private static final int MSG_READY = 1005;

    private static final int CCCD = 0x2902;

    public static BluetoothBLE Instance;

    private final BluetoothAdapter adapter;
    private Handler scanHandler = null;

    public static void init(Context context) {
        if (Instance != null)
            Instance.stopBluetoothBLEScan();
        Instance = new BluetoothBLE(context.getApplicationContext());
    }

    private BluetoothBLE(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : null;
    }

    public static UUID uuid(int id) {
        return new UUID(((long) (id & 0xFFFF) << 32) | 0x1000L, 0x800000805F9B34FBL);
    }

    public static int shortId(UUID uuid) {
        return (int) (uuid.getMostSignificantBits() >>> 32) & 0xFFFF;
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Handler h = scanHandler;
            if (h != null)
                h.obtainMessage(MSG_SCAN, new DeviceInfo(device, rssi, scanRecord)).sendToTarget();
        }
    };

    /** Each advertisement heard is posted to the handler as 1004 with a DeviceInfo. */
    public void scanBluetoothBLE(Handler handler) {
        if (adapter == null)
            return;
        stopBluetoothBLEScan();
        scanHandler = handler;
        adapter.startLeScan(scanCallback);
    }

    public void stopBluetoothBLEScan() {
        if (scanHandler != null && adapter != null)
            adapter.stopLeScan(scanCallback);
        scanHandler = null;
    }

    /** Returns null when the address is not valid or the link cannot be opened. */
    public BluetoothConnect connect(Context context, String mac, Handler handler) {
        if (adapter == null || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac))
            return null;
        BluetoothConnect conn = new BluetoothConnect(handler);
        conn.gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, conn.callback);
        return conn.gatt != null ? conn : null;
    }

    public static class BluetoothConnect {
        private final Handler handler;
        private BluetoothGatt gatt;
        private volatile boolean busy = false;
        private volatile boolean closed = false;
        private final Set<Integer> enabled = new HashSet<Integer>();

        private BluetoothConnect(Handler handler) {
            this.handler = handler;
        }

        private BluetoothGattCharacteristic find(int svc, int chr) {
            BluetoothGattService s = gatt == null ? null : gatt.getService(uuid(svc));
            return s == null ? null : s.getCharacteristic(uuid(chr));
        }

        /** An operation is busy from its start until its callback arrives. */
        private boolean started(boolean ok) {
            if (!ok)
                busy = false;
            return ok;
        }

        public boolean readCharacteristic(int svc, int chr) {
            BluetoothGattCharacteristic c = find(svc, chr);
            if (c == null)
                return false;
            busy = true;
            return started(gatt.readCharacteristic(c));
        }

        public boolean writeCharacteristic(int svc, int chr, byte[] value) {
            BluetoothGattCharacteristic c = find(svc, chr);
            if (c == null)
                return false;
            busy = true;
            c.setValue(value);
            return started(gatt.writeCharacteristic(c));
        }

        /** Switches the notification locally and in the device's 0x2902 descriptor. */
        public boolean setCharacteristicNotification(int svc, int chr, boolean enable) {
            BluetoothGattCharacteristic c = find(svc, chr);
            if (c == null || !gatt.setCharacteristicNotification(c, enable))
                return false;
            BluetoothGattDescriptor d = c.getDescriptor(uuid(CCCD));
            if (d == null) {
                switched(chr, enable);
                ready();
                return true;
            }
            busy = true;
            d.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return started(gatt.writeDescriptor(d));
        }

        public boolean isCharacteristicEnable(int chr) {
            synchronized (enabled) {
                return enabled.contains(chr);
            }
        }

        /** No message reaches the handler after this: those already queued are dropped too. */
        public void disconnect() {
            closed = true;
            for (int what = MSG_CONNECTED; what <= MSG_READY; what++)
                handler.removeMessages(what);
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }

        private void switched(int chr, boolean on) {
            synchronized (enabled) {
                if (on)
                    enabled.add(chr);
                else
                    enabled.remove(chr);
            }
        }

        private void send(int what, Object obj) {
            if (!closed)
                handler.obtainMessage(what, obj).sendToTarget();
        }

        private void ready() {
            busy = false;
            if (!closed && !handler.hasMessages(MSG_READY))
                handler.sendEmptyMessage(MSG_READY);
        }

        private void data(BluetoothGattCharacteristic c, byte[] value) {
            DeviceData d = new DeviceData();
            d.characteristic = shortId(c.getUuid());
            d.value = value == null ? new byte[0] : value.clone();
            d.tvMills = System.currentTimeMillis();
            send(MSG_DATA, d);
        }

        private final BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    synchronized (enabled) {
                        enabled.clear();
                    }
                    if (!closed && !g.discoverServices())
                        send(MSG_DISCONNECTED, null);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    busy = false;
                    send(MSG_DISCONNECTED, null);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                send(status == BluetoothGatt.GATT_SUCCESS ? MSG_CONNECTED : MSG_DISCONNECTED, null);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS)
                    data(c, value);
                ready();
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                onCharacteristicRead(g, c, c.getValue(), status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                ready();
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS && d.getUuid().equals(uuid(CCCD)))
                    switched(shortId(d.getCharacteristic().getUuid()),
                            d.getValue() != null && d.getValue().length > 0 && d.getValue()[0] != 0);
                ready();
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                data(c, value);
                if (!busy)
                    ready();
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                onCharacteristicChanged(g, c, c.getValue());
            }
        };
    }

    /** One read result or notification: the 16-bit characteristic id, its value and the time it came. */
    public static class DeviceData {
        public byte[] value;
        public int characteristic;
        public long tvMills;
    }

    /**
     * A device found by a scan or bound before. What it advertises (the scan record's AD fields):
     * the local name (type 0x09, or 0x08 shortened), and a manufacturer-specific field (type 0xFF)
     * of company id 0xFFFF (little endian FF FF) followed by the product type in three ASCII
     * letters ("BLT" belt, "BAN" band, "MAN" posture monitor), the version byte, and a status byte
     * whose bit 0 is set while the device runs its application (clear in its update loader).
     * A device without that field is of no supported type (type "", version 0) and counts as running
     * its application. Kept as JSON: mac, name, type, version, application. Equal when the MAC is.
     */
    public static class DeviceInfo {
        public static final int COMPANY_ID = 0xFFFF;

        public String mBluetoothDeviceType = "";
        public int rssi = 0;
        private String mac = "";
        private String name = "";
        private int version = 0;
        private boolean applicationStatus = true;

        public DeviceInfo() {
        }

        DeviceInfo(BluetoothDevice device, int rssi, byte[] scanRecord) {
            this.mac = device.getAddress();
            this.rssi = rssi;
            for (int i = 0; scanRecord != null && i + 1 < scanRecord.length; ) {
                int len = scanRecord[i] & 0xFF;
                if (len == 0 || i + len >= scanRecord.length)
                    break;
                int type = scanRecord[i + 1] & 0xFF;
                if (type == 0x09 || (type == 0x08 && name.isEmpty())) {
                    name = new String(scanRecord, i + 2, len - 1, StandardCharsets.UTF_8);
                } else if (type == 0xFF && len >= 7
                        && ((scanRecord[i + 2] & 0xFF) | (scanRecord[i + 3] & 0xFF) << 8) == COMPANY_ID) {
                    String t = new String(scanRecord, i + 4, 3, StandardCharsets.US_ASCII);
                    mBluetoothDeviceType = getTypeName(t).isEmpty() ? "" : t;
                    version = scanRecord[i + 7] & 0xFF;
                    applicationStatus = len < 8 || (scanRecord[i + 8] & 0x01) != 0;
                }
                i += len + 1;
            }
            if (name.isEmpty()) {
                try {
                    String n = device.getName();
                    if (n != null)
                        name = n;
                } catch (SecurityException e) {
                    // no name without the connect permission
                }
            }
        }

        private static String getTypeName(String type) {
            switch (type) {
                case "BLT":
                    return "智能呼吸带";
                case "BAN":
                    return "智能手环";
                case "MAN":
                    return "监测仪";
                default:
                    return "";
            }
        }

        public String getBluetoothDeviceName() {
            return name;
        }

        public String getBluetoothDeviceMac() {
            return mac;
        }

        public String getBluetoothDeviceType() {
            return mBluetoothDeviceType == null ? "" : mBluetoothDeviceType;
        }

        public String getTypeName() {
            String n = getTypeName(getBluetoothDeviceType());
            return n.isEmpty() ? "未知设备" : n;
        }

        public int getVersion() {
            return version;
        }

        public boolean isApplicationStatus() {
            return applicationStatus;
        }

        public void load(JSONObject obj) throws JSONException {
            mac = obj.getString("mac");
            name = obj.optString("name", "");
            mBluetoothDeviceType = obj.optString("type", "");
            version = obj.optInt("version", 0);
            applicationStatus = obj.optBoolean("application", true);
        }

        public void save(JSONObject obj) throws JSONException {
            obj.put("mac", mac);
            obj.put("name", name);
            obj.put("type", getBluetoothDeviceType());
            obj.put("version", version);
            obj.put("application", applicationStatus);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof DeviceInfo && mac.equalsIgnoreCase(((DeviceInfo) o).mac);
        }

        @Override
        public int hashCode() {
            return mac.toUpperCase().hashCode();
        }
    }
}
