/*
 * Holds all drawing settings in fields, reads them once in the constructor from styled attributes
 * with density-scaled defaults, and repaints in onDraw from those fields. The setters use
 * postInvalidate, so they can be called off the UI thread, and they are synchronized against each
 * other. Each draw pass reuses one Paint and one RectF: the background circle first, then the
 * progress arc over it, then the label.
 */
package com.teltetec.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.teltetec.aswear.R;

/**
 * A ring showing progress out of max: the ring in roundColor, the done part (clockwise from the top)
 * in roundProgressColor, and in the middle either the text attribute or, when valueDisplayable, the
 * percentage done.
 */
public class RoundProgressBar extends View {
	/**
	 * One Paint serves the ring, the arc and the text, so onDraw must set style, width and colour
	 * again before each element.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int roundColor;
	private int roundProgressColor;
	private float roundWidth;
	private int textColor;
	private float textSize;
	private int max;
	private int progress;
	private boolean valueDisplayable;
	private String text;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Converts the dp defaults to pixels: at density 2.0 the ring defaults to 12px and the
		// text to 32px.
		float density = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
		roundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.rgb(0xFF, 0xA5, 0x84));
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 6 * density);
		textColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.DKGRAY);
		textSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 16 * density);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		progress = a.getInteger(R.styleable.RoundProgressBar_progress, 0);
		valueDisplayable = a.getBoolean(R.styleable.RoundProgressBar_valueDisplayable, false);
		// Null when the attribute is absent, and then no label is drawn unless valueDisplayable is
		// set.
		text = a.getString(R.styleable.RoundProgressBar_text);
		// The TypedArray must be recycled once all attributes have been read.
		a.recycle();
	}

	public synchronized void setMax(int max) {
		this.max = max;
		postInvalidate();
	}

	/** Progress is kept within 0..max. */
	public synchronized void setProgress(int progress) {
		// Clamps against the current max: with max 100, a value of 150 becomes 100 and -5 becomes
		// 0.
		this.progress = Math.max(0, Math.min(progress, max));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// Subtracts half the stroke so the ring stays inside the view: a 100x80 view with
		// roundWidth 6 gives centre (50,40) and radius 37.
		float radius = Math.min(cx, cy) - roundWidth / 2;
		// A view too small for the stroke, or not yet laid out, draws nothing.
		if (radius <= 0) {
			return;
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundColor);
		canvas.drawCircle(cx, cy, radius, paint);

		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		paint.setColor(roundProgressColor);
		// Progress 25 of 100 gives a 90 degree sweep; a max of 0 gives no arc rather than a
		// division by zero.
		float sweep = max > 0 ? 360f * progress / max : 0;
		canvas.drawArc(oval, -90, sweep, false, paint);

		String label = text;
		if (valueDisplayable) {
			// The long multiply cannot overflow for large progress, and the division truncates, so
			// 2 of 3 shows 66%.
			label = (max > 0 ? (int) (100L * progress / max) : 0) + "%";
		}
		if (label != null) {
			paint.setStyle(Paint.Style.FILL);
			// Clears the ring's stroke width before filling the text.
			paint.setStrokeWidth(0);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			paint.setTextAlign(Paint.Align.CENTER);
			// drawText's y is the baseline, so moving it down a third of the text size roughly
			// centres the glyphs vertically.
			canvas.drawText(label, cx, cy + textSize / 3, paint);
		}
	}
}
