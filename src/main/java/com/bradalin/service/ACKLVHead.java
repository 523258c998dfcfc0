package com.bradalin.service;

/**
 * The 2-byte head of a KLV item: key in the high 12 bits, type in the low 4 bits (big-endian).
 */
public class ACKLVHead {
    private int key;
    private int type;

    public ACKLVHead(int key, int type) {
        this.key = key;
        this.type = type;
    }

    public int getKey() {
        return key;
    }

    public int getType() {
        return type;
    }
}
