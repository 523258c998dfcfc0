/*
 * Base for a statistics screen with swipeable pages: it keeps the root view, registers itself with
 * the PageLayout for page changes and shows or hides the root. show() slides the view in and calls
 * updateView(), which subclasses override to refresh their pages. On each page change, doAction()
 * highlights the matching one of four report tab labels.
 */
package com.teltetec.smartbelt;

import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.teltetec.aswear.R;
import com.teltetec.view.PageLayout;

public class SmartBeltStat implements PageLayout.OnScrollToScreenListener {

    protected View mview;
    protected PageLayout pageLayout;

    public SmartBeltStat(View v) {
        mview = v;
        pageLayout = (PageLayout) mview.findViewById(R.id.stat_page_layout);
        pageLayout.setOnScrollToScreen(this);
    }

    public boolean IsVisiable() {
        return mview.getVisibility() == View.VISIBLE;
    }

    /**
     * A positive y slides the view up from y pixels below its place to its place over 300 ms,
     * makes it visible and refreshes it; zero or less hides it without animation.
     */
    public void show(int y) {
        if (y > 0) {
            TranslateAnimation ani = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, y, Animation.ABSOLUTE, 0.0f);
            ani.setDuration(300);
            mview.startAnimation(ani);
            mview.setVisibility(View.VISIBLE);
            updateView();
        } else {
            mview.setVisibility(View.GONE);
        }
    }

    /**
     * Empty hook; subclasses put their refresh here.
     */
    public void updateView() {

    }

    @Override
    public boolean IsScrollEnable(float x, float y) {
        // Swiping is allowed at any touch position.
        return true;
    }

    @Override
    public void doAction(int whichScreen) {
        // Tab order day, week, month, year matches screen index 0 to 3; the current one turns
        // white, the others grey, and an index outside 0 to 3 leaves all four grey.
        int[] btnIds = new int[]{R.id.report_day, R.id.report_week, R.id.report_month, R.id.report_year};

        for (int i = 0; i < btnIds.length; i++) {
            TextView tv = (TextView) mview.findViewById(btnIds[i]);
            if (whichScreen == i)
                tv.setTextColor(Color.WHITE);
            else
                tv.setTextColor(Color.GRAY);
        }
    }
}
