/*
 * Checks that a bound version-2 belt fills the device panel with its id, address, type, battery,
 * status and version after 31 seconds of notifications. It also checks that dropping the link
 * changes the module's status to the unlinked text within one second.
 */
package com.teltetec.smartbelt;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeltConnectTest extends BeltTestBase {

    private String text(int id) {
        return ((TextView) main.devView.findViewById(id)).getText().toString();
    }

    @Test
    public void connectsAndFillsTheDevicePanel() throws Exception {
        startWithBelt(2);
        belt.setBattery(64);
        pass(31);
        assertEquals(belt.deviceId(), text(R.id.deviceID));
        assertEquals(belt.getMac(), text(R.id.deviceMac));
        assertEquals("智能呼吸带", text(R.id.deviceType));
        assertEquals("64%", text(R.id.deviceBattery));
        assertEquals("已连接", text(R.id.deviceStatus));
        assertEquals("2", text(R.id.deviceVersion));

        belt.dropLink();
        pass(1);
        assertEquals("未连接", main.getStatus());
    }
}
