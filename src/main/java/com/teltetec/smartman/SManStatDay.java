/*
 * Day page: draws the selected day's monitor records as areas in a horizontally scrolling chart,
 * shows the start and length of a tapped area, and supports two-finger zoom. updateChartView turns
 * each record in the 24 hours from calendar into an Erect and sets a one-day range for the base
 * text views. Zoom changes the chart's layout width and rescrolls so the pinch point stays in
 * place. scrollTo maps a time to a pixel offset using the chart width reported by its width
 * callback.
 */
package com.teltetec.smartman;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.utils.UiUtils;
import com.teltetec.utils.Util;
import com.teltetec.view.MyHorScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SManStatDay extends SManStatBase implements
        ErectAreaView.OnChartClickListener, View.OnTouchListener {

    private TextView tvTips;
    private MyHorScrollView scrollView;
    private ErectAreaView chartView;
    private ScaleGestureDetector scaleGestureDetector;

    /**
     * These initializers run after SManStatBase's constructor has already called initViews and
     * updateView, so they overwrite anything those calls stored.
     */
    private boolean first = true, firstGet = true;
    /**
     * Chart width, pinch focus and scroll offset captured at the start of each pinch; first stays
     * false while that pinch lasts.
     */
    private int firstWidth, firstScrollX;
    private float firstCenter;
    private int chartViewWidth = 0;

    public SManStatDay(Context context, StatType statType, View rootView) {
        super(context, statType, rootView);
    }

    @Override
    protected void initViews() {
        super.initViews();
        tvTips = (TextView) rootView.findViewById(R.id.tv_tips);
        chartView = (ErectAreaView) rootView.findViewById(R.id.chart_view);
        scrollView = (MyHorScrollView) rootView.findViewById(R.id.scroll_view);
        chartView.setOnAreaClickListener(this);
        scrollView.setOnScrollListener(new ScrollListener());

        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
        scrollView.setOnTouchListener(this);

        chartView.setGetWidthCallback(new ErectAreaView.GetWidthCallback() {
            @Override
            public void onGetWidth(int width) {
                chartViewWidth = width;
                // Until the chart reports a width, scrollTo computes position 0 and does nothing,
                // so the first report triggers the initial scroll.
                if (firstGet) {
                    firstGet = false;
                    scrollTo(Util.getDateMillis(new Date()));
                }
            }
        });
    }

    @Override
    public void updateView() {
        super.updateView();
        // Runs after new data has been drawn, so any tip from the previous data is hidden and the
        // area state is reset.
        chartView.restoreAreaState();
        tvTips.setVisibility(View.INVISIBLE);
        scrollTo(Util.getDateMillis(new Date()));
    }

    @Override
    public void updateChartView() {
        List<ErectAreaView.Erect> data = new ArrayList<>();
        List<SManDatabase.SmanMonitorData> monitorDatas = SManDatabase.getMonitorData(AVP.userInfo.UserID,
                calendar.getTimeInMillis(),
                calendar.getTimeInMillis() + 24 * 60 * 60 * 1000);
        for (SManDatabase.SmanMonitorData smanMonitorData : monitorDatas) {
            data.add(new ErectAreaView.Erect(smanMonitorData.StartTime, smanMonitorData.EndTime));
        }

        chartView.setData(data);
        chartView.invalidate();

        // Base updateView has just reset beginTime to zero, so this assignment happens on every
        // refresh.
        if (beginTime == 0) {
            beginTime = calendar.getTimeInMillis();
        }
        totalDays = 1;
    }

    @Override
    public void onChartClick(ErectAreaView.Erect erect) {
        if (erect == null) {
            tvTips.setVisibility(View.INVISIBLE);
        } else {
            String start = new SimpleDateFormat("HH:mm:ss").format(erect.startTime);
            // Example: an area 125 000 ms long gives 125 s and is shown as 2′5″.
            long duration = (erect.endTime - erect.startTime) / 1000;
            tvTips.setText("开始：" + start + "\n时长：" + String.format("%d′%d″", duration / 60, duration % 60));
            tvTips.setVisibility(View.VISIBLE);
        }
    }

    private class ScrollListener implements MyHorScrollView.OnScrollListener {
        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            // Any scroll hides the tip and resets the area state, so no tip is left over from the
            // earlier position.
            tvTips.setVisibility(View.INVISIBLE);
            chartView.restoreAreaState();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only two-finger events reach the scale detector, and returning false lets the scroll
        // view still handle every touch.
        if (v.getId() == R.id.scroll_view && event.getPointerCount() == 2) {
            scaleGestureDetector.onTouchEvent(event);
        }
        return false;
    }

    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            ViewGroup.LayoutParams params = chartView.getLayoutParams();

            if (first && detector.isInProgress()) {
                first = false;
                firstWidth = params.width;
                firstCenter = detector.getFocusX();
                firstScrollX = scrollView.getScrollX();
            }

            // Shrinking stops below 1000 dp and growing stops above 30000 dp; the 0.98 and 1.02
            // factors make each step slightly stronger than the raw factor.
            if (scaleFactor < 1) {
                if (params.width < UiUtils.dip2px(1000)) {
                    return false;
                }
                scaleFactor *= 0.98;
            } else if (scaleFactor > 1) {
                if (params.width > UiUtils.dip2px(30000)) {
                    return false;
                }
                scaleFactor *= 1.02;
            }
            // The compound assignment truncates the scaled width back to int.
            params.width *= scaleFactor;
            chartView.setLayoutParams(params);
            // Keeps the content under the pinch point fixed. Example: firstScrollX 500,
            // firstCenter 300, firstWidth 4000 and a new width of 6000 give 800 × 1.5 − 300 = 900.
            // Results that are not positive are not applied.
            int toScrollX = (int) ((firstScrollX + firstCenter) * params.width / firstWidth - firstCenter);
            if (toScrollX > 0) {
                scrollView.scrollTo(toScrollX, 0);
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Lets the next pinch capture a fresh anchor.
            first = true;
        }
    }

    public void scrollTo(long timeInDay) {
        // Example: a 2400 px chart and noon (43 200 000 ms) give 1200 px. On a 1080 px screen the
        // show point is 810, so the view scrolls to 390 and noon sits three quarters across the
        // screen. Positions left of the show point leave the scroll unchanged.
        int textPosition = (int) (chartViewWidth * timeInDay / (24 * 60 * 60 * 1000));
        int showPosition = (int) (UiUtils.getScreenWidth() * 0.75);
        if (textPosition >= showPosition) {
            scrollView.scrollTo(textPosition - showPosition, 0);
        }
    }
}
