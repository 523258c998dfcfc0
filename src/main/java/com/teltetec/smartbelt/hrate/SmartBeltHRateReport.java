/*
 * Report view for the session's date range. refresh reads the range from the parent session,
 * writes the average, maximum and minimum to the three labels and reloads the rate-band chart. The
 * constructor binds the views and calls refresh once.
 */
package com.teltetec.smartbelt.hrate;

import android.view.View;
import android.widget.TextView;

import com.teltetec.a.AppState;
import com.teltetec.aswear.R;
import com.teltetec.smartbelt.SmartBeltChartBase;
import com.teltetec.smartbelt.SmartBeltSession;
import com.teltetec.smartbelt.a.HeartRateQueries;

import java.text.DecimalFormat;

public class SmartBeltHRateReport extends SmartBeltChartBase {

	private SmartBeltSession parent;

	private SmartBeltHRateReport$Chart chart;
	private TextView aveText, maxText, minText;

	public SmartBeltHRateReport(SmartBeltSession parent, View view) {
		this.parent = parent;
		this.chart = (SmartBeltHRateReport$Chart) view.findViewById(R.id.chart1);
		this.aveText = (TextView) view.findViewById(R.id.aveRate);
		this.maxText = (TextView) view.findViewById(R.id.maxRate);
		this.minText = (TextView) view.findViewById(R.id.minRate);
		this.refresh();
	}

	@Override
	public void refresh() {
		// date[0] and date[1] are the start and end passed to every query, so all the figures and
		// the chart describe the same range.
		long[] date = this.parent.getDateRange();
		double ave = HeartRateQueries.averageRate(AppState.user.id, date[0], date[1]);
		double max = HeartRateQueries.maxRate(AppState.user.id, date[0], date[1]);
		double min = HeartRateQueries.minRate(AppState.user.id, date[0], date[1]);
		// Same two-decimal pattern as the day view, e.g. 65.333 becomes 65.33.
		DecimalFormat format = new DecimalFormat("##0.##");
		this.aveText.setText(format.format(ave));
		this.maxText.setText(format.format(max));
		this.minText.setText(format.format(min));
		this.chart.loadData(date[0], date[1]);
	}
}
