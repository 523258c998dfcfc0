/*
 * Stand-in for XCL-Charts' org.xclcharts.chart.SplineChart (the chart library is not served): line
 * series whose point x values are placed on the category axis range (setCategoryAxisMin/Max) and y
 * values on the data axis range, joined by a smooth curve or by straight segments, with optional
 * dots; the lines are clipped to the plot area.
 */
package org.xclcharts.chart;

import android.graphics.Canvas;
import android.graphics.Path;

import org.xclcharts.renderer.AxesChart;
import org.xclcharts.renderer.XEnum;

import java.util.ArrayList;
import java.util.List;

public class SplineChart extends AxesChart {
	private double categoryAxisMin = 0;
	private double categoryAxisMax = 0;
	private List<SplineData> dataSource = new ArrayList<SplineData>();
	private XEnum.CrurveLineStyle lineStyle = XEnum.CrurveLineStyle.BEZIERCURVE;

	public SplineChart() {
		mBarCenterStyle = XEnum.BarCenterStyle.TICKMARKS;
	}

	public void setCategoryAxisMin(double min) {
		categoryAxisMin = min;
	}

	public void setCategoryAxisMax(double max) {
		categoryAxisMax = max;
	}

	public void setDataSource(List<SplineData> data) {
		dataSource = data == null ? new ArrayList<SplineData>() : data;
	}

	public void setCrurveLineStyle(XEnum.CrurveLineStyle style) {
		lineStyle = style;
	}

	/** The x of value x on an axis running from min at the plot's left to max at its right. */
	protected float getLnXValPosition(double x, double max, double min) {
		if (max == min)
			return getPlotLeft();
		return (float) (getPlotLeft() + (x - min) / (max - min) * (getPlotRight() - getPlotLeft()));
	}

	@Override
	protected float getCategoryPosition(int index, int count) {
		float w = getPlotRight() - getPlotLeft();
		if (mXCoordFirstTickmarksBegin)
			return getPlotLeft() + w * (index + 1) / count;
		if (mBarCenterStyle == XEnum.BarCenterStyle.SPACE)
			return getPlotLeft() + w * (index + 0.5f) / count;
		return count <= 1 ? getPlotLeft() : getPlotLeft() + w * index / (count - 1);
	}

	@Override
	protected void drawClipPlot(Canvas canvas) {
		canvas.save();
		canvas.clipRect(getPlotLeft(), getPlotTop(), getPlotRight(), getPlotBottom());
		for (SplineData series : dataSource) {
			List<PointD> points = series.getPoints();
			if (points == null || points.isEmpty())
				continue;
			Path path = new Path();
			float px = 0, py = 0;
			for (int i = 0; i < points.size(); i++) {
				PointD p = points.get(i);
				float x = getLnXValPosition(p.x, categoryAxisMax, categoryAxisMin);
				float y = getVPValPosition(p.y);
				if (i == 0)
					path.moveTo(x, y);
				else if (lineStyle == XEnum.CrurveLineStyle.BEELINE)
					path.lineTo(x, y);
				else
					path.cubicTo((px + x) / 2, py, (px + x) / 2, y, x, y);
				px = x;
				py = y;
			}
			canvas.drawPath(path, series.getLinePaint());
			if (series.getDotStyle() != XEnum.DotStyle.HIDE) {
				for (PointD p : points) {
					canvas.drawCircle(getLnXValPosition(p.x, categoryAxisMax, categoryAxisMin), getVPValPosition(p.y),
							series.getDotRadius(), series.getDotPaint());
				}
			}
		}
		canvas.restore();
	}

	@Override
	protected void drawLegend(Canvas canvas) {
		List<String> keys = new ArrayList<String>();
		List<Integer> colors = new ArrayList<Integer>();
		for (SplineData d : dataSource) {
			keys.add(d.getKey());
			colors.add(d.getLinePaint().getColor());
		}
		drawLegendItems(canvas, keys, colors);
	}
}
