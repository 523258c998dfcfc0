/*
 * Fills the average, maximum and minimum heart-rate fields for a week, month or year page.
 * updateView resets the window fields, lets the period helper set beginTime and totalDays from the
 * page calendar, then queries the database over [beginTime, beginTime + totalDays days) and
 * formats the three results.
 */
package com.teltetec.smartbelt;

import android.view.View;
import android.widget.TextView;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.view.StatPage;

import java.text.DecimalFormat;
import java.util.Calendar;

public class SmartBeltHRateReport extends StatPage 
{
	/**
	 * Start of the queried window in milliseconds; the value 0 tells each helper that no start has
	 * been taken yet.
	 */
	private long		beginTime;
	private long		totalDays;
	
	public SmartBeltHRateReport(StatType statType, View view)
	{
		super(statType, view);
		
		updateView();
	}
	
	//-----------------------------------------------------------------
	@Override
	public void updateView()
	{
		super.updateView();
		
		beginTime = 0;
		totalDays = 0;
		
		// Any other stat type leaves both fields at 0, so the query window is empty.
		switch (statType)
		{
		case StatWeek:
			updateWeek();
			break;

		case StatMonth:
			updateMonth();
			break;

		case StatYear:
			updateYear();
			break;
		}

		long t1 = beginTime;
		// totalDays is a long, so the product stays in long arithmetic; a 366-day year gives
		// 31,622,400,000 ms, which is beyond int range.
		long t2 = beginTime + totalDays * 24 * 3600 * 1000;
		double dAveRate = SmartBeltDatabase.getHeartRateAve(AVP.userInfo.UserID, t1, t2);
		double dMaxRate = SmartBeltDatabase.getHeartRateMax(AVP.userInfo.UserID, t1, t2);
		double dMinRate = SmartBeltDatabase.getHeartRateMin(AVP.userInfo.UserID, t1, t2);
		
		TextView  	aveRate = (TextView)mview.findViewById(R.id.aveRate);
		TextView  	maxRate = (TextView)mview.findViewById(R.id.maxRate);
		TextView  	minRate = (TextView)mview.findViewById(R.id.minRate);

		DecimalFormat fDisp = new DecimalFormat("##0.##");
		aveRate.setText(fDisp.format(dAveRate));
		maxRate.setText(fDisp.format(dMaxRate));
		minRate.setText(fDisp.format(dMinRate));
	}
	
	//-----------------------------------------------------------------
	private void updateWeek()
	{
		Calendar 	c = Calendar.getInstance();
		// Weeks begin on Sunday, so day 1 of the loop is the Sunday of the calendar's week.
		c.setFirstDayOfWeek(Calendar.SUNDAY);
		c.setTimeInMillis(calendar.getTimeInMillis());
		
		for (int i : new int[]{1,2,3,4,5,6,7})
		{
			c.set(Calendar.DAY_OF_WEEK, i);
			
			// Only the first pass sets beginTime, giving the week's Sunday; the loop then counts
			// seven days.
			if (beginTime == 0)
				beginTime = c.getTimeInMillis();
			++totalDays;
		}
	}
	
	//-----------------------------------------------------------------
	private void updateMonth()
	{
		Calendar 	c = Calendar.getInstance();
		c.setTimeInMillis(calendar.getTimeInMillis());

		int dateOfMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		// The loop moves in 7-day strides, but only its first pass (day 1) sets beginTime; the
		// window length is the month's actual day count, such as 29 for a leap February.
		for (int i = 1; i <= dateOfMonth; )
		{
			c.set(Calendar.DATE, i);
			int dw = 7;
			if (i + dw > dateOfMonth)
				dw = dateOfMonth - i + 1;
			i += dw;
			
			if (beginTime == 0)
				beginTime = c.getTimeInMillis();
		}

		totalDays = dateOfMonth;
	}

	//-----------------------------------------------------------------
	private void updateYear()
	{
		Calendar 	c = Calendar.getInstance();
		c.setTimeInMillis(calendar.getTimeInMillis());

		for (int i : new int[]{0,1,2,3,4,5,6,7,8,9,10,11})
		{
			// Month is set before day 1 so each month's length is read for that month; January 1
			// becomes beginTime and the sum gives 365 or 366.
			c.set(Calendar.MONTH, i);
			c.set(Calendar.DATE, 1);
			long dateOfMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
			
			if (beginTime == 0)
				beginTime = c.getTimeInMillis();
			totalDays += dateOfMonth;
		}
	}
	
};
