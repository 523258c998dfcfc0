/*
 * Provisions a Wi-Fi device by encoding the SSID, password and a random token into the addresses
 * of multicast groups, then sending a one-byte UDP packet to each of those addresses. startConfig
 * must run first: it stores the credentials, picks the token, opens a broadcast socket to the
 * provisioning address and starts a timer that runs one full round of starConfigEach every second.
 * receiveData polls that broadcast socket for a reply whose first four bytes equal the token,
 * stores it, and stops the socket and timer; stopConfig stops them on demand. All state is static,
 * so a second startConfig call replaces the first run's credentials, token, socket and timer.
 */
package com.QUAROTRA;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.bradalin.common.ACConfiguration;
import com.bradalin.utils.LogUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

public class smartConfig {

    /**
     * One-byte payload sent to every group address. startConfig sets its content to 1, and only
     * the destination address carries information.
     */
    static byte[] sendData = new byte[1];
    /**
     * Token from 0 to 99. It is sent as the last data address and is matched against the first
     * four bytes of a reply.
     */
    static int random_data;
    static String SsidStr;
    static String PswdStr;

    static UdpBroadCastSocket udpBroadcastSocket;
    private static UdpSocket udpSocket;

    static InetAddress ipaddr;

    private static byte[] receiveData;

    private static Timer configTimer = null;
    private static eachConfigTask eachConfigTask;
    private static int config_times = 0;

