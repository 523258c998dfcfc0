/*
 * Tests the monitor page and ManDataNode decoding. The first test stores two periods today and one
 * yesterday. It checks the counts, the half-hour labels, the tips shown by tapping bars, and pinch
 * zoom. The second streams erect and non-erect phases and checks the page and the stored upload
 * fields. The last two decode raw byte arrays. The tap and twoFingers helpers build the touch
 * events.
 */
package com.teltetec.smartman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.teltetec.aswear.R;
import com.teltetec.utils.Util;
import com.teltetec.view.MyHorScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SManMonitorTest extends SManTestBase {

	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY)	// reads what the canvas was asked to draw
	public void showsTodaysPeriodsTheirTipsAndZooms() throws Exception {
		start();
		bind();
		SManDatabase.put(record(at(0, 0, 30), 1845));
		SManDatabase.put(record(at(0, 2, 0), 1200));
		// Only today's two periods count: 1845 s and 1200 s.
		SManDatabase.put(record(at(-1, 23, 0), 600));	// yesterday's
		main.selectTab(SManMain.TAB_MONITOR);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));	// a frame: the page is laid out

		View root = ((SManMonitor) page(main, SManMain.TAB_MONITOR)).getRootView();
		assertEquals("2", text(root, R.id.tv_erect_times));
		// (1845 + 1200) / 2 = 1522.50 seconds, and 3045 / 60 = 50.75 minutes.
		assertEquals("1522.50", text(root, R.id.tv_avg_duration));
		assertEquals("50.75", text(root, R.id.tv_total_duration));	// minutes

		// the periods are drawn as bars over the day, with a label each half hour (2000 dp wide);
		// tapping a bar tells its start and length, tapping beside the bars hides that again
		ErectAreaView chart = (ErectAreaView) root.findViewById(R.id.chart_view);
		Canvas canvas = new Canvas();
		chart.draw(canvas);
		// 24 hours with a label each half hour gives 48 labels, the second reading "0:30".
		assertEquals(48, shadowOf(canvas).getTextHistoryCount());
		assertEquals("0:30", shadowOf(canvas).getDrawnTextEvent(1).text);
		View tips = root.findViewById(R.id.tv_tips);
		// 02:10 lies inside the 1200-second period from 02:00, shown as 20′0″.
		tap(chart, at(0, 2, 10));
		assertEquals("开始：02:00:00\n时长：20′0″", text(root, R.id.tv_tips));
		// 00:40 lies inside the 1845-second period from 00:30, shown as 30′45″.
		tap(chart, at(0, 0, 40));
		assertEquals(View.VISIBLE, tips.getVisibility());
		assertEquals("开始：00:30:00\n时长：30′45″", text(root, R.id.tv_tips));
		// 01:30 falls between the first period's end at 01:00:45 and the second's start at 02:00,
		// so the tips hide.
		tap(chart, at(0, 1, 30));
		assertEquals(View.INVISIBLE, tips.getVisibility());

		// two fingers moving apart widen the chart
		MyHorScrollView scroll = (MyHorScrollView) root.findViewById(R.id.scroll_view);
		int width = chart.getLayoutParams().width;
		long t = SystemClock.uptimeMillis();
		// The second pointer (index 1) goes down with the fingers 300 px apart.
		scroll.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300));
		for (int i = 1; i <= 5; i++) {
			// Five moves spread the fingers to 300 + 5 * 60 = 600 px, twice the starting span.
			scroll.dispatchTouchEvent(twoFingers(t + i * 20, MotionEvent.ACTION_MOVE, 300 + i * 60));
		}
		assertTrue(chart.getLayoutParams().width > width * 1.5);
	}

	@Test
	@Config(instrumentedPackages = {"com.teltetec.bluetooth.BluetoothBLE"})	// times the nodes by the looper's clock
	public void recordsTheErectPeriodsTheMonitorReports() throws Exception {
		// Aligns SystemClock with the wall clock before the module starts.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		start();
		bind();
		stream(man, 5);
		man.setErect(true);
		// The erect phases of 20 and 40 come back as the stored HardTime values.
		stream(man, 20);
		man.setErect(false);
		stream(man, 5);
		man.setErect(true);
		stream(man, 40);
		man.setErect(false);
		stream(man, 1);

		View root = ((SManMonitor) page(main, SManMain.TAB_MONITOR)).getRootView();
		assertEquals("2", text(root, R.id.tv_erect_times));
		// (20 + 40) / 2 = 30 seconds on average, and the 60 seconds in total are 1.00 minute.
		assertEquals("30.00", text(root, R.id.tv_avg_duration));	// seconds
		assertEquals("1.00", text(root, R.id.tv_total_duration));	// minutes
		// stored for the upload (its test: SManUploadTest) under the device's id
		assertEquals(Arrays.asList("20", "40"), stored("HardTime"));
		assertEquals(man.deviceId(), stored("DeviceID").get(1));
	}

	@Test
	public void readsAnAccelerationWithAHighLowByte() {
		ManDataNode node = new ManDataNode();
		node.set(32774, new byte[]{4});
		// Read low byte first, the leading 0xFF, 0x3F give 0x3FFF = 16383.
		node.set(32771, new byte[]{(byte) 0xFF, 0x3F, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		assertEquals(2.0, node.getAccXData()[0], 0);	// raw 16383 of 32768 at 4 g
	}

	@Test
	public void readsTheSensorAtFullScale() {
		ManDataNode node = new ManDataNode();
		byte[] max = new byte[20];
		Arrays.fill(max, (byte) 0xFF);
		// Every byte is 0xFF.
		node.set(32770, max);
		assertTrue(node.getSensorData()[0] > 15000);
	}

	private static void tap(ErectAreaView chart, long time) {
		// Scales the value by width / 86400000 to map a time of day onto the 24-hour width. At
		// 2000 px, 02:10 lands near 180.6 px.
		float x = Util.getDateMillis(new Date(time)) * (chart.getWidth() / 86400000f);
		// An ACTION_UP at half height acts as the tap.
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, chart.getHeight() / 2f, 0));
	}

	/** Two fingers on a line, span pixels apart around x = 400. */
	private static MotionEvent twoFingers(long time, int action, int span) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// Pointer 0 sits span/2 left of x = 400 and pointer 1 span/2 right, so span 300 gives
			// 250 and 550.
			coords[i].x = 400 + (i == 0 ? -span / 2f : span / 2f);
			coords[i].y = 100;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Two pointers, with x and y precision 1 and every other value (meta state, buttons,
		// device, edge flags, source, flags) zero.
		return MotionEvent.obtain(time, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
