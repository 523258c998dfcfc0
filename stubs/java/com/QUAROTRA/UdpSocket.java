// Stand-in for the Murata smart-config helper's one-shot UDP socket (missing from the tree). The
// real one sends to multicast groups; this one only records what it would send.
package com.QUAROTRA;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class UdpSocket {
    /** Destinations and data of every send, in order, instead of sending them. */
    public static final List<String> SENT = new ArrayList<String>();

    private InetAddress local;
    private InetAddress dest;
    private boolean closed;

    private UdpSocket(InetAddress local, InetAddress dest) {
        this.local = local;
        this.dest = dest;
    }

    public static UdpSocket createUdp(InetAddress local, InetAddress dest, UdpCallBackIf callBackIf) {
        return new UdpSocket(local, dest);
    }

    public void send(byte[] data) {
        if (!closed) {
            synchronized (SENT) {
                SENT.add(dest.getHostAddress() + ":" + data.length);
            }
        }
    }

    public void closeUdpSocket() {
        closed = true;
    }
}
