/*
 * Fills a week, month or year bar chart of training pass percentages for the current user. Each
 * bar is one query to SmartBeltDatabase.getTrainPassPercent over a time window derived from the
 * inherited calendar. updateView clears the chart, fixes the axis to 100 with steps of 20, then
 * lets statType choose the bucketing method, which ends with the matching render call.
 */
package com.teltetec.smartbelt;

import android.view.View;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.view.BarChartView;
import com.teltetec.view.StatPage;

import java.util.Calendar;

public class SmartBeltTrainReport extends StatPage {

    private BarChartView chart;

    public SmartBeltTrainReport(StatType type, View mview) {
        super(type, mview);
        chart = (BarChartView) mview.findViewById(R.id.chart1);
        // The chart is filled once at construction.
        updateView();
    }

    @Override
    public void updateView() {
        super.updateView();

        chart.clearChartData();

        chart.getBarChart().getDataAxis().setAxisMax(100d);
        chart.getBarChart().getDataAxis().setAxisSteps(20d);

        // Any other type, such as StatDay, leaves the chart cleared and not rendered.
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

    private void updateWeek() {
        Calendar c = Calendar.getInstance();
        // With Sunday as the first day, setting DAY_OF_WEEK moves within the Sunday-to-Saturday
        // week that holds the calendar date, giving seven bars in that order.
        c.setFirstDayOfWeek(Calendar.SUNDAY);
        int[] days = {Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
                Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};

        c.setTimeInMillis(calendar.getTimeInMillis());

        for (int i : days) {
            c.set(Calendar.DAY_OF_WEEK, i);

            // Each window is 24 hours from the chosen day, keeping the calendar's time of day.
            double dPassPercent = SmartBeltDatabase.getTrainPassPercent(AVP.userInfo.UserID,
                    c.getTimeInMillis(),
                    c.getTimeInMillis() + 24 * 3600 * 1000);

            chart.addChartData(dPassPercent);
        }

        chart.renderWeek();
    }

    private void updateMonth() {
        Calendar c = Calendar.getInstance();

        c.setTimeInMillis(calendar.getTimeInMillis());

        // Splits the month into 7-day buckets, with the last one shortened. For a 31-day month,
        // buckets start on days 1, 8, 15, 22 and 29; at 29, 29 + 7 > 31, so si = 3. A 28-day month
        // gives exactly four 7-day buckets.
        for (int i = 1, si, days = c.getActualMaximum(Calendar.DAY_OF_MONTH); i <= days; i += si) {

            c.set(Calendar.DAY_OF_MONTH, i);

            si = 7;

            if ((i + si) > days) {
                si = days - i + 1;
            }

            double dPassPercent = SmartBeltDatabase.getTrainPassPercent(AVP.userInfo.UserID,
                    c.getTimeInMillis(),
                    c.getTimeInMillis() + si * 24 * 3600 * 1000);
            chart.addChartData(dPassPercent);
        }

        chart.renderMonth();
    }

    private void updateYear() {
        int[] months = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

        Calendar c = Calendar.getInstance();

        c.setTimeInMillis(calendar.getTimeInMillis());

        // Twelve bars, one per month of the calendar's year. Each starts on day 1 and spans that
        // month's actual day count.
        for (int i : months) {
            c.set(Calendar.MONTH, i);
            c.set(Calendar.DAY_OF_MONTH, 1);
            long days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            double dPassPercent = SmartBeltDatabase.getTrainPassPercent(AVP.userInfo.UserID,
                    c.getTimeInMillis(),
                    c.getTimeInMillis() + days * 24 * 3600L * 1000L);
            chart.addChartData(dPassPercent);
        }

        chart.renderYear();
    }
}
