/*
 * Groups the four heart-rate statistic pages (day, week, month, year), each bound to its own
 * sub-view, and refreshes all of them together in that order when updateView is called.
 */
package com.teltetec.smartbelt;

import android.view.View;

import com.teltetec.aswear.R;
import com.teltetec.view.StatPage;

public class SmartBeltHRateStat extends SmartBeltStat 
{
	private SmartBeltHRateDay 	statDay;
	private SmartBeltHRateReport 	statWeek;
	private SmartBeltHRateReport 	statMonth;
	private SmartBeltHRateReport 	statYear;
	
	public SmartBeltHRateStat(View view)
	{
		super(view);
		
		statDay = new SmartBeltHRateDay(view.findViewById(R.id.stat_page_day));
		statWeek = new SmartBeltHRateReport(StatPage.StatType.StatWeek, view.findViewById(R.id.stat_page_week));
		statMonth = new SmartBeltHRateReport(StatPage.StatType.StatMonth, view.findViewById(R.id.stat_page_month));
		statYear = new SmartBeltHRateReport(StatPage.StatType.StatYear, view.findViewById(R.id.stat_page_year));
	}

	@Override
	public void updateView() 
	{
		statDay.updateView();
		statWeek.updateView();
		statMonth.updateView();
		statYear.updateView();
	}

}
