/*
 * Exercises discovery and control of devices over the local network. Before each test a simulated
 * lamp listens on loopback, the SDK's local-device address and port point at it, and Wi-Fi is
 * reported connected. Tests cover finding the lamp, merging local and cloud status in device
 * lists, sending directly and with local-first fallback, and how unbinding or a plain listing
 * frees a local slot. They also cover what turning Wi-Fi off clears and how connectivity
 * broadcasts reach registered handlers. The lamp's server stops after each test, and the next test
 * builds a new lamp.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.bradalin.common.ACConfiguration;
import com.bradalin.common.ACConstant;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACKLVObject;
import com.bradalin.service.ACMessage;
import com.bradalin.service.ACUserDevice;
import com.bradalin.utils.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import lanstub.LanDevice;

public class ACLocalDeviceTest extends DeviceTestBase {
    /**
     * A new simulated device for each test. Its physicalDeviceId is what discovery must report.
     */
    private LanDevice lamp;

    @Before
    public void lampOnTheLan() throws Exception {
        lamp = device(LAMP);
        ACConfiguration.setLocalDeviceAddr("127.0.0.1");
        // startLan returns the port the lamp bound, and that port becomes the one the SDK probes.
        ACConfiguration.setLocalDevicePort(lamp.startLan("127.0.0.1"));
        wifi(true);
    }

    @After
    public void lampOff() {
        lamp.stop();
    }

    private static List<ACDeviceFind> find() throws Exception {
        Outcome<List<ACDeviceFind>> found = new Outcome<>();
        // 300 is the discovery wait passed to findLocalDevice. The found devices arrive through
        // the payload callback.
        AC.findLocalDevice(300, found.payload());
        return found.await();
    }

    @Test
    public void findAndControlOnTheLan() throws Exception {
        // This discovery runs before any login, so finding a device on the LAN does not need an
        // account.
        ACDeviceFind f = find().get(0);
        assertEquals("127.0.0.1", f.getIp());
        assertEquals(lamp.physicalDeviceId, f.getPhysicalDeviceId());

        register(newEmail(), "pw");
        LanDevice plug = device(LAMP);
        long plugId = bind(plug, "插座").getDeviceId();
        long lampId = bind(lamp, "台灯").getDeviceId();
        // Discovery runs again after both binds and before the status listing.
        find();
        Outcome<List<ACUserDevice>> listed = new Outcome<>();
        AC.bindMgr().listDevicesWithStatus(listed.payload());
        List<ACUserDevice> devices = listed.await();
        // The list follows bind order. The plug, bound first and never on the LAN, is online only
        // through the network, while the lamp is online both ways.
        assertEquals(ACUserDevice.NETWORK_ONLINE, devices.get(0).getStatus());
        assertEquals(ACUserDevice.BOTH_ONLINE, devices.get(1).getStatus());
        assertTrue(AC.bindMgr().isDeviceLocalOnline(lampId, ""));

        Outcome<ACDeviceMsg> local = new Outcome<>();
        // Sends code 68 with keys 1=true and 2=30 straight to the lamp with a 2000 timeout. Key 2
        // of the reply must echo 30, and the lamp must count exactly one handled message.
        bindMgr().sendToLocalDevice(lampId, klv(68, 1, true, 2, 30), 2000, local.payload());
        assertEquals(30, ((ACKLVObject) local.await().getContent()).get(2));
        assertEquals(1, lamp.handled());
        // the plug is not on the LAN: local first fails, the cloud answers
        Outcome<ACDeviceMsg> fallback = new Outcome<>();
        // The plug was made with the LAMP sub-domain, so LAMP is passed here as well.
        AC.bindMgr().sendToDeviceWithOption(LAMP, plugId, klv(69, 1, null), AC.LOCAL_FIRST, fallback.payload());
        fallback.await();
        assertEquals(1, plug.handled());
    }

    /** The lamp, local in slot 0, is unbound, so the plug moves into its slot; the plug's id. */
    private long plugTakesTheLocalLampsSlot() throws Exception {
        register(newEmail(), "pw");
        long lampId = bind(lamp, "台灯").getDeviceId();
        long plugId = bind(device(LAMP), "插座").getDeviceId();
        find();
        Outcome<List<ACUserDevice>> listed = new Outcome<>();
        AC.bindMgr().listDevicesWithStatus(listed.payload());
        listed.await();
        // Asserting the lamp is local before the unbind keeps the later assertions from passing
        // trivially.
        assertTrue(AC.bindMgr().isDeviceLocalOnline(lampId, ""));
        Outcome<Void> gone = new Outcome<>();
        AC.bindMgr().unbindDevice(LAMP, lampId, gone.plain());
        gone.await();
        return plugId;
    }

    @Test
    public void aSlotForgetsTheDeviceThatHeldIt() throws Exception {
        long plugId = plugTakesTheLocalLampsSlot();
        Outcome<List<ACUserDevice>> again = new Outcome<>();
        AC.bindMgr().listDevicesWithStatus(again.payload());
        // The plug is now first in the list. It must show only network presence and must not
        // inherit the lamp's local state.
        assertEquals(ACUserDevice.NETWORK_ONLINE, again.await().get(0).getStatus());
        assertFalse(AC.bindMgr().isDeviceLocalOnline(plugId, ""));
    }

    @Test
    public void thePlainListAlsoClearsTheSlot() throws Exception {
        long plugId = plugTakesTheLocalLampsSlot();
        Outcome<List<ACUserDevice>> again = new Outcome<>();
        // Listing without status must also drop the stale local entry.
        AC.bindMgr().listDevices(again.payload());
        again.await();
        assertFalse(AC.bindMgr().isDeviceLocalOnline(plugId, ""));
    }

    @Test
    public void aDeviceBoundWithoutWifiIsNotLocal() throws Exception {
        register(newEmail(), "pw");
        // Wi-Fi is off before binding, so nothing local is recorded for the lamp even though its
        // server still listens.
        wifi(false);
        long lampId = bind(lamp, "台灯").getDeviceId();
        Outcome<List<ACUserDevice>> listed = new Outcome<>();
        AC.bindMgr().listDevicesWithStatus(listed.payload());
        assertEquals(ACUserDevice.NETWORK_ONLINE, listed.await().get(0).getStatus());
        assertFalse(AC.bindMgr().isDeviceLocalOnline(lampId, ""));
    }

    @Test
    public void networkChangeRunsDiscoveryFirst() throws Exception {
        final boolean[] told = {false};
        ACNetworkChangeReceiver.addEventHandler(new NetEventHandler() {
            @Override
            public void onNetChange() {
                // The handler reads the shared discovery results, so it finds the lamp only if
                // discovery finished before handlers were told.
                told[0] = ACConstant.deviceFinds.get(0).getPhysicalDeviceId().equals(lamp.physicalDeviceId);
            }
        });
        // Clearing the shared results first keeps a list left by an earlier test from satisfying
        // the handler.
        ACConstant.deviceFinds = null;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // until pumps the main looper, which delivers the broadcast to the receiver.
        until(() -> told[0]);
    }

    @Test
    public void aFrameWithoutSecurityHeadPrints() {
        // An eight-byte frame parsed without a security head must still print, showing zSecHead as
        // null.
        ACMessage m = new ACMessage(null, null).getUDPZMessage(new byte[]{1, 1, 1, 0, 0, 0, 0, 0});
        assertTrue(m.toString(), m.toString().contains("zSecHead=null"));
    }

    @Test
    public void networkChangeTellsEachHandlerOnce() throws Exception {
        final int[] told = {0, 0};
        ACNetworkChangeReceiver.addEventHandler(() -> told[0]++);
        ACNetworkChangeReceiver.addEventHandler(() -> told[1]++);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> told[0] > 0 && told[1] > 0);
        // The sleep and one more looper run give a duplicate delivery time to arrive before the
        // counts are checked.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, told[0]);
        assertEquals(1, told[1]);
    }

    @Test
    public void withoutWifi() throws Exception {
        register(newEmail(), "pw");
        long lampId = bind(lamp, "台灯").getDeviceId();
        find();
        Outcome<List<ACUserDevice>> listed = new Outcome<>();
        AC.bindMgr().listDevicesWithStatus(listed.payload());
        listed.await();
        // Discovery followed by a status listing has stored the lamp's address under the first
        // private-device preference key.
        assertEquals("127.0.0.1", PreferencesUtils.getString(AC.context, "ablecloud_privatedevice0_ip"));

        wifi(false);
        Outcome<List<ACDeviceFind>> none = new Outcome<>();
        AC.findLocalDevice(300, none.payload());
        // With Wi-Fi off, discovery fails with NO_NETWORK_AVAILABLE. It also clears the stored
        // address and the lamp's local-online flag.
        assertEquals(ACException.NO_NETWORK_AVAILABLE, none.awaitError());
        assertEquals("", PreferencesUtils.getString(AC.context, "ablecloud_privatedevice0_ip"));
        assertFalse(AC.bindMgr().isDeviceLocalOnline(lampId, ""));
        Outcome<ACDeviceMsg> local = new Outcome<>();
        bindMgr().sendToLocalDevice(lampId, klv(68, 1, true), 500, local.payload());
        // A direct local send now fails with NO_WIFI_CONNECTED.
        assertEquals(ACException.NO_WIFI_CONNECTED, local.awaitError());
    }
}
