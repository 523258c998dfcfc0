/*
 * Stores two training sessions for today, with pass rates 80 and 40, and checks the training
 * statistics. The day page lists both and shows the selected session's details. The week, month
 * and year bars show their average, and the previous day is empty.
 */
package com.teltetec.smartbelt;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TrainingStatsTest extends BeltTestBase {

    /**
     * Stores a 900-second session with the given start and pass percent and 15 rates alternating
     * 6.0 and 7.0.
     */
    private void training(long start, double passPercent) {
        SmartBeltDatabase.Training t = new SmartBeltDatabase.Training();
        t.UserID = AVP.userInfo.UserID;
        t.DeviceID = main.ble.DeviceID;
        t.VV = main.ble.DeviceVV;
        t.StartTime = start;
        t.StanderRate = 6;
        t.Duration = 900;
        t.AveRate = 6.4;
        t.PassPercent = passPercent;
        t.TimeToPass = 42;
        for (int i = 0; i < 15; i++)
            t.Rates.add(6.0 + i % 2);
        SmartBeltDatabase.put(t);
    }

    @Test
    public void showsTheDayWeekMonthAndYear() throws Exception {
        startWithBelt(1);
        training(today(0.5), 80);
        training(today(23), 40);
        View page = main.getTrain().getView();
        page.findViewById(R.id.stat).performClick();
        View day = page.findViewById(R.id.stat_page_day);
        assertEquals("2", text(day, R.id.chartCount));
        // The first listed session shows 80%.
        assertEquals("80%", text(day, R.id.passPercent));
        ((LinearLayout) day.findViewById(R.id.chartList)).getChildAt(1).performClick();
        // Clicking the second entry selects the 40% session.
        assertEquals("40%", text(day, R.id.passPercent));
        assertEquals("42", text(day, R.id.timeToPass));

        Calendar now = Calendar.getInstance();
        // The bar shows (80 + 40) / 2 = 60, the day's average pass percent.
        assertEquals(60, bars(page.findViewById(R.id.stat_page_week), R.id.chart1).get(now.get(Calendar.DAY_OF_WEEK) - 1), 0.01);
        assertEquals(60, bars(page.findViewById(R.id.stat_page_month), R.id.chart1).get((now.get(Calendar.DAY_OF_MONTH) - 1) / 7), 0.01);
        assertEquals(60, bars(page.findViewById(R.id.stat_page_year), R.id.chart1).get(now.get(Calendar.MONTH)), 0.01);

        day.findViewById(R.id.btnPrev).performClick();
        // The previous day has no sessions, shown as 0 and 0%.
        assertEquals("0", text(day, R.id.chartCount));
        assertEquals("0%", text(day, R.id.passPercent));
    }
}
