package com.teltetec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker: the selected item is drawn large in the middle, its neighbours smaller and
 * fainter above and below. While enabled, dragging up or down moves the list and releasing keeps the
 * item nearest the middle selected.
 */
public class PickerView extends View {
	private static final float MAX_TEXT_DIP = 20;
	private static final float MIN_TEXT_DIP = 12;
	private static final int SHOWN_EACH_SIDE = 2;

	private List<String> data = new ArrayList<String>();
	private int selected = 0;
	private float offset = 0;		// drag offset of the list in pixels, positive downwards
	private float lastY;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	public PickerView(Context context) {
		this(context, null);
	}

	public PickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		density = context.getResources().getDisplayMetrics().density;
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setData(List<String> list) {
		data = list == null ? new ArrayList<String>() : list;
		selected = Math.min(selected, Math.max(0, data.size() - 1));
		offset = 0;
		invalidate();
	}

	/** Selects item index (kept within the list). */
	public void setSelected(int index) {
		selected = Math.max(0, Math.min(index, data.size() - 1));
		offset = 0;
		invalidate();
	}

	/** The selected item, or null when the list is empty. */
	public String getSelectedText() {
		return data.isEmpty() ? null : data.get(selected);
	}

	private float itemHeight() {
		float h = getHeight() > 0 ? getHeight() / (2f * SHOWN_EACH_SIDE + 1) : 0;
		return Math.max(h, MAX_TEXT_DIP * density * 1.4f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (data.isEmpty()) {
			return;
		}
		float itemH = itemHeight();
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		int color = isEnabled() ? Color.rgb(0x33, 0x33, 0x33) : Color.rgb(0x99, 0x99, 0x99);
		for (int i = -SHOWN_EACH_SIDE - 1; i <= SHOWN_EACH_SIDE + 1; i++) {
			int index = selected + i;
			if (index < 0 || index >= data.size()) {
				continue;
			}
			float y = cy + i * itemH + offset;
			// size and opacity fall off with the distance from the middle
			float f = Math.max(0, 1 - Math.abs(y - cy) / (itemH * (SHOWN_EACH_SIDE + 1)));
			paint.setTextSize((MIN_TEXT_DIP + (MAX_TEXT_DIP - MIN_TEXT_DIP) * f) * density);
			paint.setColor(color);
			paint.setAlpha((int) (60 + 195 * f));
			canvas.drawText(data.get(index), cx, y + paint.getTextSize() / 3, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || data.isEmpty()) {
			return false;
		}
		float itemH = itemHeight();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			offset += event.getY() - lastY;
			lastY = event.getY();
			// a whole item dragged past the middle selects its neighbour
			while (offset > itemH / 2 && selected > 0) {
				selected--;
				offset -= itemH;
			}
			while (offset < -itemH / 2 && selected < data.size() - 1) {
				selected++;
				offset += itemH;
			}
			offset = Math.max(-itemH / 2, Math.min(itemH / 2, offset));
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			offset = 0;
			invalidate();
			break;
		}
		return true;
	}
}
