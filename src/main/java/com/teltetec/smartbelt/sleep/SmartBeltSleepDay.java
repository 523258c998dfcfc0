/*
 * Fills one day's sleep view. refresh loads every sleep record in the session's day range and
 * writes each onto two charts and a set of text fields, so the last record loaded is what stays on
 * screen. The status and posture charts share one area, and the two toggles decide which one is
 * visible. Day navigation asks the database for the nearest date with data and moves the given
 * Calendar there, or shows a no-data toast otherwise.
 */
package com.teltetec.smartbelt.sleep;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.teltetec.aswear.R;
import com.teltetec.util.ToastUtil;
import com.teltetec.smartbelt.SmartBeltChartBase;
import com.teltetec.smartbelt.SmartBeltSession;
import com.teltetec.smartbelt.data.HeartRateQueries;
import com.teltetec.smartbelt.data.model.SleepPosture;
import com.teltetec.smartbelt.data.model.SleepRecord;
import com.teltetec.smartbelt.data.model.SleepStatusPoint;
import com.teltetec.app.AppState;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 每日睡眠记录
 */

public class SmartBeltSleepDay extends SmartBeltChartBase implements View.OnClickListener {

    private SmartBeltSleepDay$StatusChart statusChart;
    private SmartBeltSleepDay$PostureChart postureChart;

    private CheckedTextView helpToggle;
    private CheckedTextView statusToggle, postureToggle;

    private TextView durationText, sleepTimeText, scoreText;
    private TextView asleepTimeText, turnoverText, getupText, avgRateText, longestBreathText, shortestBreathText, over10Text;

    /**
     * Supplies the day range that refresh queries.
     */
    private SmartBeltSession dataProvider;

    public SmartBeltSleepDay(SmartBeltSession dataProvider, View view) {
        this.dataProvider = dataProvider;
        // The same two ids are looked up again below as toggles; here they only receive the click
        // listener.
        View statusButton = view.findViewById(R.id.sleep_status);
        statusButton.setOnClickListener(this);

        View postureButton = view.findViewById(R.id.sleep_posture);
        postureButton.setOnClickListener(this);

        statusChart = (SmartBeltSleepDay$StatusChart) view.findViewById(R.id.status_chart);
        postureChart = (SmartBeltSleepDay$PostureChart) view.findViewById(R.id.postrue_chart);

        helpToggle = (CheckedTextView) view.findViewById(R.id.sleep_help);

        statusToggle = (CheckedTextView) view.findViewById(R.id.sleep_status);
        postureToggle = (CheckedTextView) view.findViewById(R.id.sleep_posture);

        durationText = (TextView) view.findViewById(R.id.sleep_duration);
        sleepTimeText = (TextView) view.findViewById(R.id.sleep_time);
        scoreText = (TextView) view.findViewById(R.id.sleep_score);
        asleepTimeText = (TextView) view.findViewById(R.id.asleep_time);
        turnoverText = (TextView) view.findViewById(R.id.turnover_times);
        getupText = (TextView) view.findViewById(R.id.getup_times);
        avgRateText = (TextView) view.findViewById(R.id.aveRate);
        longestBreathText = (TextView) view.findViewById(R.id.longest_breath_time);
        shortestBreathText = (TextView) view.findViewById(R.id.shortest_breath_time);
        over10Text = (TextView) view.findViewById(R.id.over10_times);

        // Only the toggle state is set here; which chart is visible stays as the layout defines it
        // until the first click.
        statusToggle.setChecked(true);
    }

    @Override
    public Calendar moveToPrevious(Calendar currentTime) {
        Date date = HeartRateQueries.findPreviousDate(AppState.instance.database, currentTime.getTime());
        // With no earlier date, the Calendar is returned unchanged.
        if (date == null) {
            ToastUtil.show(R.string.no_data);
        } else {
            currentTime.setTime(date);
        }
        return currentTime;
    }

    @Override
    public Calendar moveToNext(Calendar currentTime) {
        Date date = HeartRateQueries.findNextDate(AppState.instance.database, currentTime.getTime());
        if (date == null) {
            ToastUtil.show(R.string.no_data);
            // With no later date, the Calendar jumps to the current time instead of staying put.
            currentTime.setTimeInMillis(System.currentTimeMillis());
        } else {
            currentTime.setTime(date);
        }
        return currentTime;
    }

