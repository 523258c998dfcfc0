/*
 * Tests the OTA manager against the test cloud in three parts. It checks and confirms a firmware
 * update for a bound lamp, and it fetches a Bluetooth firmware version, file list and file bytes.
 * It also covers the errors for a signed-out user, an unknown version and another account's
 * device. Each flow registers, binds a new simulated lamp where it needs one, and publishes
 * versions on the cloud, then awaits each callback before the next call.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bradalin.service.ACException;
import com.bradalin.service.ACOTAFileMeta;
import com.bradalin.service.ACOTAUpgradeInfo;

import org.junit.Test;

import java.util.List;

import lanstub.LanDevice;

public class ACOTAManagerTest extends DeviceTestBase {

    @Test
    public void checkConfirmAndCheckAgain() throws Exception {
        register(newEmail(), "pw");
        LanDevice lamp = device(LAMP);
        long id = bind(lamp, "灯").getDeviceId();
        cloud.bind.ota.publish(LAMP, 0, "1.2.0", "修复夜间亮度");
        // 1.10.0 must win over 1.2.0. A plain string comparison would rank 1.2.0 higher, so
        // versions have to be compared part by part.
        cloud.bind.ota.publish(LAMP, 0, "1.10.0", "新增定时");

        Outcome<ACOTAUpgradeInfo> check = new Outcome<>();
        AC.otaMgr().checkUpdate(LAMP, id, check.payload());
        ACOTAUpgradeInfo info = check.await();
        // A newly made lamp reports 1.0.0 as its current firmware.
        assertEquals("1.0.0", info.getOldVersion());
        assertEquals("1.10.0", info.getNewVersion());
        assertEquals("新增定时", info.getUpgradeLog());

        Outcome<Void> confirmed = new Outcome<>();
        // Confirming installs 1.10.0 on the lamp, so the second check reports it as the old
        // version and the lamp's firmware field matches.
        AC.otaMgr().confirmUpdate(LAMP, id, info.getNewVersion(), confirmed.plain());
        confirmed.await();
        Outcome<ACOTAUpgradeInfo> again = new Outcome<>();
        AC.otaMgr().checkUpdate(LAMP, id, again.payload());
        assertEquals("1.10.0", again.await().getOldVersion());
        assertEquals("1.10.0", lamp.firmware);
    }

    @Test
    public void bluetoothFirmwareFiles() throws Exception {
        register(newEmail(), "pw");
        byte[] image = new byte[3000];
        for (int i = 0; i < image.length; i++) {
            // i * 7 truncated to a byte gives a varied image, so reordered or missing bytes fail
            // the array comparison.
            image[i] = (byte) (i * 7);
        }
        // Published under type 1, the one bluetoothVersion and listFiles read back below. The file
        // added under it has file type 3.
        cloud.bind.ota.publish(LAMP, 1, "2.0.1", "蓝牙固件");
        cloud.bind.ota.addFile(LAMP, 1, "2.0.1", 3, "应用", image);

        Outcome<ACOTAUpgradeInfo> version = new Outcome<>();
        AC.otaMgr().bluetoothVersion(LAMP, version.payload());
        assertEquals("2.0.1", version.await().getNewVersion());
        Outcome<List<ACOTAFileMeta>> files = new Outcome<>();
        AC.otaMgr().listFiles(LAMP, "2.0.1", files.payload());
        ACOTAFileMeta meta = files.await().get(0);
        assertEquals(3, meta.getType());
        Outcome<byte[]> file = new Outcome<>();
        // The file is fetched by the type, checksum and version from its listed meta, and the
        // exact image must come back.
        AC.otaMgr().bluetoothFile(LAMP, meta.getType(), meta.getChecksum(), meta.getVersion(), file.payload());
        assertArrayEquals(image, file.await());

        Outcome<byte[]> wrongSum = new Outcome<>();
        // Any checksum other than the listed one is refused with code 3822.
        AC.otaMgr().bluetoothFile(LAMP, 3, meta.getChecksum() + 1, "2.0.1", wrongSum.payload());
        assertEquals(3822, wrongSum.awaitError());
    }

    @Test
    public void refusals() throws Exception {
        Outcome<ACOTAUpgradeInfo> out = new Outcome<>();
        // Before any login the check fails with NO_LOGIN. 5001 is just some device id.
        AC.otaMgr().checkUpdate(LAMP, 5001, out.payload());
        assertEquals(ACException.NO_LOGIN, out.awaitError());

        register(newEmail(), "pw");
        long id = bind(device(LAMP), "灯").getDeviceId();
        Outcome<Void> noVersion = new Outcome<>();
        AC.otaMgr().confirmUpdate(LAMP, id, "9.9.9", noVersion.plain());
        assertEquals(3821, noVersion.awaitError());
        // Registering a second account signs it in, so the bound device now belongs to someone
        // else and the check fails with 3802.
        register(newEmail(), "pw");
        Outcome<ACOTAUpgradeInfo> notMine = new Outcome<>();
        AC.otaMgr().checkUpdate(LAMP, id, notMine.payload());
        assertEquals(3802, notMine.awaitError());
    }
}
