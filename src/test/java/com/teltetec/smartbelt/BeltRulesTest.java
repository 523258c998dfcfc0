/*
 * Each test binds a belt through startWithBelt, then reaches the main screen's pages through tab
 * or the device panel. It reads back database rows, chart bars or toasts. The two storage tests
 * keep the belt silent in different ways: one belt has no offline storage and the other loses its
 * link. Both expect the query button to come back enabled with the no-answer toast. The week test
 * stores rows directly rather than recording them.
 */
package com.teltetec.smartbelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.teltetec.activity.StorageActivity;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import devicestub.BeltStandIn;

/** What depends on the belt's version and answers, and on the first day of the week. */
@RunWith(RobolectricTestRunner.class)
public class BeltRulesTest extends BeltTestBase {

    @Test
    public void versionZeroBeltGivesStepTotalsWithoutTimes() throws Exception {
        // belt(0) must run before startWithBelt, which binds an existing belt instead of making a
        // new one.
        belt(0).setStepsPerDay(5000, 0);
        startWithBelt(0);
        assertEquals(View.INVISIBLE, main.menuView.findViewById(R.id.hrate).getVisibility());
        final List<SmartBeltDatabase.Stepping> days = new ArrayList<>();
        passUntil(() -> {
            days.clear();
            // today(-24) to today(0) is the 24 hours before today's midnight, which is yesterday.
            SmartBeltDatabase.scan("Stepping", AVP.userInfo.UserID, today(-24), today(0), m -> days.add((SmartBeltDatabase.Stepping) m));
            return days.size() == 1;
        });
        assertEquals(5000, days.get(0).WalkSteps);
        // Version-0 totals carry no time, so TotalTime stays 0, and the step page hides its
        // duration and its day chart.
        assertEquals(0, days.get(0).TotalTime);
        View page = tab(R.id.stepping, R.id.step_content_page);
        assertEquals(View.INVISIBLE, page.findViewById(R.id.duration).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.stat_page_day).findViewById(R.id.chart1).getVisibility());
    }

    @Test
    public void storageScreenComesBackWhenTheBeltDoesNotAnswer() throws Exception {
        // Set before startWithBelt so that it binds this belt and not a fresh one.
        belt = new BeltStandIn("D9:21:67:37:E6:20");
        belt.setPipeExtension(null);                        // a belt without offline storage
        startWithBelt(1);
        main.devView.findViewById(R.id.btnStore).performClick();
        StorageActivity screen = Robolectric.buildActivity(StorageActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(!screen.findViewById(R.id.btnQuery).isEnabled());
        passUntil(() -> screen.findViewById(R.id.btnQuery).isEnabled());
        assertEquals("腰带无应答", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storageScreenFailsAboutTenSecondsAfterAQueryTheAbsentBeltNeverAnswers() throws Exception {
        startWithBelt(1);
        belt.dropLink();                                    // out of range: it sends nothing more
        main.devView.findViewById(R.id.btnStore).performClick();
        StorageActivity screen = Robolectric.buildActivity(StorageActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        View query = screen.findViewById(R.id.btnQuery);
        // Nine seconds of looper time plus up to 1.5 s of real-time watchdog ticks must leave the
        // query still pending. Two more looper seconds then pass the roughly ten-second limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        watchdogTicks(15, () -> false);
        assertFalse(query.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        watchdogTicks(50, query::isEnabled);
        assertTrue(query.isEnabled());
        assertEquals("腰带无应答", ShadowToast.getTextOfLatestToast());
    }

    /** The watchdog ticks on a real 1 s timer: runs them for up to the tenths of a second given. */
    private static void watchdogTicks(int tenths, Callable<Boolean> done) throws Exception {
        // Stops as soon as done holds, so tenths is only an upper bound: 50 means at most five
        // seconds of real sleeping.
        for (int i = 0; i < tenths && !done.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    @Config(qualifiers = "en-rGB")                           // weeks start on Monday here
    public void weekReportRunsFromSundayInEveryLocale() throws Exception {
        startWithBelt(1);
        // The day is worked out with a Sunday week start, so the Monday of the week that holds
        // today(10) is the second bar, index 1, even under the Monday-first locale.
        Calendar monday = Calendar.getInstance();
        monday.setFirstDayOfWeek(Calendar.SUNDAY);
        monday.setTimeInMillis(today(10));
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        SmartBeltDatabase.Training t = new SmartBeltDatabase.Training();
        t.UserID = AVP.userInfo.UserID;
        t.DeviceID = main.ble.DeviceID;
        t.VV = main.ble.DeviceVV;
        t.StartTime = monday.getTimeInMillis();
        t.PassPercent = 90;
        SmartBeltDatabase.put(t);
        View page = main.getTrain().getView();
        page.findViewById(R.id.stat).performClick();
        assertEquals(90, bars(page.findViewById(R.id.stat_page_week), R.id.chart1).get(1), 0.01);
        SmartBeltDatabase.Stepping s = new SmartBeltDatabase.Stepping();
        s.UserID = t.UserID;
        s.DeviceID = t.DeviceID;
        s.VV = t.VV;
        s.StartTime = t.StartTime;
        s.WalkSteps = 500;
        SmartBeltDatabase.put(s);
        // The same Monday's step total must land in the same bar on the step page.
        page = tab(R.id.stepping, R.id.step_content_page);
        page.findViewById(R.id.stat).performClick();
        assertEquals(500, bars(page.findViewById(R.id.stat_page_week), R.id.chart1).get(1), 0.01);
    }
}