    @Override
    public void refresh() {
        // A freshly constructed record is shown first, so earlier values are replaced even when
        // the query returns nothing.
        SleepRecord sleepRecord = new SleepRecord();
        showSleepRecord(sleepRecord);
        long[] range = dataProvider.getDayRange();
        List<SleepRecord> dayRecord = (List<SleepRecord>) HeartRateQueries.querySleepRecords(AppState.instance.database, range[0], range[1]);
        // Each record overwrites the display of the one before, so with several records only the
        // last remains.
        for (SleepRecord record : dayRecord) {
            showSleepRecord(record);
        }
    }


    private void showSleepRecord(SleepRecord record) {

        // end stays 0 when no point has level 2 or below; the sleep time then goes negative and is
        // clamped to 0 below.
        long end = 0;
        //从后往前找出最后一个状态值不大于2的点作为结束时间
        for (int i = record.statusPoints.size() - 1; i >= 0; --i) {
            SleepStatusPoint sleepPoint = (SleepStatusPoint) record.statusPoints.get(i);
            if (sleepPoint.level <= 2.0) {
                end = sleepPoint.time;
                break;
            }
        }
        double duration = (double) record.duration / 3600;         //总睡眠时长（小时）
        double asleep = (double) record.asleepDuration / 60;         //总入睡时长（分钟）
        // This is the time from startTime to the last low-level point, less the time to fall
        // asleep. With startTime 0, end 28800000 and asleepDuration 1800, asleep is 30 minutes and
        // sleep is 28800000 − 1800000 = 27000000, shown as 7.5 below.
        double sleep = (double) ((end - record.startTime) - asleep * 60000);//总睡眠时间（毫秒）
        if (sleep < 0) {
            sleep = 0;
        }
        statusChart.clearData();
        // The end is startTime plus duration times 1000, so duration is treated as seconds here
        // while startTime and point times are in milliseconds.
        statusChart.setTimeRange(record.startTime, record.startTime + record.duration * 1000L);
        for (int i = 0; i < record.statusPoints.size(); ++i) {
            SleepStatusPoint sleepPoint = (SleepStatusPoint) record.statusPoints.get(i);
            statusChart.addPoint(sleepPoint.time, sleepPoint.level);
        }
        // The range and points must be set before refreshChart, which reads them; invalidate then
        // schedules the redraw.
        statusChart.refreshChart();
        statusChart.invalidate();

        postureChart.clearData();
        postureChart.setTimeRange(record.startTime, record.startTime + record.duration * 1000L);
        for (SleepPosture sleepPosture : (ArrayList<SleepPosture>) record.postures) {
            postureChart.addPosture(sleepPosture);
        }
        postureChart.refreshChart();
        postureChart.invalidate();

        // Any nonzero helpState checks the help indicator.
        helpToggle.setChecked(record.helpState != 0);

        durationText.setText(new DecimalFormat("##0.##").format(duration));
        // Milliseconds are converted to hours and shown with at most two decimals, so 27000000
        // shows as 7.5.
        sleepTimeText.setText(new DecimalFormat("##0.##").format(sleep / 1000 / 3600));
        // The score is rounded to a whole number using DecimalFormat's default half-even mode.
        scoreText.setText(new DecimalFormat("#0").format(record.score));

        asleepTimeText.setText(new DecimalFormat("##0.#").format(asleep));
        turnoverText.setText(String.valueOf(record.turnoverCount));
        getupText.setText(String.valueOf(record.getupCount));
        avgRateText.setText(new DecimalFormat("##0").format(record.averageRate));
        double longest = record.longestBreath;
        double shortest = record.shortestBreath;
        // Both breath values are divided by 1000 and shown with one decimal, so 12340 shows as
        // 12.3.
        longestBreathText.setText(new DecimalFormat("##0.#").format(longest / 1000));
        shortestBreathText.setText(new DecimalFormat("##0.#").format(shortest / 1000));
        over10Text.setText(String.valueOf(record.over10Count));
    }


    @Override
    public void onClick(View view) {
        // Clicks from any other view match neither case and change nothing.
        switch (view.getId()) {
            case R.id.sleep_status:
                statusToggle.setChecked(true);
                postureToggle.setChecked(false);
                statusChart.setVisibility(View.VISIBLE);
                // GONE rather than INVISIBLE, so the hidden chart takes no layout space.
                postureChart.setVisibility(View.GONE);
                break;
            case R.id.sleep_posture:
                statusToggle.setChecked(false);
                postureToggle.setChecked(true);
                postureChart.setVisibility(View.VISIBLE);
                statusChart.setVisibility(View.GONE);
                break;
        }
    }

}
