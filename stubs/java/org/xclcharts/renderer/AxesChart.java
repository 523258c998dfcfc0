/*
 * Stand-in for XCL-Charts' axes chart base (org.xclcharts.renderer.AxesChart; the chart library is
 * not served). It keeps the chart range and padding (the plot area is the range less the padding),
 * the data axis (vertical, on the plot's left) and the category axis (horizontal, on the plot's
 * bottom), and renders: plot background, axes with tick marks and labels, the plot itself
 * (drawClipPlot, drawn by the chart type), the clicked focus, the tool tip, the title and the legend.
 */
package org.xclcharts.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.xclcharts.common.IFormatterDoubleCallBack;
import org.xclcharts.renderer.axis.CategoryAxis;
import org.xclcharts.renderer.axis.DataAxis;
import org.xclcharts.renderer.plot.PlotArea;
import org.xclcharts.renderer.plot.PlotLegend;
import org.xclcharts.renderer.plot.ToolTip;

import java.util.List;

public abstract class AxesChart {
	private static final float TICK_LENGTH = 6;

	/** Category ticks start one slot after the origin instead of at it or in the slot middle. */
	protected boolean mXCoordFirstTickmarksBegin = false;
	/** Where categories sit along the category axis (see XEnum.BarCenterStyle). */
	protected XEnum.BarCenterStyle mBarCenterStyle = XEnum.BarCenterStyle.SPACE;

	private float width, height;
	private float paddingLeft, paddingTop, paddingRight, paddingBottom;
	private final DataAxis dataAxis = new DataAxis();
	private final CategoryAxis categoryAxis = new CategoryAxis();
	private final PlotLegend plotLegend = new PlotLegend();
	private final PlotArea plotArea = new PlotArea();
	private final ToolTip toolTip = new ToolTip();
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private IFormatterDoubleCallBack itemLabelFormatter;
	private boolean axesClosed = true;
	private boolean panMode = true;
	private boolean highPrecision = true;
	private boolean listenItemClick = false;
	private boolean showClickedFocus = false;
	private RectF focusRect;
	private String title;

	public AxesChart() {
		backgroundPaint.setColor(0xFFFFFFFF);
		titlePaint.setColor(0xFF000000);
		titlePaint.setTextSize(22);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		focusPaint.setColor(0xFF00FFFF);
		focusPaint.setStyle(Paint.Style.STROKE);
	}

	public void setPadding(float left, float top, float right, float bottom) {
		paddingLeft = left;
		paddingTop = top;
		paddingRight = right;
		paddingBottom = bottom;
	}

