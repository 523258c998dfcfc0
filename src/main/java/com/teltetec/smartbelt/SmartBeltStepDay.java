/*
 * Shows one day's stepping on a stat page: steps, distance, time and calories as totals and split
 * into walk and run, an average-pace readout, and a 96-bar chart of calories per day section.
 * updateView first blanks everything with an empty Stepping, then scans stored Stepping records
 * for the 24 hours starting at the page's calendar time. Each record found rewrites the labels and
 * bars, and the chart is rendered last. The nested Chart keeps the bar values and their largest
 * value between clearChartData and chartRender, so data must be added before the render that
 * scales the axis.
 */
package com.teltetec.smartbelt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.smartbelt.SmartBeltDatabase.DataModel;
import com.teltetec.smartbelt.SmartBeltDatabase.RecordCallback;
import com.teltetec.smartbelt.SmartBeltDatabase.StepSection;
import com.teltetec.smartbelt.SmartBeltDatabase.Stepping;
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

public class SmartBeltStepDay extends StatPage {
	private Chart chart;
	private TextView totalDist;
	private TextView totalTime;
	private TextView totalCalorie;
	private TextView totalSteps;

	private TextView walkDist;
	private TextView walkTime;
	private TextView walkCalorie;
	private TextView walkSteps;

	private TextView runDist;
	private TextView runTime;
	private TextView runCalorie;
	private TextView runSteps;

	private TextView aveRate;

	public SmartBeltStepDay(SmartDevice dev, View mView) {
		super(StatType.StatDay, mView);

		chart = (Chart)mView.findViewById(R.id.chart1);
		totalDist = (TextView)mView.findViewById(R.id.totalDist);
		totalSteps = (TextView)mView.findViewById(R.id.totalSteps);
		totalTime = (TextView)mView.findViewById(R.id.totalTime);
		totalCalorie = (TextView)mView.findViewById(R.id.totalCalorie);
		walkDist = (TextView)mView.findViewById(R.id.walkDist);
		walkSteps = (TextView)mView.findViewById(R.id.walkSteps);
		walkTime = (TextView)mView.findViewById(R.id.walkTime);
		walkCalorie = (TextView)mView.findViewById(R.id.walkCalorie);
		runDist = (TextView)mView.findViewById(R.id.runDist);
		runSteps = (TextView)mView.findViewById(R.id.runSteps);
		runTime = (TextView)mView.findViewById(R.id.runTime);
		runCalorie = (TextView)mView.findViewById(R.id.runCalorie);
		aveRate = (TextView)mView.findViewById(R.id.aveRate);

		// Version 0 devices hide the chart, the pace row and all three time rows; their labels are
		// still updated.
		if (dev.devInfo.getVersion() == 0) {
			chart.setVisibility(View.GONE);
			mView.findViewById(R.id.aveRate_line).setVisibility(View.GONE);
			mView.findViewById(R.id.aveRate_box).setVisibility(View.GONE);
			mView.findViewById(R.id.totalTime_line).setVisibility(View.GONE);
			mView.findViewById(R.id.totalTime_box).setVisibility(View.GONE);
			mView.findViewById(R.id.walkTime_line).setVisibility(View.GONE);
			mView.findViewById(R.id.walkTime_box).setVisibility(View.GONE);
			mView.findViewById(R.id.runTime_line).setVisibility(View.GONE);
			mView.findViewById(R.id.runTime_box).setVisibility(View.GONE);
		}
	}

