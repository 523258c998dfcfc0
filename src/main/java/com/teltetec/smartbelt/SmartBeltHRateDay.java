/*
 * Shows one day of stored heart-rate readings as a line chart plus average, maximum and minimum
 * figures. updateView takes a 24-hour window from the page calendar, resets the embedded Chart to
 * that window, streams each stored reading into it and then fills the three text fields from
 * database aggregates. Chart keeps its point list and Y-axis ceiling between calls and rebuilds
 * its whole chart configuration whenever either changes.
 */
package com.teltetec.smartbelt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.view.StatPage;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xclcharts.chart.PointD;
import org.xclcharts.chart.SplineChart;
import org.xclcharts.chart.SplineData;
import org.xclcharts.common.DensityUtil;
import org.xclcharts.common.IFormatterDoubleCallBack;
import org.xclcharts.common.IFormatterTextCallBack;
import org.xclcharts.renderer.XEnum;
import org.xclcharts.view.GraphicalView;

public class SmartBeltHRateDay extends StatPage 
{
	/**
	 * Spline chart view found in the page layout; init and addChartValue must go through it so the
	 * axis window and points stay in step.
	 */
	private Chart 		chart;

	//-----------------------------------------------------------------
	public SmartBeltHRateDay(View view)
	{
		super(StatType.StatDay, view);
		
		chart = (Chart)view.findViewById(R.id.chart1);

		updateView();
	}
	
	//-----------------------------------------------------------------
	@Override
	public void updateView()
	{
		super.updateView();

		long tvBegin = calendar.getTimeInMillis();
		// 86400000 ms is exactly 24 hours, so the window runs from the calendar's instant to the
		// same instant one day later.
		long tvEnd = calendar.getTimeInMillis() + 86400000;

		// Clears earlier points before the scan so a day's curve never mixes with the previously
		// shown day.
		chart.init(tvBegin, tvEnd);
		
		// Each stored HeartRate record is plotted at its StartTime in milliseconds, so the X value
		// shares the same scale as the axis bounds set by init.
		SmartBeltDatabase.scan("HeartRate", AVP.userInfo.UserID, tvBegin, tvEnd, new SmartBeltDatabase.RecordCallback(){@Override
		public void onModelData(SmartBeltDatabase.DataModel data) {SmartBeltDatabase.HeartRate item = (SmartBeltDatabase.HeartRate)data;chart.addChartValue(item.StartTime, item.Rate);}});

		double dAveRate = SmartBeltDatabase.getHeartRateAve(AVP.userInfo.UserID, tvBegin, tvEnd);
		double dMaxRate = SmartBeltDatabase.getHeartRateMax(AVP.userInfo.UserID, tvBegin, tvEnd);
		double dMinRate = SmartBeltDatabase.getHeartRateMin(AVP.userInfo.UserID, tvBegin, tvEnd);
		
		updateView(dAveRate, dMaxRate, dMinRate);
	}
	
	//-----------------------------------------------------------------
	private void updateView(double dAveRate, double dMaxRate, double dMinRate)
	{
		// "##0.##" prints at most two decimals and drops trailing zeros, so 72.456 shows as
		// "72.46" and 72.0 shows as "72".
		TextView  	aveRate = (TextView)mview.findViewById(R.id.aveRate);
		TextView  	maxRate = (TextView)mview.findViewById(R.id.maxRate);
		TextView  	minRate = (TextView)mview.findViewById(R.id.minRate);

		DecimalFormat fDisp = new DecimalFormat("##0.##");
		aveRate.setText(fDisp.format(dAveRate));
		maxRate.setText(fDisp.format(dMaxRate));
		minRate.setText(fDisp.format(dMinRate));
	}

	//-----------------------------------------------------------------
	public static class Chart extends GraphicalView
	{
		/**
		 * Chart owns the library SplineChart plus the growing point list that is handed to it as
		 * its single data series.
		 */
		private SplineChart 		chart = new SplineChart();
		private List<PointD>		linePoints = new ArrayList<PointD>();
		/**
		 * Y-axis ceiling; it only grows in 20-unit steps and init does not reset it, so the axis
		 * keeps any height reached by earlier data.
		 */
		private double  	YMax = 100.0f;

		//-----------------------------------------------------------------
		public Chart(Context context, AttributeSet attrs) 
		{
			super(context, attrs);

			chartRender();
		}

