// Stand-in for the Murata smart-config helper's broadcast socket (missing from the tree). It sends
// nothing, so no device answers: receive() keeps no data and checkTimeout() reports state 0 to the
// callback after TIMEOUT_MS unless the socket was closed first.
package com.QUAROTRA;

import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

public class UdpBroadCastSocket {
    public static int TIMEOUT_MS = 60000;

    private InetAddress local;
    private InetAddress dest;
    private UdpCallBackIf callBackIf;
    private byte[] receiveData;
    private byte[] lastSent;
    private volatile boolean closed;
    private Timer timer;

    private UdpBroadCastSocket(InetAddress local, InetAddress dest, UdpCallBackIf callBackIf) {
        this.local = local;
        this.dest = dest;
        this.callBackIf = callBackIf;
    }

    public static UdpBroadCastSocket createUdp(InetAddress local, InetAddress dest, UdpCallBackIf callBackIf) {
        return new UdpBroadCastSocket(local, dest, callBackIf);
    }

    public void send(byte[] data) {
        lastSent = data.clone();
    }

    public void receive() {
        receiveData = null;
    }

    public void checkTimeout() {
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!closed && callBackIf != null) {
                    callBackIf.udp_appConfigAck(receiveData == null ? 0 : receiveData.length);
                }
            }
        }, TIMEOUT_MS);
    }

    public void closeUdpSocket() {
        closed = true;
        if (timer != null) {
            timer.cancel();
        }
    }

    public byte[] getReceiveData() {
        return receiveData;
    }
}
