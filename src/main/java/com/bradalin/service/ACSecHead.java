package com.bradalin.service;

/**
 * The 4-byte head in front of an encrypted TCP frame: length of the encrypted part (2 bytes,
 * big-endian), encryption type (1 byte, 1 = AES/CBC) and a reserved byte.
 */
public class ACSecHead {
    private short totalMsg;
    private byte encryptType;
    private byte reserved;

    public ACSecHead(short totalMsg, byte encryptType) {
        this.totalMsg = totalMsg;
        this.encryptType = encryptType;
    }

    public static ACSecHead getZSecHead(byte[] buf) {
        ACSecHead h = new ACSecHead((short) (((buf[0] & 0xff) << 8) | (buf[1] & 0xff)), buf[2]);
        h.reserved = buf[3];
        return h;
    }

    public static byte[] getZSecHeadBytes(ACSecHead h) {
        return new byte[]{(byte) (h.totalMsg >> 8), (byte) h.totalMsg, h.encryptType, h.reserved};
    }

    public int getTotalMsg() {
        return totalMsg & 0xffff;
    }

    public void setTotalMsg(short totalMsg) {
        this.totalMsg = totalMsg;
    }

    @Override
    public String toString() {
        return "ACSecHead{totalMsg=" + (totalMsg & 0xffff) + ", encryptType=" + encryptType + "}";
    }
}
