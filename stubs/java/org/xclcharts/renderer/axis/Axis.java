/*
 * Stand-in for XCL-Charts' axis renderer base (the chart library is not served): the paints of an
 * axis line, its tick marks and tick labels, and whether they are shown.
 */
package org.xclcharts.renderer.axis;

import android.graphics.Paint;

public class Axis {
	protected Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint tickMarksPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint tickLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected boolean visible = true;
	protected boolean labelsVisible = true;

	public Axis() {
		axisPaint.setColor(0xFF000000);
		axisPaint.setStrokeWidth(1);
		tickMarksPaint.setColor(0xFF000000);
		tickMarksPaint.setStrokeWidth(1);
		tickLabelPaint.setColor(0xFF000000);
		tickLabelPaint.setTextSize(18);
		tickLabelPaint.setTextAlign(Paint.Align.CENTER);
	}

	public Paint getAxisPaint() {
		return axisPaint;
	}

	public Paint getTickMarksPaint() {
		return tickMarksPaint;
	}

	public Paint getTickLabelPaint() {
		return tickLabelPaint;
	}

	/** Hides the whole axis: line, tick marks and labels. */
	public void hide() {
		visible = false;
	}

	public void hideAxisLabels() {
		labelsVisible = false;
	}

	public boolean isShow() {
		return visible;
	}

	public boolean isShowAxisLabels() {
		return visible && labelsVisible;
	}
}
