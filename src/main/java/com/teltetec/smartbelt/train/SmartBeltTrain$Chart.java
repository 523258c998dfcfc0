/*
 * Plots breath-rate readings against elapsed minutes within a fixed training window. addSample
 * rejects, smooths and appends each reading to the shared points list, then calls redraw and
 * invalidate. redraw rebuilds the axis ranges, the fifteen x labels and a single series from
 * points, yMax and windowMinutes. clearSamples and setWindow change that same state and follow the
 * same redraw-then-invalidate order, while drawing and size changes are handed to the renderer.
 */
package com.teltetec.smartbelt.train;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.util.AttributeSet;

import com.teltetec.aswear.R;
import com.teltetec.util.ErrorLogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SmartBeltTrain$Chart extends a.a.e.a_2 {
	private List points = new ArrayList();
	
	ChartRenderer chart = new ChartRenderer(this);
	
	private int yMax = 60;
	//训练时间
	int windowMinutes = 15;
	//目标呼吸率
	int targetRate = 12;
	
	public SmartBeltTrain$Chart(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		chart.a(a.a.b.b.a(getContext(), 1), a.a.b.b.a(getContext(), 10), a.a.b.b.a(getContext(), 1), a.a.b.b.a(getContext(), 30));
		chart.X();
		chart.H().b();
		
		chart.a(false);
		
		chart.o().d().setStrokeWidth(1);
		chart.o().e().setStrokeWidth(1);
		chart.o().f().setTextSize(a.a.b.b.a(getContext(), 10));
		chart.o().f().setColor(getResources().getColor(R.color.gray));
		chart.o().f().setTextAlign(Align.CENTER);
		chart.o().d().setColor(Color.rgb(127, 204, 204));
		chart.o().e().setColor(Color.rgb(127, 204, 204));
		
		// 设置Y轴
		chart.n().e().setColor(Color.rgb(127, 204, 204));
		chart.n().d().setColor(Color.rgb(127, 204, 204));
		chart.n().d().setStrokeWidth(1);
		chart.n().f().setTextSize(a.a.b.b.a(getContext(), 10));
		chart.n().e().setStrokeWidth(1);
		chart.n().c(10.0);
		chart.n().a(Align.RIGHT);
		chart.n().i();
		chart.n().a(new AxisLabelFormatter(this));
		
		redraw();
	}
	
	/**
	 * Rebuilds what the renderer shows from the current state on every call, so changes to points,
	 * yMax or windowMinutes appear only after it runs; any exception is logged rather than thrown.
	 */
	private void redraw() {
		try{
			chart.n().b(yMax);
			chart.n().a(0.0);
			
			ArrayList rateLabels = new ArrayList();
			for(int i=1; i<=15; i++){
				// Integer division: a 45-minute window gives labels 3, 6 … 45, while a 20-minute
				// window gives 1, 2, 4, 5, 6 …
				rateLabels.add(String.valueOf(windowMinutes*i/15));
			}
			
			chart.a(windowMinutes);
			chart.b(0.0);
			chart.a(rateLabels);
			
			LinkedList seriesList = new LinkedList();
			
			a.a.a.i series = new a.a.a.i("Breath Rate", points, Color.rgb(255, 0, 0));
			
			series.b(2);
			series.e().setStrokeWidth(1);
			series.e().setColor(Color.argb(100, 35, 35, 35));
			
			seriesList.add(series);
			
			chart.b(seriesList);
		}catch(Exception e){
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Takes a reading and its elapsed time in milliseconds. It returns -1 for negative input or
	 * for a time past the window, and otherwise returns the value actually plotted; for example,
	 * 90000 ms becomes x = 1.5 minutes.
	 */
	public double addSample(double number, long time) {
		if (number < 0 || time < 0) {
			return -1;
		}
		
		double rate = 1.0*time/1000/60;
		if (rate > this.windowMinutes) {
			return -1;
		}
		
		int count = points.size();
		if (count > 0) {
			count -= 1;
			
			int number_count = 0;
			double number_sum = 0;
			
			// Walks back from the newest point over at most three y values, which may themselves
			// be smoothed values.
			while (count >= 0 && number_count < 3) {
				a.a.a.f point = (a.a.a.f) points.get(count);
				number_sum += point.b;
				
				count -= 1;
				number_count ++;
			}
			
			//与最近三个点的均值偏差超过20%时，与这些点一起取平均
			if (number_count > 0) {
				double number_aver = number_sum / number_count;
				
				// Example: recent values 10, 10, 10 average 10, and a new 15 exceeds 12, so (30 +
				// 15) / 4 = 11.25 is plotted and returned instead.
				if (number > number_aver*1.2 || number < number_aver*0.8) {
					number_sum += number;
					number_count += 1;
					
					number = number_sum / number_count;
				}
			}
		}
		
		// Keeps yMax a multiple of 10 and no higher than 60.
		if (number > yMax) {
			yMax += 10;
		}
		
		if (yMax % 10 > 0) {
			yMax = yMax + 10 - yMax % 10;
		}
		
		if (yMax > 60) {
			yMax = 60;
		}
		
		a.a.a.f sample = new a.a.a.f(rate, number);
		points.add(sample);
		
		redraw();
		invalidate();
		
		return number;
	}
	
	public void clearSamples() {
		points.clear();
		
		yMax = 60;
		
		redraw();
		invalidate();
	}
	
	public void setWindow(int windowMinutes, int targetRate) {
		this.windowMinutes = windowMinutes;
		this.targetRate = targetRate;
		
		redraw();
		invalidate();
	}
	
	@Override
	public void a(Canvas canvas) {
		try{
			chart.v(canvas);
		}catch(Exception e){
			ErrorLogger.log(e);
		}
	}
	
	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		
		chart.f(xNew, yNew);
	}
	
}
