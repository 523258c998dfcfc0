package com.teltetec.smartband;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.teltetec.activity.MainActivity;
import com.teltetec.activity.ShellTestBase;
import com.teltetec.view.DeviceViewMgr;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import devicestub.BandStandIn;

/**
 * The band tests' start: a signed-up user, the main screen, the band stand-in found by a scan and
 * bound. The panel's 4-second clock (a java.util.Timer) is stopped and the tests run its ticks, so
 * ten-minute windows pass at once; the training screen reads Robolectric's clock (the @Config),
 * which starts at the real time, so its stages pass in the looper.
 */
@Config(instrumentedPackages = {"com.teltetec.smartband.SmartBandTrainActivity"})
public abstract class BandTestBase extends ShellTestBase {
    protected BandStandIn band;
    protected SmartBandMain main;
    protected MainActivity activity;
    /** The band's firmware version (0: day totals without sections). */
    protected int bandVersion = 1;
    private TimerTask panelClock;

    @Before
    public void mediaAndClock() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // a new process: the upload thread waits 5 s for the sign-in before its first pass
        field(SmartBandDatabase.class, "firstTime").set(null, true);
    }

    @After
    public void unbind() {
        // the band module's threads and receivers end with it
        if (DeviceViewMgr.getBindCount() > 0) {
            DeviceViewMgr.destroyAllViews();
        }
    }

    protected SmartBandMain startWithBand(int walkPerDay, int runPerDay) throws Exception {
        signedIn();
        band = new BandStandIn("C6:B1:47:E4:D4:4A");
        band.setStepsPerDay(walkPerDay, runPerDay);
        band.setVersion(bandVersion);
        band.attach();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        main = (SmartBandMain) bindByScan(band);
        await(() -> main.getStatus().equals("已连接") && !main.ble.DeviceVV.isEmpty());

        Object panel = main.controlView;
        panelClock = (TimerTask) field(SmartBandControlView.class, "timerTask").get(panel);
        ((Timer) field(SmartBandControlView.class, "timer").get(panel)).cancel();
        return main;
    }

    /** The band notifies once a second while the seconds pass in the app's looper. */
    protected void pass(int seconds) {
        stream(band, seconds);
    }

    /** Ticks of the panel's 4-second clock, each after 4 seconds of band data. */
    protected void panelTicks(int ticks) {
        for (int i = 0; i < ticks; i++) {
            band.tick(4);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            panelClock.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected String panelText(int id) {
        return ((TextView) main.controlView.getRootView().findViewById(id)).getText().toString();
    }

    /** Builds the activity the app asked the main screen to start. */
    protected <T extends android.app.Activity> T started(Class<T> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(String.valueOf(intent), intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static long midnight(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, daysFromToday);
        return c.getTimeInMillis();
    }

    protected static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
