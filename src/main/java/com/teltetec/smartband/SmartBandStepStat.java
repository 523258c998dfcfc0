/*
 * Builds the band's step statistics panel from one root view. The constructor finds four page
 * sub-views by id. It wraps the day page in SmartBandStepDay and the week, month and year pages in
 * SmartBandStepReport, each with its StatType. updateView refreshes all four pages in that order.
 */
package com.teltetec.smartband;

import android.view.View;

import com.teltetec.aswear.R;
import com.teltetec.view.SmartDevice;
import com.teltetec.view.StatPage;

/**
 * The band's step statistics panel: day, week, month and year pages, each bound to its own
 * sub-view of the panel.
 */
public class SmartBandStepStat extends SmartBandStat {
	private SmartBandStepDay statDay;
	private SmartBandStepReport statWeek;
	private SmartBandStepReport statMonth;
	private SmartBandStepReport statYear;

	public SmartBandStepStat(SmartDevice dev, View view) {
		super(view);

		statDay = new SmartBandStepDay(dev, view.findViewById(R.id.stat_page_day));
		// The three report pages share one class and differ only in StatType and the sub-view they
		// are given.
		statWeek = new SmartBandStepReport(dev, StatPage.StatType.StatWeek, view.findViewById(R.id.stat_page_week));
		statMonth = new SmartBandStepReport(dev, StatPage.StatType.StatMonth, view.findViewById(R.id.stat_page_month));
		statYear = new SmartBandStepReport(dev, StatPage.StatType.StatYear, view.findViewById(R.id.stat_page_year));
	}

	@Override
	public void updateView() {
		statDay.updateView();
		statWeek.updateView();
		statMonth.updateView();
		statYear.updateView();
	}
}
