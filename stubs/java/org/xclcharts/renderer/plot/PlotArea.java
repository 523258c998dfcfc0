/*
 * Stand-in for XCL-Charts' plot area (the chart library is not served): the optional fill of the
 * area inside the axes.
 */
package org.xclcharts.renderer.plot;

import android.graphics.Paint;

public class PlotArea {
	private boolean backgroundVisible = false;
	private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PlotArea() {
		backgroundPaint.setStyle(Paint.Style.FILL);
	}

	public void setBackgroundColor(boolean visible, int color) {
		backgroundVisible = visible;
		backgroundPaint.setColor(color);
	}

	public boolean isShowBackground() {
		return backgroundVisible;
	}

	public Paint getBackgroundPaint() {
		return backgroundPaint;
	}
}
