package com.teltetec.smartman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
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
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SManMonitorTest extends SManTestBase {

	@Test
	public void showsTodaysPeriodsTheirTipsAndZooms() throws Exception {
		start();
		bind();
		SManDatabase.put(record(at(0, 0, 30), 125));
		SManDatabase.put(record(at(0, 2, 0), 95));
		SManDatabase.put(record(at(-1, 23, 0), 600));	// yesterday's
		main.selectTab(SManMain.TAB_MONITOR);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));	// a frame: the page is laid out

		View root = ((SManMonitor) page(main, SManMain.TAB_MONITOR)).getRootView();
		assertEquals("2", text(root, R.id.tv_erect_times));
		assertEquals("110.00", text(root, R.id.tv_avg_duration));
		assertEquals("3.67", text(root, R.id.tv_total_duration));	// minutes

		// the periods are drawn as bars over the day; tapping the first one tells its start and length
		ErectAreaView chart = (ErectAreaView) root.findViewById(R.id.chart_view);
		Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(bitmap));
		int x = (int) (chart.getWidth() * (Util.getDateMillis(new Date(at(0, 0, 31))) / 86400000f));
		int y = chart.getHeight() / 2;
		assertEquals(0xFF74C3E1, bitmap.getPixel(x, y));
		assertEquals(0, bitmap.getPixel(chart.getWidth() / 2, y));
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(View.VISIBLE, root.findViewById(R.id.tv_tips).getVisibility());
		assertEquals("开始：00:30:00\n时长：2′5″", text(root, R.id.tv_tips));

		// two fingers moving apart widen the chart
		MyHorScrollView scroll = (MyHorScrollView) root.findViewById(R.id.scroll_view);
		int width = chart.getLayoutParams().width;
		long t = SystemClock.uptimeMillis();
		scroll.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300));
		for (int i = 1; i <= 5; i++) {
			scroll.dispatchTouchEvent(twoFingers(t + i * 20, MotionEvent.ACTION_MOVE, 300 + i * 60));
		}
		assertTrue(chart.getLayoutParams().width > width * 1.5);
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
			coords[i].x = 400 + (i == 0 ? -span / 2f : span / 2f);
			coords[i].y = 100;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(time, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