	@Override
	public void updateView() {
		super.updateView();
		// Bars and the running maximum are cleared before the scan, so a day with no records draws
		// empty bars.
		chart.clearChartData();

		// Rewrites every label from a fresh Stepping, so no figures from the previously shown day
		// remain.
		updateView(new Stepping());

		// The window runs from the calendar time for 86,400,000 ms, and each record found goes to
		// the callback. With several records, the last one's labels win and its sections overwrite
		// bars with the same number.
		SmartBeltDatabase.scan("Stepping", AVP.userInfo.UserID, calendar.getTimeInMillis(), calendar.getTimeInMillis() + 24 * 60 * 60 * 1000, 
				new RecordCallback() {
			@Override
			public void onModelData(DataModel md) {
				Stepping stepping = (Stepping)md;
				SmartBeltStepDay.this.updateView(stepping);
			}
		}
		);

		// chartRender reads the maximum gathered by addChartData to scale the data axis, so it
		// runs after the scan; invalidate then redraws.
		chart.chartRender();
		chart.invalidate();
	}

	/**
	 * Fills the labels from one record, with distances and calories to one decimal and times as
	 * hours:minutes, then sets that record's bars.
	 */
	private void updateView(Stepping stepping) {
		totalSteps.setText(String.valueOf(stepping.WalkSteps + stepping.RunningSteps));
		totalDist.setText(new DecimalFormat("#0.0").format(stepping.TotalDistance));
		// Hours:minutes: 3900 s gives "1:05".
		totalTime.setText(String.format("%d:%02d", stepping.TotalTime / 3600, (stepping.TotalTime % 3600)/ 60));
		totalCalorie.setText(new DecimalFormat("#0.0").format(stepping.WalkCalorie + stepping.RunningCalorie));

		walkSteps.setText(String.valueOf(stepping.WalkSteps));
		walkDist.setText(new DecimalFormat("#0.0").format(stepping.WalkDistance));
		walkTime.setText(String.format("%d:%02d", stepping.WalkTime / 3600, (stepping.WalkTime % 3600)/ 60));
		walkCalorie.setText(new DecimalFormat("#0.0").format(stepping.WalkCalorie));

		runSteps.setText(String.valueOf(stepping.RunningSteps));
		runDist.setText(new DecimalFormat("#0.0").format(stepping.RunningDistance));
		runTime.setText(String.format("%d:%02d", stepping.RunningTime / 3600, (stepping.RunningTime % 3600)/ 60));
		runCalorie.setText(new DecimalFormat("#0.0").format(stepping.RunningCalorie));

		// Pace is running seconds per unit of distance divided by 60, so minutes per unit: 1500 s
		// over 5.0 gives 5.0. With no running distance it shows 0.0 instead of dividing.
		if (stepping.RunningDistance > 0) {
			aveRate.setText(new DecimalFormat("#0.0").format((stepping.RunningTime / stepping.RunningDistance) / 60));
		} else { 
			aveRate.setText("0.0");
		}

		// Section numbers are 1-based; addChartData drops any outside 1..96.
		for (StepSection section: stepping.Sections) {
			chart.addChartData((int)section.SectionNumber, section.Calorie);
		}
	}

	/**
	 * Bar chart view holding one value per day section, drawn with the XCL-Charts BarChart.
	 */
	public static class Chart extends GraphicalView {
		private BarChart chart;
		// one bar per 15-minute section of the day (96 sections)
		private List<Double> barPoints;
		/**
		 * Largest value added since the last clear; it becomes the top of the data axis.
		 */
		private double nMaxY = 0;

		public Chart(Context context, AttributeSet attrs) {
			super(context, attrs);

			chart = new BarChart();
			barPoints = new ArrayList<Double>();

			// Starts with 96 zero bars so set() by index works before any data arrives.
			for (int i = 0; i < 96; i ++) {
				barPoints.add((double)0);
			}
			chartRender();
		}

		/**
		 * Stores the value at index section - 1 (section 1 is bar 0) and raises nMaxY when the
		 * value is larger; sections outside 1..96 are ignored.
		 */
		public void addChartData(int section, double val) {
			if (section < 1 || section > 96) return;
			while (val > nMaxY) nMaxY = val;
			barPoints.set(section - 1, val);
		}

		public void clearChartData() {
			for (int i = 0; i < 96; i ++) barPoints.set(i, (double)0);
			// Also resets the maximum, or the axis would keep the old day's scale.
			nMaxY = 0;
		}

