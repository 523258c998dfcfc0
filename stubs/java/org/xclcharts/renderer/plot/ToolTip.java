/*
 * Stand-in for XCL-Charts' tool tip (the chart library is not served): lines of text drawn once at
 * a point, at the next render.
 */
package org.xclcharts.renderer.plot;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class ToolTip {
	private float x, y;
	private Paint.Align align = Paint.Align.LEFT;
	private final List<String> texts = new ArrayList<String>();
	private final List<Paint> paints = new ArrayList<Paint>();

	public void setCurrentXY(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void addToolTip(String text, Paint paint) {
		texts.add(text);
		paints.add(paint);
	}

	public void setAlign(Paint.Align align) {
		this.align = align;
	}

	/** Draws the lines upwards from the point, the last line nearest to it, then forgets them. */
	public void render(Canvas canvas) {
		float baseline = y;
		for (int i = texts.size() - 1; i >= 0; i--) {
			Paint paint = paints.get(i);
			paint.setTextAlign(align);
			baseline -= 4;
			canvas.drawText(texts.get(i), x, baseline, paint);
			baseline -= paint.getTextSize();
		}
		texts.clear();
		paints.clear();
	}
}
