/*
 * Creates the training-statistics pages: a day page of per-session charts and week, month and year
 * report pages, each built on a child view of the root view. It refreshes all four together. It
 * also tells the pager when a touch may scroll, which depends on the screen shown.
 */
package com.teltetec.smartbelt;

import android.view.View;

import com.teltetec.aswear.R;
import com.teltetec.view.StatPage;

public class SmartBeltTrainStat extends SmartBeltStat {

    private SmartBeltTrainDay statDay;
    private SmartBeltTrainReport statWeek;
    private SmartBeltTrainReport statMonth;
    private SmartBeltTrainReport statYear;

    public SmartBeltTrainStat(View mview) {
        super(mview);

        statDay = new SmartBeltTrainDay(mview.findViewById(R.id.stat_page_day));
        statWeek = new SmartBeltTrainReport(StatPage.StatType.StatWeek, mview.findViewById(R.id.stat_page_week));
        statMonth = new SmartBeltTrainReport(StatPage.StatType.StatMonth, mview.findViewById(R.id.stat_page_month));
        statYear = new SmartBeltTrainReport(StatPage.StatType.StatYear, mview.findViewById(R.id.stat_page_year));
    }

    /**
     * On screen 0, the day page, scrolling is refused when the touch falls on the chart row; every
     * other screen always allows it.
     */
    @Override
    public boolean IsScrollEnable(float x, float y) {

        boolean ret;

        switch (pageLayout.getCurScreen()) {
            case 0:

                ret = statDay.IsPageScrollEnable(x, y);

                break;
            default:
                ret = true;
                break;
        }

        return  ret;
    }

    @Override
    public void updateView() {
        statDay.updateView();
        statWeek.updateView();
        statMonth.updateView();
        statYear.updateView();
    }
}
