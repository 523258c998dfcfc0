package com.teltetec.smartbelt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.teltetec.activity.MainActivity;
import com.teltetec.activity.ShellTestBase;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.view.View;
import android.widget.TextView;

import com.teltetec.view.BarChartView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import devicestub.BeltStandIn;

/**
 * The belt tests' start: a signed-up user, the main screen, the belt stand-in found by a scan and
 * bound. The app's BLE, processing and belt classes are instrumented (the @Config below) so that
 * they read Robolectric's clock: it is brought up to the real time when the belt is bound and then
 * kept at least there, so minutes of recording pass in the looper in seconds.
 */
@Config(instrumentedPackages = {"com.teltetec.smartbelt.SmartBelt", "com.teltetec.bluetooth.BluetoothBLE",
        "com.teltetec.aswear.ProcessModule"})
public abstract class BeltTestBase extends ShellTestBase {
    protected BeltStandIn belt;
    protected SmartBeltMain main;
    protected MainActivity activity;

    /** Length of every sound (Robolectric's player multiplies the events of a looping one: keep loops off or long). */
    protected int soundMs = 2000;

    @Before
    public void media() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(soundMs, 0));
    }

    /** Brings the looper's clock up to the real time (it only moves forward). */
    protected static void syncClock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** The belt stand-in (with its storage) that startWithBelt binds. */
    protected BeltStandIn belt(int version) {
        belt = new BeltStandIn("D9:21:67:37:E6:1" + version);
        belt.setVersion(version);
        return belt;
    }

    protected SmartBeltMain startWithBelt(int version) throws Exception {
        signedIn();
        if (belt == null)
            belt(version);
        belt.attach();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        syncClock();
        main = (SmartBeltMain) bindByScan(belt);
        await(() -> main.getStatus().equals("已连接") && main.ble.battery > 0);
        return main;
    }

    /** Lets the seconds pass until the condition holds (a minute at most). */
    protected void passUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 60 && !condition.call(); i++)
            pass(1);
        assertTrue("timed out", condition.call());
    }

    /** Shows the module's page of the tab (training, sleeping, stepping, hrate) and gives it back. */
    protected View tab(int tabId, int contentId) {
        main.menuView.findViewById(tabId).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (View) activity.findViewById(contentId).getParent().getParent();
    }

    /** The values a report chart was given, one per bar. */
    @SuppressWarnings("unchecked")
    protected static List<Double> bars(View page, int chartId) throws Exception {
        Field f = BarChartView.class.getDeclaredField("barPoints");
        f.setAccessible(true);
        return (List<Double>) f.get(page.findViewById(chartId));
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Midnight of today plus the given hours. */
    protected static long today(double hours) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() + (long) (hours * 3600000);
    }

    /** The belt notifies once a second while the given seconds pass in the app's looper. */
    protected void pass(int seconds) {
        for (int i = 0; i < seconds; i++) {
            syncClock();
            belt.tick(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
