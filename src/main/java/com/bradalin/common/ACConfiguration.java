package com.bradalin.common;

import com.bradalin.cloudservice.AC;
import com.qiniu.android.http.UrlConverter;
import com.qiniu.android.storage.Configuration;

/**
 * SDK settings: the running mode, the router address that ACServiceClient posts to ("host[:port]",
 * "http://" is prefixed by the client), the upload host the file manager hands to Qiniu's
 * UploadManager, the LAN address ACDeviceNoNetManager talks to, the targets of the Wi-Fi
 * provisioning helpers, and the HTTP timeouts in seconds.
 * Nothing here names a public host: the app sets the router address in AVP.init, tests point both
 * addresses at a stand-in on loopback.
 */
public class ACConfiguration {
    public static int CONNECT_TIMEOUT = 10;
    public static int SOCKET_TIMEOUT = 30;

    private static int mode = AC.PRODUCTION_MODE;
    private static String routerAddr = "127.0.0.1";
    private static String uploadHost = null;
    private static String localDeviceAddr = "127.0.0.1";
    private static int localDevicePort = 9689;
    private static String provisionBroadcastAddr = "127.0.0.1";
    private static int provisionGroupHead = 127;

    public static void setMode(int mode) {
        ACConfiguration.mode = mode;
    }

    public static int getMode() {
        return mode;
    }

    public static void setRouterAddr(String routerAddr) {
        ACConfiguration.routerAddr = routerAddr;
    }

    public static String getRouterAddr() {
        return routerAddr;
    }

    /**
     * "host:port" of the Qiniu-style upload server. When unset the router address is used, so the
     * one stand-in that answers the router also takes the uploads.
     */
    public static void setUploadHost(String uploadHost) {
        ACConfiguration.uploadHost = uploadHost;
    }

    public static String getUploadHost() {
        return uploadHost != null ? uploadHost : routerAddr;
    }

    /**
     * Qiniu's upload settings: every upload URL Qiniu makes is sent to the upload host above, read
     * when the upload starts, so a changed setting also holds for an UploadManager made earlier.
     */
    public static Configuration getUploadConfiguration() {
        return new Configuration.Builder().urlConverter(new UrlConverter() {
            @Override
            public String convert(String url) {
                int path = url.indexOf('/', url.indexOf("://") + 3);
                return "http://" + getUploadHost() + (path < 0 ? "/" : url.substring(path));
            }
        }).build();
    }

    /**
     * Host that local discovery sends its probe to (a unicast address, no broadcast). Control
     * messages go to the ip a found device answered from.
     */
    public static void setLocalDeviceAddr(String addr) {
        localDeviceAddr = addr;
    }

    public static String getLocalDeviceAddr() {
        return localDeviceAddr;
    }

    /**
     * Port of the devices' LAN service: UDP for discovery, TCP for control.
     */
    public static void setLocalDevicePort(int port) {
        localDevicePort = port;
    }

    public static int getLocalDevicePort() {
        return localDevicePort;
    }

    /**
     * Where the Wi-Fi provisioning helpers (QUAROTRA smartConfig, pelrovia Sniffer) send: the
     * address of smartConfig's first packet and the first octet of the group addresses both code
     * their data in. On a phone these are the broadcast address "255.255.255.255" and 224
     * (multicast); the defaults, "127.0.0.1" and 127, keep every packet on loopback (127.0.0.0/8).
     */
    public static void setProvisionTargets(String broadcastAddr, int groupHead) {
        provisionBroadcastAddr = broadcastAddr;
        provisionGroupHead = groupHead;
    }

    public static String getProvisionBroadcastAddr() {
        return provisionBroadcastAddr;
    }

    public static int getProvisionGroupHead() {
        return provisionGroupHead;
    }
}