		@Override
		public void render(Canvas canvas) {
			// Drawing errors are printed, not thrown, so a failing chart does not break the view's
			// drawing.
			try {
				chart.render(canvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Keeps the chart's drawing range equal to the view's new size.
			chart.setChartRange(w, h);
		}

		/**
		 * Rebuilds the chart's layout and data source from the current barPoints and nMaxY; called
		 * from the constructor and after each day's data is loaded.
		 */
		private void chartRender() {
			try {
				//设置绘图区默认缩进px值,留置空间显示Axis,Axistitle....
				chart.setPadding(DensityUtil.dip2px(getContext(), 0), DensityUtil.dip2px(getContext(), 10), 
						DensityUtil.dip2px(getContext(), 0), DensityUtil.dip2px(getContext(), 30));

				chart.getPlotLegend().hide();
				chart.disablePanMode();
				chart.disableHighPrecision();
				chart.getBar().setItemLabelVisible(false);
				chart.getBar().getItemLabelPaint().setTextSize(DensityUtil.dip2px(getContext(), 13));

				chart.getBar().setBarTickSpacePercent(1.f);
				chart.getBar().setBarInnerMargin(0.f);

				ArrayList<String> axisCategory = new ArrayList<String>();
				// Only every 16th slot (240 minutes) after the first gets a label: slot 16 gives
				// 4:00, slot 32 gives 8:00, and so on up to slot 80 with 20:00. The other slots
				// stay blank.
				for (int i = 0; i < 96; i ++) {
					int t = i * 15;
					if (i > 0 && (t % 240 == 0 )) {
						axisCategory.add(String.valueOf(t/60) + ":00");
					} else {
						axisCategory.add("");
					}
				}
				chart.setCategories(axisCategory);

				chart.getCategoryAxis().getAxisPaint().setStrokeWidth(1.f);
				chart.getCategoryAxis().getTickMarksPaint().setStrokeWidth(1.f);
				chart.getCategoryAxis().getAxisPaint().setColor(Color.rgb(127, 204, 204));
				chart.getCategoryAxis().getTickMarksPaint().setColor(Color.rgb(127, 204, 204));
				chart.getCategoryAxis().getTickLabelPaint().setTextSize(DensityUtil.dip2px(getContext(), 10));

				// Item labels are hidden above, so this formatter only matters if they are turned
				// on; it rounds to a whole number and appends a percent sign.
				chart.setItemLabelFormatter( new IFormatterDoubleCallBack() {
					@Override
					public String doubleFormatter(Double value) {
						DecimalFormat df = new DecimalFormat("#0");
						String label = df.format(value) + "%";
						return label;
					}
				});

				chart.getDataAxis().hide();
				chart.getDataAxis().hideAxisLabels();
				chart.getDataAxis().getAxisPaint().setStrokeWidth(1.f);
				chart.getDataAxis().getTickMarksPaint().setStrokeWidth(1.f);
				chart.getDataAxis().getTickMarksPaint().setColor(Color.rgb(127, 204, 204));
				chart.getDataAxis().getAxisPaint().setColor(Color.rgb(127, 204, 204));

				chart.getDataAxis().setHorizontalTickAlign(Paint.Align.RIGHT);
				// The axis runs from 0 to nMaxY in three steps: a top section of 30 calories gives
				// steps of 10. On an empty day the maximum and the step are both 0.
				chart.getDataAxis().setAxisMax(nMaxY);
				chart.getDataAxis().setAxisSteps(nMaxY/3);
				chart.getDataAxis().setAxisMin(0);

				chart.getDataAxis().getTickLabelPaint().setTextSize(DensityUtil.dip2px(getContext(), 10));

				LinkedList<BarData> BarDataSet = new LinkedList<BarData>();
				BarDataSet.add(new BarData("日统计", barPoints, Color.rgb(255,165,132)));
				chart.setDataSource(BarDataSet);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
	}
}
