// Cloud stand-in (test code): the "zc-ota" service. Firmware is published per sub-domain by the
// test (otaType 0: the device's own firmware, 1: the Bluetooth firmware), each version with an
// upgrade log and its files; checkUpdate compares the newest version with the one the device
// runs, confirmUpdate moves the device to the version, listFiles names a version's files with a
// CRC-16 (CCITT, 0x1021, start 0) of their bytes, bluetoothFile sends a file's bytes.
package cloudstub;

import lanstub.LanDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OtaService {
    public static final int NO_SUCH_VERSION = 3821;
    public static final int NO_SUCH_FILE = 3822;

    static class Firmware {
        final String subDomain;
        final int otaType;
        final String version;
        final String log;
        final Map<Integer, Object[]> files = new LinkedHashMap<>();

        Firmware(String subDomain, int otaType, String version, String log) {
            this.subDomain = subDomain;
            this.otaType = otaType;
            this.version = version;
            this.log = log;
        }
    }

    private final List<Firmware> firmware = new ArrayList<>();
    private final BindService b;

    OtaService(BindService b) {
        this.b = b;
        b.on("zc-ota", "checkUpdate", (req, reply) -> {
            LanDevice hw = b.bound(req, "deviceId").hw;
            Firmware f = newest(hw.subDomain, 0);
            boolean newer = f != null && compare(f.version, hw.firmware) > 0;
            reply.put("oldVersion", hw.firmware);
            reply.put("newVersion", newer ? f.version : hw.firmware);
            reply.put("upgradeLog", newer ? f.log : "");
        });
        b.on("zc-ota", "confirmUpdate", (req, reply) -> {
            LanDevice hw = b.bound(req, "deviceId").hw;
            hw.firmware = find(hw.subDomain, 0, req.str("newVersion")).version;
        });
        b.on("zc-ota", "bluetoothVersion", (req, reply) -> {
            Firmware f = newest(subDomain(req), 1);
            if (f == null) {
                throw new CloudError(NO_SUCH_VERSION, "no Bluetooth firmware for " + subDomain(req));
            }
            reply.put("version", f.version);
            reply.put("upgradeLog", f.log);
        });
        b.on("zc-ota", "listFiles", (req, reply) -> {
            Firmware f = find(subDomain(req), (int) req.num("otaType"), req.str("version"));
            List<Object> list = new ArrayList<>();
            for (Map.Entry<Integer, Object[]> e : f.files.entrySet()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("type", e.getKey());
                m.put("checksum", crc16((byte[]) e.getValue()[1]));
                m.put("version", f.version);
                m.put("description", e.getValue()[0]);
                list.add(m);
            }
            reply.put("files", list);
        });
        b.on("zc-ota", "bluetoothFile", (req, reply) -> {
            Object[] file = find(subDomain(req), 1, req.str("version")).files.get((int) req.num("type"));
            if (file == null || crc16((byte[]) file[1]) != (int) req.num("checksum")) {
                throw new CloudError(NO_SUCH_FILE, "no file of type " + req.get("type") + " with that checksum");
            }
            req.replyBytes((byte[]) file[1]);
        });
    }

    /** Publishes a firmware version for the sub-domain (otaType 0 device, 1 Bluetooth). */
    public void publish(String subDomain, int otaType, String version, String log) {
        synchronized (b) {
            firmware.add(new Firmware(subDomain, otaType, version, log));
        }
    }

    /** Adds a file of the given type to a published version. */
    public void addFile(String subDomain, int otaType, String version, int type, String description, byte[] data) {
        synchronized (b) {
            for (Firmware f : firmware) {
                if (f.subDomain.equals(subDomain) && f.otaType == otaType && f.version.equals(version)) {
                    f.files.put(type, new Object[]{description, data.clone()});
                }
            }
        }
    }

    private static String subDomain(Request req) {
        String s = req.headers.get("x-zc-sub-domain");
        return s == null ? "" : s;
    }

    private Firmware newest(String subDomain, int otaType) {
        Firmware best = null;
        for (Firmware f : firmware) {
            if (f.subDomain.equals(subDomain) && f.otaType == otaType && (best == null || compare(f.version, best.version) > 0)) {
                best = f;
            }
        }
        return best;
    }

    private Firmware find(String subDomain, int otaType, String version) throws CloudError {
        for (Firmware f : firmware) {
            if (f.subDomain.equals(subDomain) && f.otaType == otaType && f.version.equals(version)) {
                return f;
            }
        }
        throw new CloudError(NO_SUCH_VERSION, "no version " + version + " for " + subDomain);
    }

    /** Compares dotted version numbers part by part. */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    static int crc16(byte[] data) {
        int crc = 0;
        for (byte v : data) {
            crc ^= (v & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }
}
