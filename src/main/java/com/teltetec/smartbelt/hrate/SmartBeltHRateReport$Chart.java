/*
 * Bar chart of how the current user's heart rate readings split across five fixed bands, shown as
 * percentages. loadData asks HeartRateQueries.countInRange for each band between the given times,
 * turns the counts into shares of their total, replaces the chart's series and invalidates, while
 * a(Canvas) only draws. The constructor sets up labels and axes and loads once; both report views
 * later reload it with the session range.
 */
package com.teltetec.smartbelt.hrate;

import a.a.d.r;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import com.teltetec.a.AppState;
import com.teltetec.d.ErrorLogger;
import com.teltetec.smartbelt.a.HeartRateQueries;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SmartBeltHRateReport$Chart extends a.a.e.a_2 {

	private a.a.a.a_2 chart = new a.a.a.a_2();

	public SmartBeltHRateReport$Chart(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.chart.a(a.a.b.b.a(getContext(), 40F), a.a.b.b.a(getContext(), 15F), a.a.b.b.a(getContext(), 20F),
				a.a.b.b.a(getContext(), 15F));
		this.chart.a(r.HORIZONTAL);
		this.chart.H().b();
		this.chart.V();
		this.chart.X();
		this.chart.d();
		this.chart.b().a(true);

		this.chart.a(new ReportAxisFormatter(this));

		List<String> categories = new ArrayList<String>();
		// The label order matches the order in which loadData adds values, so the i-th label
		// describes the i-th percentage.
		categories.add("0~50");
		categories.add("50~100");
		categories.add("100~150");
		categories.add("150~200");
		categories.add("200~300");
		this.chart.b(categories);

		this.chart.o().c(-5);
		chart.o().d().setStrokeWidth(1);
		chart.o().e().setStrokeWidth(1);
		chart.o().d().setColor(Color.rgb(127, 204, 204));
		chart.o().e().setColor(Color.rgb(127, 204, 204));
		chart.o().f().setColor(Color.rgb(200, 200, 200));
		chart.o().f().setTextSize(a.a.b.b.a(getContext(), 8F));

		chart.n().a();
		chart.n().e().setColor(Color.rgb(127, 204, 204));
		chart.n().f().setColor(Color.rgb(200, 200, 200));
		chart.n().d().setColor(Color.rgb(127, 204, 204));
		chart.n().d().setStrokeWidth(1);
		chart.n().e().setStrokeWidth(1);
		chart.n().f().setTextSize(a.a.b.b.a(getContext(), 8F));
		this.chart.n().b(100.0);
		this.chart.n().a(0.0);
		this.chart.n().c(10.0);

		this.loadData(0L, 0L);
	}

	public void loadData(long startDate, long endDate) {
		try {
			List<Double> values = new ArrayList<Double>();

			// Band edges are passed as 0–50, 50–100, 100–150, 150–200 and 200–300, so the last
			// band is twice as wide as the others.
			double a1 = HeartRateQueries.countInRange(AppState.user.id, startDate, endDate, 0L, 50L);
			double a2 = HeartRateQueries.countInRange(AppState.user.id, startDate, endDate, 50L, 100L);
			double a3 = HeartRateQueries.countInRange(AppState.user.id, startDate, endDate, 100L, 150L);
			double a4 = HeartRateQueries.countInRange(AppState.user.id, startDate, endDate, 150L, 200L);
			double a5 = HeartRateQueries.countInRange(AppState.user.id, startDate, endDate, 200L, 300L);
			double sum = a1 + a2 + a3 + a4 + a5;
			// share of each rate band in percent
			if (sum > 0) {
				values.add(a1 / sum * 100);
				values.add(a2 / sum * 100);
				values.add(a3 / sum * 100);
				values.add(a4 / sum * 100);
				values.add(a5 / sum * 100);
			} else {
				for (int i = 0; i < 5; i++) {
					values.add(0d);
				}
			}
			// Each load replaces the series with a new list, so bars from an earlier range do not
			// remain.
			List<a.a.a.c> dataSource = new LinkedList<a.a.a.c>();
			dataSource.add(new a.a.a.c("", values, Color.rgb(255, 165, 132)));
			this.chart.c(dataSource);
			this.invalidate();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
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
