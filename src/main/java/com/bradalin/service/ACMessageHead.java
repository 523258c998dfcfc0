/*
 * Parses and writes the fixed 8-byte LAN frame head and exposes its message code. getZMessageHead
 * reads the fields from a buffer and getZMessageHeadBytes writes them back in the same order, so a
 * round trip keeps all eight bytes.
 */
package com.bradalin.service;

/**
 * The 8-byte head of a LAN frame: version, message id, message code, option count (1 byte each),
 * payload length (2 bytes, big-endian) and 2 reserved bytes.
 */
public class ACMessageHead {
    public static final int LENGTH = 8;

    private byte version;
    private byte msgId;
    private byte msgCode;
    private byte optNum;
    private short payloadLen;
    private short reserved;

    public ACMessageHead(byte version, byte msgId, byte msgCode, byte optNum, short payloadLen) {
        this.version = version;
        this.msgId = msgId;
        this.msgCode = msgCode;
        this.optNum = optNum;
        this.payloadLen = payloadLen;
    }

    /**
     * buf needs at least LENGTH bytes from index 0; for example, bytes 4 and 5 of 0x01, 0x2C give
     * a payloadLen of 300.
     */
    public static ACMessageHead getZMessageHead(byte[] buf) {
        ACMessageHead h = new ACMessageHead(buf[0], buf[1], buf[2], buf[3],
                (short) (((buf[4] & 0xff) << 8) | (buf[5] & 0xff)));
        h.reserved = (short) (((buf[6] & 0xff) << 8) | (buf[7] & 0xff));
        return h;
    }

    public static byte[] getZMessageHeadBytes(ACMessageHead h) {
        return new byte[]{h.version, h.msgId, h.msgCode, h.optNum,
                (byte) (h.payloadLen >> 8), (byte) h.payloadLen,
                (byte) (h.reserved >> 8), (byte) h.reserved};
    }

    /**
     * Masked with 0xff so codes above 127 come back positive; for example, byte 0x80 gives 128
     * instead of -128.
     */
    public int getMsgCode() {
        return msgCode & 0xff;
    }

    @Override
    public String toString() {
        return "ACMessageHead{version=" + version + ", msgId=" + msgId + ", msgCode=" + (msgCode & 0xff)
                + ", optNum=" + optNum + ", payloadLen=" + (payloadLen & 0xffff) + "}";
    }
}
