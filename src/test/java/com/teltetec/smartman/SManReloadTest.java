/*
 * Checks that the age page, when its analysis cannot reach the cloud, shows its content child at
 * index 1 and hides index 2. After the router address points back at the cloud and the reload
 * button is clicked, index 2 shows the uploaded record's total of 100.00 and index 1 is hidden.
 */
package com.teltetec.smartman;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.bradalin.cloudservice.AC;
import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SManReloadTest extends SManTestBase {

	@Test
	public void anAnalysisThatFailsShowsTheErrorViewUntilReloaded() throws Exception {
		start();
		// The record is sent only to the cloud, dated yesterday at 01:00, so the age page has to
		// fetch it once the request can get through.
		upload(record(at(-1, 1, 0), 100));
		bind();

		AC.setRouterAddress("127.0.0.1:1");	// nothing listens there
		main.selectTab(SManMain.TAB_AGE);
		SManAge age = page(main, SManMain.TAB_AGE);
		await(() -> age.pageContent.getChildAt(1).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, age.pageContent.getChildAt(2).getVisibility());

		AC.setRouterAddress(cloud.address());
		age.getRootView().findViewById(R.id.btn_reload).performClick();
		await(() -> age.pageContent.getChildAt(2).getVisibility() == View.VISIBLE);
		assertEquals("100.00", text(age.getRootView(), R.id.tv_total_duration));
		assertEquals(View.GONE, age.pageContent.getChildAt(1).getVisibility());
	}
}
