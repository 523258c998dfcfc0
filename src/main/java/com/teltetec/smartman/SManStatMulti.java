/*
 * Week and month pages draw per-period counts from SManDatabase.getCount as bars and set beginTime
 * and totalDays for the base text views. updateChartView clears the chart, fixes the data axis at
 * 100 with steps of 20, then fills the bars according to statType.
 */
package com.teltetec.smartman;

import android.content.Context;
import android.view.View;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.utils.UiUtils;
import com.teltetec.view.BarChartView;

import java.text.DecimalFormat;
import java.util.Calendar;

import org.xclcharts.common.IFormatterDoubleCallBack;

public class SManStatMulti extends SManStatBase {
    protected BarChartView barChartView;

    public SManStatMulti(Context context, StatType statType, View rootView) {
        super(context, statType, rootView);
    }

    @Override
    protected void initViews() {
        super.initViews();
        barChartView = (BarChartView) rootView.findViewById(R.id.chart_view);
        barChartView.setBarColor(UiUtils.getColor(R.color.s_man_area_normal_color));
        barChartView.setAxisAndLabelColor(UiUtils.getColor(R.color.s_man_dark_gray));
        barChartView.getBarChart().setItemLabelFormatter(new IFormatterDoubleCallBack() {
            @Override
            public String doubleFormatter(Double aDouble) {
                // Bar labels use "#0", so 12.0 is shown as "12".
                DecimalFormat df = new DecimalFormat("#0");
                return df.format(aDouble);
            }
        });
    }

    @Override
    public void updateChartView() {
        barChartView.clearChartData();
        barChartView.getBarChart().getDataAxis().setAxisMax(100);
        barChartView.getBarChart().getDataAxis().setAxisSteps(20);

        if (statType == StatType.StatWeek) {
            updateWeek();
        }
        if (statType == StatType.StatMonth) {
            updateMonth();
        }
    }

    private void updateWeek() {
        int[] daysOfWeek = new int[]{Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY,
                Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};
        Calendar cal = Calendar.getInstance();
        // With Sunday as the first day, setting DAY_OF_WEEK stays within the Sunday-to-Saturday
        // week of calendar's date and keeps its time of day.
        cal.setFirstDayOfWeek(Calendar.SUNDAY);
        cal.setTimeInMillis(calendar.getTimeInMillis());
        for (int day : daysOfWeek) {
            cal.set(Calendar.DAY_OF_WEEK, day);
            long times = SManDatabase.getCount(AVP.userInfo.UserID, cal.getTimeInMillis(),
                    cal.getTimeInMillis() + 24 * 60 * 60 * 1000);
            barChartView.addChartData(times);

            // Sunday's bar comes first, so beginTime becomes Sunday; totalDays counts up from the
            // base's reset zero to 7.
            if (beginTime == 0) {
                beginTime = cal.getTimeInMillis();
            }
            totalDays++;
        }

        barChartView.renderWeek();
    }

    private void updateMonth() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(calendar.getTimeInMillis());
        int maxDateOfMonth = cal.getActualMaximum(Calendar.DATE);

        // Splits the month into 7-day bars with a shorter last bar: a 31-day month gives days 1–7,
        // 8–14, 15–21, 22–28 and 29–31, while a 28-day month gives four full bars.
        for (int i = 1; i <= maxDateOfMonth; ) {
            cal.set(Calendar.DATE, i);
            int incVal = 7;
            if (i + incVal > maxDateOfMonth) {
                incVal = maxDateOfMonth - i + 1;
            }
            i += incVal;
            // The span is int arithmetic, and at most 7 days is 604 800 000 ms, which fits in an
            // int.
            long times = SManDatabase.getCount(AVP.userInfo.UserID, cal.getTimeInMillis(),
                    cal.getTimeInMillis() + incVal * 24 * 60 * 60 * 1000);
            barChartView.addChartData(times);

            if (beginTime == 0) {
                beginTime = cal.getTimeInMillis();
            }
        }
        // The text range covers the whole month from day 1, matching the beginTime set on the
        // first bar.
        totalDays = maxDateOfMonth;

        barChartView.renderMonth();
    }
}
