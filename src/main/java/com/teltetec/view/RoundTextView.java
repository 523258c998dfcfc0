package com.teltetec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn inside a rounded outline: the ends are half circles (a circle when the view is
 * square), so its background and text are clipped to that shape.
 */
public class RoundTextView extends TextView {
	private final Path clip = new Path();

	public RoundTextView(Context context) {
		super(context);
	}

	public RoundTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void draw(Canvas canvas) {
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		clip.reset();
		clip.addRoundRect(0, 0, getWidth(), getHeight(), radius, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.draw(canvas);
		canvas.restore();
	}
}
