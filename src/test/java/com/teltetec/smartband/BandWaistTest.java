package com.teltetec.smartband;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BandWaistTest extends BandTestBase {

    private int lastIndex() {
        return SmartBandDatabase.getWaistLastIndex(AVP.userInfo.UserID, midnight(0));
    }

    /** A 10-minute waist window whose second half has the fibre sensor at the level, then the waist screen. */
    private SmartBandWaistActivity windowAt(double level, int trend) {
        int index = lastIndex();
        panelTicks(75);
        band.setSensorLevel(level);
        for (int i = 0; i < 80 && lastIndex() == index; i++)
            panelTicks(1);
        assertEquals(activity.getString(trend), panelText(R.id.tv_waist_statu));
        main.controlView.getRootView().findViewById(R.id.item_waist).performClick();
        SmartBandWaistActivity screen = started(SmartBandWaistActivity.class);
        assertEquals(activity.getString(trend), ((TextView) screen.findViewById(R.id.tv_waist_result)).getText().toString());
        return screen;
    }

    @Test
    public void followsTheWaistTrendAndShowsItOnTheWaistScreen() throws Exception {
        startWithBand(0, 0);
        // waist windows count once the day's breath base is set: the first stored one is the reference
        for (int i = 0; i < 330 && lastIndex() < 1; i++)
            panelTicks(1);
        windowAt(13500, R.string.become_thin);
        SmartBandWaistActivity screen = windowAt(16500, R.string.become_fat);

        List<SmartBandDatabase.WaistSection> rows = SmartBandDatabase.getWaistSectionList(AVP.userInfo.UserID, midnight(0));
        assertEquals(3, rows.size());
        // Y is the mean of the new variation and the ones stored before it
        assertEquals((rows.get(0).Variation + rows.get(1).Variation + rows.get(2).Variation) / 3, rows.get(2).Y, 1e-12);
        assertEquals(3, ((List<?>) field(SmartBandWaistActivity.Chart.class, "sections").get(screen.findViewById(R.id.chart_view))).size());
    }
}
