/*
 * Writes one finished night straight into the database and checks how the sleep statistics show
 * it. The day page converts the stored seconds, milliseconds and sleep-depth samples into its
 * figures. Its posture button switches charts. The week, month and year charts must each put the
 * four hours in the bar for the current date.
 */
package com.teltetec.smartbelt;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SleepStatsTest extends BeltTestBase {

    @Test
    public void showsTheNightAndTheReports() throws Exception {
        startWithBelt(1);
        SmartBeltDatabase.Sleeping s = new SmartBeltDatabase.Sleeping();
        s.UserID = AVP.userInfo.UserID;
        s.DeviceID = main.ble.DeviceID;
        s.VV = main.ble.DeviceVV;
        s.StartTime = today(1);
        // 4 * 3600 = 14400 seconds, shown on the day page as "4" hours.
        s.Duration = 4 * 3600;
        // 1800 seconds is shown as "30" minutes to fall asleep.
        s.TimeToSleep = 1800;
        s.Score = 77;
        s.TurnOver = 3;
        s.GetUp = 1;
        s.AveRate = 13;
        // 12300 is shown as "12.3", the value divided by 1000.
        s.LongBreath = 12300;
        s.ShortBreathTime = 1500;
        s.Over10 = 2;
        // Samples are half an hour apart. The third is 1 h after start and the sixth 2.5 h, a span
        // that matches the expected "1.5".
        double[] depth = {3, 2, 1, 0.5, 1, 2.5, 3, 3};   // asleep from the 3rd to the 6th half hour
        for (int i = 0; i < depth.length; i++) {
            SmartBeltDatabase.SleepStatus st = new SmartBeltDatabase.SleepStatus();
            st.Time = s.StartTime + i * 1800000L;
            st.SleepDepth = depth[i];
            s.Status.add(st);
        }
        SmartBeltDatabase.SleepPosture p = new SmartBeltDatabase.SleepPosture();
        p.Posture = 1;
        p.Time = s.StartTime;
        // Posture durations are milliseconds, while Duration is seconds.
        p.Duration = s.Duration * 1000;
        s.Posture.add(p);
        SmartBeltDatabase.put(s);

        View page = tab(R.id.sleeping, R.id.sleep_content_page);
        page.findViewById(R.id.stat).performClick();
        View day = page.findViewById(R.id.stat_page_day);
        assertEquals("4", text(day, R.id.sleep_duration));
        assertEquals("1.5", text(day, R.id.sleep_time));
        assertEquals("77", text(day, R.id.sleep_score));
        assertEquals("30", text(day, R.id.asleep_time));
        assertEquals("3", text(day, R.id.turnover_times));
        assertEquals("12.3", text(day, R.id.longest_breath_time));
        day.findViewById(R.id.sleep_posture).performClick();
        assertEquals(View.VISIBLE, day.findViewById(R.id.postrue_chart).getVisibility());
        assertEquals(View.GONE, day.findViewById(R.id.status_chart).getVisibility());

        Calendar now = Calendar.getInstance();
        // Week bars are indexed from Sunday, since DAY_OF_WEEK 1 gives index 0. Month bars group
        // days by seven, so day 15 falls in bar (15 - 1) / 7 = 2. Year bars use the zero-based
        // month.
        assertEquals(4, bars(page.findViewById(R.id.stat_page_week), R.id.chart1).get(now.get(Calendar.DAY_OF_WEEK) - 1), 0.01);
        assertEquals(4, bars(page.findViewById(R.id.stat_page_month), R.id.chart1).get((now.get(Calendar.DAY_OF_MONTH) - 1) / 7), 0.01);
        assertEquals(4, bars(page.findViewById(R.id.stat_page_year), R.id.chart1).get(now.get(Calendar.MONTH)), 0.01);
    }
}