    public static void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the value equals the token of the current run.
     */
    public static boolean checkReceiveData(int data) {
        if (data == random_data) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each null check lets this run before startConfig has ever been called. config_times is not
     * reset here, only in startConfig.
     */
    public static void stopConfig() {
        if (udpBroadcastSocket != null) {
            udpBroadcastSocket.closeUdpSocket();
        }
        if (configTimer != null) {
            configTimer.cancel();
        }
        if (eachConfigTask != null) {
            eachConfigTask.cancel();
        }
    }

    public static void startConfig(Context context, String etSsidStr, String etPswdStr, UdpCallBackIf callBackIf) {
        try {
            sendData[0] = 1;

            config_times = 0;
            SsidStr = etSsidStr;
            PswdStr = etPswdStr;

            // Math.random is below 1, so the cast gives 0 to 99.
            random_data = (int) (Math.random() * 100);
            String targetHost = ACConfiguration.getProvisionBroadcastAddr();

            // The local Wi-Fi address is the source address for the broadcast socket and for every
            // per-packet socket in eachSocket.
            ipaddr = InetAddress.getByName(getLocalIpAddr(context));

            InetAddress destinationAddress = InetAddress.getByName(targetHost);

            udpBroadcastSocket = UdpBroadCastSocket.createUdp(ipaddr, destinationAddress, callBackIf);
            udpBroadcastSocket.send(sendData);
            udpBroadcastSocket.receive();
            udpBroadcastSocket.checkTimeout();

            configTimer = new Timer();
            eachConfigTask = new eachConfigTask();
            // A delay of 0 and a period of 1000 make the first round start at once and repeat
            // every second until the timer is cancelled.
            configTimer.schedule(eachConfigTask, 0, 1000);

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (Exception e) {
            LogUtil.d("ACDeviceActivator", "MURUTA Exception:" + e.getMessage());
        }
	}

    private final static class eachConfigTask extends TimerTask {
        @Override
        public void run() {
            Log.e("eachConfigTask","starConfigEach****" + config_times);
            starConfigEach(SsidStr, PswdStr);
            config_times++;
        }
    }

    /**
     * Opens a new socket for each destination, sends the one-byte payload, waits 1 ms and closes
     * it. One round of starConfigEach calls this once per encoded value.
     */
    public static void eachSocket(InetAddress ipaddr, InetAddress desaddr1){
        udpSocket = UdpSocket.createUdp(ipaddr, desaddr1, null);
        udpSocket.send(sendData);
        smartConfig.sleep(1);
        udpSocket.closeUdpSocket();
    }

    // Encodes header, lengths, SSID/password UTF-8 bytes and the random token into multicast group addresses
    public static void starConfigEach(String etSsidStr, String etPswdStr){

        try {
            // Sends five header packets, with header_num from 1 to 5 in the third octet.
            for(int header_num=1;header_num<6;header_num++) {
                String multicastH1 = ACConfiguration.getProvisionGroupHead() + ".118."+ header_num + ".0";

                InetAddress desaddr1 = InetAddress.getByName(multicastH1);
                eachSocket(ipaddr, desaddr1);
                Log.e("starConfigEach", multicastH1);
            }

            byte[] ssid = etSsidStr.getBytes(Charset.forName("UTF-8"));
            byte[] pswd = etPswdStr.getBytes(Charset.forName("UTF-8"));
            // Total payload bytes plus 3. With "home" and an 8-byte password this is 4 + 8 + 3 =
            // 15.
            int lenth_num = ssid.length + pswd.length + 3;
            String multicastL1 = ACConfiguration.getProvisionGroupHead() + ".119.6."+lenth_num;
            InetAddress desaddr1 = InetAddress.getByName(multicastL1);
            eachSocket(ipaddr,desaddr1);
            Log.e("starConfigEach", multicastL1);

            String multicastL2 = ACConfiguration.getProvisionGroupHead() + ".120.7."+ssid.length;
            desaddr1 = InetAddress.getByName(multicastL2);
            eachSocket(ipaddr,desaddr1);
            Log.e("starConfigEach", multicastL2);

            String multicastL3 = ACConfiguration.getProvisionGroupHead() + ".120.8."+pswd.length;
            desaddr1 = InetAddress.getByName(multicastL3);
            eachSocket(ipaddr,desaddr1);
            Log.e("starConfigEach", multicastL3);

            byte[] data = (etSsidStr + etPswdStr).getBytes(Charset.forName("UTF-8"));
            // Byte i of SSID followed by password goes to 224.120.(i+9).(byte value). With
            // "home" the first packet goes to 224.120.9.104.
            for(int data_num = 9; data_num < data.length+9;data_num++){
                // The & 0xFF turns Java's signed byte into a 0 to 255 octet, so the UTF-8 byte
                // 0xE4, which is -28 as a byte, becomes 228.
                String multicastD1 = ACConfiguration.getProvisionGroupHead() + ".120."+data_num+"."+(data[data_num - 9] & 0xFF);
                desaddr1 = InetAddress.getByName(multicastD1);
                eachSocket(ipaddr,desaddr1);
                Log.e("starConfigEach", multicastD1);
            }

            // The token follows right after the last byte. In the example, 12 bytes put
            // it at 224.120.21.x.
            String  multicastD2 = ACConfiguration.getProvisionGroupHead() + ".120."+(data.length+9)+"."+random_data;
            desaddr1 = InetAddress.getByName(multicastD2);
            eachSocket(ipaddr,desaddr1);
            Log.e("starConfigEach", multicastD2);

            // Continuing the example, 15 + 6 + 1 gives an end packet with 22 in the third octet.
            int end_num = lenth_num + 6 + 1;
            String  multicastE1 = ACConfiguration.getProvisionGroupHead() + ".121."+end_num+".11";
            desaddr1 = InetAddress.getByName(multicastE1);
            eachSocket(ipaddr,desaddr1);
            Log.e("starConfigEach", multicastE1);

        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * WifiInfo.getIpAddress packs the address with its first octet in the lowest byte, which is
     * the order int2ip reads.
     */
    public static String getLocalIpAddr(Context context) {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipInt = wifiInfo.getIpAddress();
        return int2ip(ipInt);
    }

    /**
     * Reads the lowest byte first. For example, 0x0101A8C0 gives 192.168.1.1.
     */
    public static String int2ip(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }

    /**
     * Reads the first four bytes in big-endian order, so {0,0,0,42} gives 42. An array shorter
     * than four bytes throws ArrayIndexOutOfBoundsException.
     */
    public static int byteArrayToInt(byte[] b){
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (b[i] & 0xFF);
        }
        return value;
    }

    public static void setReceiveData(byte[] data) {
        receiveData = data;
    }

    public static byte[] getReceiveData() {
        return receiveData;
    }

    /**
     * The synchronized keyword guards only the start of the thread. The loop itself runs on the
     * new thread, with no pause between polls, until an exception ends it.
     */
    synchronized static void receiveData() {
        new Thread(){
            public void run() {
                try {
                    while (true){
                        // A reply counts only when its first four bytes, read big-endian, equal
                        // the token.
                        if(udpBroadcastSocket.getReceiveData() != null
                                && smartConfig.byteArrayToInt(udpBroadcastSocket.getReceiveData()) == random_data) {
                            setReceiveData(udpBroadcastSocket.getReceiveData());
                            if (udpBroadcastSocket != null) {
                                udpBroadcastSocket.closeUdpSocket();
                            }
                            if (configTimer != null) {
                                configTimer.cancel();
                            }
                        }else {
                            // Any reply that does not match, or no reply, clears the stored data,
                            // so getReceiveData returns null.
                            setReceiveData(null);
                        }
                    }
                } catch (Exception e) {
                   e.printStackTrace();
                }
            }
        }.start();
    }

}
