/*
 * Hosts the statistics screen: three tab labels above a ViewPager holding a day page and week and
 * month bar-chart pages. Tapping a label moves the pager. Selecting a page colours its label white
 * and the others dark grey, and on the day page it also scrolls the chart toward the current time.
 * updateUi refreshes all three pages together. Tab ids, textViews indices and pages indices must
 * stay aligned: 0 day, 1 week, 2 month.
 */
package com.teltetec.smartman;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltetec.aswear.R;
import com.teltetec.utils.UiUtils;
import com.teltetec.view.StatPage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SManStat extends SManBase implements View.OnClickListener {
	private final static String TAG = SManStat.class.getSimpleName();
	private TextView[] textViews;
	private ViewPager viewPager;
	private List<SManStatBase> pages;

	public SManStat(SManMain sManMain, Context ctx) {
		super(sManMain, ctx);
		initViews();
	}

	public void initViews() {
		barTitle.setText(R.string.statistics);
		View rootView = View.inflate(context, R.layout.smartman_stat, pageContent);

		textViews = new TextView[3];
		textViews[0] = (TextView) rootView.findViewById(R.id.report_day);
		textViews[1] = (TextView) rootView.findViewById(R.id.report_week);
		textViews[2] = (TextView) rootView.findViewById(R.id.report_month);

		// Page 0 is shown first, so only its label starts white.
		textViews[0].setTextColor(UiUtils.getColor(R.color.white));

		for (TextView textView : textViews) {
			textView.setOnClickListener(this);
		}

		viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);

		pages = new ArrayList<SManStatBase>();
		pages.add(new SManStatDay(context, StatPage.StatType.StatDay,
						View.inflate(context, R.layout.smartman_stat_day, null)));
		pages.add(new SManStatMulti(context, StatPage.StatType.StatWeek,
						View.inflate(context, R.layout.smartman_stat_week, null)));
		pages.add(new SManStatMulti(context, StatPage.StatType.StatMonth,
						View.inflate(context, R.layout.smartman_stat_month, null)));

		// pagerAdapter and pageChangeListener are field initializers, which have run by the time
		// the constructor body calls initViews, so both are non-null here.
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pageChangeListener);
	}

	@Override
	public void updateUi() {
		for (SManStatBase page : pages) {
			page.updateView();
		}
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			for (int j = 0; j < textViews.length; j++) {
				textViews[j].setTextColor(position == j ? UiUtils.getColor(R.color.white) :
								UiUtils.getColor(R.color.s_man_dark_gray));
			}

			// Only page 0 is an SManStatDay, so the cast is only valid for that index.
			if (position == 0) {
				((SManStatDay) pages.get(position)).scrollTo(new Date().getTime());
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	/**
	 * Pages live for the whole screen in pages and are only attached to and detached from the
	 * container, with each page's root view serving as its own key object.
	 */
	private PagerAdapter pagerAdapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View root = pages.get(position).getRootView();
			container.addView(root);
			return root;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.report_day:
				viewPager.setCurrentItem(0);
				break;
			case R.id.report_week:
				viewPager.setCurrentItem(1);
				break;
			case R.id.report_month:
				viewPager.setCurrentItem(2);
				break;
		}
	}
}
