/*
 * Shows one day's mood analysis for the current user: three totals and a chart of rate points
 * drawn against a base value. The day is held in the inherited calendar. The previous and next
 * buttons move it by one day, reset the view to zeros and reload. For today the base value comes
 * from the intent extra; for other days it is read from the database for that day's range. A day's
 * results are loaded only when that value is positive. When the screen opens, the chart scrolls
 * toward the position Util.getDateMillis gives for the current date.
 */
package com.teltetec.smartband;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.utils.UiUtils;
import com.teltetec.utils.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SmartBandMoodActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SmartBandMoodActivity.class.getSimpleName();
    private HorizontalScrollView scrollView;
    private GraphView chartView;
    private List<GraphView.PointInfo> pointInfos;
    private TextView tvTotalDur;
    private TextView tvHappyDur;
    private TextView tvTrainTimes;
    private TextView tvDate;

    private long baseValue;
    private long curBaseValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_band_mood);

        // When the caller passes no extra, DEFALUT_RATE_BASE_VALUE is used as today's base value.
        curBaseValue = getIntent().getLongExtra(SmartBandControlView.KEY_BREATH_RATE_BASE_VALUE, SmartBandControlView.DEFALUT_RATE_BASE_VALUE);
        initViews();
        updateView();
    }

    private void initViews() {
        findViewById(R.id.sidebar).setOnClickListener(this);
        findViewById(R.id.btnPrev).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);

        tvTotalDur = (TextView) findViewById(R.id.tv_total_duration);
        tvHappyDur = (TextView) findViewById(R.id.tv_happy_duration);
        tvTrainTimes = (TextView) findViewById(R.id.tv_train_times);

        tvDate = (TextView) findViewById(R.id.tvDate);

        chartView = (GraphView) findViewById(R.id.mood_chart_view);
        scrollView = (HorizontalScrollView) findViewById(R.id.scroll_view);
        scrollTo(Util.getDateMillis(new Date()));

        pointInfos = new ArrayList<GraphView.PointInfo>();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sidebar:
                finish();
                break;
            case R.id.btnPrev:
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                restoreDefaultView();
                updateView();
                break;
            case R.id.btnNext:
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                restoreDefaultView();
                updateView();
                break;
            default:
                break;
        }
    }

    /**
     * This runs before updateView, so a day with no matching records, or with no positive base
     * value, shows zeros and an empty chart instead of the previous day's data.
     */
    private void restoreDefaultView() {
        tvTotalDur.setText("0");
        tvHappyDur.setText("0");
        tvTrainTimes.setText("0");

        pointInfos.clear();
        chartView.setData(pointInfos, curBaseValue);
        chartView.invalidate();
    }

    public void updateView() {
        tvDate.setText(new SimpleDateFormat("yyyy/MM/dd").format(calendar.getTime()));

        // The today branch is taken only on an exact millisecond match between the calendar and
        // the inherited todayMillis.
        if (calendar.getTimeInMillis() == todayMillis) {
            baseValue = curBaseValue;
            getMoodAnalysResult();
        } else {
            long rateBase = SmartBandDatabase.getBreathRateBaseValue(AVP.userInfo.UserID, calendar.getTimeInMillis()
                    , calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS);
            // A rate base of zero or less skips loading, and the view stays as restoreDefaultView
            // left it.
            if (rateBase > 0) {
                baseValue = rateBase;
                getMoodAnalysResult();
            }
        }
    }

    /**
     * The scan covers the range from the calendar time to 24 hours later. Each record passed to
     * the callback replaces the totals and the whole point list, so when several records match,
     * the last one delivered is what stays on screen.
     */
    private void getMoodAnalysResult() {
        SmartBandDatabase.scan(SmartBandDatabase.MoodAnalysResult.NAME, AVP.userInfo.UserID
                , calendar.getTimeInMillis(), calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS, new SmartBandDatabase.RecordCallback() {
            @Override
            public void onModelData(SmartBandDatabase.DataModel data) {
                SmartBandDatabase.MoodAnalysResult mar = (SmartBandDatabase.MoodAnalysResult) data;
                updateResultView(mar);
            }
        });
    }

    private void updateResultView(SmartBandDatabase.MoodAnalysResult result) {
        tvTotalDur.setText(String.valueOf(result.TotalTime));
        tvHappyDur.setText(String.valueOf(result.HappyMoodTime));
        tvTrainTimes.setText(String.valueOf(result.TrainTimes));

        pointInfos.clear();
        for (SmartBandDatabase.MoodSection section : result.moodSections) {
            long time = Util.getDateMillis(new Date(section.StartTime));
            // each point is placed 5 minutes after the section start
            pointInfos.add(new GraphView.PointInfo(section.RateValue, time + 300000L));
        }

        chartView.setData(pointInfos, baseValue);
        chartView.invalidate();
    }

    /**
     * Scrolling waits until GraphView reports its measured width, so the pixel position is
     * computed from the real chart size.
     */
    private void scrollTo(final long millisOfDay) {
        chartView.getViewWidth(new GraphView.MeasureCallback() {
            @Override
            public void onMeasure(int width) {
                // The product is computed in long before dividing. Example: width 2400 and a value
                // of 43,200,000 ms (12 hours) gives 1200 px. With a 1080 px screen, startXPos is
                // 810, so the view scrolls to 390 and the point sits three quarters across the
                // screen. Positions left of startXPos leave the scroll unchanged.
                int curPos = (int) (millisOfDay * width / DateUtils.DAY_IN_MILLIS);
                int startXPos = (int) (UiUtils.getScreenWidth() * 0.75);
                if (curPos >= startXPos) {
                    scrollView.scrollTo(curPos - startXPos, 0);
                }
            }
        });
    }

}
