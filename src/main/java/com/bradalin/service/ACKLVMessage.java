package com.bradalin.service;

/**
 * Builds and reads KLV item heads: 16 bits, big-endian, key (0..4095) in the high 12 bits and
 * type (0..15) in the low 4 bits. A length, when present, follows as 2 bytes big-endian.
 */
public class ACKLVMessage {

    public static ACKLVHead getHead(byte[] head) {
        int v = ((head[0] & 0xff) << 8) | (head[1] & 0xff);
        return new ACKLVHead(v >> 4, v & 0x0f);
    }

    public static byte[] getBytes(int key, int type) {
        int v = ((key & 0x0fff) << 4) | (type & 0x0f);
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    public static byte[] getBytes(int key, int type, int len) {
        byte[] head = getBytes(key, type);
        return new byte[]{head[0], head[1], (byte) (len >> 8), (byte) len};
    }
}
