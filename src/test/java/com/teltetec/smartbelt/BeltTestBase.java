package com.teltetec.smartbelt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.teltetec.activity.MainActivity;
import com.teltetec.activity.ShellTestBase;
import com.teltetec.bluetooth.BluetoothBLE;
import com.teltetec.view.DeviceViewMgr;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import devicestub.BeltStandIn;
import devicestub.BeltStore;

/**
 * The belt tests' start: a signed-up user, the main screen, the belt stand-in found by a scan and
 * bound. The app's BLE, processing and belt classes read Robolectric's clock (see the @Config of
 * the tests), which starts at the real time, so minutes of recording pass in the looper.
 */
@Config(instrumentedPackages = {"com.teltetec.smartbelt.SmartBelt", "com.teltetec.bluetooth.BluetoothBLE",
        "com.teltetec.aswear.ProcessModule"})
public abstract class BeltTestBase extends ShellTestBase {
    protected BeltStandIn belt;
    protected SmartBeltMain main;
    protected MainActivity activity;

    @Before
    public void mediaAndClock() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    protected SmartBeltMain startWithBelt(int version) throws Exception {
        signedIn();
        belt = new BeltStandIn("D9:21:67:37:E6:1" + version);
        belt.setVersion(version);
        belt.setPipeExtension(new BeltStore());
        belt.attach();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final BluetoothBLE.DeviceInfo[] found = new BluetoothBLE.DeviceInfo[1];
        BluetoothBLE.Instance.scanBluetoothBLE(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1004)
                    found[0] = (BluetoothBLE.DeviceInfo) msg.obj;
            }
        });
        belt.advertise();
        await(() -> found[0] != null);
        BluetoothBLE.Instance.stopBluetoothBLEScan();
        assertTrue(DeviceViewMgr.addBindDev(found[0]));
        main = (SmartBeltMain) DeviceViewMgr.getBindDev(0);
        await(() -> main.getStatus().equals("已连接") && main.ble.battery > 0);
        return main;
    }

    /** The belt notifies once a second while the given seconds pass in the app's looper. */
    protected void pass(int seconds) {
        for (int i = 0; i < seconds; i++) {
            belt.tick(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
