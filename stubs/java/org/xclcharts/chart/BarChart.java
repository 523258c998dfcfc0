/*
 * Stand-in for XCL-Charts' org.xclcharts.chart.BarChart (the chart library is not served): vertical
 * bars, one group per category; each series' value j is a bar from the axis min up to the value
 * (clamped to the data axis range), optional item labels above the bars, horizontal reference lines,
 * and the bar under a click found from the rectangles of the last render.
 */
package org.xclcharts.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.xclcharts.event.click.BarPosition;
import org.xclcharts.renderer.AxesChart;
import org.xclcharts.renderer.XEnum;
import org.xclcharts.renderer.bar.Bar;

import java.util.ArrayList;
import java.util.List;

public class BarChart extends AxesChart {
	private final Bar bar = new Bar();
	private List<BarData> dataSource = new ArrayList<BarData>();
	private List<CustomLineData> customLines = new ArrayList<CustomLineData>();
	private boolean equalAxisMinVisible = true;
	private final List<BarPosition> positions = new ArrayList<BarPosition>();

	public BarChart() {
		mBarCenterStyle = XEnum.BarCenterStyle.SPACE;
	}

	public Bar getBar() {
		return bar;
	}

	public void setDataSource(List<BarData> data) {
		dataSource = data == null ? new ArrayList<BarData>() : data;
	}

	public void setBarCenterStyle(XEnum.BarCenterStyle style) {
		mBarCenterStyle = style;
	}

	/** Bars whose value equals the axis min are not drawn. */
	public void hideBarEqualAxisMin() {
		equalAxisMinVisible = false;
	}

	public void showBarEqualAxisMin() {
		equalAxisMinVisible = true;
	}

	public void setCustomLines(List<CustomLineData> lines) {
		customLines = lines == null ? new ArrayList<CustomLineData>() : lines;
	}

	/** The bar drawn at (x, y) in the last render, or null; only while item clicks are listened to. */
	public BarPosition getPositionRecord(float x, float y) {
		if (!getListenItemClickStatus())
			return null;
		for (BarPosition p : positions) {
			if (p.getRectF().contains(x, y))
				return p;
		}
		return null;
	}

	@Override
	protected int getCategoryCount() {
		int n = super.getCategoryCount();
		if (n > 0)
			return n;
		for (BarData d : dataSource) {
			if (d.getDataSet() != null)
				n = Math.max(n, d.getDataSet().size());
		}
		return n;
	}

	@Override
	protected float getCategoryPosition(int index, int count) {
		float w = getPlotRight() - getPlotLeft();
		if (mXCoordFirstTickmarksBegin)
			return getPlotLeft() + w * (index + 1) / count;
		if (mBarCenterStyle == XEnum.BarCenterStyle.TICKMARKS)
			return getPlotLeft() + w * (index + 1) / (count + 1);
		return getPlotLeft() + w * (index + 0.5f) / count;
	}

	@Override
	protected void drawClipPlot(Canvas canvas) {
		positions.clear();
		int n = getCategoryCount();
		int k = dataSource.size();
		if (n > 0 && k > 0) {
			float slot = (getPlotRight() - getPlotLeft()) / (mBarCenterStyle == XEnum.BarCenterStyle.TICKMARKS ? n + 1 : n);
			float group = slot * bar.getBarTickSpacePercent();
			float barWidth = group / k;
			float inset = k > 1 ? barWidth * bar.getBarInnerMargin() / 2 : 0;
			double min = getDataAxis().getAxisMin(), max = getDataAxis().getAxisMax();
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.FILL);
			for (int s = 0; s < k; s++) {
				BarData data = dataSource.get(s);
				List<Double> values = data.getDataSet();
				if (values == null)
					continue;
				paint.setColor(data.getColor());
				for (int j = 0; j < values.size() && j < n; j++) {
					Double value = values.get(j);
					if (value == null || (!equalAxisMinVisible && value == min))
						continue;
					double v = Math.max(min, Math.min(max, value));
					float left = getCategoryPosition(j, n) - group / 2 + s * barWidth + inset;
					RectF rect = new RectF(left, getVPValPosition(v), left + barWidth - 2 * inset, getVPValPosition(min));
					canvas.drawRect(rect, paint);
					positions.add(new BarPosition(s, j, rect));
					if (bar.getItemLabelsVisible())
						canvas.drawText(getFormatterItemLabel(value), rect.centerX(), rect.top - 4, bar.getItemLabelPaint());
				}
			}
		}
		drawCustomLines(canvas);
	}

	private void drawCustomLines(Canvas canvas) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		for (CustomLineData line : customLines) {
			if (line.value == null)
				continue;
			float y = getVPValPosition(line.value);
			paint.setColor(line.color);
			paint.setStrokeWidth(line.lineStroke);
			canvas.drawLine(getPlotLeft(), y, getPlotRight(), y, paint);
			if (line.label != null) {
				paint.setTextAlign(Paint.Align.RIGHT);
				paint.setTextSize(getDataAxis().getTickLabelPaint().getTextSize());
				canvas.drawText(line.label, getPlotRight(), y - line.lineStroke - 2, paint);
			}
		}
	}

	@Override
	protected void drawLegend(Canvas canvas) {
		List<String> keys = new ArrayList<String>();
		List<Integer> colors = new ArrayList<Integer>();
		for (BarData d : dataSource) {
			keys.add(d.getKey());
			colors.add(d.getColor());
		}
		drawLegendItems(canvas, keys, colors);
	}
}
