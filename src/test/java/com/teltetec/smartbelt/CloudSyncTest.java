/*
 * Checks the belt store's cloud sync. A Training row with 15 rates counts as 16 unsynced rows.
 * Reopening the store runs a round that leaves none unsynced and places them in the cloud. A
 * deleted store is refilled from the cloud when it is reopened. The second test checks that
 * download opens a closed store itself and reports 0.
 */
package com.teltetec.smartbelt;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teltetec.aswear.AVP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest extends BeltTestBase {

    private int unsynced(File db) {
        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // One number, the unsynced rows of both tables, read straight from the store file rather
        // than through SmartBeltDatabase.
        Cursor c = d.rawQuery("select (select count(*) from Training where SYNC=0) + (select count(*) from BreathRate where SYNC=0)", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        d.close();
        return n;
    }

    @Test
    public void uploadsUnsyncedRowsAndDownloadsThemBack() throws Exception {
        startWithBelt(1);
        SmartBeltDatabase.Training t = new SmartBeltDatabase.Training();
        t.UserID = AVP.userInfo.UserID;
        t.DeviceID = main.ble.DeviceID;
        t.VV = main.ble.DeviceVV;
        t.StartTime = today(0.5);
        t.PassPercent = 75;
        for (int i = 0; i < 15; i++)
            t.Rates.add(5.0 + i);
        SmartBeltDatabase.put(t);
        File db = new File(AVP.AppSoreDir + "/SmartBelt/SmartBelt1.6.stat");
        // 16 is the one Training row plus its 15 BreathRate rows.
        assertEquals(16, unsynced(db));

        SmartBeltDatabase.close();                  // a new sync round: download, then upload
        SmartBeltDatabase.open();
        // Waits until the round has marked every row, so that no SYNC value is 0.
        await(() -> unsynced(db) == 0);
        Map<String, Object> ask = new HashMap<>();
        ask.put("UserID", AVP.userInfo.UserID);
        assertEquals(1, cloud.rows.download("Training", ask).size());
        assertEquals(15, cloud.rows.download("BreathRate", ask).size());

        SmartBeltDatabase.close();                  // a phone without the data
        db.delete();
        SmartBeltDatabase.open();
        final List<SmartBeltDatabase.Training> rows = new ArrayList<>();
        await(() -> {
            rows.clear();
            SmartBeltDatabase.scan("Training", AVP.userInfo.UserID, 0, Long.MAX_VALUE, m -> rows.add((SmartBeltDatabase.Training) m));
            return rows.size() == 1 && rows.get(0).Rates.size() == 15;
        });
        assertEquals(75, rows.get(0).PassPercent, 0.01);
        // The last rate comes back as 5 + 14 = 19.
        assertEquals(19.0, rows.get(0).Rates.get(14), 0.01);
    }

    @Test
    public void downloadOpensTheStoreItself() throws Exception {
        signedIn();
        new File(AVP.AppSoreDir, "SmartBelt").mkdir();      // as the belt's page makes it
        SmartBeltDatabase.close();
        // A one-element array lets the lambda write the result, and -1 marks that no answer has
        // come yet.
        final int[] result = {-1};
        SmartBeltDatabase.download(AVP.userInfo.UserID, r -> result[0] = r);
        await(() -> result[0] >= 0);
        assertEquals(0, result[0]);
    }
}
