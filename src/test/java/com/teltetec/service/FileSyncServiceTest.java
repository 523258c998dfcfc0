/*
 * Checks that raw sensor files are uploaded only while Wi-Fi is up. Two raw files are written, and
 * Wi-Fi broadcasts toggle the service's private enable flag. The private upload pass is invoked by
 * reflection instead of waiting for the service's timer. The uploaded file is then looked up in
 * the cloud by user, device and start time.
 */
package com.teltetec.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.bradalin.service.ACMsg;
import com.teltetec.activity.ShellTestBase;
import com.teltetec.aswear.AVP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FileSyncServiceTest extends ShellTestBase {

    @Test
    public void rawFileIsUploadedRecordedAndMarkedOnWifi() throws Exception {
        AVP.UserInfo user = signedIn();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long start = sdf.parse("2024-03-01 22:00:00").getTime();
        AVP.RawFile raw = new AVP.RawFile("BLT20240301220000");
        raw.create();
        raw.putContent("number\ttime\tSensor\tACCX\tACCY\tACCZ\n");
        // 200 rows 100 ms apart span 20 s, matching the EndTime header. At roughly 50 bytes a row,
        // the file comes to near 10 KB, above the 5 KB limit.
        for (int i = 0; i < 200; i++) {
            raw.putContent(i + "\t" + sdf.format(new Date(start + i * 100)) + "\t1.25\t0.0100\t0.0200\t0.9800\n");
        }
        raw.putHeader("DeviceID", "BLT0042");
        raw.putHeader("VV", "2");
        raw.putHeader("StartTime", "2024-03-01 22:00:00");
        raw.putHeader("EndTime", "2024-03-01 22:00:20");
        raw.save();
        // 5 KB or less: not uploaded
        AVP.RawFile small = new AVP.RawFile("BLT20240301230000");
        small.create();
        small.putContent("number\ttime\tSensor\tACCX\tACCY\tACCZ\n");
        small.putHeader("DeviceID", "BLT0042");
        small.putHeader("StartTime", "2024-03-01 23:00:00");
        small.save();
        File dir = new File(AVP.AppSoreDir + "/RAW");

        ServiceController<FileSyncService> c = Robolectric.buildService(FileSyncService.class).create();
        Intent wifi = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifi.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(wifi);
        Field enabled = FileSyncService.class.getDeclaredField("bEnable");
        enabled.setAccessible(true);
        // The flag is set from the broadcast receiver, so it is polled rather than read once.
        await(() -> enabled.getBoolean(c.get()));
        // one pass of the sync loop (it runs every 30 s)
        Method pass = FileSyncService.class.getDeclaredMethod("uploadRawFiles");
        pass.setAccessible(true);
        // The pass is repeated until the .sync marker appears, so a pass that uploads nothing yet
        // does not fail the test.
        await(() -> {
            pass.invoke(c.get());
            return new File(dir, "BLT20240301220000.sync").exists();
        });
        // After the upload the .data file is gone, while the small file keeps its .data name.
        assertFalse(new File(dir, "BLT20240301220000.data").exists());
        assertTrue(new File(dir, "BLT20240301230000.data").exists());

        ACMsg query = new ACMsg();
        query.setName("QuerySourceDataFile");
        query.put("UserID", user.UserID);
        query.put("DeviceID", "BLT0042");
        // StartTime is sent in milliseconds, the same instant as the file's StartTime header; a
        // non-null reply shows the upload was recorded.
        query.put("StartTime", start);
        assertNotNull(AVP.sendMsg(AVP.commonService, query));

        // off Wi-Fi the sync stops
        wifi.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(wifi);
        // A disconnected Wi-Fi broadcast must clear the flag again before the service is
        // destroyed.
        await(() -> !enabled.getBoolean(c.get()));
        c.destroy();
    }
}
