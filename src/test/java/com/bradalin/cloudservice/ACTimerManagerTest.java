/*
 * Tests the timer manager for a bound lamp through a task's whole life: add, list, modify, close,
 * open and delete. It also runs due tasks on the test cloud's timer clock and sends KLV content
 * without a marshaller. The refusals covered are no login, an unknown cycle, an unknown task, and
 * raw bytes with no marshaller. The manager uses a fixed time zone. A raw marshaller is installed
 * before each test, and the base class clears it afterwards.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACDeviceMsgMarshaller;
import com.bradalin.service.ACException;
import com.bradalin.service.ACTimerMgr;
import com.bradalin.service.ACTimerTask;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.TimeZone;

import lanstub.LanDevice;

public class ACTimerManagerTest extends DeviceTestBase {
    /**
     * Every added task reads this zone back as its time zone.
     */
    private final ACTimerMgr timers = AC.timerMgr(TimeZone.getTimeZone("Asia/Shanghai"));

    /** The app's marshaller for its raw-byte messages; the timer manager asks for one. */
    @Before
    public void rawMarshaller() {
        // marshal returns the message's byte array unchanged, and unmarshal wraps the payload with
        // its code. Content that is not a byte[] fails the cast.
        AC.bindMgr().setDeviceMsgMarshaller(new ACDeviceMsgMarshaller() {
            @Override
            public byte[] marshal(ACDeviceMsg msg) {
                return (byte[]) msg.getContent();
            }

            @Override
            public ACDeviceMsg unmarshal(int msgCode, byte[] payload) {
                return new ACDeviceMsg(msgCode, payload);
            }
        });
    }

    private List<ACTimerTask> list(long deviceId) throws Exception {
        Outcome<List<ACTimerTask>> tasks = new Outcome<>();
        timers.listTasks(deviceId, tasks.payload());
        return tasks.await();
    }

    @Test
    public void tasksAreKeptAndRunOnTheirDevice() throws Exception {
        register(newEmail(), "pw");
        LanDevice lamp = device(LAMP);
        long id = bind(lamp, "灯").getDeviceId();
        Outcome<Void> added = new Outcome<>();
        // A daily 07:30 task sending code 68 with key 1=true. It lists back with status 1, the
        // same value it shows after openTask.
        timers.addTask(id, "开灯", "2016-01-01 07:30:00", "day", "每天早上开灯", klv(68, 1, true), added.plain());
        added.await();
        ACTimerTask t = list(id).get(0);
        assertEquals("Asia/Shanghai", t.getTimeZone());
        assertEquals("2016-01-01 07:30:00", t.getTimePoint());
        assertEquals(1, t.getStatus());

        Outcome<Void> modified = new Outcome<>();
        timers.modifyTask(id, t.getTaskId(), "工作日开灯", "2016-01-04 07:00:00", "week[1,2,3,4,5]", "工作日", klv(68, 1, true, 2, 60), modified.plain());
        modified.await();
        Outcome<Void> stopped = new Outcome<>();
        timers.closeTask(id, t.getTaskId(), stopped.plain());
        stopped.await();
        // While closed the task must not run, so runDue at the current time counts zero.
        assertEquals(0, cloud.bind.timers.runDue(System.currentTimeMillis()));
        Outcome<Void> started = new Outcome<>();
        timers.openTask(id, t.getTaskId(), started.plain());
        started.await();
        t = list(id).get(0);
        // The listing shows the modified cycle, and the status is back to 1 after reopening.
        assertEquals("week[1,2,3,4,5]", t.getTimeCycle());
        assertEquals(1, t.getStatus());
        // 2016-01-04 was a Monday: that week's five work days are due by Saturday
        assertEquals(5, cloud.bind.timers.runDue(1452297600000L));
        // Register 2 holds 60, the value from the modified message, so the runs used the new
        // content.
        assertEquals(60, lamp.register(2));

        Outcome<Void> deleted = new Outcome<>();
        timers.deleteTask(id, t.getTaskId(), deleted.plain());
        deleted.await();
        // After deletion the device has no tasks left to list.
        assertTrue(list(id).isEmpty());
    }

    @Test
    public void klvTasksWithoutMarshaller() throws Exception {
        // With no marshaller set, KLV content is still accepted for both add and modify.
        AC.bindMgr().setDeviceMsgMarshaller(null);
        register(newEmail(), "pw");
        long id = bind(device(LAMP), "灯").getDeviceId();
        Outcome<Void> added = new Outcome<>();
        timers.addTask(id, "R&D", "2099-01-01 07:30:00", "day", "x", klv(68, 1, true), added.plain());
        added.await();
        ACTimerTask t = list(id).get(0);
        // The name holds '&' and reads back unchanged through the add and list calls.
        assertEquals("R&D", t.getName());
        Outcome<Void> modified = new Outcome<>();
        timers.modifyTask(id, t.getTaskId(), "R&D", "2099-01-01 08:00:00", "day", "x", klv(68, 1, false), modified.plain());
        modified.await();
    }

    @Test
    public void refusals() throws Exception {
        Outcome<Void> out = new Outcome<>();
        timers.openTask(5001, 801, out.plain());
        // Signed out, opening any task fails with NO_LOGIN.
        assertEquals(ACException.NO_LOGIN, out.awaitError());

        register(newEmail(), "pw");
        long id = bind(device(LAMP), "灯").getDeviceId();
        Outcome<Void> badCycle = new Outcome<>();
        timers.addTask(id, "开灯", "2016-01-01 07:30:00", "fortnight", "坏周期", klv(68, 1, true), badCycle.plain());
        // The unknown cycle "fortnight" is refused with code 3506.
        assertEquals(3506, badCycle.awaitError());
        Outcome<Void> noTask = new Outcome<>();
        timers.deleteTask(id, 999, noTask.plain());
        // Deleting task id 999, which does not exist, fails with 3831.
        assertEquals(3831, noTask.awaitError());

        AC.bindMgr().setDeviceMsgMarshaller(null);
        Outcome<Void> noMarshaller = new Outcome<>();
        timers.addTask(id, "开灯", "2016-01-01 07:30:00", "day", "x", new ACDeviceMsg(68, new byte[]{1}), noMarshaller.plain());
        // Raw byte content needs a marshaller, so the add fails with MARSHALLER_EMPTY once it is
        // cleared.
        assertEquals(ACException.MARSHALLER_EMPTY, noMarshaller.awaitError());
    }
}
