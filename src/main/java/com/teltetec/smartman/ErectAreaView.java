/*
 * Draws a one-day timeline. Each Erect's start and end times become a filled bar across the width,
 * hour labels sit along the bottom, and an axis line runs above them. onDraw rebuilds the bar
 * rectangles into rectFs on every pass. onTouch maps a tap back through that same list to the
 * Erect at the same index, so touches rely on a draw having happened with the current data. The
 * tapped bar is kept in checkedRect and painted in the checked color until restoreAreaState clears
 * it.
 */
package com.teltetec.smartman;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.teltetec.utils.UiUtils;
import com.teltetec.utils.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ErectAreaView extends View implements View.OnTouchListener {
	/**
	 * One highlighted span, with both times in epoch milliseconds; they are wrapped in Date
	 * objects when laid out.
	 */
	public static class Erect {
		public long startTime;
		public long endTime;

		public Erect(long startTime, long endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}
	}

	public interface OnChartClickListener {
		void onChartClick(Erect e);
	}

	public interface GetWidthCallback {
		void onGetWidth(int width);
	}

	private int colorNormalArea = 0xFF74C3E1;
	private int colorCheckedArea = 0xFFE55472;
	private int colorLabel = 0xFFD4D4D4;
	private int colorAxis = 0xFFD4D4D4;
	private Paint paint;
	private int width;
	private int height;
	private List<RectF> rectFs;
	/**
	 * Compared by coordinates through RectF.equals, so it still matches the freshly rebuilt
	 * rectangle after each redraw.
	 */
	private RectF checkedRect;
	private OnChartClickListener listener;
	private List<Erect> erects;
	private GetWidthCallback cb;

	public void setGetWidthCallback(GetWidthCallback cb) {
		this.cb = cb;
	}

	public void setOnAreaClickListener(OnChartClickListener listener) {
		this.listener = listener;
	}

	public ErectAreaView(Context context) {
		this(context, null);
	}

	public ErectAreaView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ErectAreaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		setOnTouchListener(this);
	}

	public void setAreaColor(int c) {
		this.colorNormalArea = c;
	}

	public void setLabelColor(int c) {
		this.colorLabel = c;
	}

	public void setAxisColor(int c) {
		this.colorAxis = c;
	}

	public void setCheckedAreaColor(int c) {
		this.colorCheckedArea = c;
	}

	/**
	 * The list is kept by reference and nothing is redrawn here; call invalidate after setting it.
	 */
	public void setData(List<Erect> erects) {
		this.erects = erects;
	}

	protected void onSizeChanged(int newW, int newH, int oldW, int oldH) {
		// Reads the measured size rather than the arguments; the callback fires on every size
		// change with the width in pixels.
		width = getWidth();
		height = getHeight();
		if (cb != null) {
			cb.onGetWidth(width);
		}
	}

	protected void onDraw(Canvas canvas) {
		paint.setStyle(Paint.Style.FILL);
		rectFs = getRectFs();
		for (RectF rectF : rectFs) {
			if (rectF.equals(checkedRect)) {
				paint.setColor(colorCheckedArea);
			} else {
				paint.setColor(colorNormalArea);
			}
			canvas.drawRect(rectF, paint);
		}
		paint.setTextSize(UiUtils.dip2px(12));
		paint.setColor(colorLabel);
		int level = getLevel();
		// There are 24 * level labels, one every 60 / level minutes. With level 2, i = 3 gives
		// "1:30", drawn at x = width * 3 / 48, which is 1/16 of the width. Each label starts at
		// its tick, 8 dp above the bottom.
		for (int i = 0; i < 24 * level; ++i) {
			canvas.drawText(String.format("%d:%02d", i / level, (i % level) * (60 / level)),
					width * i / (24f * level),
					height - UiUtils.dip2px(8), paint);
		}
		paint.setStrokeWidth(UiUtils.dip2px(1.5f));
		paint.setColor(colorAxis);
		// The axis sits 20 dp above the bottom, the same line the bars stop at.
		canvas.drawLine(0, height - UiUtils.dip2px(20),
				width, height - UiUtils.dip2px(20), paint);
	}

	private int getLevel() {
		// Level is the number of labels per hour, one per 1000 dp of width. Example: 2500 dp gives
		// 2, so a label every 30 minutes. A value that does not divide 60 is lowered until it does,
		// so 7 becomes 6 and 17 becomes 15. The result is kept within 1..30.
		int level = UiUtils.px2dip(width) / 1000;
		if (level == 0) level = 1;
		while (60 % level != 0) --level;
		if (level >= 30) level = 30;
		if (level < 1) level = 1;
		return level;
	}

	private List<RectF> getRectFs() {
		List<RectF> rects = new ArrayList<>();
		if (erects != null) {
			// Pixels per millisecond of a 24-hour day (86,400,000 ms), so a mapped time of
			// 43,200,000 lands at width / 2. Bars span from 5 dp below the top down to the axis
			// line.
			float unitWidth = width / (float) (24 * 60 * 60 * 1000);
			for (Erect erect : erects) {
				rects.add(new RectF(
						Util.getDateMillis(new Date(erect.startTime)) * unitWidth,
						UiUtils.dip2px(5),
						Util.getDateMillis(new Date(erect.endTime)) * unitWidth,
						height - UiUtils.dip2px(20)
				));
			}
		}
		return rects;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_UP acts; returning true for every action keeps the whole gesture with this
		// view.
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// Without a listener a tap neither selects nor redraws.
				if (listener != null) {
					checkedRect = getRectAt(event.getX(), event.getY());
					invalidate();
					Erect erect = null;
					if (checkedRect != null) {
						// indexOf also uses coordinate equality, so when two Erects map to the
						// same rectangle the first one is reported. A tap outside every bar clears
						// the selection and reports null.
						int index = rectFs.indexOf(checkedRect);
						if (index >= 0)
							erect = erects.get(index);
					}
					listener.onChartClick(erect);
				}
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Clears the highlight without notifying the listener.
	 */
	public void restoreAreaState() {
		checkedRect = null;
		invalidate();
	}

	private RectF getRectAt(float x, float y) {
		for (RectF r : rectFs) {
			if (r.contains(x, y)) {
				return r;
			}
		}
		return null;
	}
}
