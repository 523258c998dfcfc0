package com.teltetec.smartband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BandWaistTest extends BandTestBase {

    @Test
    public void followsTheWaistTrendAndShowsItOnTheWaistScreen() throws Exception {
        startWithBand(0, 0);
        band.setBreathRate(15);
        // waist windows count once the day's breath base is set: the second stored one has a trend
        for (int i = 0; i < 330 && SmartBandDatabase.getWaistLastIndex(AVP.userInfo.UserID, midnight(0)) < 1; i++)
            panelTicks(1);
        band.setBreathRate(13.3);
        for (int i = 0; i < 160 && SmartBandDatabase.getWaistLastIndex(AVP.userInfo.UserID, midnight(0)) < 2; i++)
            panelTicks(1);
        List<SmartBandDatabase.WaistSection> rows = SmartBandDatabase.getWaistSectionList(AVP.userInfo.UserID, midnight(0));
        assertEquals(2, rows.size());
        SmartBandDatabase.WaistSection first = rows.get(0), second = rows.get(1);
        assertEquals(1, first.VariationIndex);
        assertEquals(first.Variation, first.Y, 1e-12);
        assertTrue(first.Variation != second.Variation);
        // Y is the mean of the new variation and the ones stored before it
        assertEquals((first.Variation + second.Variation) / 2, second.Y, 1e-12);
        int trend = second.Y > first.Y ? R.string.become_fat : R.string.become_thin;
        assertEquals(activity.getString(trend), panelText(R.id.tv_waist_statu));

        main.controlView.getRootView().findViewById(R.id.item_waist).performClick();
        SmartBandWaistActivity screen = started(SmartBandWaistActivity.class);
        assertEquals(activity.getString(trend), ((TextView) screen.findViewById(R.id.tv_waist_result)).getText().toString());
        assertEquals(2, ((List<?>) field(SmartBandWaistActivity.Chart.class, "sections").get(screen.findViewById(R.id.chart_view))).size());
    }
}
