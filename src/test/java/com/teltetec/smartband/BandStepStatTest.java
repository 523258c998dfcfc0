/*
 * Checks the step statistics pages against sums of the stored step days. After the first pass
 * fills the panel, the step screen's stat toggle shows the pages. The day page is checked for
 * today and yesterday. The week, month and year totals are compared with expected() over calendar
 * bounds computed here.
 */
package com.teltetec.smartband;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BandStepStatTest extends BandTestBase {

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Steps stored for [begin, end), counted from the synced days. */
    private static long expected(long begin, long end) {
        // Days are matched by StartTime alone, so a day counts in the period where it begins.
        long sum = 0;
        for (SmartBandDatabase.Stepping s : BandStepSyncTest.days(0, Long.MAX_VALUE))
            if (s.StartTime >= begin && s.StartTime < end)
                sum += s.WalkSteps + s.RunningSteps;
        return sum;
    }

    @Test
    public void showsTheStepsOfADayAWeekAMonthAndAYear() throws Exception {
        startWithBand(3000, 600);
        await(() -> {
            pass(1);
            return !panelText(R.id.tv_steps).isEmpty();
        });
        main.controlView.getRootView().findViewById(R.id.item_step).performClick();
        SmartBandStepActivity screen = started(SmartBandStepActivity.class);
        // Runs posted main-thread work so the screen has loaded before the toggle is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        TextView stat = (TextView) screen.findViewById(R.id.stat);
        stat.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.step_stat_page).getVisibility());
        assertEquals("主页", stat.getText().toString());

        // the day page, then the day before
        View day = screen.findViewById(R.id.stat_page_day);
        assertEquals(String.valueOf(expected(midnight(0), midnight(1))), text(day, R.id.totalSteps));
        day.findViewById(R.id.btnPrev).performClick();
        // 3600 is 3000 walk steps plus 600 run steps.
        assertEquals("3600", text(day, R.id.totalSteps));
        assertEquals("3000", text(day, R.id.walkSteps));
        assertEquals("600", text(day, R.id.runSteps));
        // These times match 3000 steps at 100 a minute and 600 steps at 160 a minute.
        assertEquals("30′0″", text(day, R.id.walkTime));
        assertEquals("3′45″", text(day, R.id.runTime));

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(midnight(0));
        c.setFirstDayOfWeek(Calendar.SUNDAY);
        // With Sunday as the first day, setting DAY_OF_WEEK to Sunday moves back to the start of
        // this week.
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        long week = c.getTimeInMillis();
        c.setTimeInMillis(midnight(0));
        c.set(Calendar.DAY_OF_MONTH, 1);
        long month = c.getTimeInMillis();
        c.add(Calendar.MONTH, 1);
        long nextMonth = c.getTimeInMillis();
        c.setTimeInMillis(month);
        // Starting from the first of the month, setting January gives January 1 of this year;
        // adding a year then gives the end bound.
        c.set(Calendar.MONTH, Calendar.JANUARY);
        long year = c.getTimeInMillis();
        c.add(Calendar.YEAR, 1);

        assertEquals(String.valueOf(expected(week, week + 7 * 86400000L)),
                text(screen.findViewById(R.id.stat_page_week), R.id.totalSteps));
        assertEquals(String.valueOf(expected(month, nextMonth)),
                text(screen.findViewById(R.id.stat_page_month), R.id.totalSteps));
        assertEquals(String.valueOf(expected(year, c.getTimeInMillis())),
                text(screen.findViewById(R.id.stat_page_year), R.id.totalSteps));

        // A second click hides the pages again.
        stat.performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.step_stat_page).getVisibility());
    }
}
