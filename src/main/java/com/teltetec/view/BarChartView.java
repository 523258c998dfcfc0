/*
 * Shows one series of double values as an XCL-Charts bar chart. Callers add values with
 * addChartData, which raises the Y axis when a value exceeds its maximum. They then call one of
 * the render methods, which sets the current list as the data source, sets category labels for a
 * week, month or year, and invalidates. Drawing happens in render. initChart runs from both
 * constructors and sets padding, paints, formatters and a 0 to 100 Y axis.
 */
package com.teltetec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xclcharts.chart.BarChart;
import org.xclcharts.chart.BarData;
import org.xclcharts.common.DensityUtil;
import org.xclcharts.common.IFormatterDoubleCallBack;
import org.xclcharts.common.IFormatterTextCallBack;
import org.xclcharts.view.GraphicalView;

public class BarChartView extends GraphicalView {

	private BarChart chart = new BarChart();
	/**
	 * Values in insertion order; each render method passes the whole list as one bar series.
	 */
	private List<Double> barPoints = new ArrayList<Double>();		// 柱形数据
	private int barColor; 
	
	public BarChartView(Context context) {
		super(context);
		barColor = Color.rgb(0xFF, 0xA5, 0x84);
		initChart();
	}
	
	public BarChartView(Context context, AttributeSet attr) {
		super(context, attr);
		barColor = Color.rgb(0xFF, 0xA5, 0x84);
		initChart();
	}
	
	public BarChart getBarChart() {
		return chart;
	}
	
	public void addChartData(double data) {
		// The maximum only grows: from the initial 100 with step 20, adding 250 sets max 250 and
		// step 50, keeping five steps.
		double dMaxY = chart.getDataAxis().getAxisMax();
		// 若当前画布的Y轴最大值小于现在的值，则设置
		if (data > dMaxY) {
			dMaxY = data;
			chart.getDataAxis().setAxisMax(dMaxY);
			chart.getDataAxis().setAxisSteps(dMaxY/5);
		}
		barPoints.add(data);
	}
	
	public void clearChartData() {
		// Only the values are cleared; an axis maximum raised by earlier data stays.
		barPoints.clear();
	}
	
	/**
	 * 设置数据，生成7天图表
	 */
	public void renderWeek() {
		chartRender();
		
		ArrayList<String> labels = new ArrayList<String>();
		// Seven fixed labels, Sunday first, one per bar in barPoints order.
		labels.add("日");
		labels.add("一");
		labels.add("二");
		labels.add("三");
		labels.add("四");
		labels.add("五");
		labels.add("六");
		chart.setCategories(labels);
		
		invalidate();
	}
	
	/**
	 * 设置数据，生成按周统计的月图表
	 */
	public void renderMonth() {
		chartRender();
		
		ArrayList<String> labels = new ArrayList<String>();
		// One label per value held: with 4 values the labels run from week 1 to week 4, so data
		// must be added before this call.
		for (int i=1; i<=barPoints.size(); ++i)
			labels.add("第"+i+"周");
		chart.setCategories(labels);
		
		invalidate();
	}
	
	/**
	 * 设置数据，生成12个月的图表
	 */
	public void renderYear() {
		chartRender();
		
		ArrayList<String> labels = new ArrayList<String>();
		// Always twelve labels, 1 to 12, however many values are held.
		for (int i=1; i<=12; ++i)
			labels.add(String.valueOf(i));
		chart.setCategories(labels);
		
		invalidate();
	}
	
