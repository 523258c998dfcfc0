/*
 * Checks three behaviours of MainActivity. Back opens a confirmation dialog that cancel dismisses
 * and ok answers by finishing the screen. Logout followed by destroying the screen must neither
 * kill the process nor leave the periodic status refresh running. The side menu shows the user and
 * the bound devices and switches the current one. Time is advanced by idling the main looper,
 * which also runs the refresh the screen schedules.
 */
package com.teltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.view.DeviceViewMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.TimeUnit;

import devicestub.BandStandIn;
import devicestub.BeltStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ShellTestBase {

    @Test
    public void backAsksBeforeItExits() throws Exception {
        signedIn();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.onBackPressed();
        // The latest dialog is the one that back has just shown.
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.exit_notify), ((TextView) d.findViewById(R.id.messageText)).getText().toString());
        d.findViewById(R.id.cancel).performClick();
        assertFalse(d.isShowing());
        assertFalse(a.isFinishing());

        // A second back press shows a new dialog, and this time its ok is pressed.
        a.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void logoutEndsTheMainScreenAlone() throws Exception {
        signedIn();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        TextView status = (TextView) c.get().findViewById(R.id.deviceStatus);
        // logout is static and is called while the screen still runs; the controller then takes
        // the screen through pause, stop and destroy.
        MainActivity.logout();
        c.pause().stop().destroy();
        // the login screen that logout started keeps its process
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // the menu of the destroyed screen no longer refreshes
        status.setText("");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("", status.getText().toString());
    }

    @Test
    public void menuShowsUserAndBoundDevicesAndSwitchesTheCurrentOne() throws Exception {
        AVP.UserInfo user = signedIn();
        BeltStandIn belt = new BeltStandIn("AA:00:00:00:02:01");
        BandStandIn band = new BandStandIn("AA:00:00:00:02:02");
        savedBindings(user.UserID, belt, band);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = (TextView) a.findViewById(R.id.deviceStatus);
        assertEquals("小明", ((TextView) a.findViewById(R.id.userName)).getText().toString());
        // the menu refreshes once a second
        await(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return status.getText().toString().equals(belt.deviceId() + "-已连接");
        });

        // deviceSelect opens the device list inside the menu.
        a.findViewById(R.id.deviceSelect).performClick();
        ListView list = (ListView) a.findViewById(R.id.device_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the band, the second saved binding, and shows its type label.
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("智能手环", ((TextView) second.findViewById(R.id.deviceType)).getText().toString());
        second.performClick();
        // Choosing a device closes the list again and makes that device current, after which the
        // status must follow the band.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(band.getMac(), DeviceViewMgr.getCurrentBindDev().devInfo.getBluetoothDeviceMac());
        await(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return status.getText().toString().equals(band.deviceId() + "-已连接");
        });
    }
}
