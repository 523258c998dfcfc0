/*
 * Checks the heart-rate path end to end. A belt reporting 72 makes the menu entry visible, and the
 * live page shows the value. The readings are stored as HeartRate rows for the current user, and a
 * rate above one byte still displays. The day and month statistics then summarize the stored rate.
 */
package com.teltetec.smartbelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeartRateTest extends BeltTestBase {

    @Test
    public void showsStoresAndSumsTheHeartRate() throws Exception {
        belt(2).setHeartRate(72);
        startWithBelt(2);
        assertEquals(View.VISIBLE, main.menuView.findViewById(R.id.hrate).getVisibility());
        View page = tab(R.id.hrate, R.id.hrate_content_page);
        pass(125);
        assertEquals("72", text(page, R.id.heartRate));
        final List<SmartBeltDatabase.HeartRate> rows = new ArrayList<>();
        // Scans the user's rows over the whole time range. After pass(125) at least two must
        // exist, and the first must hold the reported 72.
        SmartBeltDatabase.scan("HeartRate", AVP.userInfo.UserID, 0, Long.MAX_VALUE, m -> rows.add((SmartBeltDatabase.HeartRate) m));
        assertTrue(rows.size() >= 2);
        assertEquals(72, rows.get(0).Rate, 0.01);
        belt.setHeartRate(300);                     // above 255: sent in 16 bits
        pass(2);
        assertEquals("300", text(page, R.id.heartRate));

        // All four expected summary values are 72, so the readings at 300 must not yet count in
        // the day or month statistics.
        page.findViewById(R.id.stat).performClick();
        View day = page.findViewById(R.id.stat_page_day);
        assertEquals("72", text(day, R.id.aveRate));
        assertEquals("72", text(day, R.id.maxRate));
        assertEquals("72", text(day, R.id.minRate));
        assertEquals("72", text(page.findViewById(R.id.stat_page_month), R.id.aveRate));
    }
}
