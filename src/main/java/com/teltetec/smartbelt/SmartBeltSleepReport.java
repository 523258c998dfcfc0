/*
 * Draws a bar chart of sleep hours for a week, a month or a year, chosen by the page's StatType.
 * updateView() clears the chart, fixes the y axis at 0 to 24 hours and calls the matching method,
 * which sums sleep time from SmartBeltDatabase over successive windows starting from the page's
 * calendar time and adds one bar per window. Any other type leaves the chart empty.
 */
package com.teltetec.smartbelt;

import android.app.AlarmManager;
import android.view.View;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.view.BarChartView;
import com.teltetec.view.StatPage;

import java.util.Calendar;

public class SmartBeltSleepReport extends StatPage {


    private BarChartView chart;

    /**
     * Looks up the chart and fills it at once.
     */
    public SmartBeltSleepReport(StatType type, View view) {
        super(type, view);
        chart = (BarChartView) view.findViewById(R.id.chart1);
        updateView();
    }

    public void updateView() {
        super.updateView();

        chart.clearChartData();
        // Y axis from 0 to 24 hours in steps of 4.
        chart.getBarChart().getDataAxis().setAxisMax(24);
        chart.getBarChart().getDataAxis().setAxisSteps(4);

        switch (statType) {
            case StatWeek:
                updateWeek();
                break;
            case StatMonth:
                updateMonth();
                break;
            case StatYear:
                updateYear();
                break;
            default:
                break;
        }
    }

    /**
     * Seven bars, Sunday to Saturday, each covering one day of the calendar's week.
     */
    private void updateWeek() {
        int[] days = new int[]{Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};

        Calendar c = Calendar.getInstance();
        // Sunday is set as the first day so that setting DAY_OF_WEEK stays inside the week that
        // starts on Sunday.
        c.setFirstDayOfWeek(Calendar.SUNDAY);
        // Each day window starts at the calendar's own time of day.
        c.setTimeInMillis(calendar.getTimeInMillis());
        for (int i = 0; i < days.length; i++) {
            c.set(Calendar.DAY_OF_WEEK, days[i]);
            double dTime = SmartBeltDatabase.getSleepTime(AVP.userInfo.UserID, c.getTimeInMillis(), c.getTimeInMillis() + AlarmManager.INTERVAL_DAY);
            // getSleepTime's result is divided by 3600 to plot hours.
            chart.addChartData(dTime / 3600);
        }

        chart.renderWeek();
    }

    private void updateMonth() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(calendar.getTimeInMillis());

        int maxDate = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        // One bar per block of up to seven days
        for (int i = 1; i <= maxDate; ) {
            c.set(Calendar.DAY_OF_MONTH, i);
            int days = 7;
            if ((i + days) > maxDate) {
                days = maxDate - i + 1;
            }
            i += days;

            double dTime = SmartBeltDatabase.getSleepTime(AVP.userInfo.UserID, c.getTimeInMillis(), c.getTimeInMillis() + AlarmManager.INTERVAL_DAY * days);
            chart.addChartData(dTime / 3600);
        }

        chart.renderMonth();
    }

    /**
     * Twelve bars, one per month of the calendar's year.
     */
    private void updateYear() {
        int[] months = new int[]{Calendar.JANUARY, Calendar.FEBRUARY, Calendar.MARCH, Calendar.APRIL, Calendar.MAY, Calendar.JUNE, Calendar.JULY, Calendar.AUGUST, Calendar.SEPTEMBER, Calendar.OCTOBER, Calendar.NOVEMBER, Calendar.DECEMBER};

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(calendar.getTimeInMillis());
        for (int i = 0; i < months.length; i++) {
            c.set(Calendar.MONTH, months[i]);
            // Day 1 is set after the month so each window starts at the first day of that month.
            c.set(Calendar.DAY_OF_MONTH, 1);
            // Each month's window is its own length in days, 28 to 31.
            long days = c.getActualMaximum(Calendar.DAY_OF_MONTH);

            double dTime = SmartBeltDatabase.getSleepTime(AVP.userInfo.UserID, c.getTimeInMillis(), c.getTimeInMillis() + AlarmManager.INTERVAL_DAY * days);
            chart.addChartData(dTime / 3600);
        }

        chart.renderYear();
    }
}
