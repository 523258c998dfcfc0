package com.teltetec.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages side by side, each as wide and high as the layout, one shown at a time. A horizontal drag
 * moves between them; on release the layout settles on the nearest page (or the next one in the
 * direction of a fast fling) and tells the listener which page it is on. The listener can refuse a
 * drag that starts at a screen point (e.g. on a view that scrolls itself).
 */
public class PageLayout extends ViewGroup {

	public interface OnScrollToScreenListener {
		void doAction(int whichScreen);

		/** Whether a drag starting at the screen point (x, y) (MotionEvent raw coordinates) may page. */
		boolean IsScrollEnable(float x, float y);
	}

	private static final int SNAP_VELOCITY = 600;	// dip per second

	private final Scroller scroller;
	private final int touchSlop;
	private final float density;
	private VelocityTracker velocityTracker;
	private OnScrollToScreenListener listener;
	private int curScreen = 0;
	private float downX, downY, lastX;
	private boolean scrollEnable = true;
	private boolean dragging = false;

	public PageLayout(Context context) {
		this(context, null);
	}

	public PageLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PageLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		density = context.getResources().getDisplayMetrics().density;
	}

	public void setOnScrollToScreen(OnScrollToScreenListener l) {
		listener = l;
	}

	public int getCurScreen() {
		return curScreen;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = getMeasuredWidth(), h = getMeasuredHeight();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
		if (changed && scroller.isFinished()) {
			scrollTo(curScreen * getWidth(), 0);
		}
	}

	/** Moves to page whichScreen (kept within the pages) and tells the listener. */
	private void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int dx = whichScreen * getWidth() - getScrollX();
		if (dx != 0) {
			scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx) * 2, 500));
			invalidate();
		}
		curScreen = whichScreen;
		if (listener != null) {
			listener.doAction(curScreen);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			dragging = false;
			scrollEnable = listener == null || listener.IsScrollEnable(ev.getRawX(), ev.getRawY());
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX), dy = Math.abs(ev.getY() - downY);
			if (scrollEnable && dx > touchSlop && dx > dy) {
				dragging = true;
				lastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			downX = lastX = ev.getX();
			downY = ev.getY();
			scrollEnable = listener == null || listener.IsScrollEnable(ev.getRawX(), ev.getRawY());
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!scrollEnable) {
				break;
			}
			int delta = (int) (lastX - ev.getX());
			lastX = ev.getX();
			int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
			scrollTo(Math.max(0, Math.min(getScrollX() + delta, maxX)), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (scrollEnable && getWidth() > 0) {
				velocityTracker.computeCurrentVelocity(1000);
				float vx = velocityTracker.getXVelocity();
				if (vx > SNAP_VELOCITY * density && curScreen > 0) {
					snapToScreen(curScreen - 1);
				} else if (vx < -SNAP_VELOCITY * density && curScreen < getChildCount() - 1) {
					snapToScreen(curScreen + 1);
				} else {
					snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
				}
			}
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			break;
		}
		return true;
	}
}
