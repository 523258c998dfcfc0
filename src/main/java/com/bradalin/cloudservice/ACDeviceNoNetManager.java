/*
 * Runs local discovery and device control off the main thread. Each call starts its own Thread and
 * does blocking socket I/O there. Every result or error reaches the callback by a post to the
 * static main-looper handler. Both paths stamp their message heads with ids from the one
 * synchronized counter. controlDevice picks its payload codec once, from whether the content is an
 * ACKLVObject, and decodes the reply with the same codec. aesKeyBytes turns the key string into
 * the 16 bytes given to both the outgoing message and the reply parser.
 */
package com.bradalin.cloudservice;

import android.os.Handler;
import android.os.Looper;

import com.bradalin.common.ACConfiguration;
import com.bradalin.common.ACConstant;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACKLVDeviceMsgMarshaller;
import com.bradalin.service.ACKLVObject;
import com.bradalin.service.ACMessage;
import com.bradalin.service.ACMessageHead;
import com.bradalin.service.ACSecHead;
import com.bradalin.utils.LogUtil;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to devices on the local network without the cloud, framed by ACMessage.
 * <ul>
 * <li>findDevice: one UDP frame (head code FIND_CODE, empty payload) to the configured device
 * address and port (ACConfiguration.getLocalDeviceAddr/Port; unicast, no broadcast). Every answer
 * until the timeout is a UDP frame whose payload is the device's 16-byte physical id; the sender's
 * address becomes ACDeviceFind's ip. The list is also kept in ACConstant.deviceFinds.</li>
 * <li>controlDevice: a TCP connection to ip:port, one frame = ACSecHead + AES(head + payload) with
 * the device's key; the head carries the message code, the payload the KLV bytes (or the bind
 * manager's marshaller's bytes). The answer has the same form.</li>
 * </ul>
 * Callbacks run on the main thread.
 */
public class ACDeviceNoNetManager {
    private static final String TAG = "ACDeviceNoNetManager";
    /**
     * Message code of the discovery probe; the answers' own codes are never checked, and every
     * long-enough answer is read as a device id.
     */
    public static final byte FIND_CODE = 1;
    /**
     * Protocol version written into every head this class builds, for the probe and for control
     * messages alike.
     */
    public static final byte VERSION = 1;

    /**
     * Created when the class loads and bound to the main looper, so posted results run on the UI
     * thread whichever thread called in.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by both paths and touched only through nextMsgId under the class lock. Being a byte
     * it wraps: ids go 1, 2, ... 127, then -128, and the first id handed out is 1.
     */
    private static byte msgId = 0;

    private static synchronized byte nextMsgId() {
        return ++msgId;
    }

