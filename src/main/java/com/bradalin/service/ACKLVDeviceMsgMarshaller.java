/*
 * Converts between an ACKLVObject map and a flat byte form. In that form each entry is a head,
 * read back as two bytes, carrying its key and a type code 0–9, followed by its value. marshal
 * drives writeObject over a DataOutputStream, while unmarshal walks a ByteBuffer, reads heads and
 * lengths with get2Bytes, and wraps the result in an ACDeviceMsg. Both sides are big-endian, the
 * default for DataOutputStream and for a wrapped ByteBuffer.
 */
package com.bradalin.service;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Set;

public class ACKLVDeviceMsgMarshaller {
    public static final String TAG = ACKLVDeviceMsgMarshaller.class.getSimpleName();

    /**
     * Returns null rather than an empty array for a null or keyless message, so writeObject's
     * empty-map branch is never reached from here.
     */
    public static byte[] marshal(ACKLVObject msg) throws Exception {
        byte[] buf = null;
        if (msg != null && msg.getKeys().size() != 0) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            writeObject(dos, msg);
            buf = baos.toByteArray();
        }
        return buf;
    }

    /**
     * The returned ACDeviceMsg always carries the given code, and its object is null only when the
     * buffer is null or empty.
     */
    public static ACDeviceMsg unmarshal(int code, byte[] buffer) throws Exception{
        if (buffer != null && buffer.length != 0) {
            ACKLVObject klvObject = new ACKLVObject();
            ByteBuffer payload = ByteBuffer.wrap(buffer);

            // A lone trailing byte cannot hold a head and is ignored, but a value cut short makes
            // the ByteBuffer read throw BufferUnderflowException.
            while(payload.remaining() >= 2) {
                ACKLVHead head = ACKLVMessage.getHead(get2Bytes(payload));
                // The codes mirror writeObject: 0 null, 1 boolean, 2 byte, 3 short, 4 int, 5 long,
                // 6 float, 7 double, 8 UTF-8 string, 9 byte array; any other code reads no value
                // bytes.
                switch(head.getType()) {
                    case 0:
                        klvObject.put(head.getKey(), null);
                        break;
                    case 1:
                        // writeBoolean emits 1 for true and 0 for false, so only the byte 1
                        // decodes as true.
                        klvObject.put(head.getKey(), payload.get() == (byte) 1);
                        break;
                    case 2:
                        klvObject.put(head.getKey(), payload.get());
                        break;
                    case 3:
                        klvObject.put(head.getKey(), payload.getShort());
                        break;
                    case 4:
                        klvObject.put(head.getKey(), payload.getInt());
                        break;
                    case 5:
                        klvObject.put(head.getKey(), payload.getLong());
                        break;
                    case 6:
                        klvObject.put(head.getKey(), payload.getFloat());
                        break;
                    case 7:
                        klvObject.put(head.getKey(), payload.getDouble());
                        break;
                    case 8:
                        // The length is two big-endian bytes read as a signed short, so 0x00 0x05
                        // gives 5 and the next five bytes form the string.
                        int len = new BigInteger(get2Bytes(payload)).shortValue();
                        byte[] stringBytes = new byte[len];
                        for(int i = 0; i < len; i++) {
                            stringBytes[i] = payload.get();
                        }
                        klvObject.put(head.getKey(), new String(stringBytes, "UTF-8"));
                        break;
                    case 9:
                        int bLen = new BigInteger(get2Bytes(payload)).shortValue();
                        byte[] bBytes = new byte[bLen];
                        for(int i = 0; i < bLen; i++) {
                            bBytes[i] = payload.get();
                        }
                        klvObject.put(head.getKey(), bBytes);
                        break;
                }
            }

            return new ACDeviceMsg(code, klvObject);
        }
        return new ACDeviceMsg(code, null);
    }

    public static byte[] get2Bytes(ByteBuffer buffer) {
        byte[] temp = new byte[2];
        for(int i = 0; i < 2; i++) {
            temp[i] = buffer.get();
        }
        return temp;
    }

    /**
     * Writes one head per key in the key set's iteration order, then its value. A null value gets
     * type 0 and no value bytes, and a value of any class not listed below writes nothing at all.
     */
    public static void writeObject(DataOutputStream dos, ACKLVObject kvObject) throws Exception {
        Set<Integer> keys = kvObject.getKeys();
        if (keys == null || keys.size() == 0) {
            dos.write(ACKLVMessage.getBytes(0, 0));
        } else {
            Iterator<Integer> iterator = keys.iterator();
            while (iterator.hasNext()) {
                Integer key = iterator.next();
                Object value = kvObject.get(key);
                if (value == null) {
                    dos.write(ACKLVMessage.getBytes(key, 0));
                    continue;
                }

                byte[] buf;

                if (value instanceof Boolean) {
                    dos.write(ACKLVMessage.getBytes(key, 1));
                    dos.writeBoolean((Boolean) value);
                } else if (value instanceof Byte) {
                    dos.write(ACKLVMessage.getBytes(key, 2));
                    dos.writeByte((Byte) value);
                } else if (value instanceof Short) {
                    dos.write(ACKLVMessage.getBytes(key, 3));
                    dos.writeShort((Short) value);
                } else if (value instanceof Integer) {
                    dos.write(ACKLVMessage.getBytes(key, 4));
                    dos.writeInt((Integer) value);
                } else if (value instanceof Long) {
                    dos.write(ACKLVMessage.getBytes(key, 5));
                    dos.writeLong((Long) value);
                } else if (value instanceof Float) {
                    dos.write(ACKLVMessage.getBytes(key, 6));
                    dos.writeFloat((Float) value);
                } else if (value instanceof Double) {
                    dos.write(ACKLVMessage.getBytes(key, 7));
                    dos.writeDouble((Double) value);
                } else if (value instanceof String) {
                    buf = ((String) value).getBytes("UTF-8");
                    // The head carries the UTF-8 byte count, not the character count, so the
                    // reader knows how many bytes follow; byte arrays pass their length the same
                    // way below.
                    dos.write(ACKLVMessage.getBytes(key, 8, buf.length));
                    dos.write(buf);
                } else if (value instanceof byte[]) {
                    buf = (byte[]) value;
                    dos.write(ACKLVMessage.getBytes(key, 9, buf.length));
                    dos.write(buf);
                }
            }
        }
    }
}
