// LAN device stand-in (test code): a plain cloud-connected device, the kind the SDK's bind, OTA,
// timer and LAN calls work on (none of the app's own belt/band/posture devices). It keeps registers
// keyed like KLV items; a device message writes the items that carry a value and is answered with
// every register it names (all of them when it names none), with the same message code. The cloud
// stand-in keeps such devices and hands them the messages of sendToDevice; on the LAN the device
// answers the SDK's discovery probe (UDP: 8-byte head + its 16-byte physical id) and its control
// frames (TCP: 4-byte security head + AES/CBC/PKCS5 of head + payload, key = the 16 bytes of its
// aesKey's hex digits, IV = key), both on one port of a loopback address. After provisioning it
// says hello to the phone: 64-byte datagrams to 127.0.0.1:8689 (head, 48-bit major domain id,
// 16-bit sub domain id, physical id, bind code), every 100 ms until stopped.
package lanstub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LanDevice {
    public static final int HELLO_PORT = 8689;

    public final String subDomain;
    public final long subDomainId;
    public final String physicalDeviceId;
    /** 32 hex digits: the device's 16-byte AES key. */
    public final String aesKey;
    /** 32 characters the device shows in its hello; binding into a group needs it. */
    public final String bindCode;
    /** Whether the device is connected to the cloud. */
    public volatile boolean online = true;
    /** The firmware the device runs; an OTA confirm changes it. */
    public volatile String firmware = "1.0.0";

    private final Map<Integer, Object> registers = new LinkedHashMap<>();
    private int handled;
    private volatile boolean running;
    private volatile boolean helloing;
    private DatagramSocket udp;
    private ServerSocket tcp;

    public LanDevice(String subDomain, long subDomainId, String physicalDeviceId) {
        if (physicalDeviceId.length() != 16) {
            throw new IllegalArgumentException("a physical device id has 16 characters");
        }
        this.subDomain = subDomain;
        this.subDomainId = subDomainId;
        this.physicalDeviceId = physicalDeviceId;
        Random r = new Random();
        aesKey = hex(r, 16);
        bindCode = hex(r, 16);
    }

    private static String hex(Random r, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(String.format("%02x", r.nextInt(256)));
        }
        return sb.toString();
    }

    /** Works one device message (KLV bytes); the reply's KLV bytes (null: nothing to say). */
    public synchronized byte[] handle(int code, byte[] payload) {
        Map<Integer, Object> items = Klv.decode(payload);
        for (Map.Entry<Integer, Object> e : items.entrySet()) {
            if (e.getValue() != null) {
                registers.put(e.getKey(), e.getValue());
            }
        }
        Map<Integer, Object> reply = new LinkedHashMap<>();
        for (Integer key : items.isEmpty() ? registers.keySet() : items.keySet()) {
            reply.put(key, registers.get(key));
        }
        handled++;
        return Klv.encode(reply);
    }

    public synchronized Object register(int key) {
        return registers.get(key);
    }

    /** How many messages the device has worked, from the cloud and the LAN. */
    public synchronized int handled() {
        return handled;
    }

    /** Answers discovery (UDP) and control (TCP) on host:port (port 0: a free one); the port. */
    public int startLan(String host) throws IOException {
        InetAddress addr = InetAddress.getByName(host);
        for (int tries = 0; tcp == null; tries++) {
            udp = new DatagramSocket(new InetSocketAddress(addr, 0));
            try {
                tcp = new ServerSocket(udp.getLocalPort(), 5, addr);
            } catch (IOException e) {
                udp.close();
                if (tries > 5) {
                    throw e;
                }
            }
        }
        running = true;
        thread("lan-udp", this::serveDiscovery);
        thread("lan-tcp", this::serveControl);
        return udp.getLocalPort();
    }

    public void stop() {
        running = false;
        stopHello();
        if (udp != null) {
            udp.close();
        }
        try {
            if (tcp != null) {
                tcp.close();
            }
        } catch (IOException e) {
        }
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void serveDiscovery() {
        byte[] buf = new byte[512];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (p.getLength() < 8) {
                    continue;
                }
                byte[] id = physicalDeviceId.getBytes(StandardCharsets.US_ASCII);
                byte[] out = new byte[8 + id.length];
                out[0] = buf[0];
                out[1] = buf[1];
                out[2] = buf[2];
                out[5] = (byte) id.length;
                System.arraycopy(id, 0, out, 8, id.length);
                udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serveControl() {
        while (running) {
            try (Socket c = tcp.accept()) {
                c.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(c.getInputStream());
                byte[] sec = new byte[4];
                in.readFully(sec);
                byte[] body = new byte[(sec[0] & 0xff) << 8 | sec[1] & 0xff];
                in.readFully(body);
                byte[] plain = aes(Cipher.DECRYPT_MODE, body);
                int pos = 8;
                for (int i = 0; i < (plain[3] & 0xff); i++) {
                    pos += 4 + ((plain[pos + 2] & 0xff) << 8 | plain[pos + 3] & 0xff);
                }
                int code = plain[2] & 0xff;
                byte[] reply = handle(code, Arrays.copyOfRange(plain, pos, plain.length));
                int len = reply == null ? 0 : reply.length;
                byte[] frame = new byte[8 + len];
                frame[0] = plain[0];
                frame[1] = plain[1];
                frame[2] = (byte) code;
                frame[4] = (byte) (len >> 8);
                frame[5] = (byte) len;
                if (reply != null) {
                    System.arraycopy(reply, 0, frame, 8, len);
                }
                byte[] enc = aes(Cipher.ENCRYPT_MODE, frame);
                OutputStream out = c.getOutputStream();
                out.write(new byte[]{(byte) (enc.length >> 8), (byte) enc.length, 1, 0});
                out.write(enc);
                out.flush();
            } catch (Exception e) {
                // a broken frame drops the connection; closed by stop()
            }
        }
    }

    private byte[] aes(int mode, byte[] data) throws Exception {
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) Integer.parseInt(aesKey.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        return c.doFinal(data);
    }

    /** The hello datagram the device sends once it is on the network. */
    public byte[] hello(long majorDomainId) {
        byte[] h = new byte[64];
        h[0] = 1;
        h[5] = 56;
        for (int i = 0; i < 6; i++) {
            h[8 + i] = (byte) (majorDomainId >> (40 - 8 * i));
        }
        h[14] = (byte) (subDomainId >> 8);
        h[15] = (byte) subDomainId;
        System.arraycopy(physicalDeviceId.getBytes(StandardCharsets.US_ASCII), 0, h, 16, 16);
        System.arraycopy(bindCode.getBytes(StandardCharsets.US_ASCII), 0, h, 32, 32);
        return h;
    }

    /** Says hello to 127.0.0.1:8689 every 100 ms until stopHello(). */
    public void startHello(final long majorDomainId) {
        helloing = true;
        thread("lan-hello", () -> {
            byte[] h = hello(majorDomainId);
            try (DatagramSocket s = new DatagramSocket()) {
                InetSocketAddress phone = new InetSocketAddress(InetAddress.getLoopbackAddress(), HELLO_PORT);
                while (helloing) {
                    s.send(new DatagramPacket(h, h.length, phone));
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                helloing = false;
            }
        });
    }

    public void stopHello() {
        helloing = false;
    }
}