    /**
     * Returns at once. timeout is the whole listening window in milliseconds, counted from just
     * after the probe is sent, not a wait per packet. If no device answers in that window, success
     * still fires with an empty list.
     */
    public static void findDevice(final int timeout, final PayloadCallback<List<ACDeviceFind>> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ACDeviceFind> finds = new ArrayList<ACDeviceFind>();
                DatagramSocket socket = null;
                try {
                    // An ephemeral local port: the same socket sends the probe and receives every
                    // reply.
                    socket = new DatagramSocket();
                    // The last argument is the payload length, zero here because the probe's
                    // payload is empty; controlDevice passes its payload length in the same place.
                    ACMessageHead head = new ACMessageHead(VERSION, nextMsgId(), FIND_CODE, (byte) 0, (short) 0);
                    byte[] out = new ACMessage(head, new byte[0]).getUDPBytes();
                    InetAddress addr = InetAddress.getByName(ACConfiguration.getLocalDeviceAddr());
                    socket.send(new DatagramPacket(out, out.length, addr, ACConfiguration.getLocalDevicePort()));
                    // Absolute deadline; each turn of the loop recomputes the time left from it,
                    // so the total wait stays within timeout however many replies arrive. For
                    // example, timeout 3000 with a reply after 1200 ms leaves 1800 ms for the next
                    // receive.
                    long end = System.currentTimeMillis() + timeout;
                    // One buffer is reused for every receive; a datagram longer than 256 bytes is
                    // cut to 256.
                    byte[] buf = new byte[256];
                    while (true) {
                        long left = end - System.currentTimeMillis();
                        // The loop must stop here rather than pass 0 on, because setSoTimeout(0)
                        // would mean waiting forever.
                        if (left <= 0) {
                            break;
                        }
                        socket.setSoTimeout((int) left);
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        try {
                            socket.receive(p);
                        } catch (SocketTimeoutException e) {
                            // Silence until the deadline ends discovery normally; only other
                            // errors reach the outer catch.
                            break;
                        }
                        // Frames too short to hold a head plus a 16-byte id are skipped, and the
                        // wait goes on.
                        if (p.getLength() < ACMessageHead.LENGTH + 16) {
                            continue;
                        }
                        // Copied to exactly the received length, because buf is reused and
                        // p.getData() returns the whole 256-byte array.
                        byte[] frame = new byte[p.getLength()];
                        System.arraycopy(p.getData(), 0, frame, 0, p.getLength());
                        ACMessage m = new ACMessage(null, null).getUDPZMessage(frame);
                        // The first 16 payload bytes, read as ASCII, are the id; any bytes after
                        // them are ignored.
                        String physicalDeviceId = new String(m.getMsgPayload(), 0, 16, "US-ASCII");
                        String ip = p.getAddress().getHostAddress();
                        boolean known = false;
                        // Deduplication by physical id: a device that answers twice, or from a
                        // second address, keeps the ip of its first answer.
                        for (ACDeviceFind f : finds) {
                            if (f.getPhysicalDeviceId().equals(physicalDeviceId)) {
                                known = true;
                            }
                        }
                        if (!known) {
                            LogUtil.d(TAG, "found " + physicalDeviceId + " at " + ip);
                            finds.add(new ACDeviceFind(ip, physicalDeviceId));
                        }
                    }
                    // The shared state gets a copy, published before the callback is posted, so
                    // later changes the caller makes to its list do not reach
                    // ACConstant.deviceFinds.
                    ACConstant.deviceFinds = new ArrayList<ACDeviceFind>(finds);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.success(finds);
                        }
                    });
                } catch (final Exception e) {
                    // Any exception other than the receive timeout fails the whole discovery;
                    // devices already heard are dropped, and ACConstant.deviceFinds keeps its
                    // previous value.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.error(new ACException(ACException.INTERNET_ERROR, e.toString()));
                        }
                    });
                } finally {
                    // socket is null only when the DatagramSocket constructor itself threw.
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        }).start();
    }

    /**
     * The 16-byte AES key from a device's aesKey string: 32 hex digits are decoded, any other
     * string gives its UTF-8 bytes cut or zero-padded to 16.
     */
    static byte[] aesKeyBytes(String aesKey) {
        byte[] key = new byte[16];
        // Exactly 32 hex digits: each pair becomes one byte, e.g. "0a" gives 10 and "ff" gives
        // 255, stored as -1. A string of 31 or 33 hex digits falls to the other branch.
        if (aesKey.matches("[0-9a-fA-F]{32}")) {
            for (int i = 0; i < 16; i++) {
                key[i] = (byte) Integer.parseInt(aesKey.substring(2 * i, 2 * i + 2), 16);
            }
        } else {
            // Bytes past the 16th are dropped. A shorter string leaves the rest of key as the
            // zeros of the new array, e.g. a 5-byte string fills key[0] to key[4].
            byte[] b = aesKey.getBytes();
            System.arraycopy(b, 0, key, 0, Math.min(16, b.length));
        }
        return key;
    }

    /**
     * Returns at once. timeout in milliseconds bounds the connect and, separately, each blocking
     * read, so the whole exchange can take longer than timeout. The TCP port is the same
     * configured port discovery uses for UDP.
     */
    public static void controlDevice(final String aesKey, final String ip, final ACDeviceMsg deviceMsg, final int timeout, final PayloadCallback<ACDeviceMsg> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Set by exactly one catch; the success path returns before this is read.
                ACException error;
                // Created unconnected outside the try so that finally can close it on every path.
                Socket socket = new Socket();
                try {
                    // Decided once: the same choice decides how the reply is decoded, so a KLV
                    // request is always answered through the KLV codec.
                    boolean klv = deviceMsg.getContent() instanceof ACKLVObject;
                    byte[] payload;
                    if (klv) {
                        payload = ACKLVDeviceMsgMarshaller.marshal((ACKLVObject) deviceMsg.getContent());
                    } else if (AC.bindMgr().getDeviceMsgMarshaller() != null) {
                        payload = AC.bindMgr().getDeviceMsgMarshaller().marshal(deviceMsg);
                    } else {
                        throw new ACException(ACException.MARSHALLER_EMPTY, "marshaller should not be null when use binary or json.");
                    }
                    // A marshaller may return null; that is sent as an empty payload with length
                    // 0.
                    if (payload == null) {
                        payload = new byte[0];
                    }
                    byte[] key = aesKeyBytes(aesKey);
                    ACMessageHead head = new ACMessageHead(VERSION, nextMsgId(), (byte) deviceMsg.getCode(), (byte) 0, (short) payload.length);
                    ACMessage out = new ACMessage(new ACSecHead((short) 0, (byte) 1), head, null, payload);
                    // The reply parser below is given the same key.
                    out.setAesKey(key);
                    socket.connect(new InetSocketAddress(ip, ACConfiguration.getLocalDevicePort()), timeout);
                    // Read timeout for both readFully calls, in addition to the connect timeout
                    // above.
                    socket.setSoTimeout(timeout);
                    OutputStream os = socket.getOutputStream();
                    os.write(out.getTCPBytes());
                    os.flush();
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // The 4-byte security head comes first, and its total gives how many bytes
                    // follow, e.g. a total of 48 means a 52-byte frame is read in all.
                    byte[] sec = new byte[4];
                    // readFully waits for all bytes; a closed connection throws EOFException and
                    // ends as INTERNET_ERROR, while a stalled one ends as TIMEOUT.
                    in.readFully(sec);
                    int total = ACSecHead.getZSecHead(sec).getTotalMsg();
                    byte[] frame = new byte[4 + total];
                    // The security head is copied back to the front because getTCPZMessage is
                    // handed the whole frame, head included.
                    System.arraycopy(sec, 0, frame, 0, 4);
                    in.readFully(frame, 4, total);
                    ACMessage parser = new ACMessage(null, null);
                    parser.setAesKey(key);
                    ACMessage reply = parser.getTCPZMessage(frame);
                    // When the parser returns null, the call fails with UNMARSHAL_ERROR.
                    if (reply == null) {
                        throw new ACException(ACException.UNMARSHAL_ERROR, "bad reply frame");
                    }
                    int code = reply.getMessageHead().getMsgCode();
                    // Decoded with the reply's own message code, which need not equal the
                    // request's code.
                    final ACDeviceMsg resp = klv ? ACKLVDeviceMsgMarshaller.unmarshal(code, reply.getMsgPayload())
                            : AC.bindMgr().getDeviceMsgMarshaller().unmarshal(code, reply.getMsgPayload());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.success(resp);
                        }
                    });
                    // Skips the error post below; finally still closes the socket first.
                    return;
                } catch (ACException e) {
                    error = e;
                } catch (SocketTimeoutException e) {
                    // Covers both a connect that exceeds timeout and a read that does.
                    error = new ACException(ACException.TIMEOUT, "local device timeout");
                } catch (Exception e) {
                    // Any other failure, such as a refused connection or a non-ACException thrown
                    // by a marshaller, becomes INTERNET_ERROR.
                    error = new ACException(ACException.INTERNET_ERROR, e.toString());
                } finally {
                    try {
                        // Close errors are ignored so they cannot replace the outcome already
                        // chosen.
                        socket.close();
                    } catch (Exception e) {
                    }
                }
                // A final copy is needed because error is assigned in several places, and the
                // anonymous Runnable can capture only a final local.
                final ACException err = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.error(err);
                    }
                });
            }
        }).start();
    }
}
