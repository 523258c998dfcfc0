/*
 * Passes each scroll position change of the horizontal scroll view on to one optional listener,
 * after the framework has handled it.
 */
package com.teltetec.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports every scroll position change to its listener.
 */
public class MyHorScrollView extends HorizontalScrollView {

	public interface OnScrollListener {
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}

	private OnScrollListener onScrollListener;

	public MyHorScrollView(Context context) {
		super(context);
	}

	public MyHorScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyHorScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollListener(OnScrollListener listener) {
		onScrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// With no listener set, the scroll is handled as usual and nothing is reported; setting
		// another listener replaces the old one.
		if (onScrollListener != null) {
			onScrollListener.onScrollChanged(l, t, oldl, oldt);
		}
	}
}
