/*
 * Uploads records from two users in two provinces. It checks that the region page ranks the
 * provinces by average and keeps the ranking. Offline, a new page must still show the earlier list
 * after another record is uploaded.
 */
package com.teltetec.smartman;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SManRegionTest extends SManTestBase {

	@Test
	public void ranksProvincesAndKeepsThemForOfflineUse() throws Exception {
		start();
		upload(record(at(-1, 1, 0), 100));		// 广东省
		upload(record(at(-2, 1, 0), 200));
		SManDatabase.SmanMonitorData other = record(at(-1, 3, 0), 400);
		other.UserID = "other@avp.test";
		other.Province = "北京市";
		upload(other);
		bind();

		main.selectTab(SManMain.TAB_REGION);
		SManRegion region = page(main, SManMain.TAB_REGION);
		// (100 + 200 + 400) / 3 = 233.33 over all three records.
		await(() -> "233.33".equals(text(region.getRootView(), R.id.tv_total_duration)));
		// Beijing's single 400 ranks above Guangdong's (100 + 200) / 2 = 150.
		assertEquals("北京 400.00, 广东 150.00", rows(region));

		// without a network a new page shows what the last one got
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// A fresh count would put Guangdong at (100 + 200 + 900) / 3 = 400, so the unchanged list
		// shows the kept ranking.
		upload(record(at(-3, 1, 0), 900));
		SManRegion offline = new SManRegion(main, activity);
		offline.updateUi();
		await(() -> "233.33".equals(text(offline.getRootView(), R.id.tv_total_duration)));
		assertEquals("北京 400.00, 广东 150.00", rows(offline));
	}

	/**
	 * Builds each row view from the adapter and joins "province value" pairs with ", ".
	 */
	private static String rows(SManRegion page) {
		ListView list = (ListView) page.getRootView().findViewById(R.id.list_view);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			sb.append(i == 0 ? "" : ", ").append(text(row, R.id.tv_provice)).append(' ').append(text(row, R.id.tv_value));
		}
		return sb.toString();
	}
}
