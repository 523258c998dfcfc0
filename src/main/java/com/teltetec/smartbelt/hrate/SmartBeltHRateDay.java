/*
 * Day view of stored heart rate. refresh takes the start and end times from the session, shows the
 * average, maximum and minimum for that range, and reloads both the per-minute chart and the
 * rate-band chart with it. The constructor calls refresh once after binding the views.
 * findPrevDate and findNextDate move the given calendar to dates returned by HeartRateQueries, and
 * isOutsideCharts is true only when a point misses both charts.
 */
package com.teltetec.smartbelt.hrate;

import android.view.View;
import android.widget.TextView;

import com.teltetec.a.AppState;
import com.teltetec.aswear.R;
import com.teltetec.d.ThemeHelper;
import com.teltetec.d.ToastUtil;
import com.teltetec.smartbelt.SmartBeltChartBase;
import com.teltetec.smartbelt.SmartBeltSession;
import com.teltetec.smartbelt.a.HeartRateQueries;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public class SmartBeltHRateDay extends SmartBeltChartBase {

	private SmartBeltSession parent;

	private SmartBeltHRateDay$Chart dayChart;
	private SmartBeltHRateReport$Chart reportChart;
	private TextView aveText, maxText, minText;

	public SmartBeltHRateDay(SmartBeltSession parent, View view) {
		this.parent = parent;
		this.dayChart = (SmartBeltHRateDay$Chart) view.findViewById(R.id.chart1);
		this.reportChart = (SmartBeltHRateReport$Chart) view.findViewById(R.id.chart2);
		this.aveText = (TextView) view.findViewById(R.id.aveRate);
		this.maxText = (TextView) view.findViewById(R.id.maxRate);
		this.minText = (TextView) view.findViewById(R.id.minRate);
		this.refresh();
	}

	private void setStats(double ave, double max, double min) {
		// "##0.##" keeps up to two decimals, e.g. 72.456 shows as 72.46 and 80.0 as 80.
		DecimalFormat format = new DecimalFormat("##0.##");
		this.aveText.setText(format.format(ave));
		this.maxText.setText(format.format(max));
		this.minText.setText(format.format(min));
	}

	@Override
	public Calendar findPrevDate(Calendar curDate) {
		// The search starts from the beginning of the current day, not its exact time.
		Date prev = HeartRateQueries.findPrevDate(AppState.user.id, ThemeHelper.startOfDay(curDate).getTime());
		if (prev == null) {
			// With no result, a no_data toast is shown and the Calendar passed in comes back
			// unchanged; otherwise that same object is moved and returned.
			ToastUtil.show(R.string.no_data);
		} else {
			curDate.setTime(prev);
		}
		return curDate;
	}

	@Override
	public void refresh() {
		long[] date = this.parent.getDateRange();
		this.setStats(
				HeartRateQueries.averageRate(AppState.user.id, date[0], date[1]),
				HeartRateQueries.maxRate(AppState.user.id, date[0], date[1]),
				HeartRateQueries.minRate(AppState.user.id, date[0], date[1]));
		this.dayChart.loadData(date[0], date[1]);
		this.reportChart.loadData(date[0], date[1]);
	}

	@Override
	public boolean isOutsideCharts(float x, float y) {
		return !ThemeHelper.containsPoint(this.dayChart, x, y) && !ThemeHelper.containsPoint(this.reportChart, x, y);
	}

	@Override
	public Calendar findNextDate(Calendar curDate) {
		Date next = HeartRateQueries.findNextDate(AppState.user.id, curDate.getTime());
		// Unlike findPrevDate, this searches from curDate's exact time, and a missing result
		// resets curDate to now.
		if (next == null) {
			ToastUtil.show(R.string.no_data);
			curDate.setTimeInMillis(System.currentTimeMillis());
		} else {
			curDate.setTime(next);
		}
		return curDate;
	}
}
