/*
 * Shows a week, month or year summary of stored step data. It has two bar charts, steps and
 * distance, with check boxes choosing which one is visible, and totals for steps, distance, time
 * and calories. updateView resets both charts and runs updateWeek, updateMonth or updateYear,
 * which add one bar per day, 7-day block or month and record the period's start and length in
 * beginTime and totalDays. It then queries the database again for the totals over that whole
 * period. Which update runs depends on the StatType given to the constructor.
 */
package com.teltetec.smartbelt;

import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.view.BarChartView;
import com.teltetec.view.SmartDevice;
import com.teltetec.view.StatPage;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SmartBeltStepReport extends StatPage 
implements  OnClickListener {
	/**
	 * Length of the period in days and its start in ms; updateView resets them, the period method
	 * fills them, and they set the window for the totals.
	 */
	private long totalDays;
	private long beginTime;

	private BarChartView chartSteps;
	private BarChartView chartDistance;
	private TextView totalDist;
	private TextView totalTime;
	private TextView totalCalorie;
	private TextView totalSteps;
	private CheckedTextView check_steps;
	private CheckedTextView check_distance;

	public SmartBeltStepReport(SmartDevice dev, StatType type, View mView) {
		super(type, mView);

		chartSteps = (BarChartView)mView.findViewById(R.id.chart1);
		chartDistance = (BarChartView) mView.findViewById(R.id.chart2);
		totalDist = (TextView)mView.findViewById(R.id.totalDist);
		totalSteps = (TextView)mView.findViewById(R.id.totalSteps);
		totalTime = (TextView)mView.findViewById(R.id.totalTime);
		totalCalorie = (TextView)mView.findViewById(R.id.totalCalorie);
		check_steps = (CheckedTextView) mView.findViewById(R.id.check_steps);
		check_distance = (CheckedTextView) mView.findViewById(R.id.check_distance);
		check_steps.setOnClickListener(this);
		check_distance.setOnClickListener(this);

		// The steps chart is selected first; the distance chart's starting visibility comes from
		// the layout.
		check_steps.setChecked(true);

		// Version 0 devices hide the total time row.
		if (dev.devInfo.getVersion() == 0) {
			mView.findViewById(R.id.totalTime_line).setVisibility(View.GONE);
			mView.findViewById(R.id.totalTime_box).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// The two check boxes work as a pair: choosing one checks it and shows its chart, and
		// unchecks and hides the other.
		switch (v.getId()) {
			case R.id.check_steps:
				check_steps.setChecked(true);
				chartSteps.setVisibility(View.VISIBLE);
				check_distance.setChecked(false);
				chartDistance.setVisibility(View.GONE);
				break;
			case R.id.check_distance:
				check_steps.setChecked(false);
				chartSteps.setVisibility(View.GONE);
				check_distance.setChecked(true);
				chartDistance.setVisibility(View.VISIBLE);
				break;
		}
	}

	@Override
	public void updateView() {			
		super.updateView();

		chartSteps.clearChartData();
		// Each update starts from fixed axis settings: steps up to 100 in steps of 20, distance up
		// to 2 in steps of 1.
		chartSteps.getBarChart().getDataAxis().setAxisMax(100);
		chartSteps.getBarChart().getDataAxis().setAxisSteps(20);		

		chartDistance.clearChartData();
		chartDistance.getBarChart().getDataAxis().setAxisMax(2);
		chartDistance.getBarChart().getDataAxis().setAxisSteps(1);

		totalDays = 0; beginTime = 0;
		// Only week, month and year are handled; any other type leaves totalDays at 0, so the
		// totals cover an empty window.
		switch (statType) {
			case StatWeek:	updateWeek();	break;
			case StatMonth:	updateMonth();	break;
			case StatYear:	updateYear();	break;
		}
		
		long t1 = beginTime;
        // End of the window, exclusive: a 31-day month ends 2,678,400,000 ms after beginTime, and
        // the long totalDays keeps that product out of int range.
        long t2 = beginTime + totalDays * 24 * 3600 * 1000;

        long TotalSteps = SmartBeltDatabase.getStepsTotal(AVP.userInfo.UserID, t1, t2);
        double TotalDistance = SmartBeltDatabase.getStepDistance(AVP.userInfo.UserID, t1, t2);
        long TotalTime = SmartBeltDatabase.getStepTimeTotal(AVP.userInfo.UserID, t1, t2);
        double TotalCalorie = SmartBeltDatabase.getStepCalorie(AVP.userInfo.UserID, t1, t2);

        totalSteps.setText(String.valueOf(TotalSteps));
        totalDist.setText(new DecimalFormat("#0.0").format(TotalDistance));
        totalTime.setText(String.format("%d:%02d", TotalTime / 3600, (TotalTime % 3600)/ 60));
        totalCalorie.setText(new DecimalFormat("#0.0").format(TotalCalorie));
	}

	private void updateWeek() {
		int days[] = new int[]{1,2,3,4,5,6,7};

		Calendar c = Calendar.getInstance();
		// With Sunday as the first day, DAY_OF_WEEK 1..7 (SUNDAY..SATURDAY) walks the
		// Sunday-to-Saturday week holding the page's date.
		c.setFirstDayOfWeek(Calendar.SUNDAY);
		c.setTimeInMillis(calendar.getTimeInMillis());

		// Each day gets one steps bar and one distance bar over a 24-hour window; the first day
		// sets beginTime, and totalDays ends at 7.
		for(int day : days) {
			c.set(Calendar.DAY_OF_WEEK, day);
			long steps = SmartBeltDatabase.getStepsTotal(AVP.userInfo.UserID, c.getTimeInMillis(), 
					c.getTimeInMillis() + 24 * 60 * 60 * 1000);
			chartSteps.addChartData(steps);
			
			double distance = SmartBeltDatabase.getStepDistance(AVP.userInfo.UserID, c.getTimeInMillis(), 
					c.getTimeInMillis() + 24 * 60 * 60 * 1000);
			chartDistance.addChartData(distance);

			if (beginTime == 0) beginTime = c.getTimeInMillis(); 
			totalDays += 1;
		}

		chartSteps.renderWeek();
		chartDistance.renderWeek();
	}

	private void updateMonth() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(calendar.getTimeInMillis());

		int dateOfMonth = c.getActualMaximum(Calendar.DATE);                                    
		// Bars cover 7-day blocks starting on days 1, 8, 15, 22 and 29, and the last block is cut
		// at month end. A 31-day month gets a 3-day block, 29 to 31; a 28-day month has only four
		// bars.
		for(int i = 1; i <= dateOfMonth; i += 7) { //搜索一个月天一周一分析
			c.set(Calendar.DAY_OF_MONTH, i);

			int days = 7;
			if(i + days > dateOfMonth) days = dateOfMonth - i + 1;

			long TotalSteps = SmartBeltDatabase.getStepsTotal(AVP.userInfo.UserID, c.getTimeInMillis(), 
					c.getTimeInMillis() + days * 24 * 3600 * 1000);
			chartSteps.addChartData(TotalSteps);
			
			double distance = SmartBeltDatabase.getStepDistance(AVP.userInfo.UserID, c.getTimeInMillis(), c.getTimeInMillis() + days*24 * 3600 * 1000);
			chartDistance.addChartData(distance);
			
			if (beginTime == 0) beginTime = c.getTimeInMillis(); 
		}
		// The totals span the whole month, starting at day 1.
		totalDays = dateOfMonth;
		
		chartSteps.renderMonth();
		chartDistance.renderMonth();
	}

	private void updateYear() {
		int months[] = new int[]{0,1,2,3,4,5,6,7,8,9,10,11};
		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(calendar.getTimeInMillis());

		for(int month : months) {
			// DATE is set to 1 before any field is read, so a page date like the 31st cannot roll
			// a shorter month into the next one.
			c.set(Calendar.MONTH, month);
			c.set(Calendar.DATE, 1);
			long dateOfMonth = c.getActualMaximum(Calendar.DATE);
			
			long steps = SmartBeltDatabase.getStepsTotal(AVP.userInfo.UserID, c.getTimeInMillis(), 
					c.getTimeInMillis() + dateOfMonth * 24 * 3600 * 1000);
			chartSteps.addChartData(steps);
			
			double distance = SmartBeltDatabase.getStepDistance(AVP.userInfo.UserID, c.getTimeInMillis(), c.getTimeInMillis() + dateOfMonth*24 * 3600 * 1000);
			chartDistance.addChartData(distance);
			Log.i("-------------", (new SimpleDateFormat("yyyy/MM/dd")).format(c.getTimeInMillis()));
			
			if (beginTime == 0) beginTime = c.getTimeInMillis();

			// totalDays ends at 365 or 366, so the totals span the whole year from the first
			// month's start.
			totalDays += dateOfMonth;
		}

		chartSteps.renderYear();
		chartDistance.renderYear();
	}
}
