package com.teltetec.smartband;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The mood day chart: each section's breath rate as a point on a 24-hour axis that spans the view
 * width, joined by a line, with the day's base rate as a horizontal line. Points above the base
 * are drawn in the warm colour, the others in the calm colour.
 */
public class GraphView extends View {
	public static class PointInfo {
		public long value;
		public long millisOfDay;

		public PointInfo(long value, long millisOfDay) {
			this.value = value;
			this.millisOfDay = millisOfDay;
		}
	}

	public interface MeasureCallback {
		void onMeasure(int width);
	}

	private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
	private int colorAxis = 0xFFD4D4D4;
	private int colorLabel = 0xFF9E9E9E;
	private int colorBase = 0xFF43B804;
	private int colorLine = 0xFF7FCCCC;
	private int colorHigh = 0xFFE55472;
	private int colorLow = 0xFF74C3E1;

	private Paint paint;
	private List<PointInfo> points = new ArrayList<>();
	private long baseValue;
	private MeasureCallback measureCallback;

	public GraphView(Context context) {
		this(context, null);
	}

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	public void setData(List<PointInfo> points, long baseValue) {
		// A copy, so the caller may clear and refill its list before the next draw.
		this.points = new ArrayList<>(points);
		this.baseValue = baseValue;
	}

	/**
	 * Calls back at once if the view has been laid out, else when its size is first known.
	 */
	public void getViewWidth(MeasureCallback cb) {
		if (getWidth() > 0) {
			cb.onMeasure(getWidth());
		} else {
			measureCallback = cb;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (measureCallback != null && w > 0) {
			MeasureCallback cb = measureCallback;
			measureCallback = null;
			cb.onMeasure(w);
		}
	}

	private float dip(float dp) {
		return dp * getResources().getDisplayMetrics().density;
	}

	/** Top of the value axis: twice the base, raised to the largest point, at least 10. */
	private long getMaxValue() {
		long max = Math.max(10, baseValue * 2);
		for (PointInfo p : points) {
			if (p.value > max) max = p.value;
		}
		return max;
	}

	private float getX(long millisOfDay) {
		return getWidth() * (float) millisOfDay / DAY_MILLIS;
	}

	private float getY(long value, long maxValue) {
		float top = dip(10);
		float bottom = getHeight() - dip(20);
		return bottom - (bottom - top) * value / maxValue;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		long maxValue = getMaxValue();

		// 时间轴: a label every hour
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(dip(1));
		paint.setColor(colorAxis);
		canvas.drawLine(0, height - dip(20), width, height - dip(20), paint);
		paint.setTextSize(dip(12));
		paint.setColor(colorLabel);
		for (int i = 0; i < 24; ++i) {
			canvas.drawText(String.format("%d:00", i), width * i / 24f, height - dip(6), paint);
		}

		// 基准频率
		if (baseValue > 0) {
			float yBase = getY(baseValue, maxValue);
			paint.setColor(colorBase);
			canvas.drawLine(0, yBase, width, yBase, paint);
		}

		// 呼吸频率
		float lastX = 0, lastY = 0;
		for (int i = 0; i < points.size(); ++i) {
			PointInfo p = points.get(i);
			float x = getX(p.millisOfDay);
			float y = getY(p.value, maxValue);
			if (i > 0) {
				paint.setColor(colorLine);
				canvas.drawLine(lastX, lastY, x, y, paint);
			}
			paint.setColor(p.value > baseValue ? colorHigh : colorLow);
			canvas.drawCircle(x, y, dip(3), paint);
			lastX = x;
			lastY = y;
		}
	}
}