	public void setChartRange(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public DataAxis getDataAxis() {
		return dataAxis;
	}

	public CategoryAxis getCategoryAxis() {
		return categoryAxis;
	}

	public PlotLegend getPlotLegend() {
		return plotLegend;
	}

	public PlotArea getPlotArea() {
		return plotArea;
	}

	public Paint getBackgroundPaint() {
		return backgroundPaint;
	}

	public void setCategories(List<String> categories) {
		categoryAxis.setDataBuilding(categories);
	}

	public void setItemLabelFormatter(IFormatterDoubleCallBack formatter) {
		itemLabelFormatter = formatter;
	}

	public void setAxesClosed(boolean closed) {
		axesClosed = closed;
	}

	public void disablePanMode() {
		panMode = false;
	}

	public void disableHighPrecision() {
		highPrecision = false;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void ActiveListenItemClick() {
		listenItemClick = true;
	}

	public boolean getListenItemClickStatus() {
		return listenItemClick;
	}

	public void showClikedFocus() {
		showClickedFocus = true;
	}

	public void showFocusRectF(RectF rect) {
		focusRect = rect;
	}

	public Paint getFocusPaint() {
		return focusPaint;
	}

	public ToolTip getToolTip() {
		return toolTip;
	}

	// --- plot geometry ---------------------------------------------------------------------

	protected float getPlotLeft() {
		return paddingLeft;
	}

	protected float getPlotTop() {
		return paddingTop;
	}

	protected float getPlotRight() {
		return width - paddingRight;
	}

	protected float getPlotBottom() {
		return height - paddingBottom;
	}

	/** The y of a data-axis value: axis min at the plot bottom, axis max at the plot top. */
	protected float getVPValPosition(double value) {
		double min = dataAxis.getAxisMin(), max = dataAxis.getAxisMax();
		if (max == min)
			return getPlotBottom();
		return (float) (getPlotBottom() - (value - min) / (max - min) * (getPlotBottom() - getPlotTop()));
	}

	/** The x of category i of n. */
	protected abstract float getCategoryPosition(int index, int count);

	/** The number of category positions on the axis. */
	protected int getCategoryCount() {
		return categoryAxis.getDataSet().size();
	}

	/** The text of an item label: the item formatter's text for the value, else the value. */
	protected String getFormatterItemLabel(double value) {
		return itemLabelFormatter == null ? Double.toString(value) : itemLabelFormatter.doubleFormatter(value);
	}

	// --- rendering -------------------------------------------------------------------------

	public void render(Canvas canvas) {
		if (width <= 0 || height <= 0 || getPlotRight() <= getPlotLeft() || getPlotBottom() <= getPlotTop())
			return;
		if (plotArea.isShowBackground())
			canvas.drawRect(getPlotLeft(), getPlotTop(), getPlotRight(), getPlotBottom(), plotArea.getBackgroundPaint());
		drawDataAxis(canvas);
		drawCategoryAxis(canvas);
		if (axesClosed) {
			canvas.drawLine(getPlotLeft(), getPlotTop(), getPlotRight(), getPlotTop(), dataAxis.getAxisPaint());
			canvas.drawLine(getPlotRight(), getPlotTop(), getPlotRight(), getPlotBottom(), dataAxis.getAxisPaint());
		}
		drawClipPlot(canvas);
		if (showClickedFocus && focusRect != null)
			canvas.drawRect(focusRect, focusPaint);
		toolTip.render(canvas);
		if (title != null && title.length() > 0)
			canvas.drawText(title, width / 2, Math.max(titlePaint.getTextSize(), paddingTop / 2), titlePaint);
		if (plotLegend.isShow())
			drawLegend(canvas);
	}

	/** Draws the chart's data inside the plot area. */
	protected abstract void drawClipPlot(Canvas canvas);

	/** Draws one legend entry per series (name and colour) along the top right. */
	protected abstract void drawLegend(Canvas canvas);

	protected void drawLegendItems(Canvas canvas, List<String> keys, List<Integer> colors) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(titlePaint.getTextSize() * 0.8f);
		float x = getPlotRight();
		float y = Math.max(paint.getTextSize(), getPlotTop() - 4);
		for (int i = keys.size() - 1; i >= 0; i--) {
			String key = keys.get(i) == null ? "" : keys.get(i);
			float w = paint.measureText(key);
			paint.setColor(0xFF000000);
			canvas.drawText(key, x - w, y, paint);
			x -= w + 4;
			paint.setColor(colors.get(i));
			float box = paint.getTextSize() * 0.8f;
			canvas.drawRect(x - box, y - box, x, y, paint);
			x -= box + 12;
		}
	}

	private void drawDataAxis(Canvas canvas) {
		if (!dataAxis.isShow())
			return;
		float x = getPlotLeft();
		canvas.drawLine(x, getPlotBottom(), x, getPlotTop(), dataAxis.getAxisPaint());
		Paint labelPaint = dataAxis.getTickLabelPaint();
		Paint.Align align = dataAxis.getHorizontalTickAlign();
		for (double v : dataAxis.getTickValues()) {
			float y = getVPValPosition(v);
			canvas.drawLine(x - TICK_LENGTH, y, x, y, dataAxis.getTickMarksPaint());
			if (!dataAxis.isShowAxisLabels())
				continue;
			String label = dataAxis.getFormatterLabel(v);
			if (label == null)
				continue;
			labelPaint.setTextAlign(align);
			float lx = align == Paint.Align.LEFT ? x + TICK_LENGTH
					: align == Paint.Align.CENTER ? x - TICK_LENGTH - labelPaint.measureText(label) / 2
					: x - TICK_LENGTH - 2;
			canvas.drawText(label, lx, y + labelPaint.getTextSize() / 3, labelPaint);
		}
	}

	private void drawCategoryAxis(Canvas canvas) {
		if (!categoryAxis.isShow())
			return;
		float y = getPlotBottom();
		canvas.drawLine(getPlotLeft(), y, getPlotRight(), y, categoryAxis.getAxisPaint());
		List<String> labels = categoryAxis.getDataSet();
		int n = getCategoryCount();
		Paint labelPaint = categoryAxis.getTickLabelPaint();
		for (int i = 0; i < n; i++) {
			float x = getCategoryPosition(i, n);
			canvas.drawLine(x, y, x, y + TICK_LENGTH, categoryAxis.getTickMarksPaint());
			if (categoryAxis.isShowAxisLabels() && i < labels.size() && labels.get(i) != null)
				canvas.drawText(labels.get(i), x, y + TICK_LENGTH + labelPaint.getTextSize(), labelPaint);
		}
	}
}
