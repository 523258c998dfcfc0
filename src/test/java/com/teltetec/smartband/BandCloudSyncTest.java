/*
 * Checks that band statistics are uploaded to the cloud stub and restored by a pull-to-refresh on
 * a phone whose rows were wiped. Rows carry SYNC=0 until uploaded, and unsynced() sums those rows
 * over six tables. restoreOnANewPhone waits for that sum to reach zero, deletes every row and
 * pulls; the tests then compare restored steps, mood, base and waist values with what was stored.
 * The last test drives syncServerData directly against a failing mood download.
 */
package com.teltetec.smartband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bradalin.utils.PreferencesUtils;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.utils.DBUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cloudstub.CloudError;

@RunWith(RobolectricTestRunner.class)
public class BandCloudSyncTest extends BandTestBase {

    /**
     * Opens the statistics database for each query and closes it in finally, so no handle stays
     * open between queries; execScale returns the query's single value.
     */
    private static long count(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AVP.AppSoreDir + "/SmartBand/SmartBand.stat", null, SQLiteDatabase.OPEN_READWRITE);
        try {
            return DBUtil.execScale(db, sql);
        } finally {
            db.close();
        }
    }

    private void pullToRefresh() {
        View pull = main.controlView.getRootView().findViewById(R.id.pull_refresh_scrollview);
        long t = SystemClock.uptimeMillis();
        // All events share one timestamp. The finger moves from y 100 down to 900 in 50-pixel
        // steps, far enough to start a refresh.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 150; y <= 900; y += 50)
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
    }

    private static final String[] TABLES = {"BandStepping", "BandStepSection", "BandBreathRateBaseValue", "MoodAnalysResult",
            "MoodSection", "WaistSection"};

    /**
     * Counts rows not yet uploaded across all TABLES; zero means the upload thread has sent
     * everything.
     */
    private static long unsynced() {
        long n = 0;
        for (String table : TABLES)
            n += count("select count(*) from " + table + " where SYNC=0");
        return n;
    }

    /** Yesterday's mood analysis as the panel stores it: base, sections, waist and the day. */
    private void yesterdaysMood() {
        String user = AVP.userInfo.UserID;
        SmartBandDatabase.BreathRateBaseValue base = new SmartBandDatabase.BreathRateBaseValue();
        base.UserID = user;
        base.DeviceID = band.deviceId();
        base.BreathRateDate = midnight(-1);
        base.BaseValue = 16;
        SmartBandDatabase.put(base);
        SmartBandDatabase.WaistSection waist = new SmartBandDatabase.WaistSection();
        waist.UserID = user;
        waist.DeviceID = band.deviceId();
        waist.GetDate = midnight(-1);
        // 36000000 ms is 10:00 and 600000 ms is ten minutes, so the waist section covers 10:00 to
        // 10:10 of yesterday.
        waist.StartTime = midnight(-1) + 36000000L;
        waist.EndTime = waist.StartTime + 600000;
        waist.VariationIndex = 1;
        waist.Variation = waist.Y = 0.0125;
        SmartBandDatabase.put(waist);
        SmartBandDatabase.MoodAnalysResult day = new SmartBandDatabase.MoodAnalysResult();
        day.UserID = user;
        day.DeviceID = band.deviceId();
        day.StartTime = midnight(-1);
        day.TotalTime = 20;
        day.HappyMoodTime = 10;
        for (int i = 0; i < 2; i++) {
            SmartBandDatabase.MoodSection s = new SmartBandDatabase.MoodSection();
            // Two back-to-back ten-minute sections from 10:00, with RateValue 16 and 21 and
            // MoodStatus 3 and 5; the second rate is asserted after the restore.
            s.StartTime = midnight(-1) + 36000000L + i * 600000L;
            s.EndTime = s.StartTime + 600000;
            s.RateIndex = i + 1;
            s.RateValue = 16 + 5 * i;
            s.MoodStatus = 3 + 2 * i;
            day.moodSections.add(s);
        }
        SmartBandDatabase.put(day);
    }

    /** The upload thread sends what is not synced yet, then a phone without the rows pulls them back from the cloud. */
    private void restoreOnANewPhone() throws Exception {
        // the upload thread's first pass comes 5 s after the start
        for (int i = 0; i < 700 && unsynced() > 0; i++)
            Thread.sleep(100);
        // The loop waits at most 700 × 100 ms = 70 s, and this assert fails if rows are still
        // unsynced by then.
        assertEquals(0, unsynced());
        // Deleting every row leaves the phone like a new one, with only the cloud copy to restore
        // from.
        for (String table : TABLES)
            count("delete from " + table);
        // Before the pull the last-update label must still read not refreshed, so its change
        // afterwards shows the download ran.
        assertTrue(panelText(R.id.tv_last_update).endsWith(activity.getString(R.string.not_refreshed)));
        pullToRefresh();
        await(() -> !panelText(R.id.tv_last_update).endsWith(activity.getString(R.string.not_refreshed)));
    }

    @Test
    public void uploadsUnsyncedRowsAndDownloadsThemOnPullToRefresh() throws Exception {
        startWithBand(3000, 600);
        yesterdaysMood();
        await(() -> {
            pass(1);
            return !panelText(R.id.tv_steps).isEmpty();
        });
        long days = count("select count(*) from BandStepping");
        long sections = count("select count(*) from BandStepSection");
        // The band stored at least three days and 180 sections before the restore, and the same
        // counts must come back.
        assertTrue(days >= 3 && sections >= 180);

        restoreOnANewPhone();
        // The cloud holds one BandStepping row per local day, the first with 3000 walk steps.
        List<java.util.Map<String, Object>> cloudDays = cloud.rows.download("BandStepping",
                Collections.<String, Object>singletonMap("UserID", AVP.userInfo.UserID));
        assertEquals(days, cloudDays.size());
        assertEquals(3000L, ((Number) cloudDays.get(0).get("WalkSteps")).longValue());
        // Downloaded rows are stored with SYNC=1, which keeps the later unsynced() check at zero.
        assertEquals(days, count("select count(*) from BandStepping where SYNC=1"));
        assertEquals(sections, count("select count(*) from BandStepSection where SYNC=1"));
        assertEquals(3000, BandStepSyncTest.days(midnight(-1), midnight(0)).get(0).WalkSteps);
        final List<SmartBandDatabase.MoodAnalysResult> mood = new ArrayList<>();
        SmartBandDatabase.scan("MoodAnalysResult", AVP.userInfo.UserID, midnight(-1), midnight(0), m -> mood.add((SmartBandDatabase.MoodAnalysResult) m));
        assertEquals(20, mood.get(0).TotalTime);
        assertEquals(21, mood.get(0).moodSections.get(1).RateValue);
        assertEquals(16, SmartBandDatabase.getBreathRateBaseValue(AVP.userInfo.UserID, midnight(-1), midnight(0)));
        assertEquals(0.0125, SmartBandDatabase.getWaistSectionList(AVP.userInfo.UserID, midnight(-1)).get(0).Y, 1e-9);
        assertEquals(0, unsynced());
        // A successful sync records the server time in preferences.
        assertTrue(PreferencesUtils.getLong(activity, "BandSyncServerTime") > 0);
    }

    @Test
    public void restoresATrainingOnlyDayAndStepDaysWithoutSections() throws Exception {
        // a version-0 band gives day totals without sections
        bandVersion = 0;
        // With no sections, only day totals are synced; the 24000 below is three days of 5000 +
        // 3000.
        startWithBand(5000, 3000);
        SmartBandDatabase.MoodAnalysResult trained = new SmartBandDatabase.MoodAnalysResult();
        trained.UserID = AVP.userInfo.UserID;
        trained.DeviceID = band.deviceId();
        trained.StartTime = midnight(-2);
        trained.TrainTimes = 1;
        SmartBandDatabase.put(trained);
        await(() -> {
            pass(1);
            return !panelText(R.id.tv_steps).isEmpty();
        });
        assertEquals(0, count("select count(*) from BandStepSection"));

        restoreOnANewPhone();
        assertEquals(24000, SmartBandDatabase.getStepsTotal(AVP.userInfo.UserID, midnight(-3), midnight(0)));
        assertEquals(1, SmartBandDatabase.getTrainTimes(AVP.userInfo.UserID, midnight(-2), midnight(-1)));
    }

    @Test
    public void aFailedMoodDownloadFailsTheSyncThoughStepsHaveNoData() throws Exception {
        final String user = signedIn().UserID;
        // The stub fails the mood download only for this user and serves any other user from its
        // stored rows.
        cloud.on("*", "MoodAnalysResultDownload", (req, reply) -> {
            if (user.equals(req.keys.get("UserID")))
                throw new CloudError(CloudError.BAD_REQUEST, "down");
            reply.put("Datas", cloud.rows.download("MoodAnalysResult", req.keys));
        });
        new java.io.File(AVP.AppSoreDir, "SmartBand").mkdirs();
        // The database is opened by hand because this test starts no band or panel.
        SmartBandDatabase.open();
        final Integer[] result = new Integer[1];
        SmartBandDatabase.syncServerData(user, r -> result[0] = r);
        await(() -> result[0] != null);
        SmartBandDatabase.close();
        // -1 is the failure result, reported even though the step tables have nothing to download.
        assertEquals(-1, (int) result[0]);
    }
}
