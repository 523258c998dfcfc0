/*
 * Shared setup for the activity tests. One CloudStandIn runs per test class. Before each test the
 * AC router is pointed at it and leftover statics are cleared; after each test bound devices are
 * unbound. Helpers create or sign in accounts, bind DeviceStandIn devices, type into views and
 * read toasts. Every wait goes through await, which runs the main looper while background cloud
 * calls finish, so a helper returns only after the app's callback has run.
 */
package com.teltetec.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import com.bradalin.cloudservice.AC;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.teltetec.aswear.AVP;
import com.teltetec.bluetooth.BluetoothBLE;
import com.teltetec.service.DamonService;
import com.teltetec.service.UpgradeService;
import com.teltetec.view.DeviceViewMgr;
import com.teltetec.view.SmartDevice;

import com.bradalin.utils.PreferencesUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import cloudstub.CloudStandIn;
import devicestub.DeviceStandIn;

/** The shell tests' common part: the cloud stand-in, a signed-up user, waiting for the cloud's answers. */
public abstract class ShellTestBase {
    /**
     * Started once per class and shared by all its tests; subclasses also read values from it,
     * such as verification codes.
     */
    protected static CloudStandIn cloud;
    /**
     * Combined with nanoTime in newAccount, this keeps each UserID distinct.
     */
    private static int users = 0;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudStandIn.start(0);
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    @Before
    public void pointAtCloud() {
        // Set before every test so that each one talks to this class's cloud.
        AC.setRouterAddress(cloud.address());
        ShadowToast.reset();
        // Without this, these statics would carry a service or upgrade info left over from an
        // earlier test into the next one.
        DamonService.damonService = null;
        UpgradeService.updateInfo = null;
    }

    /** The bound devices are kept in statics: ends them while their test's context still runs. */
    @After
    public void unbindAll() {
        if (DeviceViewMgr.getBindCount() > 0) {
            DeviceViewMgr.destroyAllViews();
        }
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 000 ms from the start of the call.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // Idling runs every message already queued on the main looper, such as answers posted
            // by cloud threads; the 5 ms sleep gives those threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The condition is called once more, so a condition met right at the deadline passes and a
        // false one fails with "timed out".
        assertTrue("timed out", condition.call());
    }

    /** The device notifies once a second while the seconds pass in the app's looper. */
    protected static void stream(DeviceStandIn device, int seconds) {
        for (int i = 0; i < seconds; i++) {
            // Each pass ticks the device once and moves the looper clock on by one second;
            // streaming 5 seconds therefore gives 5 ticks and 5 s of delayed app work.
            device.tick(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    protected static String awaitToast() throws Exception {
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        // The reset makes the next awaitToast wait for a new toast instead of returning this one
        // again.
        ShadowToast.reset();
        return text;
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Binds the device stand-in as BindActivity does: found by a scan, then given to DeviceViewMgr. */
    protected static SmartDevice bindByScan(DeviceStandIn device) throws Exception {
        // A one-element array lets the anonymous handler hand its result out.
        final BluetoothBLE.DeviceInfo[] found = new BluetoothBLE.DeviceInfo[1];
        BluetoothBLE.Instance.scanBluetoothBLE(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only message 1004 is read as a DeviceInfo; all other scan messages are ignored.
                if (msg.what == 1004)
                    found[0] = (BluetoothBLE.DeviceInfo) msg.obj;
            }
        });
        // The scan is already running when the device advertises, so the advert is heard.
        device.advertise();
        await(() -> found[0] != null);
        BluetoothBLE.Instance.stopBluetoothBLEScan();
        assertTrue(DeviceViewMgr.addBindDev(found[0]));
        // The device just added is read from the last index.
        return DeviceViewMgr.getBindDev(DeviceViewMgr.getBindCount() - 1);
    }

    /** Keeps the devices as bound to the user (as DeviceViewMgr saves them), attached and in range. */
    protected static void savedBindings(String userId, DeviceStandIn... devices) throws Exception {
        JSONArray array = new JSONArray();
        for (DeviceStandIn d : devices) {
            d.attach();
            JSONObject o = new JSONObject();
            o.put("mac", d.getMac());
            o.put("name", d.deviceId());
            // The type is the first three characters of the device ID; for example, "BLT0001"
            // gives "BLT".
            o.put("type", d.deviceId().substring(0, 3));
            o.put("version", d.getVersion());
            array.put(o);
        }
        // The array is stored under the user ID followed by "bindString".
        PreferencesUtils.putString(RuntimeEnvironment.getApplication(), userId + "bindString", array.toString());
    }

    /** Registers a new account (not signed in) and gives it back. */
    protected static AVP.UserInfo newAccount(String pwd) throws Exception {
        final AVP.UserInfo info = new AVP.UserInfo();
        // IDs look like "shell1_" followed by nanoTime and "@avp.test"; both the counter and the
        // clock vary between calls.
        info.UserID = "shell" + (++users) + "_" + System.nanoTime() + "@avp.test";
        info.Pass = pwd;
        info.UserName = "小明";
        info.Gender = "M";
        info.BirthYear = 1990;
        info.High = 172;
        info.Weight = 65;
        // Holds whichever of the ACMsg or the ACException arrives.
        final Object[] done = new Object[1];
        AVP.UserRegister(info, new AVP.CloudCallback() {
            @Override
            public void success(ACMsg msg) {
                done[0] = msg;
            }

            @Override
            public void error(ACException e) {
                done[0] = e;
            }
        });
        await(() -> done[0] != null);
        // If the call failed, the assertion message shows the exception's text.
        assertTrue(String.valueOf(done[0]), done[0] instanceof ACMsg);
        return info;
    }

    /** A new account, signed in as the login screen does it. */
    protected static AVP.UserInfo signedIn() throws Exception {
        AVP.UserInfo info = newAccount("pw123");
        final boolean[] done = new boolean[1];
        AVP.UserLogin(info.UserID, info.Pass, new AVP.CloudCallback() {
            @Override
            public void success(ACMsg msg) {
                done[0] = true;
            }

            // The error callback does nothing, so a failed login surfaces as the "timed out"
            // failure of await.
            @Override
            public void error(ACException e) {
            }
        });
        await(() -> done[0]);
        return info;
    }
}
