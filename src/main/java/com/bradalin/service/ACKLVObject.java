/*
 * Holds device message content as integer keys mapped to values of any type; put returns this so
 * calls can be chained.
 */
package com.bradalin.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Device message content as numbered keys and typed values (see ACKLVDeviceMsgMarshaller).
 */
public class ACKLVObject {
    /**
     * LinkedHashMap keeps insertion order, so getKeys and toString list keys in the order they
     * were put; putting an existing key replaces its value but keeps its place.
     */
    private Map<Integer, Object> data = new LinkedHashMap<Integer, Object>();

    public ACKLVObject put(int key, Object value) {
        data.put(key, value);
        return this;
    }

    public Object get(int key) {
        return data.get(key);
    }

    public Set<Integer> getKeys() {
        return data.keySet();
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
