/*
 * Drives the live monitoring page. Each sensor node from SManMain's Bluetooth callback is compared
 * with a running resting level to detect a period, and each finished period is saved to
 * SManDatabase before the page reloads. updateUi reads today's count, average and total duration
 * and today's periods from the database into the text views and the ErectAreaView chart. The chart
 * sits in a horizontal scroll view: it scrolls to the current time, pinch gestures resize it, and
 * tapping a period shows its start and length until the next scroll.
 */
package com.teltetec.smartman;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.utils.UiUtils;
import com.teltetec.utils.Util;
import com.teltetec.view.MyHorScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SManMonitor extends SManBase implements View.OnClickListener {
	private static final String TAG = SManMonitor.class.getSimpleName();

	private TextView tvCount;	//erection count
	private TextView tvAvgDur;	//avg duration
	private TextView tvTotalDur;//total duration
	private TextView tvTips;	//tips for activity duration
	private TextView tvDate;	//date
	private ErectAreaView chartView;			//area view to show chart
	private MyHorScrollView scrollView;	//scroll view for chart view
	/**
	 * Kept at midnight of the current day; every query uses the window from it to 86400000 ms
	 * later.
	 */
	private Calendar calendar;					//current date
	private int chartViewWidth = 0;

	private ScaleGestureDetector scaleGestureDetector;
	/**
	 * first and the three fields after it capture width, focus and scroll at the start of a pinch
	 * so that each step scales from that starting state; onScaleEnd re-arms first.
	 */
	private boolean first = true;
	private int firstWidth;
	private float firstCenter;
	private int firstScrollX;
	/**
	 * Makes the chart scroll to the current time only the first time its width is reported.
	 */
	private boolean firstGet = true;

	private double restLevel = 0;	// mean sensor reading outside the periods, since connecting
	private long restNodes = 0;
	private long erectStart = 0;	// start (ms) of the period under way, 0 when none

	public SManMonitor(SManMain sManMain, Context context) {
		super(sManMain, context);
		initCalendar();
		initViews();
	}

	private void initCalendar() {
		calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);	//set date to day start
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	private void initViews() {
		barTitle.setText(R.string.monitoring);
		barBtnRight.setText(R.string.statistics);
		barBtnRight.setVisibility(View.VISIBLE);
		barBtnRight.setOnClickListener(this);

		View view = View.inflate(context, R.layout.smartman_monitor, pageContent);
		tvCount = (TextView) view.findViewById(R.id.tv_erect_times);
		tvAvgDur = (TextView) view.findViewById(R.id.tv_avg_duration);
		tvTotalDur = (TextView) view.findViewById(R.id.tv_total_duration);
		tvDate = (TextView) view.findViewById(R.id.tv_date);
		tvTips = (TextView) view.findViewById(R.id.tv_tips);
		chartView = (ErectAreaView) view.findViewById(R.id.chart_view);
		scrollView = (MyHorScrollView) view.findViewById(R.id.scroll_view);

		scaleGestureDetector = new ScaleGestureDetector(context, gestureListener);
		scrollView.setOnTouchListener(scrollOnTouchListener);
		chartView.setOnAreaClickListener(areaClickListener);
		scrollView.setOnScrollListener(scrollListener);

		// set date
		tvDate.setText(new SimpleDateFormat("yyyy/MM/dd").format(new Date()));
		chartView.setGetWidthCallback(new ErectAreaView.GetWidthCallback() {
			@Override
			public void onGetWidth(int w) {
				// scroll to now
				chartViewWidth = w;
				if(firstGet) {
					firstGet = false;
					scrollTo(Util.getDateMillis(new Date()));
				}
			}
		});
	}

	@Override
	public void updateUi() {
		// Resets to today's midnight on each refresh, so the day window moves forward after the
		// date changes.
		initCalendar();
		tvDate.setText(new SimpleDateFormat("yyyy/MM/dd").format(new Date()));
		updateTextViews();
		updateChartView();
		scrollTo(Util.getDateMillis(new Date()));
	}

	private void updateTextViews() {
		//TODO update full cal data here
		float avgDuration = SManDatabase.getAvgDuration(AVP.userInfo.UserID,
				calendar.getTimeInMillis(), calendar.getTimeInMillis() + 86400000);
		// The average is shown with two decimals, and an exact zero is shown as "0".
		String avgDurStr = (avgDuration == 0) ? "0" : String.format("%.2f", avgDuration);

		long totalDurationSec = SManDatabase.getTotalDuration(AVP.userInfo.UserID,
				calendar.getTimeInMillis(), calendar.getTimeInMillis() + 86400000);
		// Seconds are converted to minutes, so 90 becomes "1.50".
		float totalDuration = totalDurationSec / 60f;
		String totalDurStr = (totalDuration == 0) ? "0" : String.format("%.2f", totalDuration);

		String countStr = String.valueOf(SManDatabase.getCount(AVP.userInfo.UserID,
				calendar.getTimeInMillis(), calendar.getTimeInMillis() + 86400000));
		tvCount.setText(countStr);
		tvAvgDur.setText(avgDurStr);
		tvTotalDur.setText(totalDurStr);
	}

	private void updateChartView() {
		List<ErectAreaView.Erect> erects = new ArrayList<>();
		//TODO update chart data
		List<SManDatabase.SmanMonitorData> datas = SManDatabase.getMonitorData(AVP.userInfo.UserID,
				calendar.getTimeInMillis(), calendar.getTimeInMillis() + 86400000);
		for (SManDatabase.SmanMonitorData data : datas) {
			erects.add(new ErectAreaView.Erect(data.StartTime, data.EndTime));
		}

		chartView.setData(erects);
		chartView.invalidate();
	}

	/**
	 * Rule: a period starts with the first node whose mean fibre-sensor reading is more than 50 %
	 * above the resting level (the mean of all readings outside the periods since connecting), and
	 * ends with the first node that falls back to it or below.
	 */
	public void processData(ManDataNode node) {
		// Adds up each sensor reading divided by ManDataNode.counter.
		double mean = 0;
		for (double v : node.getSensorData()) {
			mean += v / ManDataNode.counter;
		}
		// Nothing counts as above until at least one resting node exists. For example, with
		// restLevel 10, a mean of 16 (> 15) starts a period and a mean of 14 ends it.
		boolean above = restNodes > 0 && mean > restLevel * 1.5;
		if (above) {
			if (erectStart == 0) {
				erectStart = node.tv;
			}
			// Nodes inside a period never feed the resting level.
			return;
		}
		if (erectStart != 0) {
			saveData(erectStart, node.tv);
			erectStart = 0;
			updateUi();
		}
		// Running mean of resting readings; the node that ends a period is included. Example:
		// restLevel 10 with 4 nodes and mean 15 gives 5 nodes and restLevel 11.
		restLevel += (mean - restLevel) / ++restNodes;
	}

	private void saveData(long startTime, long endTime) {
		SManDatabase.SmanMonitorData data = new SManDatabase.SmanMonitorData();
		data.UserID = AVP.userInfo.UserID;
		data.DeviceID = sManMain.ble.DeviceID;
		data.VV = sManMain.ble.DeviceVV;
		data.StartTime = startTime;
		data.EndTime = endTime;
		// Integer division drops the remainder, so a 90500 ms period is stored as 90.
		data.HardTime = (data.EndTime - data.StartTime) / 1000;	// seconds
		data.Province = sManMain.province == null ? AVP.userInfo.Province : sManMain.province;
		data.City = sManMain.city == null ? AVP.userInfo.City : sManMain.city;
		// Age is the current year minus the birth year, with no month or day adjustment.
		data.Age = Calendar.getInstance().get(Calendar.YEAR) - AVP.userInfo.BirthYear;
		SManDatabase.put(data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_btn_right:
			sManMain.selectTab(SManMain.TAB_STATISTICS);
			break;
		default:
			break;
		}
	}

	private void scrollTo(long millisOfDay) {
		// Maps a time of day to a pixel on the chart, then scrolls so that point sits three
		// quarters across the screen. Example: width 4800 at noon (43200000) gives 2400; with a
		// 1080 px screen showPos is 810, so it scrolls to 1590. Points left of showPos cause no
		// scroll.
		int textPos = (int) (chartViewWidth * millisOfDay / 86400000);
		int showPos = (int) (UiUtils.getScreenWidth() * 0.75);
		if (textPos >= showPos) {
			scrollView.scrollTo(textPos - showPos, 0);
		}
	}

	//listeners
	private ErectAreaView.OnChartClickListener areaClickListener = new ErectAreaView.OnChartClickListener() {
		@Override
		public void onChartClick(ErectAreaView.Erect erect) {
			if (erect == null) {
				//hide time view
				tvTips.setVisibility(View.INVISIBLE);
			} else {
				//show time view
				String startStr = new SimpleDateFormat("HH:mm:ss").format(erect.startTime);
				long duration = (erect.endTime - erect.startTime) / 1000;
				// Minutes and seconds with prime marks: 125 s becomes 2′5″.
				String durationStr = String.format("%d\u2032%d\u2033", duration / 60, duration % 60);
				tvTips.setText("开始：" + startStr + "\n时长：" + durationStr);
				tvTips.setVisibility(View.VISIBLE);
			}
		}
	};

	private View.OnTouchListener scrollOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// Only two-finger events go to the scale detector; returning false lets the scroll
			// view still handle every touch.
			if (motionEvent.getPointerCount() == 2) {
				scaleGestureDetector.onTouchEvent(motionEvent);
			}
			return false;
		}
	};

	ScaleGestureDetector.SimpleOnScaleGestureListener gestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float factor = detector.getScaleFactor();

			ViewGroup.LayoutParams params = chartView.getLayoutParams();

			if (first && detector.isInProgress()) {
				first = false;
				firstWidth = params.width;
				firstCenter = detector.getFocusX();
				firstScrollX = scrollView.getScrollX();
			}

			// Shrinking stops below 1000 dp and growing stops above 30000 dp; otherwise the factor
			// is nudged 2 % further in the same direction.
			if (factor < 1) {	// scale down
				if (params.width < UiUtils.dip2px(1000)) {
					return false;
				} else {
					factor *= 0.98;
				}
			} else if (factor > 1) {	// scale up
				if (params.width > UiUtils.dip2px(30000)) {
					return false;
				} else {
					factor *= 1.02;
				}
			}

			params.width *= factor;
			chartView.setLayoutParams(params);
			// Keeps the content under the pinch focus in place. Example: firstScrollX 500 and
			// firstCenter 300 put content 800 under the fingers; growing from 2000 to 3000 moves
			// it to 1200, so the scroll goes to 900.
			int toScrollX = (int) ((firstScrollX + firstCenter) * params.width / firstWidth - firstCenter);

			if (toScrollX > 0) {
				scrollView.scrollTo(toScrollX, 0);
			}

			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			first = true;
		}
	};

	private MyHorScrollView.OnScrollListener scrollListener = new MyHorScrollView.OnScrollListener() {
		@Override
		public void onScrollChanged(int l, int t, int oldl, int oldt) {
			// Any scroll hides the period tip and clears the chart's tapped-area state.
			tvTips.setVisibility(View.INVISIBLE);
			chartView.restoreAreaState();
		}
	};
}
