/*
 * Covers the monitor's connection life in three scenarios. It checks connecting and the notice
 * that can be turned off, unbinding while messages are still queued, and a disconnect with a tick
 * pending. Each test starts and binds first, then checks the app state once the main looper has
 * run what was queued.
 */
package com.teltetec.smartman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teltetec.activity.DevMgrActivity;
import com.teltetec.aswear.R;
import com.teltetec.view.DeviceViewMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SManConnectTest extends SManTestBase {

	@Test
	public void connectsAndShowsTheNoticeUntilNotWanted() throws Exception {
		start();
		bind();
		// Waits for the connected status text and a non-empty DeviceVV.
		await(() -> "已连接".equals(main.getStatus()) && main.ble.DeviceVV.length() > 0);
		assertEquals(man.deviceId(), main.ble.DeviceID);

		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertTrue(((TextView) notice.findViewById(R.id.tv_notice)).getText().toString().contains("SOFTCEPTOR"));
		((CheckBox) notice.findViewById(R.id.chk_not_notice)).setChecked(true);
		// With the opt-out checked, OK closes the notice.
		notice.findViewById(R.id.btn_ok).performClick();
		assertFalse(notice.isShowing());

		// the module's next start shows it no more
		main.onCreate(activity);
		// No new dialog opened: the latest is still the closed notice.
		assertSame(notice, ShadowDialog.getLatestDialog());
	}

	@Test
	public void unbindingAStreamingMonitorLeavesTheAppRunning() throws Exception {
		start();
		bind();
		stream(man, 3);
		DevMgrActivity mgr = Robolectric.buildActivity(DevMgrActivity.class).setup().get();
		ListView list = (ListView) mgr.findViewById(R.id.device_list);
		man.tick(1);	// its messages still queued when the user unbinds
		// Clicking the device type in the first row unbinds the monitor.
		list.getAdapter().getView(0, null, list).findViewById(R.id.deviceType).performClick();
		// Runs the queued messages so the work they cause happens before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, DeviceViewMgr.getBindCount());
		assertFalse(mgr.isFinishing());
	}

	@Test
	public void aTickQueuedAtDisconnectOpensNoNewLink() throws Exception {
		start();
		bind();
		await(() -> man.isConnected());
		Thread.sleep(1500);	// the watchdog's tick waits in the queue
		main.ble.disconnect();
		// Running the queued tick after the disconnect must leave the monitor unconnected.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(man.isConnected());
	}
}
