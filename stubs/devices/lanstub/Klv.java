// LAN device stand-in (test code): the device side of the KLV payload the SDK's
// ACKLVDeviceMsgMarshaller writes, written here from the wire layout: items of
// a 2-byte big-endian head (key in the high 12 bits, type in the low 4), then the value. Types:
// 0 null, 1 bool, 2 byte, 3 short, 4 int, 5 long, 6 float, 7 double, 8 string and 9 bytes (both
// with a 2-byte length first).
package lanstub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Klv {

    /** The items in order, each value typed as it came (Boolean, Byte, Short, ... String, byte[]). */
    public static Map<Integer, Object> decode(byte[] data) {
        Map<Integer, Object> items = new LinkedHashMap<>();
        if (data == null) {
            return items;
        }
        ByteBuffer b = ByteBuffer.wrap(data);
        while (b.remaining() >= 2) {
            int head = b.getShort() & 0xffff;
            int key = head >> 4;
            switch (head & 0x0f) {
                case 0: items.put(key, null); break;
                case 1: items.put(key, b.get() == 1); break;
                case 2: items.put(key, b.get()); break;
                case 3: items.put(key, b.getShort()); break;
                case 4: items.put(key, b.getInt()); break;
                case 5: items.put(key, b.getLong()); break;
                case 6: items.put(key, b.getFloat()); break;
                case 7: items.put(key, b.getDouble()); break;
                case 8:
                case 9:
                    byte[] v = new byte[b.getShort()];
                    b.get(v);
                    items.put(key, (head & 0x0f) == 8 ? new String(v, StandardCharsets.UTF_8) : v);
                    break;
                default:
                    throw new IllegalArgumentException("unknown KLV type " + (head & 0x0f));
            }
        }
        return items;
    }

    /** The items as KLV bytes; null when there are none. */
    public static byte[] encode(Map<Integer, Object> items) {
        if (items.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (Map.Entry<Integer, Object> e : items.entrySet()) {
                Object v = e.getValue();
                int type = v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Byte ? 2 : v instanceof Short ? 3
                        : v instanceof Integer ? 4 : v instanceof Long ? 5 : v instanceof Float ? 6
                        : v instanceof Double ? 7 : v instanceof String ? 8 : 9;
                out.writeShort(e.getKey() << 4 | type);
                switch (type) {
                    case 1: out.writeBoolean((Boolean) v); break;
                    case 2: out.writeByte((Byte) v); break;
                    case 3: out.writeShort((Short) v); break;
                    case 4: out.writeInt((Integer) v); break;
                    case 5: out.writeLong((Long) v); break;
                    case 6: out.writeFloat((Float) v); break;
                    case 7: out.writeDouble((Double) v); break;
                    case 8:
                    case 9:
                        byte[] raw = type == 8 ? ((String) v).getBytes(StandardCharsets.UTF_8) : (byte[]) v;
                        out.writeShort(raw.length);
                        out.write(raw);
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
