/*
 * Creates the step-statistics day page and the week, month and year report pages for a device,
 * each bound to its own child view of the given root view, and refreshes all four together when
 * the view is updated.
 */
package com.teltetec.smartbelt;

import android.view.View;

import com.teltetec.aswear.R;
import com.teltetec.view.SmartDevice;
import com.teltetec.view.StatPage;

public class SmartBeltStepStat extends SmartBeltStat {

    private SmartBeltStepDay statDay;
    private SmartBeltStepReport statWeek;
    private SmartBeltStepReport statMonth;
    private SmartBeltStepReport statYear;

    public SmartBeltStepStat(SmartDevice dev, View mview) {
        super(mview);

        // Each page receives the child view found by id in the root view, so the layout needs all
        // four page ids.
        statDay = new SmartBeltStepDay(dev, mview.findViewById(R.id.stat_page_day));

        statWeek = new SmartBeltStepReport(dev, StatPage.StatType.StatWeek, mview.findViewById(R.id.stat_page_week));
        statMonth = new SmartBeltStepReport(dev, StatPage.StatType.StatMonth, mview.findViewById(R.id.stat_page_month));
        statYear = new SmartBeltStepReport(dev, StatPage.StatType.StatYear, mview.findViewById(R.id.stat_page_year));
    }

    @Override
    public void updateView() {
        statDay.updateView();
        statWeek.updateView();
        statMonth.updateView();
        statYear.updateView();
    }
}
