/*
 * Walks the main screen's three product tiles in turn with one device of each kind attached. Each
 * tile starts BindActivity, every device then advertises, and only the matching kind may be
 * listed; tapping it must bind it and finish the screen. After each round DeviceViewMgr must hold
 * one more bound device of the expected type, in tile order. At the end the first bound device is
 * current and the first tile is no longer shown.
 */
package com.teltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.teltetec.aswear.R;
import com.teltetec.view.DeviceViewMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import devicestub.BandStandIn;
import devicestub.BeltStandIn;
import devicestub.DeviceStandIn;
import devicestub.ManStandIn;

@RunWith(RobolectricTestRunner.class)
public class BindActivityTest extends ShellTestBase {

    @Test
    public void productSelectScansAndBindsBeltBandAndMonitor() throws Exception {
        signedIn();
        // devices[i] matches tiles[i] and types[i]: belt, band, monitor; the final current-device
        // check relies on the belt being first.
        DeviceStandIn[] devices = {new BeltStandIn("AA:00:00:00:00:01"), new BandStandIn("AA:00:00:00:00:02"),
                new ManStandIn("AA:00:00:00:00:03")};
        for (DeviceStandIn d : devices) {
            d.attach();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.findViewById(R.id.imageView2).isShown());

        int[] tiles = {R.id.imageView2, R.id.imageView3, R.id.imageView4};
        String[] types = {"BLT", "BAN", "MAN"};
        for (int i = 0; i < 3; i++) {
            main.findViewById(tiles[i]).performClick();
            // Robolectric records started activities instead of launching them, so the bind screen
            // is built by hand from the recorded intent.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(BindActivity.class.getName(), next.getComponent().getClassName());
            ActivityController<BindActivity> bind = Robolectric.buildActivity(BindActivity.class, next).setup();
            // The devices advertise only after the bind screen is set up, and the main looper is
            // then idled so the queued results reach the list.
            for (DeviceStandIn d : devices) {
                d.advertise();
            }
            shadowOf(Looper.getMainLooper()).idle();
            // only the chosen kind is listed
            ListView list = (ListView) bind.get().findViewById(R.id.device_list);
            assertEquals(1, list.getAdapter().getCount());
            list.getAdapter().getView(0, null, list).performClick();
            assertEquals("绑定成功", awaitToast());
            assertTrue(bind.get().isFinishing());
            // The finished bind screen is taken through the rest of its lifecycle before the next
            // tile is tried.
            bind.pause().stop().destroy();
            assertEquals(i + 1, DeviceViewMgr.getBindCount());
            assertEquals(types[i], DeviceViewMgr.getBindDev(i).devInfo.getBluetoothDeviceType());
        }
        // the first bound device is the current one, shown in the main screen
        assertEquals(devices[0].getMac(), DeviceViewMgr.getCurrentBindDev().devInfo.getBluetoothDeviceMac());
        // The first tile, shown while nothing was bound, must be hidden once devices are bound.
        assertTrue(!main.findViewById(R.id.imageView2).isShown());
    }
}
