/*
 * Holds 96 step values, one per 15-minute slot of a day, plus the largest value set since the last
 * clear, and passes them to a chart object built in initChart. Callers clear the data, set slot
 * values, then call initChart again so the y-axis settings are recomputed from the current
 * maxValue. The values list is handed to the series that initChart builds. Canvas and size-change
 * callbacks are forwarded to the same chart object, with exceptions logged.
 */
package com.teltetec.smartbelt.step;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.teltetec.util.ErrorLogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SmartBeltStepDay$Chart extends a.a.e.a_2{

	@Override
	public void a(Canvas canvas) {
		try{
			chart.v(canvas);
		}
		catch(Exception e){
			// The exception is logged and not rethrown, so a failure here does not propagate out
			// of the callback.
			ErrorLogger.log(e);
		}
	}
	
	private a.a.a.a_2 chart = new ChartConfigurator(this);
	
	private List<Double> values = new ArrayList<Double>();
	
	private double maxValue = 0D;
	
	public SmartBeltStepDay$Chart(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Prefilling all 96 slots (24 hours × 4) is required because setValue and clearData use
		// List.set, which throws on an index that does not exist yet.
		for(int n = 0; n < 96; n++){
			values.add(0D);
		}
		
		initChart();
	}
	
	final void initChart(){
		try{
			//图表设置
			chart.a(a.a.b.b.a(this.getContext(), 0F), a.a.b.b.a(this.getContext(), 10F), a.a.b.b.a(this.getContext(), 0F), a.a.b.b.a(this.getContext(), 30F));
			
			chart.H().b();
			chart.V();
			chart.X();
			
			chart.b().a(false);
			chart.b().c().setTextSize(a.a.b.b.a(this.getContext(), 13F));
			chart.b().a(1.0F);
			chart.b().b(0.0F);
			
			//每15分钟一个点，每两小时显示一个时间标签
			List<String> steps = new ArrayList<String>();
			// Only every eighth slot gets a label: m = 8 gives 120 minutes, so "2:00". m = 0 is
			// skipped, so there is no "0:00" label, and the last label is "22:00" at m = 88.
			for(int m = 0; m < 96; m++){
				int minutes = m * 15;
				
				if(m > 0 && minutes % 120 == 0){
					steps.add(String.valueOf(minutes / 60) + ":00");
				}
				else{
					steps.add("");
				}
			}
			
			chart.b(steps);
			chart.o().c(20);
			
			chart.o().d().setStrokeWidth(1);
			chart.o().e().setStrokeWidth(1);
			
			chart.o().d().setColor(Color.rgb(127, 204, 204));
			chart.o().e().setColor(Color.rgb(127, 204, 204));
			
			//坐标文字填充色
			chart.o().f().setColor(Color.rgb(200, 200, 200));
			chart.o().f().setTextSize(a.a.b.b.a(this.getContext(), 8F));
			
			chart.a(new ChartTouchListener(this));
			
			chart.n().a();
			chart.n().i();
			
			chart.n().d().setStrokeWidth(1);
			chart.n().e().setStrokeWidth(1);
			
			chart.n().e().setColor(Color.rgb(127, 204, 204));
			chart.n().d().setColor(Color.rgb(127, 204, 204));
			
			chart.n().a(Paint.Align.RIGHT);
			// maxValue is read once, at configuration time, so initChart must run again after
			// setValue calls. For example, a maximum of 900 gives 900 and 300 for these two
			// settings, and a maximum of 0 gives 0 for both.
			chart.n().b(maxValue);
			chart.n().c(maxValue / 3D);
			chart.n().a(0.0);
			
			LinkedList<a.a.a.c> series = new LinkedList<a.a.a.c>();
			series.add(new a.a.a.c("日统计", values, Color.rgb(255, 165, 132)));
			
			chart.c(series);
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}
	}
	
	public void clearData(){
		for(int n = 0; n < 96; n++){
			values.set(n, 0D);
		}
		
		// Resetting the maximum lets a day with fewer steps shrink the axis instead of keeping the
		// previous day's peak.
		maxValue = 0D;
	}
	
	/**
	 * quarterHour is 1-based: 1 maps to index 0 and 96 to index 95. Values outside 1..96 are
	 * ignored without error, and maxValue only ever grows until clearData.
	 */
	public void setValue(int quarterHour, double steps){
		if(quarterHour >= 1 && quarterHour <= 96){
			if(steps > maxValue){
				maxValue = steps;
			}
			
			values.set(quarterHour - 1, new Double(steps));
		}
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		chart.f(width, height);
	}
}
