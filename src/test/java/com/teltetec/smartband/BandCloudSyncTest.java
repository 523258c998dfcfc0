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

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BandCloudSyncTest extends BandTestBase {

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
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 150; y <= 900; y += 50)
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
    }

    @Test
    public void uploadsUnsyncedRowsAndDownloadsThemOnPullToRefresh() throws Exception {
        startWithBand(3000, 600);
        await(() -> {
            pass(1);
            return !panelText(R.id.tv_steps).isEmpty();
        });
        long days = count("select count(*) from BandStepping");
        long sections = count("select count(*) from BandStepSection");
        assertTrue(days >= 3 && sections >= 180);

        // the upload thread sends what is not synced yet
        await(() -> count("select count(*) from BandStepping where SYNC=0") + count("select count(*) from BandStepSection where SYNC=0") == 0);
        List<java.util.Map<String, Object>> cloudDays = cloud.rows.download("BandStepping",
                Collections.<String, Object>singletonMap("UserID", AVP.userInfo.UserID));
        assertEquals(days, cloudDays.size());
        assertEquals(3000L, ((Number) cloudDays.get(0).get("WalkSteps")).longValue());

        // a phone without the rows gets them back from the cloud
        count("delete from BandStepping");
        count("delete from BandStepSection");
        assertTrue(panelText(R.id.tv_last_update).endsWith(activity.getString(R.string.not_refreshed)));
        pullToRefresh();
        await(() -> !panelText(R.id.tv_last_update).endsWith(activity.getString(R.string.not_refreshed)));
        assertEquals(days, count("select count(*) from BandStepping where SYNC=1"));
        assertEquals(sections, count("select count(*) from BandStepSection where SYNC=1"));
        assertEquals(3000, BandStepSyncTest.days(midnight(-1), midnight(0)).get(0).WalkSteps);
        assertTrue(PreferencesUtils.getLong(activity, "BandSyncServerTime") > 0);
    }
}
