/*
 * Checks mood analysis against the day's breath base. In the first test, steady breathing sets the
 * base; a faster rate then yields an anxious window that saves a ten-minute section and opens the
 * rest notice. A calm window closes that notice, and its rest button opens training. The second
 * test shows that a dropped link keeps a window from completing.
 */
package com.teltetec.smartband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BandMoodTest extends BandTestBase {

    @Test
    public void anAnxiousMoodAgainstTheDaysBaseBringsTheRestNotice() throws Exception {
        startWithBand(0, 0);
        band.setBreathRate(15);
        // the first ten minutes of breaths give the day's base
        for (int i = 0; i < 160 && SmartBandDatabase.getBreathRateBaseValue(AVP.userInfo.UserID, midnight(0), midnight(1)) < 0; i++)
            panelTicks(1);
        // A negative base means none has been set yet; the loop gives up after 160 ticks.
        long base = SmartBandDatabase.getBreathRateBaseValue(AVP.userInfo.UserID, midnight(0), midnight(1));
        assertTrue("base " + base, base >= 14 && base <= 15);
        // With only the base measured, the panel still shows the too-little-time text.
        assertEquals(getString(R.string.test_time_is_not_enough), panelText(R.id.tv_mood_statu));

        band.setBreathRate(24);
        long start = System.currentTimeMillis();
        // At 15 ticks a minute, 150 ticks is about ten minutes: one full window at rate 24 against
        // a base of 14 or 15.
        panelTicks(150);
        assertEquals(activity.getResources().getStringArray(R.array.mood_status)[4], panelText(R.id.tv_mood_statu));
        final List<SmartBandDatabase.MoodAnalysResult> days = new ArrayList<>();
        // The result is saved by hand before the stored day is read.
        main.controlView.saveBreathResult(false);
        SmartBandDatabase.scan("MoodAnalysResult", AVP.userInfo.UserID, midnight(0), midnight(1), m -> days.add((SmartBandDatabase.MoodAnalysResult) m));
        assertEquals(1, days.size());
        // One ten-minute section gives TotalTime 10, and as an anxious section it adds no happy
        // time.
        assertEquals(10, days.get(0).TotalTime);
        assertEquals(0, days.get(0).HappyMoodTime);
        SmartBandDatabase.MoodSection section = days.get(0).moodSections.get(0);
        assertEquals(5, section.MoodStatus);
        assertTrue("rate " + section.RateValue, section.RateValue >= 23 && section.RateValue <= 24);
        // the section is the ten minutes just measured
        assertTrue(section.StartTime <= start && section.StartTime > start - 60000);

        // Peeking leaves the intent queued for started() below and keeps a copy to relaunch the
        // notice later.
        Intent shown = shadowOf(activity).peekNextStartedActivity();
        RestNoticeActivity notice = started(RestNoticeActivity.class);
        // a calm window closes the notice
        band.setBreathRate(15);
        panelTicks(150);
        assertEquals(activity.getResources().getStringArray(R.array.mood_status)[2], panelText(R.id.tv_mood_statu));
        assertTrue(notice.isFinishing());

        // The notice is rebuilt from the kept intent so its rest button can be tested.
        notice = Robolectric.buildActivity(RestNoticeActivity.class, shown).setup().get();
        notice.findViewById(R.id.btn_rest).performClick();
        Intent train = shadowOf(notice).getNextStartedActivity();
        assertEquals(SmartBandTrainActivity.class.getName(), train.getComponent().getClassName());
        assertTrue(notice.isFinishing());
    }

    @Test
    public void aDisconnectStopsTheMoodWindowUntilBreathsReturn() throws Exception {
        startWithBand(0, 0);
        SmartBandDatabase.BreathRateBaseValue base = new SmartBandDatabase.BreathRateBaseValue();
        base.UserID = AVP.userInfo.UserID;
        base.BreathRateDate = midnight(0);
        base.BaseValue = 15;
        SmartBandDatabase.put(base);
        band.setBreathRate(15);
        panelTicks(10);
        band.setBreathRate(0);
        // A rate of 0 for five ticks followed by a dropped link stops the window, so even 150 more
        // ticks leave no stored mood time.
        panelTicks(5);
        band.dropLink();
        panelTicks(150);
        assertEquals(getString(R.string.test_time_is_not_enough), panelText(R.id.tv_mood_statu));
        assertEquals(0, SmartBandDatabase.getMoodTotalTime(AVP.userInfo.UserID, midnight(0), midnight(1)));
    }

    private String getString(int id) {
        return activity.getString(id);
    }
}
