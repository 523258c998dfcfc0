/*
 * Stand-in for XCL-Charts' org.xclcharts.chart.SplineData (the chart library is not served): one
 * line series, its points, the line paint and the dots.
 */
package org.xclcharts.chart;

import android.graphics.Paint;

import org.xclcharts.renderer.XEnum;

import java.util.List;

public class SplineData {
	private String key;
	private List<PointD> points;
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float dotRadius = 5;
	private XEnum.DotStyle dotStyle = XEnum.DotStyle.DOT;

	public SplineData(String key, List<PointD> points, int color) {
		this.key = key;
		this.points = points;
		linePaint.setColor(color);
		linePaint.setStrokeWidth(3);
		linePaint.setStyle(Paint.Style.STROKE);
		dotPaint.setColor(color);
		dotPaint.setStyle(Paint.Style.FILL);
	}

	public void setDotRadius(float radius) {
		dotRadius = radius;
	}

	public void setDotStyle(XEnum.DotStyle style) {
		dotStyle = style;
	}

	public Paint getLinePaint() {
		return linePaint;
	}

	String getKey() {
		return key;
	}

	List<PointD> getPoints() {
		return points;
	}

	Paint getDotPaint() {
		return dotPaint;
	}

	float getDotRadius() {
		return dotRadius;
	}

	XEnum.DotStyle getDotStyle() {
		return dotStyle;
	}
}
