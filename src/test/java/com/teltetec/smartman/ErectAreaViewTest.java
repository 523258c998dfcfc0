/*
 * Draws the erect-area chart at three widths and checks each time label's x position. Every label
 * must sit where its time falls on a 24-hour axis, within one pixel.
 */
package com.teltetec.smartman;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class ErectAreaViewTest {

	/** Zoomed in, each time label stands where its time is on the day axis. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY)	// reads what the canvas was asked to draw
	public void labelsStayOnTheirTimesAtEveryZoom() {
		for (int dp : new int[]{2000, 8500, 25000}) {
			ErectAreaView view = new ErectAreaView(RuntimeEnvironment.getApplication());
			// dp becomes pixels as dp * densityDpi / 160, so at 160 dpi 2000 dp is 2000 px.
			int width = dp * view.getResources().getDisplayMetrics().densityDpi / 160;
			view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, width, 200);
			Canvas canvas = new Canvas();
			view.draw(canvas);
			ShadowCanvas drawn = shadowOf(canvas);
			for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
				String[] hm = drawn.getDrawnTextEvent(i).text.split(":");
				// An "H:MM" label becomes minutes since midnight. At 2000 px, "12:00" is 720
				// minutes and must sit at 2000 * 720 / 1440 = 1000.
				int minutes = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
				assertEquals(dp + "dp: " + drawn.getDrawnTextEvent(i).text,
						width * minutes / 1440f, drawn.getDrawnTextEvent(i).x, 1);
			}
		}
	}
}
