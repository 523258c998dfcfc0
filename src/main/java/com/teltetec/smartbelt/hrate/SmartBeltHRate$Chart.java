/*
 * Draws a rolling five-minute heart rate line. addPoint appends timestamped readings to a static
 * list that all instances share, drops readings older than five minutes and raises the Y maximum.
 * setupChart then rebuilds the X window, Y axis and series from that list. Callers need setupChart
 * after addPoint for a new range to show, followed by invalidate.
 */
package com.teltetec.smartbelt.hrate;

import a.a.a.i;
import a.a.d.p;
import a.a.d.s;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import com.teltetec.d.ErrorLogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SmartBeltHRate$Chart extends a.a.e.a_2 {

	private a.a.a.g chart = new a.a.a.g();

	public SmartBeltHRate$Chart(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.chart.a(p.BEZIERCURVE);
		this.setupChart();
	}
	
	/**
	 * Static, so every instance shares the same readings; they stay in time order because addPoint
	 * only appends the current time.
	 */
	private static List points = new ArrayList();
	/**
	 * Only grows, in steps of 20; setupChart passes it, and a fifth of it, to the Y axis.
	 */
	private static double maxValue = 0;

	final void setupChart() {
		try {

			this.chart.a(a.a.b.b.a(getContext(), 0F), a.a.b.b.a(getContext(), 15F),
					a.a.b.b.a(getContext(), 0F), a.a.b.b.a(getContext(), 30F));
			this.chart.H().b();
			this.chart.V();
			this.chart.X();

			// the X axis spans five minutes from the oldest point
			double baseline = 0;
			// With no readings the window starts at the current time, so an empty chart still
			// spans five minutes.
			if (points.size() > 0) {
				baseline = ((a.a.a.f) points.get(0)).a;
			} else {
				baseline = System.currentTimeMillis();
			}
			this.chart.b((double) baseline);
			// 300000 ms is five minutes, so a first reading at time t gives an axis from t to t +
			// 300000.
			this.chart.a((double) (baseline + 300000));
			chart.o().d().setStrokeWidth(1);
			chart.o().e().setStrokeWidth(1);
			chart.o().d().setColor(Color.rgb(127, 204, 204));
			chart.o().e().setColor(Color.rgb(127, 204, 204));
			chart.n().e().setColor(Color.rgb(127, 204, 204));
			chart.n().d().setColor(Color.rgb(127, 204, 204));
			chart.n().d().setStrokeWidth(1);
			chart.n().e().setStrokeWidth(1);
			chart.n().f().setTextSize(a.a.b.b.a(getContext(), 11F));
			this.chart.n().b(maxValue);
			this.chart.n().a(0.0);
			this.chart.n().c(maxValue / 5);

			this.chart.n().a(new RateAxisFormatter(this));

			List<i> series1 = new LinkedList<i>();
			i s1 = new i("心率曲线", points, Color.rgb(255, 165, 132));
			s1.a(s.HIDE);
			s1.e().setStrokeWidth(3f);
			series1.add(s1);
			this.chart.b(series1);
			this.chart.a(new ChartListener(this));

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void addPoint(double y) {
		if (y < 0) {
			return;
		}
		long x = System.currentTimeMillis();

		// drop points older than five minutes
		while (!points.isEmpty() && x - ((a.a.a.f) points.get(0)).a > 300000) {
			// Only the head is removed, which is enough because the list is in time order.
			points.remove(0);
		}
		// grow the Y axis in steps of 20
		while (y > maxValue) {
			// E.g. a first reading of 73 lifts maxValue through 20, 40, 60 to 80, and a later 85
			// makes it 100. It is never lowered, even after high readings are dropped.
			maxValue += 20;
		}

		a.a.a.f pt = new a.a.a.f(x, y);
		points.add(pt);
	}
	@Override
	public void a(Canvas canvas) {
		try {
			this.chart.v(canvas);
		} catch (Exception e) {
			Log.e("Chart", e.toString());
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.chart.f(w, h);
	}
}
