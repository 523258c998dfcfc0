/*
 * Day page of step statistics. It has text rows for total, walk and run steps, distance, time and
 * calories, plus a 96-bar chart of calories per section. updateView clears the chart and shows a
 * fresh Stepping record as a baseline. Each Stepping record that the database scan returns for the
 * calendar day then overwrites the texts and fills bars. Finally the chart is rebuilt so its axis
 * maximum follows the largest bar. Devices that report version 0 get no chart and no time rows.
 */
package com.teltetec.smartband;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.view.SmartDevice;
import com.teltetec.view.StatPage;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xclcharts.chart.BarChart;
import org.xclcharts.chart.BarData;
import org.xclcharts.common.DensityUtil;
import org.xclcharts.common.IFormatterDoubleCallBack;
import org.xclcharts.view.GraphicalView;

public class SmartBandStepDay extends StatPage {
	private Chart chart;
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

	public SmartBandStepDay(SmartDevice dev, View view) {	
		super(StatType.StatDay, view);	
		chart = (Chart)view.findViewById(R.id.chart1);
		totalSteps = (TextView)view.findViewById(R.id.totalSteps);
		totalDist = (TextView)view.findViewById(R.id.totalDist);
		totalTime = (TextView)view.findViewById(R.id.totalTime);
		totalCalorie = (TextView)view.findViewById(R.id.totalCalorie);
		walkSteps = (TextView)view.findViewById(R.id.walkSteps);
		walkDist = (TextView)view.findViewById(R.id.walkDist);
		walkTime = (TextView)view.findViewById(R.id.walkTime);
		walkCalorie = (TextView)view.findViewById(R.id.walkCalorie);
		runSteps = (TextView)view.findViewById(R.id.runSteps);
		runDist = (TextView)view.findViewById(R.id.runDist);
		runTime = (TextView)view.findViewById(R.id.runTime);
		runCalorie = (TextView)view.findViewById(R.id.runCalorie);

		// Version 0 hides the chart and every time row, together with its line and box views.
		if (dev.devInfo.getVersion() == 0) {
			chart.setVisibility(View.GONE);
			view.findViewById(R.id.totalTime_line).setVisibility(View.GONE);
			view.findViewById(R.id.totalTime_box).setVisibility(View.GONE);
			view.findViewById(R.id.walkTime_line).setVisibility(View.GONE);
			view.findViewById(R.id.walkTime_box).setVisibility(View.GONE);
			view.findViewById(R.id.runTime_line).setVisibility(View.GONE);
			view.findViewById(R.id.runTime_box).setVisibility(View.GONE);
		}
	}

	@Override
	public void updateView() {
		super.updateView();
		chart.clearChartData();
		// Showing an empty record first means a day without stored records does not keep the
		// previous day's numbers.
		updateView(new SmartBandDatabase.Stepping());
		SmartBandDatabase.scan(SmartBandDatabase.Stepping.NAME, AVP.userInfo.UserID,
				calendar.getTimeInMillis(),
				calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS,	new SmartBandDatabase.RecordCallback() {
			@Override
			public void onModelData(SmartBandDatabase.DataModel model) {
				SmartBandDatabase.Stepping stepping = (SmartBandDatabase.Stepping)model;
				updateView(stepping);
			}});

		// chartRender rebuilds the data axis from the nMaxY that addChartData has collected so
		// far.
		chart.chartRender();
		chart.invalidate();
	}

	private void updateView(SmartBandDatabase.Stepping stepping) {
		// Total steps and total calories are sums of the walk and run fields, but total distance
		// uses the record's own TotalDistance.
		totalSteps.setText(String.valueOf(stepping.WalkSteps + stepping.RunningSteps));
		totalDist.setText(new DecimalFormat("#0.0").format(stepping.TotalDistance));
		// Example: a TotalTime of 125 shows as 2′5″. The second part is not zero-padded.
		totalTime.setText(String.format("%d′%d″", stepping.TotalTime / 60,stepping.TotalTime % 60));
		totalCalorie.setText(new DecimalFormat("#0.0").format(stepping.WalkCalorie + stepping.RunningCalorie));

		walkSteps.setText(String.valueOf(stepping.WalkSteps));
		walkDist.setText(new DecimalFormat("#0.0").format(stepping.WalkDistance));
		walkTime.setText(String.format("%d′%d″", stepping.WalkTime / 60,stepping.WalkTime % 60));
		walkCalorie.setText(new DecimalFormat("#0.0").format(stepping.WalkCalorie));

		runSteps.setText(String.valueOf(stepping.RunningSteps));
		runDist.setText(new DecimalFormat("#0.0").format(stepping.RunningDistance));
		runTime.setText(String.format("%d′%d″", stepping.RunningTime / 60,stepping.RunningTime % 60));
		runCalorie.setText(new DecimalFormat("#0.0").format(stepping.RunningCalorie));

		for (SmartBandDatabase.StepSection section : stepping.Sections) {
			chart.addChartData((int)section.SectionNumber, section.Calorie);
		}
	}

