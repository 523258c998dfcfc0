/*
 * Lets a belt report 6000 walking and 1200 running steps a day and waits until three days of
 * Stepping rows are synced. It checks yesterday's totals, sections, calorie sum and the saved sync
 * mark. It then opens the step statistics, steps the day page back to yesterday, and checks the
 * week bars, the distance chart and the year total.
 */
package com.teltetec.smartbelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bradalin.utils.PreferencesUtils;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StepSyncTest extends BeltTestBase {

    @Test
    public void syncsTheLastDaysAndShowsThem() throws Exception {
        belt(1).setStepsPerDay(6000, 1200);
        startWithBelt(1);
        final List<SmartBeltDatabase.Stepping> days = new ArrayList<>();
        // Repeats the scan until exactly three days are stored. The list is cleared first, so the
        // count reflects only the latest scan.
        passUntil(() -> {
            days.clear();
            SmartBeltDatabase.scan("Stepping", AVP.userInfo.UserID, today(-72), today(0), m -> days.add((SmartBeltDatabase.Stepping) m));
            return days.size() == 3;
        });
        // Of the three days scanned from 72 hours back, index 2 must be the one starting 24 hours
        // before today(0).
        SmartBeltDatabase.Stepping yesterday = days.get(2);
        assertEquals(today(-24), yesterday.StartTime);
        assertEquals(6000, yesterday.WalkSteps);
        assertEquals(1200, yesterday.RunningSteps);
        // 6000 / 100 = 60 minutes plus 1200 / 160 = 7.5 minutes gives 3600 + 450 = 4050 seconds.
        assertEquals(3600 + 450, yesterday.TotalTime);     // 100 walking and 160 running steps a minute
        assertEquals(60, yesterday.Sections.size());
        double calories = 0;
        for (SmartBeltDatabase.StepSection section : yesterday.Sections)
            calories += section.Calorie;
        assertEquals(yesterday.WalkCalorie + yesterday.RunningCalorie, calories, 1e-6);
        // The sync mark stored under the user id plus "syncDevStepTime" must equal today(0).
        assertEquals(today(0), PreferencesUtils.getLong(activity, AVP.userInfo.UserID + "syncDevStepTime", 0));

        View page = tab(R.id.stepping, R.id.step_content_page);
        page.findViewById(R.id.stat).performClick();
        View day = page.findViewById(R.id.stat_page_day);
        day.findViewById(R.id.btnPrev).performClick();
        // 6000 walking plus 1200 running steps make 7200.
        assertEquals("7200", text(day, R.id.totalSteps));
        // 4050 seconds is 67.5 minutes, shown as "1:07".
        assertEquals("1:07", text(day, R.id.totalTime));
        assertEquals("6000", text(day, R.id.walkSteps));
        assertTrue(Double.parseDouble(text(day, R.id.runDist)) > 0);

        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        View week = page.findViewById(R.id.stat_page_week);
        // When yesterday was Saturday, today starts a new week, so yesterday's bar is not on this
        // week's chart and the check is skipped.
        if (c.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY)
            assertEquals(7200, bars(week, R.id.chart1).get(c.get(Calendar.DAY_OF_WEEK) - 1), 0.01);
        week.findViewById(R.id.check_distance).performClick();
        assertEquals(View.VISIBLE, week.findViewById(R.id.chart2).getVisibility());
        View year = page.findViewById(R.id.stat_page_year);
        assertTrue(Long.parseLong(text(year, R.id.totalSteps)) >= 7200);
    }
}
