package com.bradalin.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * A key/value object, the body of every cloud message. Values are Long, Integer, Double, String,
 * Boolean, byte[], nested ACObject, List or Map. Keys keep their insertion order. getObjectData()
 * hands out the live backing map, so writes to it show up in the object.
 */
public class ACObject {
    private HashMap<String, Object> data = new LinkedHashMap<String, Object>();

    public ACObject put(String key, Object value) {
        data.put(key, value);
        return this;
    }

    /**
     * Appends value to the list kept under key, making the list on the first call.
     */
    @SuppressWarnings("unchecked")
    public ACObject add(String key, Object value) {
        Object cur = data.get(key);
        List<Object> list;
        if (cur instanceof List) {
            list = (List<Object>) cur;
        } else {
            list = new ArrayList<Object>();
            if (cur != null) {
                list.add(cur);
            }
            data.put(key, list);
        }
        list.add(value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) data.get(key);
    }

    public Set<String> getKeys() {
        return data.keySet();
    }

    public String getString(String key) {
        Object v = data.get(key);
        return v == null ? null : v.toString();
    }

    /**
     * A number, or a string of digits (message attributes arrive as strings); 0 when absent.
     */
    public long getLong(String key) {
        Object v = data.get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).length() > 0) {
            return Long.parseLong((String) v);
        }
        return 0L;
    }

    public boolean getBoolean(String key) {
        Object v = data.get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && Boolean.parseBoolean(v.toString());
    }

    /**
     * The list under key; an empty list when the key is absent.
     */
    @SuppressWarnings("unchecked")
    public List<ACObject> getList(String key) {
        Object v = data.get(key);
        if (v instanceof List) {
            return (List<ACObject>) v;
        }
        return new ArrayList<ACObject>();
    }

    public ACObject getACObject(String key) {
        return (ACObject) data.get(key);
    }

    public HashMap<String, Object> getObjectData() {
        return data;
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