	/**
	 * Bar chart with 96 fixed slots. The category labels treat each slot as 15 minutes, which
	 * covers 24 hours.
	 */
	public static class Chart extends GraphicalView {
		private BarChart chart = new BarChart();
		private List<Double> barPoints = new ArrayList<Double>();
		private double nMaxY = 0;

		public Chart(Context context, AttributeSet attr) {
			super(context, attr);
			// Prefilling with zeros creates indexes 0..95, so set() in addChartData works and the
			// chart always has 96 bars to match the 96 categories.
			for(int i=0; i<96; ++i) {
				barPoints.add(0.0);
			}
			chartRender();
		}

		/**
		 * Section numbers are 1-based: section 1 fills index 0 and section 96 fills index 95.
		 * Other numbers are ignored. A value replaces the slot rather than adding to it, and nMaxY
		 * rises to the largest value seen.
		 */
		public void addChartData(int section, double val) {
			if (section >= 1 && section <= 96) {
				while (val > nMaxY) nMaxY = val;
				barPoints.set(section - 1, val);
			}
		}

		/**
		 * This does not redraw. The caller must run chartRender and invalidate afterwards, as
		 * updateView does.
		 */
		public void clearChartData() {
			for(int i=0; i<96; ++i) {
				barPoints.set(i, 0.0);
			}
			nMaxY = 0;
		}
		
		@Override
		public void render(Canvas canvas) {
			// Drawing errors from the chart library are printed instead of being thrown out of the
			// view's draw.
			try{
				chart.render(canvas);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Gives the chart library the view's new pixel size to lay itself out in.
			chart.setChartRange(w, h);
		}

		private void chartRender(){
			try {
				chart.setPadding(DensityUtil.dip2px(getContext(), 0.0f), 
						DensityUtil.dip2px(getContext(), 10.0f),
						DensityUtil.dip2px(getContext(), 0.0f), 
						DensityUtil.dip2px(getContext(), 30.0f));
				chart.getPlotLegend().hide();
				chart.disablePanMode();
				chart.disableHighPrecision();
				chart.getBar().setItemLabelVisible(false);
				chart.getBar().getItemLabelPaint().setTextSize(DensityUtil.dip2px(getContext(), 13.0f));
				chart.getBar().setBarTickSpacePercent(1f);
				chart.getBar().setBarInnerMargin(0.0f);

				ArrayList<String> categories = new ArrayList<String>();
				for (int i = 0; i < 96; ++i) {
					// Each index is a 15-minute step, and only every 240 minutes gets a label.
					// Index 16 gives "4:00", 32 gives "8:00" and 80 gives "20:00". Index 0 stays
					// blank, and the last label is "20:00" because index 96 is never reached.
					int minutes = i * 15;
					if (i > 0 && minutes % 240 == 0) {
						categories.add(String.valueOf(minutes / 60) + ":00");
					} else {
						categories.add("");
					}
				}				
				chart.setCategories(categories);
				chart.getCategoryAxis().getAxisPaint().setStrokeWidth(1);
				chart.getCategoryAxis().getTickMarksPaint().setStrokeWidth(1);
				chart.getCategoryAxis().getAxisPaint().setColor(Color.rgb(127, 204, 204));
				chart.getCategoryAxis().getTickMarksPaint().setColor(Color.rgb(127, 204, 204));
				chart.getCategoryAxis().getTickLabelPaint().setTextSize(DensityUtil.dip2px(getContext(), 10.0f));
				chart.setItemLabelFormatter(new IFormatterDoubleCallBack() {				
					@Override
					public String doubleFormatter(Double t) {
						DecimalFormat df = new DecimalFormat("#0");
						String label = df.format(t) + "%";
						return label;
					}});

				chart.getDataAxis().hide();
				chart.getDataAxis().hideAxisLabels();
				chart.getDataAxis().getAxisPaint().setStrokeWidth(1);
				chart.getDataAxis().getTickMarksPaint().setStrokeWidth(1);
				chart.getDataAxis().getTickMarksPaint().setColor(Color.rgb(127, 204, 204));
				chart.getDataAxis().getAxisPaint().setColor(Color.rgb(127, 204, 204));
				chart.getDataAxis().setHorizontalTickAlign(Paint.Align.RIGHT);
				// The axis runs from 0 to the current nMaxY in three equal steps. For example, a
				// largest bar of 90 gives ticks every 30.
				chart.getDataAxis().setAxisMax(nMaxY);
				chart.getDataAxis().setAxisSteps(nMaxY / 3);
				chart.getDataAxis().setAxisMin(0);
				chart.getDataAxis().getTickLabelPaint().setTextSize(DensityUtil.dip2px(getContext(), 10.0f));

				LinkedList<BarData> chartData = new LinkedList<BarData>();
				// One series holds all 96 bar values.
				chartData.add(new BarData("日统计", barPoints, Color.rgb(255, 165, 132)));
				chart.setDataSource(chartData);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
