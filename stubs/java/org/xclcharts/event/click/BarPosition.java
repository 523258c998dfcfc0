/*
 * Stand-in for XCL-Charts' org.xclcharts.event.click.BarPosition (the chart library is not served):
 * the bar found under a click, by series index, value index and the bar's rectangle.
 */
package org.xclcharts.event.click;

import android.graphics.RectF;

public class BarPosition {
	private final int dataID;
	private final int dataChildID;
	private final RectF rectF;

	public BarPosition(int dataID, int dataChildID, RectF rectF) {
		this.dataID = dataID;
		this.dataChildID = dataChildID;
		this.rectF = rectF;
	}

	public int getDataID() {
		return dataID;
	}

	public int getDataChildID() {
		return dataChildID;
	}

	public RectF getRectF() {
		return rectF;
	}
}
