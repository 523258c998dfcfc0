/*
 * Builds the sleep statistics screen from one day page and three report pages for week, month and
 * year, each in its own child view, and refreshes all four together.
 */
package com.teltetec.smartbelt;

import android.view.View;

import com.teltetec.aswear.R;
import com.teltetec.view.StatPage;

public class SmartBeltSleepStat extends SmartBeltStat {

    private SmartBeltSleepDay statDay;
    private SmartBeltSleepReport statWeek;
    private SmartBeltSleepReport statMonth;
    private SmartBeltSleepReport statYear;

    public SmartBeltSleepStat(View v) {
        super(v);

        statDay = new SmartBeltSleepDay(v.findViewById(R.id.stat_page_day));
        statWeek = new SmartBeltSleepReport(StatPage.StatType.StatWeek, v.findViewById(R.id.stat_page_week));
        statMonth = new SmartBeltSleepReport(StatPage.StatType.StatMonth, v.findViewById(R.id.stat_page_month));
        statYear = new SmartBeltSleepReport(StatPage.StatType.StatYear, v.findViewById(R.id.stat_page_year));
    }

    /**
     * Refreshes each page in turn with its own calendar range.
     */
    public  void updateView() {
        statDay.updateView();
        statWeek.updateView();
        statMonth.updateView();
        statYear.updateView();
    }
}
