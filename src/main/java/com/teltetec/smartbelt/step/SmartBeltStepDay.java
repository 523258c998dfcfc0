/*
 * Shows one day of step statistics. The constructor looks up the chart and text views inside the
 * content view, and hides the chart plus the time and rate rows for device type 0. loadData clears
 * the chart, queries statistics for the session's time range, and writes the totals and walk/run
 * figures into the text views. It then feeds each segment into the chart and re-runs initChart so
 * the axis follows the new maximum. stepBackward and stepForward move the given Calendar to the
 * date that HeartRateQueries finds, or show a no-data toast.
 */
package com.teltetec.smartbelt.step;

import android.view.View;
import android.widget.TextView;

import com.teltetec.app.AppState;
import com.teltetec.aswear.R;
import com.teltetec.aswear.WearState;
import com.teltetec.util.ToastUtil;
import com.teltetec.smartbelt.SmartBeltChartBase;
import com.teltetec.smartbelt.SmartBeltSession;
import com.teltetec.smartbelt.data.HeartRateQueries;
import com.teltetec.smartbelt.data.model.StepSegment;
import com.teltetec.smartbelt.data.model.StepStatistics;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public class SmartBeltStepDay extends SmartBeltChartBase {

	private SmartBeltStepDay$Chart chart;
	
	private TextView totalSteps;
	private TextView totalDist;
	private TextView totalTime;
	private TextView totalCalorie;
	
	private TextView walkSteps;
	private TextView walkDist;
	private TextView walkTime;
	private TextView walkCalorie;
	
	
	private TextView runSteps;
	private TextView runDist;
	private TextView runTime;
	private TextView runCalorie;
	
	private TextView aveRate;
	
	private SmartBeltSession session;
	
	public SmartBeltStepDay(SmartBeltSession session, WearState wearState, View content){
		
		this.session = session;
		
		chart = (SmartBeltStepDay$Chart) content.findViewById(R.id.chart1);
		
		totalSteps = (TextView) content.findViewById(R.id.totalSteps);
		totalDist = (TextView) content.findViewById(R.id.totalDist);
		totalTime = (TextView) content.findViewById(R.id.totalTime);
		totalCalorie = (TextView) content.findViewById(R.id.totalCalorie);
		
		walkSteps = (TextView) content.findViewById(R.id.walkSteps);
		walkDist = (TextView) content.findViewById(R.id.walkDist);
		walkTime = (TextView) content.findViewById(R.id.walkTime);
		walkCalorie = (TextView) content.findViewById(R.id.walkCalorie);
		
		runSteps = (TextView) content.findViewById(R.id.runSteps);
		runDist = (TextView) content.findViewById(R.id.runDist);
		runTime = (TextView) content.findViewById(R.id.runTime);
		runCalorie = (TextView) content.findViewById(R.id.runCalorie);
		
		aveRate = (TextView) content.findViewById(R.id.aveRate);
		
		// For device type 0, each hidden time or rate field is removed together with its matching
		// _line and _box views.
		if(wearState.device.getType() == 0){
			//类型为0时，不显示图表、平均速率和各项时长
			chart.setVisibility(View.GONE);
			
			content.findViewById(R.id.aveRate_line).setVisibility(View.GONE);
			content.findViewById(R.id.aveRate_box).setVisibility(View.GONE);
			
			content.findViewById(R.id.totalTime_line).setVisibility(View.GONE);
			content.findViewById(R.id.totalTime_box).setVisibility(View.GONE);
			
			content.findViewById(R.id.walkTime_line).setVisibility(View.GONE);
			content.findViewById(R.id.walkTime_box).setVisibility(View.GONE);
			
			content.findViewById(R.id.runTime_line).setVisibility(View.GONE);
			content.findViewById(R.id.runTime_box).setVisibility(View.GONE);
		}
	}
	
	/**
	 * 显示统计信息
	 * @param results
	 */
	private void showStatistics(StepStatistics results){
		
		// Total steps are the sum of the walk and run counts, while the total distance comes from
		// its own field.
		this.totalSteps.setText(String.valueOf(results.walkSteps + results.runSteps));
		this.totalDist.setText(new DecimalFormat("#0.0").format(results.totalDistance));
		// The time is split as if it were seconds: hours are value / 3600 and minutes are the
		// remainder / 60, so 5400 gives "1:30".
		this.totalTime.setText(String.format("%d:%d", results.totalTime / (60 * 60), results.totalTime % (60 * 60) / 60));
		this.totalCalorie.setText(new DecimalFormat("#0.0").format(results.walkCalorie + results.runCalorie));
		
		this.walkSteps.setText(String.valueOf(results.walkSteps));
		this.walkDist.setText(new DecimalFormat("#0.0").format(results.walkDistance));
		this.walkTime.setText(String.format("%d:%d", results.walkTime / (60 * 60), results.walkTime % (60 * 60) / 60));
		this.walkCalorie.setText(new DecimalFormat("#0.0").format(results.walkCalorie));
		
		this.runSteps.setText(String.valueOf(results.runSteps));
		this.runDist.setText(new DecimalFormat("#0.0").format(results.runDistance));
		this.runTime.setText(String.format("%d:%d", results.runTime / (60 * 60), results.runTime % (60 * 60) / 60));
		this.runCalorie.setText(new DecimalFormat("#0.0").format(results.runCalorie));
		
		// The guard avoids dividing by zero. Otherwise runTime / runDistance / 60 is the time per
		// unit of distance divided by 60; for example, 1800 over 5.0 gives "6.0".
		if(results.runDistance > 0){
			this.aveRate.setText(new DecimalFormat("#0.0").format(results.runTime/results.runDistance/60D));
		}
		else{
			this.aveRate.setText("0.0");
		}
		
		for (StepSegment stepSegment : results.segments) {
			// The quarter is cast to int before setValue, which drops any value outside 1..96.
			int quarterHour = (int) stepSegment.quarter;
			double steps = stepSegment.value;
			
			chart.setValue(quarterHour, steps);
		}
	}
	
	@Override
	public Calendar stepBackward(Calendar today){
		// The passed Calendar itself is changed and returned. When no earlier date exists, it
		// stays as it was.
		Date previousDay = HeartRateQueries.findPreviousDate(AppState.instance.database, today.getTime());
		if(previousDay == null){
			ToastUtil.show(R.string.no_data);
		}
		else{
			today.setTime(previousDay);
		}
		
		return today;
	}

	@Override
	public void loadData() {
		// Clearing first makes any slot without a segment show 0 and resets the maximum before new
		// values arrive.
		chart.clearData();
		
		// Index 0 is used as the range start and index 1 as the range end in the query below.
		long[] start_end = this.session.getTimeRange();
		
		StepStatistics results = HeartRateQueries.queryStepStatistics(AppState.instance.database, start_end[0], start_end[1]);
		
		showStatistics(results);
		
		// This must come after showStatistics so the axis settings read the maxValue set by this
		// day's segments. invalidate then requests a redraw.
		chart.initChart();
		chart.invalidate();
	}

	@Override
	public Calendar stepForward(Calendar today) {
		Date nextDay = HeartRateQueries.findNextDate(AppState.instance.database, today.getTime());
		if(nextDay == null){
			ToastUtil.show(R.string.no_data);
			
			// Unlike stepBackward, which leaves the date alone, a missing next date moves the
			// Calendar to the current time.
			today.setTimeInMillis(System.currentTimeMillis());
		}
		else{
			today.setTime(nextDay);
		}
		
		return today;
	}
}
