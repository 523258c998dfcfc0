/*
 * Holds one typed option value and writes a list of options back to back as type, length, value
 * triples; a null value is stored as an empty array, so its length is written as 0.
 */
package com.bradalin.service;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * An option of a LAN frame: type (2 bytes), length (2 bytes), then the value.
 */
public class ACMessageOption {
    private short type;
    private byte[] value;

    public ACMessageOption(short type, byte[] value) {
        this.type = type;
        this.value = value == null ? new byte[0] : value;
    }

    /**
     * write(int) keeps only the low 8 bits, so each 16-bit field goes out high byte first; a
     * 300-byte value writes the length bytes 0x01, 0x2C.
     */
    public static byte[] getZMessageOptionBytes(List<ACMessageOption> options) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (ACMessageOption o : options) {
            out.write(o.type >> 8);
            out.write(o.type);
            out.write(o.value.length >> 8);
            out.write(o.value.length);
            out.write(o.value, 0, o.value.length);
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return "ACMessageOption{type=" + type + ", value=" + ACMessage.byteToHexString(value) + "}";
    }
}
