/*
 * Checks DevMgrActivity with three saved bindings for the signed-in user. The list must show each
 * device with the current one marked; selecting a row moves the current device; tapping a row's
 * type view unbinds that device. The manager screen is built only after MainActivity has been set
 * up with the saved bindings. The last checks read the user's saved binding string back from
 * preferences.
 */
package com.teltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bradalin.utils.PreferencesUtils;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.view.DeviceViewMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devicestub.BandStandIn;
import devicestub.BeltStandIn;
import devicestub.ManStandIn;

@RunWith(RobolectricTestRunner.class)
public class DevMgrActivityTest extends ShellTestBase {

    /**
     * Builds a new row view for position i on each call, with no recycled view, so a row read
     * after a change shows the adapter's current data.
     */
    private static View item(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void devicesAreListedMadeCurrentAndUnbound() throws Exception {
        AVP.UserInfo user = signedIn();
        BeltStandIn belt = new BeltStandIn("AA:00:00:00:01:01");
        BandStandIn band = new BandStandIn("AA:00:00:00:01:02");
        ManStandIn man = new ManStandIn("AA:00:00:00:01:03");
        savedBindings(user.UserID, belt, band, man);
        Robolectric.buildActivity(MainActivity.class).setup();
        DevMgrActivity a = Robolectric.buildActivity(DevMgrActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.device_list);
        LinearLayout panel = (LinearLayout) a.findViewById(R.id.content);
        assertEquals(3, list.getAdapter().getCount());
        // The belt is the first saved binding and so starts as current, marked by the suffix after
        // its id.
        assertEquals(belt.deviceId() + "(当前)", ((TextView) item(list, 0).findViewById(R.id.deviceName)).getText().toString());
        // The band's row shows its product label followed by V and its version, read from the view
        // with id deviceMac.
        assertEquals("智能手环V" + band.getVersion(), ((TextView) item(list, 1).findViewById(R.id.deviceMac)).getText().toString());
        // the belt's device panel
        assertSame(DeviceViewMgr.getBindDev(0).devView, panel.getChildAt(0));

        // Selecting the band's row makes it current, and the current mark moves to its name.
        item(list, 1).performClick();
        assertEquals(band.getMac(), DeviceViewMgr.getCurrentBindDev().devInfo.getBluetoothDeviceMac());
        assertEquals(band.deviceId() + "(当前)", ((TextView) item(list, 1).findViewById(R.id.deviceName)).getText().toString());

        // unbinding an earlier device keeps the current one
        item(list, 0).findViewById(R.id.deviceType).performClick();
        // The list shrinks to the two remaining devices.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(band.getMac(), DeviceViewMgr.getCurrentBindDev().devInfo.getBluetoothDeviceMac());
        // Bindings are saved under the user id followed by bindString; the belt's MAC must be gone
        // from it while the monitor's is still there.
        String saved = PreferencesUtils.getString(RuntimeEnvironment.getApplication(), user.UserID + "bindString", "");
        assertFalse(saved.contains(belt.getMac()));
        assertTrue(saved.contains(man.getMac()));
    }
}