		//-----------------------------------------------------------------
		public void addChartValue(long tv, double rate)
		{
			// Negative rates are dropped without being plotted.
			if (rate < 0)
				return;
			
			// Raises the ceiling until it covers the rate: for 135 it goes 100, 120, 140, giving
			// axis steps of 140 / 5 = 28.
			while (rate > YMax)
			{
				YMax += 20.0f;
			}

			PointD pt = new PointD(tv, rate);
			linePoints.add(pt);
			
			// Rebuilds the chart so a raised ceiling takes effect, then redraws; this runs once
			// per added point.
			chartRender();
			invalidate();
		}

		//-----------------------------------------------------------------
		public void init(long tvBegin, long tvEnd)
		{
			// X axis spans the given millisecond window, matching the timestamps that
			// addChartValue plots.
			chart.setCategoryAxisMin(tvBegin);
			chart.setCategoryAxisMax(tvEnd);

			linePoints.clear();

			chartRender();
			invalidate();
		}
		
		//-----------------------------------------------------------------
		@Override
		public void render(Canvas canvas) 
		{
			try
			{
				// Any drawing exception is logged instead of being thrown out of the view's draw
				// pass.
				chart.render(canvas);
			} 
			catch (Exception e)
			{
				Log.e("Chart", e.toString());
			}
		}

		//-----------------------------------------------------------------
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) 
		{
			super.onSizeChanged(w, h, oldw, oldh);

			// Keeps the chart's drawing area equal to the view's new pixel size.
			chart.setChartRange(w, h);
		}

		//-----------------------------------------------------------------
		private void chartRender() 
		{
			try 
			{
				// Paddings are converted from dip, leaving 15 dip above and 30 dip below the plot.
				chart.setPadding(DensityUtil.dip2px(getContext(), 0), 
						DensityUtil.dip2px(getContext(), 15), 
						DensityUtil.dip2px(getContext(), 0), 
						DensityUtil.dip2px(getContext(), 30));

				chart.getPlotLegend().hide();

				// 禁用平移和高精度
				chart.disablePanMode();
				chart.disableHighPrecision();

				// 标签
				ArrayList<String> labels = new ArrayList<String>();
				// Six blank category labels, so the X axis shows no tick text.
				for (int i = 1; i <= 6; ++i)
					labels.add("");
				chart.setCategories(labels);

				// 轴线
				chart.getCategoryAxis().getAxisPaint().setStrokeWidth(1);
				chart.getCategoryAxis().getTickMarksPaint().setStrokeWidth(1);
				chart.getCategoryAxis().getAxisPaint().setColor(Color.rgb(127, 204, 204));
				chart.getCategoryAxis().getTickMarksPaint().setColor(Color.rgb(127, 204, 204));
				
				chart.getDataAxis().getTickMarksPaint().setColor(Color.rgb(127, 204, 204));
				chart.getDataAxis().getAxisPaint().setColor(Color.rgb(127, 204, 204));
				chart.getDataAxis().getAxisPaint().setStrokeWidth(1);
				chart.getDataAxis().getTickMarksPaint().setStrokeWidth(1);
				chart.getDataAxis().getTickLabelPaint().setTextSize(DensityUtil.dip2px(getContext(), 11));
				
				// 纵轴尺度
				chart.getDataAxis().setAxisMax(YMax);
				// The Y axis always starts at 0 and is split into five equal steps up to the
				// current ceiling.
				chart.getDataAxis().setAxisMin(0.0f);
				chart.getDataAxis().setAxisSteps(YMax / 5);
		        chart.getDataAxis().setLabelFormatter(new IFormatterTextCallBack(){@Override
		        public String textFormatter(String value){return(value);}});

				// 曲线
				LinkedList<SplineData> chartData = new LinkedList<SplineData>();
		        // A new series object is built on each rebuild, wrapping the current linePoints
		        // list.
		        SplineData lineData = new SplineData("心率曲线", linePoints, Color.rgb(255, 165, 132));
				lineData.setDotStyle(XEnum.DotStyle.HIDE);
		        lineData.getLinePaint().setStrokeWidth(3);
				chartData.add(lineData);
		        chart.setDataSource(chartData);
				
		        // 标签格式
		        chart.setItemLabelFormatter(new IFormatterDoubleCallBack(){@Override
				public String doubleFormatter(Double value) 
		        {
					// Point labels are rounded to whole numbers, so 72.6 shows as "73".
					DecimalFormat df = new DecimalFormat("#0");
		        	String label = df.format(value);
		            return label;
		        }});
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
};
