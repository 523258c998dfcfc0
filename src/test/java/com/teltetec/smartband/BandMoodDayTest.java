/*
 * Checks the mood day screen for today, yesterday and an empty day. Today has only stored
 * sections, while yesterday has a breath base plus a saved day summary. The screen is stepped with
 * its previous and next buttons, and assertDay reads the date, the totals and the number of chart
 * points.
 */
package com.teltetec.smartband;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BandMoodDayTest extends BandTestBase {
    private SmartBandMoodActivity screen;

    /**
     * Builds a ten-minute section for a fixed test device, with RateIndex 1 and the given rate and
     * mood status.
     */
    private static SmartBandDatabase.MoodSection section(long start, long rate, long status) {
        SmartBandDatabase.MoodSection s = new SmartBandDatabase.MoodSection();
        s.UserID = AVP.userInfo.UserID;
        s.DeviceID = "BAN0123";
        s.VV = "1.0";
        s.StartTime = start;
        s.EndTime = start + 600000;
        s.RateIndex = 1;
        s.RateValue = rate;
        s.MoodStatus = status;
        return s;
    }

    private String shown(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void assertDay(long day, String total, String happy, String train, int points) throws Exception {
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(day), shown(R.id.tvDate));
        assertEquals(total, shown(R.id.tv_total_duration));
        assertEquals(happy, shown(R.id.tv_happy_duration));
        assertEquals(train, shown(R.id.tv_train_times));
        // Reflection reads GraphView's private points list; one point is drawn per mood section of
        // the shown day.
        assertEquals(points, ((List<?>) field(GraphView.class, "points").get(screen.findViewById(R.id.mood_chart_view))).size());
    }

    @Test
    public void showsTheMoodOfADayWithItsPreviousAndNextDay() throws Exception {
        startWithBand(0, 0);
        // today: two sections measured by the panel's analysis
        for (long[] s : new long[][]{{9, 18, 3}, {10, 26, 4}}) {
            // Sections at 09:00 and 10:00 with rates 18 and 26. Two ten-minute sections give the
            // total of 20 asserted below, and one of them makes up the happy 10.
            SmartBandDatabase.MoodSection today = section(midnight(0) + s[0] * 3600000, s[1], s[2]);
            today.GetDate = midnight(0);
            SmartBandDatabase.put(today);
        }
        // yesterday: its base and its day, as downloaded or kept from then
        SmartBandDatabase.BreathRateBaseValue base = new SmartBandDatabase.BreathRateBaseValue();
        base.UserID = AVP.userInfo.UserID;
        base.DeviceID = "BAN0123";
        base.BreathRateDate = midnight(-1);
        base.BaseValue = 16;
        SmartBandDatabase.put(base);
        SmartBandDatabase.MoodAnalysResult day = new SmartBandDatabase.MoodAnalysResult();
        day.UserID = AVP.userInfo.UserID;
        day.DeviceID = "BAN0123";
        day.StartTime = midnight(-1);
        day.TotalTime = 30;
        day.HappyMoodTime = 20;
        day.TrainTimes = 2;
        // Three sections at 08:00, 09:00 and 10:00; the screen shows the stored totals 30, 20 and
        // 2 with three points.
        for (int h = 8; h < 11; h++)
            day.moodSections.add(section(midnight(-1) + h * 3600000L, 15, 2));
        SmartBandDatabase.put(day);

        main.controlView.getRootView().findViewById(R.id.item_mood).performClick();
        screen = started(SmartBandMoodActivity.class);
        assertDay(midnight(0), "20", "10", "0", 2);
        screen.findViewById(R.id.btnPrev).performClick();
        assertDay(midnight(-1), "30", "20", "2", 3);
        // a day without a base shows nothing
        screen.findViewById(R.id.btnPrev).performClick();
        assertDay(midnight(-2), "0", "0", "0", 0);
        screen.findViewById(R.id.btnNext).performClick();
        // Two Next clicks go from two days back to today.
        screen.findViewById(R.id.btnNext).performClick();
        assertDay(midnight(0), "20", "10", "0", 2);
        // over both days each summary has its own day's sections
        final List<SmartBandDatabase.MoodAnalysResult> days = new ArrayList<>();
        // Results come in day order: yesterday's summary first, then today's.
        SmartBandDatabase.scan("MoodAnalysResult", AVP.userInfo.UserID, midnight(-1), midnight(1), m -> days.add((SmartBandDatabase.MoodAnalysResult) m));
        assertEquals(3, days.get(0).moodSections.size());
        assertEquals(2, days.get(1).moodSections.size());
    }
}
