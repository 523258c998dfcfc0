/*
 * Stand-in for XCL-Charts' bar renderer settings (the chart library is not served): bar style, the
 * share of a category slot the bars take, the margin between bars of one slot and item labels.
 */
package org.xclcharts.renderer.bar;

import android.graphics.Paint;

import org.xclcharts.renderer.XEnum;

public class Bar {
	private XEnum.BarStyle barStyle = XEnum.BarStyle.FILL;
	private float barTickSpacePercent = 0.7f;
	private float barInnerMargin = 0.2f;
	private boolean itemLabelVisible = false;
	private Paint itemLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Bar() {
		itemLabelPaint.setColor(0xFF000000);
		itemLabelPaint.setTextSize(18);
		itemLabelPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setBarStyle(XEnum.BarStyle style) {
		barStyle = style;
	}

	public XEnum.BarStyle getBarStyle() {
		return barStyle;
	}

	/** Share (0..1) of a category slot taken by its bars. */
	public void setBarTickSpacePercent(float percent) {
		barTickSpacePercent = percent;
	}

	public float getBarTickSpacePercent() {
		return barTickSpacePercent;
	}

	/** Share (0..1) of each bar's width left empty between bars of one slot. */
	public void setBarInnerMargin(float margin) {
		barInnerMargin = margin;
	}

	public float getBarInnerMargin() {
		return barInnerMargin;
	}

	public void setItemLabelVisible(boolean visible) {
		itemLabelVisible = visible;
	}

	public boolean getItemLabelsVisible() {
		return itemLabelVisible;
	}

	public Paint getItemLabelPaint() {
		return itemLabelPaint;
	}
}
