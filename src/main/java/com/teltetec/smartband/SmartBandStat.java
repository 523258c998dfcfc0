/*
 * Wraps a stat panel that slides in from below and highlights which report page (day, week, month
 * or year) its PageLayout shows. It registers itself as the layout's scroll listener, so doAction
 * runs on page changes and IsScrollEnable allows scrolling at every point. updateView does nothing
 * here and is called each time the panel is shown.
 */
package com.teltetec.smartband;

import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.teltetec.aswear.R;
import com.teltetec.view.PageLayout;

public class SmartBandStat implements PageLayout.OnScrollToScreenListener {
	protected PageLayout pageLayout;
	protected View mview;

	public SmartBandStat(View view) {
		mview = view;		
		pageLayout = (PageLayout)view.findViewById(R.id.stat_page_layout);
		pageLayout.setOnScrollToScreen(this);
	}

	public boolean IsVisiable() {
		return mview.getVisibility() == View.VISIBLE;
	}

	/**
	 * Example: a delta of 800 starts the view 800 px lower and moves it to its place over 300 ms.
	 * A delta of zero or less hides the view with GONE and no animation.
	 */
	public void show(int animatedYDelta) {
		if (animatedYDelta > 0) {
			TranslateAnimation ani = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.ABSOLUTE, animatedYDelta, Animation.ABSOLUTE, 0.0f);
			ani.setDuration(300);
			mview.startAnimation(ani);
			mview.setVisibility(View.VISIBLE);
			updateView();
		} else {
			mview.setVisibility(View.GONE);
		}
	}

	public void updateView() {
	}

	@Override
	public boolean IsScrollEnable(float x, float y) {
		return true;
	}

	@Override
	public void doAction(int whichScreen) {
		int[] reports = new int[] {
				R.id.report_day,
				R.id.report_week,
				R.id.report_month,
				R.id.report_year};
		// The array index matches the page index: 0 is day, 1 week, 2 month and 3 year. A
		// whichScreen outside 0..3 turns all four labels gray.
		for (int i = 0; i < reports.length; ++i) {
			TextView d = (TextView)mview.findViewById(reports[i]);
			if (whichScreen == i) {
				d.setTextColor(Color.WHITE);
			} else {
				d.setTextColor(Color.GRAY);
			}
		}
	}
}
