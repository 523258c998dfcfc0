/*
 * Tests the group manager: groups are created by and belong to the signed-in user, members are
 * added by email, and devices are bound into a group with their bind code, then messaged, disabled
 * and deleted. register switches the session, so the friend is registered first and the owner
 * last, leaving the owner signed in. Refusals come back as error codes read by awaitError.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradalin.service.ACDevice;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACGroup;
import com.bradalin.service.ACGroupMgr;
import com.bradalin.service.ACMember;

import org.junit.Test;

import java.util.List;

import lanstub.LanDevice;

public class ACDeviceManagerTest extends DeviceTestBase {
    /**
     * Taken once when the test instance is created and shared by both tests.
     */
    private final ACGroupMgr groups = AC.groupMgr();

    @Test
    public void groupsMembersAndDevices() throws Exception {
        String friend = newEmail();
        // Registered first so that an account exists for addMember; the next register signs in as
        // the owner.
        long b = register(friend, "pw");
        String me = newEmail();
        long a = register(me, "pw");
        Outcome<Long> made = new Outcome<>();
        groups.createGroup("我家", made.payload());
        long g = made.await();
        Outcome<Void> renamed = new Outcome<>();
        groups.modifyGroup(g, "老家", renamed.plain());
        renamed.await();
        Outcome<List<ACGroup>> mine = new Outcome<>();
        groups.listGroups(mine.payload());
        ACGroup group = mine.await().get(0);
        assertEquals("老家", group.getName());
        assertEquals(a, group.getOwner());

        Outcome<Void> added = new Outcome<>();
        groups.addMember(g, friend, "小红", added.plain());
        added.await();
        Outcome<Void> off = new Outcome<>();
        groups.disableMember(g, b, off.plain());
        off.await();
        Outcome<List<ACMember>> members = new Outcome<>();
        groups.listMembers(g, members.payload());
        List<ACMember> m = members.await();
        assertEquals(2, m.size());
        // The first member listed has type 1, and the added friend follows under the name given to
        // addMember.
        assertEquals(1, m.get(0).getType());
        assertEquals("小红", m.get(1).getName());
        // After disableMember the friend's status is 0.
        assertEquals(0, m.get(1).getStatus());

        LanDevice lock = device(LAMP);
        Outcome<ACDevice> bound = new Outcome<>();
        // Binding requires the simulated device's own bind code; a wrong one is refused in
        // refusals.
        groups.bindDevice(LAMP, g, lock.physicalDeviceId, 0, "门锁", lock.bindCode, bound.payload());
        long id = bound.await().getDeviceId();
        Outcome<ACDeviceMsg> sent = new Outcome<>();
        groups.sendToDevice(LAMP, id, klv(68, 1, true), sent.payload());
        sent.await();
        Outcome<Void> disabled = new Outcome<>();
        groups.disableDevice(LAMP, g, id, disabled.plain());
        disabled.await();
        Outcome<List<ACDevice>> devices = new Outcome<>();
        groups.listDevices(g, devices.payload());
        ACDevice d = devices.await().get(0);
        assertEquals(lock.aesKey, d.getAesKey());
        // A disabled device shows status 0 yet is still reported online by the check below.
        assertEquals(0, d.getStatus());
        Outcome<Boolean> online = new Outcome<>();
        groups.isDeviceOnline(LAMP, g, id, online.payload());
        assertTrue(online.await());

        Outcome<Void> removed = new Outcome<>();
        groups.deleteDevice(LAMP, g, id, removed.plain());
        removed.await();
        Outcome<Void> gone = new Outcome<>();
        groups.deleteGroup(g, gone.plain());
        gone.await();
        Outcome<List<ACGroup>> none = new Outcome<>();
        groups.listGroups(none.payload());
        assertTrue(none.await().isEmpty());
    }

    @Test
    public void refusals() throws Exception {
        Outcome<List<ACGroup>> out = new Outcome<>();
        groups.listGroups(out.payload());
        // Before anyone registers, listing groups fails with NO_LOGIN.
        assertEquals(ACException.NO_LOGIN, out.awaitError());

        register(newEmail(), "pw");
        Outcome<Long> made = new Outcome<>();
        groups.createGroup("我家", made.payload());
        long g = made.await();
        LanDevice lock = device(LAMP);
        Outcome<ACDevice> wrongCode = new Outcome<>();
        groups.bindDevice(LAMP, g, lock.physicalDeviceId, 0, "门锁", "0000", wrongCode.payload());
        // The wrong bind code "0000" gives 3813, and an unknown physical id gives 3801.
        assertEquals(3813, wrongCode.awaitError());
        Outcome<ACDevice> unknown = new Outcome<>();
        groups.bindDevice(LAMP, g, "NOSUCHDEVICE0000", 0, "门锁", lock.bindCode, unknown.payload());
        assertEquals(3801, unknown.awaitError());

        // A newly registered user who does not own the group cannot rename it: 3812.
        register(newEmail(), "pw");
        Outcome<Void> notMine = new Outcome<>();
        groups.modifyGroup(g, "别人家", notMine.plain());
        assertEquals(3812, notMine.awaitError());
    }
}
