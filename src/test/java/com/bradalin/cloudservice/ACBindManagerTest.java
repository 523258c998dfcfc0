/*
 * Exercises the bind manager against simulated LanDevice devices and the cloud double, using
 * DeviceTestBase helpers to register users, create devices and bind them. Each register call
 * switches the signed-in user, so the order of register and login calls decides who owns a device
 * and which operations are refused. Messages are built with klv, whose first argument becomes the
 * message code seen in replies; they are sent through bindMgr() or AC.bindMgr(). The last test
 * swaps in its own marshaller and switches the configuration to test mode with a device stub, then
 * checks that every send gets exactly one answer.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACDeviceBind;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACDeviceMsgMarshaller;
import com.bradalin.service.ACDeviceStub;
import com.bradalin.service.ACDeviceUser;
import com.bradalin.service.ACException;
import com.bradalin.service.ACKLVObject;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACUserDevice;

import org.junit.Test;

import java.util.List;

import lanstub.LanDevice;

public class ACBindManagerTest extends DeviceTestBase {

    @Test
    public void bindRenameAndAskAboutADevice() throws Exception {
        long me = register(newEmail(), "pw");
        LanDevice lamp = device(LAMP);
        // The bound device belongs to the current user and carries the simulated device's AES key.
        ACUserDevice d = bind(lamp, "客厅灯");
        assertEquals(me, d.getOwner());
        assertEquals(lamp.aesKey, d.getAesKey());

        Outcome<Void> renamed = new Outcome<>();
        AC.bindMgr().changeName(LAMP, d.getDeviceId(), "卧室灯", renamed.plain());
        renamed.await();
        Outcome<List<ACUserDevice>> list = new Outcome<>();
        AC.bindMgr().listDevices(list.payload());
        // get(0) is enough here because this user has bound only one device.
        assertEquals("卧室灯", list.await().get(0).getName());

        Outcome<Boolean> bound = new Outcome<>();
        AC.bindMgr().isDeviceBound(LAMP, lamp.physicalDeviceId, bound.payload());
        assertTrue(bound.await());
        // Clearing the simulated device's flag makes the cloud report it offline; the empty string
        // is passed through as it stands.
        lamp.online = false;
        Outcome<Boolean> online = new Outcome<>();
        AC.bindMgr().isDeviceOnline(LAMP, d.getDeviceId(), "", online.payload());
        assertFalse(online.await());

        // the broken lamp is swapped for a new one under the same device id
        LanDevice spare = device(LAMP);
        Outcome<Void> changed = new Outcome<>();
        // Maps the spare's physical id onto the existing device id, so the device keeps its id,
        // name and owner.
        AC.bindMgr().changeDevice(LAMP, spare.physicalDeviceId, d.getDeviceId(), changed.plain());
        changed.await();
        Outcome<ACDeviceMsg> sent = new Outcome<>();
        bindMgr().sendToDevice(LAMP, d.getDeviceId(), klv(68, 1, true), sent.payload());
        sent.await();
        // spare.register(1) is true only because the message sent after changeDevice reached the
        // spare and not the old lamp.
        assertEquals(true, spare.register(1));
    }

    @Test
    public void shareCodeOwnerAndUnbind() throws Exception {
        String owner = newEmail();
        long a = register(owner, "pw");
        LanDevice lamp = device(LAMP);
        long id = bind(lamp, "灯").getDeviceId();
        Outcome<String> code = new Outcome<>();
        // The share code has a lifetime of 60, in whatever unit the API uses.
        AC.bindMgr().getShareCode(LAMP, id, 60, code.payload());
        String shareCode = code.await();

        // Registering b signs b in, so the share code below binds the lamp for b.
        long b = register(newEmail(), "pw");
        Outcome<ACUserDevice> joined = new Outcome<>();
        AC.bindMgr().bindDeviceWithShareCode(shareCode, joined.payload());
        assertEquals(id, joined.await().getDeviceId());
        Outcome<List<ACDeviceUser>> users = new Outcome<>();
        AC.bindMgr().listUsers(LAMP, id, users.payload());
        List<ACDeviceUser> u = users.await();
        assertEquals(2, u.size());
        // The first user listed is the original binder a, with user type 1.
        assertEquals(a, u.get(0).getUserId());
        assertEquals(1, u.get(0).getUserType());
        Outcome<Void> notMine = new Outcome<>();
        AC.bindMgr().changeOwner(LAMP, id, b, notMine.plain());
        // While b is signed in, handing the lamp to b is refused with 3804.
        assertEquals(3804, notMine.awaitError());

        // Signing back in as the owner lets the same changeOwner call succeed.
        login(owner, "pw");
        Outcome<Void> handed = new Outcome<>();
        AC.bindMgr().changeOwner(LAMP, id, b, handed.plain());
        handed.await();
        Outcome<Void> left = new Outcome<>();
        // After the handover a can unbind, and a's own device list is then empty.
        AC.bindMgr().unbindDevice(LAMP, id, left.plain());
        left.await();
        Outcome<List<ACUserDevice>> mine = new Outcome<>();
        AC.bindMgr().listDevices(mine.payload());
        assertTrue(mine.await().isEmpty());
    }

    @Test
    public void gatewayFindsAndKeepsSubDevices() throws Exception {
        register(newEmail(), "pw");
        LanDevice hub = device(LAMP);
        Outcome<ACUserDevice> gw = new Outcome<>();
        AC.bindMgr().bindGateway(LAMP, hub.physicalDeviceId, "网关", gw.payload());
        long g = gw.await().getDeviceId();
        // A sensor in sub domain 9 that has not been bound.
        LanDevice sensor = new LanDevice(LAMP, 9, "SENSOR0000000001");
        // The sensor counts as near the gateway only after matching has been opened.
        assertFalse(cloud.bind.nearGateway(hub.physicalDeviceId, sensor));
        Outcome<Void> open = new Outcome<>();
        AC.bindMgr().openGatewayMatch(LAMP, g, 60, open.plain());
        open.await();
        assertTrue(cloud.bind.nearGateway(hub.physicalDeviceId, sensor));

        Outcome<List<ACDeviceBind>> found = new Outcome<>();
        AC.bindMgr().listNewDevices(LAMP, g, found.payload());
        // The newly found device listed first is the sensor, identified by its sub domain.
        ACDeviceBind news = found.await().get(0);
        assertEquals(9, news.getSubDomainId());
        Outcome<ACUserDevice> added = new Outcome<>();
        AC.bindMgr().addSubDevice(LAMP, g, news.getPhysicalDeviceId(), "门磁", added.payload());
        ACUserDevice sub = added.await();
        assertEquals(g, sub.getGatewayDeviceId());
        // A sub-device records the gateway both as its gateway and as its root.
        assertEquals(g, sub.getRootId());
        Outcome<List<ACUserDevice>> subs = new Outcome<>();
        AC.bindMgr().listSubDevices(LAMP, g, subs.payload());
        assertEquals(sub.getDeviceId(), subs.await().get(0).getDeviceId());

        Outcome<Void> gone = new Outcome<>();
        // The sub-device is deleted before the gateway is unbound, after which no gateways remain.
        AC.bindMgr().deleteSubDevice(LAMP, sub.getDeviceId(), gone.plain());
        gone.await();
        Outcome<Void> unbound = new Outcome<>();
        AC.bindMgr().unbindGateway(LAMP, g, unbound.plain());
        unbound.await();
        Outcome<List<ACUserDevice>> gateways = new Outcome<>();
        AC.bindMgr().listGateways(LAMP, gateways.payload());
        assertTrue(gateways.await().isEmpty());
    }

    @Test
    public void profileAndMessagesReachTheDevice() throws Exception {
        register(newEmail(), "pw");
        LanDevice lamp = device(LAMP);
        long id = bind(lamp, "灯").getDeviceId();
        ACObject profile = new ACObject();
        profile.put("room", "书房");
        Outcome<Void> set = new Outcome<>();
        AC.bindMgr().setDeviceProfile(LAMP, id, profile, set.plain());
        set.await();
        Outcome<ACObject> got = new Outcome<>();
        AC.bindMgr().getDeviceProfile(LAMP, id, got.payload());
        assertEquals("书房", got.await().getString("room"));

        Outcome<ACDeviceMsg> on = new Outcome<>();
        // Sets keys 1 and 2 with code 68; the read below expects key 2 to hold 80.
        bindMgr().sendToDevice(LAMP, id, klv(68, 1, true, 2, 80), on.payload());
        on.await();
        Outcome<ACDeviceMsg> read = new Outcome<>();
        // Reading with code 69 through the cloud only returns a reply with the same code, key 2 as
        // written, and key 3 empty because it was never set.
        AC.bindMgr().sendToDeviceWithOption(LAMP, id, klv(69, 2, null, 3, null), AC.ONLY_CLOUD, read.payload());
        ACDeviceMsg reply = read.await();
        assertEquals(69, reply.getCode());
        ACKLVObject state = (ACKLVObject) reply.getContent();
        assertEquals(80, state.get(2));
        assertNull(state.get(3));
    }

    @Test
    public void refusals() throws Exception {
        // Nobody is signed in yet; the error is read straight from the Count with no wait, so it
        // must arrive during the call itself.
        Count<List<ACUserDevice>> out = new Count<>();
        AC.bindMgr().listDevices(out);
        assertEquals(ACException.NO_LOGIN, out.error.getErrorCode());

        register(newEmail(), "pw");
        Outcome<ACUserDevice> unknown = new Outcome<>();
        AC.bindMgr().bindDevice(LAMP, "NOSUCHDEVICE0000", null, unknown.payload());
        assertEquals(3801, unknown.awaitError());
        LanDevice lamp = device(LAMP);
        long id = bind(lamp, "灯").getDeviceId();
        // A second user is signed in, so sending to the first user's device gives 3802 and binding
        // it again gives 3803.
        register(newEmail(), "pw");
        Outcome<ACDeviceMsg> notMine = new Outcome<>();
        bindMgr().sendToDevice(LAMP, id, klv(68, 1, true), notMine.payload());
        assertEquals(3802, notMine.awaitError());
        Outcome<ACUserDevice> taken = new Outcome<>();
        AC.bindMgr().bindDevice(LAMP, lamp.physicalDeviceId, null, taken.payload());
        assertEquals(3803, taken.awaitError());
    }

    @Test
    public void eachSendIsAnsweredOnce() throws Exception {
        register(newEmail(), "pw");
        LanDevice lamp = device(LAMP);
        long id = bind(lamp, "灯").getDeviceId();
        // a reply the app's own marshaller cannot read is an error, not also a success
        AC.bindMgr().setDeviceMsgMarshaller(new ACDeviceMsgMarshaller() {
            @Override
            public byte[] marshal(ACDeviceMsg msg) {
                return (byte[]) msg.getContent();
            }

            @Override
            public ACDeviceMsg unmarshal(int msgCode, byte[] payload) throws Exception {
                throw new Exception("unreadable");
            }
        });
        Count<ACDeviceMsg> bad = new Count<>();
        bindMgr().sendToDevice(LAMP, id, new ACDeviceMsg(70, new byte[]{0x00, 0x11, 1}), bad);
        // Waits for the error and then checks that no success was reported alongside it.
        until(() -> bad.errors > 0);
        assertEquals(ACException.UNMARSHAL_ERROR, bad.error.getErrorCode());
        assertEquals(0, bad.successes);

        // in test mode a device stub answers, and nothing goes to the device
        ACConfiguration.setMode(AC.TEST_MODE);
        AC.bindMgr().addDeviceStub("aswear-stubbed", new ACDeviceStub() {
            @Override
            public void handleControlMsg(String subDomain, ACDeviceMsg req, ACDeviceMsg resp) {
                resp.setCode(req.getCode() + 1);
            }
        });
        Count<ACDeviceMsg> stubbed = new Count<>();
        // The sub domain matches the name the stub was registered under.
        bindMgr().sendToDevice("aswear-stubbed", id, klv(68, 1, true), stubbed);
        // Pausing and then idling the main looper lets callbacks posted there run before the
        // answers are counted.
        Thread.sleep(300);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, stubbed.successes + stubbed.errors);
        // The stub sets the reply code to the request code plus one: 68 becomes 69.
        assertEquals(69, stubbed.value.getCode());
        // The lamp counts only the earlier code 70 send, so the stubbed message never reached it.
        assertEquals(1, lamp.handled());
    }
}
