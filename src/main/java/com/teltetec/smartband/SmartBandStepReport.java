/*
 * A step statistics page for a week, month or year. updateView resets both charts, then the method
 * for the page type adds one bar per time bucket to each chart and records where the first bucket
 * starts and how many days they cover. Those two values give the span for the total steps,
 * distance, time and calories. Clicking either check view shows its chart and hides the other.
 */
package com.teltetec.smartband;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.view.BarChartView;
import com.teltetec.view.SmartDevice;
import com.teltetec.view.StatPage;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Week, month or year page of the band's steps: a steps or a distance bar chart (one shown at a
 * time) and the totals of the whole period, from the BandStepping rows.
 */
public class SmartBandStepReport extends StatPage implements View.OnClickListener {
	private static final long DAY_MILLIS = 24 * 3600 * 1000L;

	/**
	 * Start of the first bucket and the number of days the buckets cover; both are reset to 0 on
	 * each update. For any other stat type they stay 0, so the totals are queried over the empty
	 * span [0, 0).
	 */
	private long beginTime;
	private long totalDays;

	private BarChartView chartSteps;
	private BarChartView chartDistance;
	private TextView totalSteps;
	private TextView totalDist;
	private TextView totalTime;
	private TextView totalCalorie;
	private CheckedTextView checkSteps;
	private CheckedTextView checkDistance;

	public SmartBandStepReport(SmartDevice dev, StatType type, View view) {
		super(type, view);

		chartSteps = (BarChartView)view.findViewById(R.id.chart1);
		chartDistance = (BarChartView)view.findViewById(R.id.chart2);
		totalSteps = (TextView)view.findViewById(R.id.totalSteps);
		totalDist = (TextView)view.findViewById(R.id.totalDist);
		totalTime = (TextView)view.findViewById(R.id.totalTime);
		totalCalorie = (TextView)view.findViewById(R.id.totalCalorie);
		checkSteps = (CheckedTextView)view.findViewById(R.id.check_steps);
		checkDistance = (CheckedTextView)view.findViewById(R.id.check_distance);
		checkSteps.setOnClickListener(this);
		checkDistance.setOnClickListener(this);
		checkSteps.setChecked(true);

		// Version 0 devices report no times.
		if (dev.devInfo.getVersion() == 0) {
			view.findViewById(R.id.totalTime_line).setVisibility(View.GONE);
			view.findViewById(R.id.totalTime_box).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.check_steps:
				checkSteps.setChecked(true);
				chartSteps.setVisibility(View.VISIBLE);
				checkDistance.setChecked(false);
				chartDistance.setVisibility(View.GONE);
				break;
			case R.id.check_distance:
				checkSteps.setChecked(false);
				chartSteps.setVisibility(View.GONE);
				checkDistance.setChecked(true);
				chartDistance.setVisibility(View.VISIBLE);
				break;
		}
	}

	@Override
	public void updateView() {
		super.updateView();

		chartSteps.clearChartData();
		// The axis limits are reset on every update before the new bars are added.
		chartSteps.getBarChart().getDataAxis().setAxisMax(100);
		chartSteps.getBarChart().getDataAxis().setAxisSteps(20);
		chartDistance.clearChartData();
		chartDistance.getBarChart().getDataAxis().setAxisMax(2);
		chartDistance.getBarChart().getDataAxis().setAxisSteps(1);

		beginTime = 0;
		totalDays = 0;
		switch (statType) {
			case StatWeek:	updateWeek();	break;
			case StatMonth:	updateMonth();	break;
			case StatYear:	updateYear();	break;
			default:	break;
		}

		// The totals span ends totalDays whole days after beginTime; for a week that is Sunday
		// plus 7 days.
		long t1 = beginTime;
		long t2 = beginTime + totalDays * DAY_MILLIS;
		long steps = SmartBandDatabase.getStepsTotal(AVP.userInfo.UserID, t1, t2);
		double distance = SmartBandDatabase.getStepDistance(AVP.userInfo.UserID, t1, t2);
		long time = SmartBandDatabase.getStepTimeTotal(AVP.userInfo.UserID, t1, t2);
		double calorie = SmartBandDatabase.getStepCalorie(AVP.userInfo.UserID, t1, t2);

		totalSteps.setText(String.valueOf(steps));
		totalDist.setText(new DecimalFormat("#0.0").format(distance));
		// The time total is formatted as hours and minutes of seconds; for example, 5400 gives
		// 1:30.
		totalTime.setText(String.format("%d:%02d", time / 3600, (time % 3600) / 60));
		totalCalorie.setText(new DecimalFormat("#0.0").format(calorie));
	}

	/** Adds one bar to each chart for [begin, begin + days). */
	private void addBucket(long begin, long days) {
		long end = begin + days * DAY_MILLIS;
		chartSteps.addChartData(SmartBandDatabase.getStepsTotal(AVP.userInfo.UserID, begin, end));
		chartDistance.addChartData(SmartBandDatabase.getStepDistance(AVP.userInfo.UserID, begin, end));
		// A beginTime of 0 means no bucket yet, so only the first bucket's start is kept.
		if (beginTime == 0) beginTime = begin;
	}

	private Calendar periodStart() {
		Calendar c = Calendar.getInstance();
		// The week starts on Sunday, so setting DAY_OF_WEEK moves inside the Sunday-to-Saturday
		// week that holds the date. The time is copied from calendar so that the shared calendar
		// is not moved.
		c.setFirstDayOfWeek(Calendar.SUNDAY);
		c.setTimeInMillis(calendar.getTimeInMillis());
		return c;
	}

	/** One bar per day, Sunday to Saturday. */
	private void updateWeek() {
		Calendar c = periodStart();
		// SUNDAY through SATURDAY is seven values, so the loop adds seven one-day bars.
		for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; ++day) {
			c.set(Calendar.DAY_OF_WEEK, day);
			addBucket(c.getTimeInMillis(), 1);
			totalDays += 1;
		}
		chartSteps.renderWeek();
		chartDistance.renderWeek();
	}

	/** One bar per 7 days from the 1st; the last one ends with the month. */
	private void updateMonth() {
		Calendar c = periodStart();
		int daysOfMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Buckets start on days 1, 8, 15, 22 and 29. A 31-day month gives buckets of 7, 7, 7, 7
		// and 3 days; a 28-day February gives four buckets of 7 days.
		for (int i = 1; i <= daysOfMonth; i += 7) {
			c.set(Calendar.DAY_OF_MONTH, i);
			addBucket(c.getTimeInMillis(), Math.min(7, daysOfMonth - i + 1));
		}
		// Set directly to the month length, because the buckets cover every day of the month.
		totalDays = daysOfMonth;
		chartSteps.renderMonth();
		chartDistance.renderMonth();
	}

	/** One bar per month. */
	private void updateYear() {
		Calendar c = periodStart();
		for (int month = Calendar.JANUARY; month <= Calendar.DECEMBER; ++month) {
			// Day 1 is set before the month so that a day such as the 31st cannot roll a short
			// month over into the next one. getActualMaximum then gives that month's length, and
			// the days add up to 365 or 366.
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.MONTH, month);
			long days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
			addBucket(c.getTimeInMillis(), days);
			totalDays += days;
		}
		chartSteps.renderYear();
		chartDistance.renderYear();
	}
}
