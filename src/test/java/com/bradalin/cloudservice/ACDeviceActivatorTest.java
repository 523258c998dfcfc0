/*
 * Tests ACDeviceActivator for several chip types chosen with AC.DEVICE_* constants under
 * Robolectric, with WifiManager shadowed. A run starts with startAbleLink, which sends the network
 * name and password, then waits for hellos from simulated LanDevice instances until it finds one
 * or its timeout ends in TIMEOUT. Tests check which device is reported, that repeated runs and
 * restarts behave, and what went out on the wire. setProvisionTargets points the sending at
 * loopback, where UdpSocket.SENT and UDPClient.sentCount record it.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.QUAROTRA.UdpSocket;
import com.QUAROTRA.smartConfig;
import com.integrity_project.smartconfiglib.SmartConfig;
import com.pelrovia.api.UDPClient;
import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACDeviceBind;
import com.bradalin.service.ACException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lanstub.LanDevice;

public class ACDeviceActivatorTest extends DeviceTestBase {

    @Test
    public void theAskedDeviceSaysHello() throws Exception {
        LanDevice stranger = new LanDevice(LAMP, 7, "STRANGER00000001");
        LanDevice other = new LanDevice(LAMP, 7, "OTHERLAMP0000001");
        LanDevice lamp = new LanDevice(LAMP, 7, "MYLAMP0000000001");
        ScanResult home = new ScanResult();
        home.SSID = "home";
        home.capabilities = "[WPA2-PSK-CCMP][ESS]";
        // Gives the scan a "home" network with WPA2 capabilities before the run starts.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(home));
        ACDeviceActivator activator = AC.deviceActivator(AC.DEVICE_MTK);
        Outcome<ACDeviceBind> found = new Outcome<>();
        // With a physical id given, only the matching device completes the run.
        activator.startAbleLink("home", "secret12", lamp.physicalDeviceId, 5000, found.payload());
        assertTrue(activator.isAbleLink());
        // The stranger greets under another major domain and the other lamp has another physical
        // id, so only lamp may match.
        stranger.startHello(AC.majorDomainId + 1);
        other.startHello(AC.majorDomainId);
        lamp.startHello(AC.majorDomainId);
        try {
            ACDeviceBind bind = found.await();
            assertEquals(lamp.physicalDeviceId, bind.getPhysicalDeviceId());
            assertEquals(7, bind.getSubDomainId());
            // The activator stops linking once the device has been found.
            assertFalse(activator.isAbleLink());
        } finally {
            stranger.stop();
            other.stop();
            lamp.stop();
        }
    }

    @Test
    public void everyNewDeviceIsReportedOverSmartConfig() throws Exception {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(wifi).setConnectionInfo(info);
        // Clearing takes the list's lock, as does the copy taken later.
        ACConfiguration.setProvisionTargets("127.0.0.1", 127);
        synchronized (UdpSocket.SENT) {
            UdpSocket.SENT.clear();
        }
        ACDeviceActivator activator = AC.deviceActivator(AC.DEVICE_QUAROTRA);
        // The SSID comes from the shadowed connection info set above.
        String ssid = activator.getSSID();
        assertEquals("home", ssid);

        final List<List<ACDeviceBind>> reports = new ArrayList<>();
        // This variant can report more than once, so each report is copied as it arrives.
        activator.startAbleLink(ssid, "pw", 5000, new PayloadCallback<List<ACDeviceBind>>() {
            @Override
            public void success(List<ACDeviceBind> devices) {
                reports.add(new ArrayList<>(devices));
            }

            @Override
            public void error(ACException e) {
                throw new AssertionError(e.getMessage());
            }
        });
        LanDevice a = new LanDevice(LAMP, 7, "LAMPA00000000001");
        LanDevice b = new LanDevice(LAMP, 8, "LAMPB00000000001");
        a.startHello(AC.majorDomainId);
        b.startHello(AC.majorDomainId);
        try {
            // After two reports and a pause, the size is checked again to show that no third
            // report came; the second report holds both devices.
            until(() -> reports.size() == 2);
            Thread.sleep(300);
            until(() -> true);
            assertEquals(2, reports.size());
            assertEquals(2, reports.get(1).size());
        } finally {
            activator.stopAbleLink();
            a.stop();
            b.stop();
        }
        // the credentials went out coded in addresses on loopback: lengths, then "homepw"
        List<String> sent;
        synchronized (UdpSocket.SENT) {
            sent = new ArrayList<>(UdpSocket.SENT);
        }
        // Every recorded packet went to a 127.x address.
        for (String s : sent) {
            assertTrue(s, s.startsWith("127."));
        }
        assertTrue(sent.contains("127.120.7.4:1"));
        assertTrue(sent.contains("127.120.9.104:1"));
        assertTrue(sent.contains("127.120.14.119:1"));
    }

    @Test
    public void aSecondRunThatFindsNoneTimesOut() throws Exception {
        ACDeviceActivator activator = AC.deviceActivator(AC.DEVICE_WM);
        Count<List<ACDeviceBind>> first = new Count<>();
        activator.startAbleLink("home", "pw", 5000, first);
        LanDevice lamp = new LanDevice(LAMP, 7, "MYLAMP0000000003");
        lamp.startHello(AC.majorDomainId);
        try {
            // The first run only has to report once before it is stopped.
            until(() -> first.successes > 0);
        } finally {
            lamp.stop();
            activator.stopAbleLink();
        }
        Outcome<List<ACDeviceBind>> second = new Outcome<>();
        // With the lamp stopped, nothing answers, so the second run ends in TIMEOUT instead of
        // reporting the earlier find.
        activator.startAbleLink("home", "pw", 300, second.payload());
        assertEquals(ACException.TIMEOUT, second.awaitError());
    }

    @Test
    public void snifferCodesOnLoopback() throws Exception {
        ACConfiguration.setProvisionTargets("127.0.0.1", 127);
        LanDevice lamp = new LanDevice(LAMP, 7, "MYLAMP0000000002");
        ACDeviceActivator activator = AC.deviceActivator(AC.DEVICE_QCA4004);
        Outcome<ACDeviceBind> found = new Outcome<>();
        activator.startAbleLink("home", "pw", lamp.physicalDeviceId, 5000, found.payload());
        lamp.startHello(AC.majorDomainId);
        try {
            assertEquals(lamp.physicalDeviceId, found.await().getPhysicalDeviceId());
        } finally {
            lamp.stop();
        }
        // type 0 (ssid length 4): header 0, checksum 0 ^ 4 ^ 'w'
        assertTrue(UDPClient.getInstance().sentCount("127.0.4.115", 8000) >= 5);
        // Nothing goes to the multicast address once loopback is the target.
        assertEquals(0, UDPClient.getInstance().sentCount("224.0.4.115", 8000));
    }

    /**
     * The reply token is decoded from four bytes.
     */
    @Test
    public void smartConfigReadsTheTokenInAReply() {
        // the device answers with the token in four bytes, high byte first
        assertEquals(42, smartConfig.byteArrayToInt(new byte[]{0, 0, 0, 42}));
    }

    @Test
    public void snifferCodesTheUtf8Bytes() throws Exception {
        ACConfiguration.setProvisionTargets("127.0.0.1", 127);
        ACDeviceActivator activator = AC.deviceActivator(AC.DEVICE_QCA4004);
        // One character that encodes to three UTF-8 bytes; 3 ^ 'w' (119) is 116, the last part of
        // the first address awaited.
        activator.startAbleLink("\u5bb6", "pw", "MYLAMP0000000003", 5000, new Outcome<ACDeviceBind>().payload());
        try {
            // three UTF-8 bytes E5 AE B6: type 0 length 3 (checksum 0 ^ 3 ^ 'w'), then type 1 index 0 byte E5
            until(() -> UDPClient.getInstance().sentCount("127.0.3.116", 8000) >= 5
                    && UDPClient.getInstance().sentCount("127.32.229.178", 8000) >= 1);
        } finally {
            activator.stopAbleLink();
        }
    }

    @Test
    public void snifferSendsAgainWhenRestartedAtOnce() throws Exception {
        ACConfiguration.setProvisionTargets("127.0.0.1", 127);
        ACDeviceActivator activator = AC.deviceActivator(AC.DEVICE_QCA4004);
        activator.startAbleLink("office", "pw", "MYLAMP0000000004", 5000, new Outcome<ACDeviceBind>().payload());
        // "office" is six bytes long: 6 ^ 119 = 113.
        until(() -> UDPClient.getInstance().sentCount("127.0.6.113", 8000) >= 5);
        activator.stopAbleLink();
        // A restart right after a stop, with a new SSID, must send packets again.
        activator.startAbleLink("homes", "pw", "MYLAMP0000000004", 5000, new Outcome<ACDeviceBind>().payload());
        try {
            // type 0 length 6, then 5: checksum 0 ^ length ^ 'w'
            until(() -> UDPClient.getInstance().sentCount("127.0.5.114", 8000) >= 5);
        } finally {
            activator.stopAbleLink();
        }
    }

    @Test
    public void tiSendsToTheGateway() throws Exception {
        // DhcpInfo holds the address's first byte lowest: 192.168.1.1 is 0x0101A8C0
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0101A8C0;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
        ACDeviceActivator activator = AC.deviceActivator(AC.DEVICE_TI);
        Outcome<ACDeviceBind> found = new Outcome<>();
        // With no device and a short timeout the run ends in TIMEOUT, after which the gateway
        // address the TI library held is read by reflection.
        activator.startAbleLink("home", "pw", "MYLAMP0000000001", 300, found.payload());
        assertEquals(ACException.TIMEOUT, found.awaitError());
        Field gateway = SmartConfig.class.getDeclaredField("gatewayIp");
        gateway.setAccessible(true);
        assertEquals("192.168.1.1", gateway.get(activator.tiSmartConfig));
    }

    @Test
    public void silenceTimesOut() throws Exception {
        // the saved network of the ssid is enabled first, even when its id is 0
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"home\"";
        // The shadow hands out network id 0 for this first saved network.
        assertEquals(0, wifi.addNetwork(saved));
        Outcome<ACDeviceBind> found = new Outcome<>();
        AC.deviceActivator(AC.DEVICE_WM).startAbleLink("home", "pw", "MYLAMP0000000001", 300, found.payload());
        assertEquals(ACException.TIMEOUT, found.awaitError());
        // Id 0 was enabled even though it is zero.
        assertTrue(shadowOf(wifi).isNetworkEnabled(0));
    }
}
