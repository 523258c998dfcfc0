/*
 * Plots one day of stored heart rate as 1440 per-minute values. loadData zeroes every slot,
 * queries the current user's records for the given start and end, and writes each non-negative
 * rate into the slot for its hour and minute, then invalidates. a(Canvas) wraps the slots in a new
 * series on each draw, so it always shows what was last loaded.
 */
package com.teltetec.smartbelt.hrate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;

import com.teltetec.a.AppState;
import com.teltetec.d.ErrorLogger;
import com.teltetec.smartbelt.a.HeartRateQueries;
import com.teltetec.smartbelt.a.b.HeartRateRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class SmartBeltHRateDay$Chart extends a.a.e.a_2 {

	private ChartBuilder chart = new ChartBuilder(this);

	// one value per minute of the day
	private List minuteValues = new ArrayList();

	public SmartBeltHRateDay$Chart(Context context, AttributeSet attrs) {
		super(context, attrs);

		for (int i = 0; i < 24 * 60; i++) {
			minuteValues.add(0d);
		}

		this.chart.a(a.a.b.b.a(getContext(), 0F), a.a.b.b.a(getContext(), 15F), a.a.b.b.a(getContext(), 0F),
				a.a.b.b.a(getContext(), 30F));
		this.chart.H().b();
		this.chart.V();
		this.chart.X();

		// axis labels initialize
		List<String> categories = new ArrayList<String>();
		for (int i = 0; i < minuteValues.size(); i++) {
			// A label appears every 120 minutes except at minute 0, so the axis reads 2:00, 4:00
			// up to 22:00 and every other slot is blank.
			if (i > 0 && i % 120 == 0) {
				categories.add(String.valueOf(i / 60) + ":00");
			} else {
				categories.add("");
			}
		}
		this.chart.b(categories);

		this.chart.o().g();
		this.chart.o().c(25);
		chart.o().d().setStrokeWidth(1);
		chart.o().e().setStrokeWidth(1);
		chart.o().d().setColor(Color.rgb(127, 204, 204));
		chart.o().e().setColor(Color.rgb(127, 204, 204));
		chart.o().f().setColor(Color.rgb(200, 200, 200));
		chart.o().f().setTextSize(a.a.b.b.a(getContext(), 8F));

		chart.n().a(Paint.Align.RIGHT);
		chart.n().c(30);
		chart.n().s();
		chart.n().e().setColor(Color.rgb(127, 204, 204));
		chart.n().f().setColor(Color.rgb(200, 200, 200));
		chart.n().d().setColor(Color.rgb(127, 204, 204));
		chart.n().d().setStrokeWidth(1);
		chart.n().e().setStrokeWidth(1);
		chart.n().f().setTextSize(a.a.b.b.a(getContext(), 8F));
		this.chart.n().b(255.0);
		this.chart.n().a(0.0);
		this.chart.n().c(50.0);
		this.chart.n().a(new DayAxisFormatter(this));

		// Fills the slots before the first draw; SmartBeltHRateDay later reloads with the
		// session's date range.
		this.loadData(0L, 0L);
	}

	public void loadData(long startDate, long endDate) {
		try {
			for (int i = 0; i < 24 * 60; i++) {
				this.minuteValues.set(i, 0d);
			}
			List<HeartRateRecord> records = HeartRateQueries.queryRecords(AppState.user.id, startDate, endDate);
			for (HeartRateRecord rec : records) {
				if (rec.rate < 0) {
					continue;
				}
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(rec.time);
				int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
				// When several records fall in the same minute, the one iterated last wins.
				// Records from another day still map onto slots 0 to 1439 by their time of day.
				this.minuteValues.set(minute, rec.rate);
			}
			this.invalidate();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void a(Canvas canvas) {
		try {
			// The series is rebuilt on every draw, so loadData only has to update minuteValues and
			// invalidate.
			List<a.a.a.c> dataSource = new LinkedList<a.a.a.c>();
			dataSource.add(new a.a.a.c("", this.minuteValues, Color.rgb(255, 165, 132)));

			this.chart.c(dataSource);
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
