// Stand-in for the QCA4004 sniffer's UDP client (missing from the tree). The real one sends to
// multicast addresses; this one only counts what it would send per destination.
package com.pelrovia.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class UDPClient {
    private static UDPClient instance;
    private final Map<String, Integer> sent = new LinkedHashMap<String, Integer>();

    private UDPClient() {
    }

    public static synchronized UDPClient getInstance() {
        if (instance == null) {
            instance = new UDPClient();
        }
        return instance;
    }

    public synchronized void send(String payload, String ip, int port) {
        String key = ip + ":" + port;
        Integer n = sent.get(key);
        sent.put(key, n == null ? 1 : n + 1);
    }

    public synchronized int sentCount(String ip, int port) {
        Integer n = sent.get(ip + ":" + port);
        return n == null ? 0 : n;
    }
}
