/*
 * Checks that the band's step history reaches the step table and both step views. startWithBand
 * fixes the daily walk and run totals, and the test lets seconds pass until the panel shows steps.
 * It then reads back each of the three previous days through days and checks their totals, times,
 * device and section calories. Today's row, if there is one, gives the figure that the step screen
 * opened from the panel and the panel itself must both show.
 */
package com.teltetec.smartband;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BandStepSyncTest extends BandTestBase {

    /**
     * Collects every Stepping row of the signed-in user that the scan finds between begin and end,
     * in the order its callback delivers them.
     */
    static List<SmartBandDatabase.Stepping> days(long begin, long end) {
        final List<SmartBandDatabase.Stepping> rows = new ArrayList<>();
        SmartBandDatabase.scan("BandStepping", AVP.userInfo.UserID, begin, end, m -> rows.add((SmartBandDatabase.Stepping) m));
        return rows;
    }

    @Test
    public void syncsTheDaysStepsAndShowsThemOnTheStepScreen() throws Exception {
        // 40000 = 0x9C40: its middle byte is above 0x7F
        startWithBand(40000, 1200);
        await(() -> {
            pass(1);
            return !panelText(R.id.tv_steps).isEmpty();
        });

        // the three days before today, each under its own midnight
        for (int d = -3; d <= -1; d++) {
            List<SmartBandDatabase.Stepping> rows = days(midnight(d), midnight(d + 1));
            assertEquals(1, rows.size());
            SmartBandDatabase.Stepping s = rows.get(0);
            assertEquals(midnight(d), s.StartTime);
            assertEquals(40000, s.WalkSteps);
            assertEquals(24000, s.WalkTime);
            assertEquals(1200, s.RunningSteps);
            assertEquals(450, s.RunningTime);
            assertEquals(band.deviceId(), s.DeviceID);
            assertEquals(60, s.Sections.size());
            assertEquals(29, s.Sections.get(0).SectionNumber);
            double calories = 0;
            for (SmartBandDatabase.StepSection section : s.Sections)
                calories += section.Calorie;
            // The calories of the sections must add up to the day's walk plus run calories, within
            // floating-point rounding.
            assertEquals(s.WalkCalorie + s.RunningCalorie, calories, 1e-6);
        }

        // today so far (the band counts 07:00-22:00) on the step screen
        List<SmartBandDatabase.Stepping> today = days(midnight(0), midnight(1));
        // With no row yet for today, zero is what both views must show.
        long steps = today.isEmpty() ? 0 : today.get(0).WalkSteps + today.get(0).RunningSteps;
        main.controlView.getRootView().findViewById(R.id.item_step).performClick();
        SmartBandStepActivity screen = started(SmartBandStepActivity.class);
        assertEquals(String.valueOf(steps), ((TextView) screen.findViewById(R.id.totalSteps)).getText().toString());
        assertEquals(String.valueOf(steps), panelText(R.id.tv_steps));
    }
}
