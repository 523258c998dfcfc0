/*
 * Uploads erect records for two users and checks that the age page averages them and keeps the
 * result. Offline, a new page must still show the earlier average and warn about the network,
 * without the record uploaded afterwards.
 */
package com.teltetec.smartman;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SManAgeTest extends SManTestBase {

	@Test
	public void averagesPerAgeBandAndKeepsThemForOfflineUse() throws Exception {
		start();
		upload(record(at(-1, 1, 0), 100));		// age 30
		upload(record(at(-2, 1, 0), 200));
		SManDatabase.SmanMonitorData other = record(at(-1, 3, 0), 400);
		other.UserID = "other@avp.test";
		other.Age = 50;
		upload(other);
		bind();

		main.selectTab(SManMain.TAB_AGE);
		SManAge age = page(main, SManMain.TAB_AGE);
		// (100 + 200 + 400) / 3 = 233.33.
		await(() -> "233.33".equals(text(age.getRootView(), R.id.tv_total_duration)));
		assertEquals(View.VISIBLE, age.pageContent.getChildAt(2).getVisibility());

		// without a network a new page shows what the last one got
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// A fresh computation with this record would give (100 + 200 + 400 + 900) / 4 = 400, so
		// 233.33 shows the kept result.
		upload(record(at(-3, 1, 0), 900));
		SManAge offline = new SManAge(main, activity);
		offline.updateUi();
		await(() -> "233.33".equals(text(offline.getRootView(), R.id.tv_total_duration)));
		assertEquals(activity.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
	}
}