	@Override
	public void render(Canvas canvas) {
		try {
			chart.render(canvas);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The chart's drawing range follows the view size, so the chart gets its size when the
		// view is sized.
		chart.setChartRange(w, h);
	}

	
	/**
	 * 填充初始基本图表属性
	 */
	private void initChart() {
		try {
			// 设置绘图区默认缩进px值,留置空间显示Axis,Axistitle....
			chart.setPadding(DensityUtil.dip2px(getContext(), 40),
					DensityUtil.dip2px(getContext(), 10),
 	                DensityUtil.dip2px(getContext(), 10),
 	                DensityUtil.dip2px(getContext(), 30)
	        );
			// 隐藏图例
			chart.getPlotLegend().hide();
		    // 禁用平移模式
		    chart.disablePanMode();
		    // 不使用精确计算，忽略Java计算误差,提高性能
		    chart.disableHighPrecision();
		    // 显示柱形标签
		    chart.getBar().setItemLabelVisible(true);
		    chart.getBar().getItemLabelPaint().setTextSize(DensityUtil.dip2px(getContext(), 10));
		    
		    // X轴, 画笔宽度1px
		    chart.getCategoryAxis().getAxisPaint().setStrokeWidth(1);
		    chart.getCategoryAxis().getTickMarksPaint().setStrokeWidth(1);
		    
		    //设置轴，刻度的颜色
		    chart.getCategoryAxis().getAxisPaint().setColor(Color.rgb(0x7F, 0xCC, 0xCC));
		    chart.getCategoryAxis().getTickMarksPaint().setColor(Color.rgb(0x7F, 0xCC, 0xCC));
		    // 轴文字大小
		    chart.getCategoryAxis().getTickLabelPaint().setTextSize(DensityUtil.dip2px(getContext(), 10));
		    
		    chart.setItemLabelFormatter(new IFormatterDoubleCallBack() {
				@Override
				public String doubleFormatter(Double value) {
					// Bar labels show one decimal place, e.g. 12.34 becomes 12.3.
					DecimalFormat df = new DecimalFormat("#0.0");
					return df.format(value);
				}
		    });
		    
		    // Y轴,刻度画笔
		    chart.getDataAxis().getAxisPaint().setStrokeWidth(1);
		    chart.getDataAxis().getTickMarksPaint().setStrokeWidth(1);
		    chart.getDataAxis().getTickMarksPaint().setColor(Color.rgb(0x7F, 0xCC, 0xCC));
		    chart.getDataAxis().getAxisPaint().setColor(Color.rgb(0x7F, 0xCC, 0xCC));
		    
		    // 设置Y轴显示标签刻度的高度范围
		    chart.getDataAxis().setAxisMax(100);
		    // With min 0, max 100 and step 20, the axis shows ticks 0, 20, 40, 60, 80, 100 until
		    // addChartData raises the maximum.
		    chart.getDataAxis().setAxisSteps(20);
		    chart.getDataAxis().setAxisMin(0);
		    
		    chart.getDataAxis().getTickLabelPaint().setTextSize(DensityUtil.dip2px(getContext(), 10));
		    // 实现自定义字符显示
		    chart.getDataAxis().setLabelFormatter(new IFormatterTextCallBack(){
		   
	            @Override
	            public String textFormatter(String value) {
	            	// Axis labels arrive as text and are shown with no decimals, e.g. 50.0 becomes
	            	// 50.
	            	double v = Double.valueOf(value);
	            	DecimalFormat   df   =   new   DecimalFormat("#0"); 
	            	return df.format(v);
	            }});
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置图表数据源
	 */
	private void chartRender() {
		try {
			//图表显示数据
            LinkedList<BarData> chartData = new LinkedList<BarData>();
            // A new single-series list is built on each render, replacing the chart's previous
            // data source.
            chartData.add(new BarData("月统计", barPoints, barColor));
            chart.setDataSource(chartData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置柱形的颜色
	 * @param color
	 */
	public void setBarColor(int color) {
		// Only stored; the chart uses it at the next render call, through chartRender.
		barColor = color;
	}
	
	/**
	 * 设置坐标轴、标签的颜色
	 * @param color 颜色
	 */
	public void setAxisAndLabelColor(int color) {
		// Unlike initChart, this also colours the tick label text on both axes.
		chart.getDataAxis().getAxisPaint().setColor(color);
		chart.getDataAxis().getTickMarksPaint().setColor(color);
		chart.getDataAxis().getTickLabelPaint().setColor(color);
		
		chart.getCategoryAxis().getAxisPaint().setColor(color);
		chart.getCategoryAxis().getTickMarksPaint().setColor(color);
		chart.getCategoryAxis().getTickLabelPaint().setColor(color);
	}
	
}
