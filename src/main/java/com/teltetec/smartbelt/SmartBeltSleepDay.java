/*
 * Shows one day's sleep record: a chart of sleep depth over time, a chart of body posture over
 * time, and a panel of figures such as duration, score, turnovers and breath times. updateView()
 * asks SmartBeltDatabase for the current user's "Sleeping" record in the 24 hours starting at the
 * page's calendar time. The private updateView(Sleeping) fills both charts, computes the total
 * sleep time from the depth samples and writes the text fields. Both charts work the same way:
 * their time range and points are replaced first, then chartRender() rebuilds the axes before
 * invalidate() redraws. Two tabs switch which of the two charts is visible.
 */
package com.teltetec.smartbelt;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.view.StatPage;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.xclcharts.chart.PointD;
import org.xclcharts.chart.SplineChart;
import org.xclcharts.chart.SplineData;
import org.xclcharts.common.DensityUtil;
import org.xclcharts.common.IFormatterDoubleCallBack;
import org.xclcharts.common.IFormatterTextCallBack;
import org.xclcharts.renderer.XEnum;
import org.xclcharts.view.GraphicalView;

/**
 * Day page of the sleep statistics, listening for clicks on the two chart tabs.
 */
public class SmartBeltSleepDay extends StatPage implements View.OnClickListener {
    private StatusChart statusChart;
    private PostureChart postureChart;

    private CheckedTextView sleep_help;
    private CheckedTextView sleep_status;
    private CheckedTextView sleep_posture;
    private TextView sleep_duration;
    private TextView sleep_time;
    private TextView sleep_score;
    private TextView asleep_time;
    private TextView turnover_times;
    private TextView getup_times;
    private TextView aveRate;
    private TextView longest_breath_time;
    private TextView shortest_breath_time;
    private TextView over10_times;

    /**
     * Step chart of posture codes 1 to 5 against time, with a posture name on each y-axis step.
     */
    public static class PostureChart extends GraphicalView {
        private SplineChart chart = new SplineChart();
        private LinkedList<PointD> linePoints = new LinkedList<PointD>();
        /**
         * The x range defaults to the hour starting at construction time until setTimeRange() and
         * a new chartRender() replace it.
         */
        private long nMinX = System.currentTimeMillis(), nMaxX = nMinX + 3600 * 1000;

        /**
         * The chart is configured at once with the default range; callers that change the range
         * must call chartRender() again.
         */
        public PostureChart(Context context, AttributeSet attrs) {
            super(context, attrs);
            chartRender();
        }

        /**
         * Only stores the bounds; the axis labels change at the next chartRender().
         */
        public void setTimeRange(long tvBegin, long tvEnd) {
            nMinX = tvBegin;
            nMaxX = tvEnd;
        }

        // Each posture is a horizontal segment that starts where the previous one ended
        public void addChartData(SmartBeltDatabase.SleepPosture posture) {
            // Only the first posture uses its own Time; each later one starts at the x of the last
            // point already stored, so segments join end to end. For example, Time 1000 with
            // Duration 500 gives points (1000,p) and (1500,p), and the next posture starts at 1500
            // whatever its Time. Duration is added to the x value unscaled.
            long tvTime = posture.Time;
            if (linePoints.isEmpty() == false) {
                tvTime = (long) linePoints.getLast().x;
            }
            linePoints.add(new PointD(tvTime, (double) posture.Posture));
            linePoints.add(new PointD(tvTime + posture.Duration, (double) posture.Posture));
        }
        public void clearChartData() {
            linePoints.clear();
        }

        /**
         * Drawing errors are logged instead of thrown, so a bad data set does not bring down the
         * view's drawing.
         */
        public void render(Canvas canvas) {
            try {
                chart.render(canvas);
            } catch (Exception e) {
                Log.e("SmartBeltSleepDay::Chart", e.toString());
            }
        }

        /**
         * The chart library gets the view's new size as its drawing area.
         */
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            chart.setChartRange(w, h);
        }

        /**
         * Builds the whole chart setup from the current nMinX, nMaxX and linePoints, and is called
         * again after each data update. Any exception is printed and the remaining setup steps are
         * skipped.
         */
        private void chartRender() {
            try {
                /* 设置图表的外间距 */
                int[] ltrb = new int[4];
                ltrb[0] = DensityUtil.dip2px(getContext(), 35); //left
                ltrb[1] = DensityUtil.dip2px(getContext(), 15);  //top
                ltrb[2] = DensityUtil.dip2px(getContext(), 20); //right
                ltrb[3] = DensityUtil.dip2px(getContext(), 30);  //bottom
                chart.setPadding(ltrb[0], ltrb[1], ltrb[2], ltrb[3]);
                chart.getPlotLegend().hide();

                chart.disablePanMode();//禁用按下即移动图表
                chart.disableHighPrecision();//禁用高精度

                //设置分类轴
                if ((nMaxX - nMinX) >= 8) {
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    ArrayList<String> xLabels = new ArrayList<String>();
                    // Eight equal intervals give nine time labels for a range divisible by 8, for
                    // example 8 hours = 28,800,000 ms gives a step of 3,600,000 ms and labels at
                    // each whole hour.
                    long step = (nMaxX - nMinX) / 8;
                    for (long i = nMinX; i <= nMaxX; i += step) {
                        String s = sdf.format(new Date(i));
                        xLabels.add(s);
                    }
                    chart.setCategories(xLabels);
                }
                chart.setCategoryAxisMin(nMinX);
                chart.setCategoryAxisMax(nMaxX);
                chart.getCategoryAxis().getAxisPaint().setStrokeWidth(1);
                chart.getCategoryAxis().getTickMarksPaint().setStrokeWidth(1);
                chart.getCategoryAxis().getAxisPaint().setColor(Color.rgb(127, 204, 204));
                chart.getCategoryAxis().getTickMarksPaint().setColor(Color.rgb(127, 204, 204));
                //Y轴刻度线
                chart.getDataAxis().getTickMarksPaint().setColor(Color.rgb(127, 204, 204));
                // 设置Y轴颜色
                chart.getDataAxis().getAxisPaint().setColor(Color.rgb(127, 204, 204));
                //axis width
                chart.getDataAxis().getAxisPaint().setStrokeWidth(1);
                chart.getDataAxis().getTickMarksPaint().setStrokeWidth(1);
                //axis text size
                chart.getDataAxis().getTickLabelPaint().setTextSize(DensityUtil.dip2px(getContext(), 11));
                // Y axis runs 0 to 5 in steps of 1, one step per posture code.
                chart.getDataAxis().setAxisMax(5);
                chart.getDataAxis().setAxisMin(0);
                chart.getDataAxis().setAxisSteps(1);
                chart.getDataAxis().setLabelFormatter(new IFormatterTextCallBack() {
                    @Override
                    public String textFormatter(String value) {
                        String label;
                        // The axis passes its value as text; it is parsed and cut to an int, so 1
                        // to 5 get posture names, 0 gets no label and any other value is shown as
                        // a number.
                        int val = Double.valueOf(value).intValue();
                        switch(val) {
                            case 1:
                                label = "平躺";
                                break;
                            case 2:
                                label = "右侧";
                                break;
                            case 3:
                                label = "左侧";
                                break;
                            case 4:
                                label = "俯卧";
                                break;
                            case 5:
                                label = "起身";
                                break;
                            case 0:
                                label = "";
                                break;
                            default:
                                label = String.format("%d", val);
                                break;
                        }
                        return label;
                    }
                });
                // linePoints is handed to the series by reference, so points added later are drawn
                // once the chart is rebuilt and redrawn.
                LinkedList<SplineData> chartData = new LinkedList<SplineData>();
                SplineData series = new SplineData("姿态折线", linePoints, Color.rgb(0xFF, 0xA5, 0x84));
                series.setDotStyle(XEnum.DotStyle.HIDE);
                series.getLinePaint().setStrokeWidth(2);
                chartData.add(series);
                // Straight segments instead of curves keep each posture as a flat step.
                chart.setCrurveLineStyle(XEnum.CrurveLineStyle.BEELINE);
                chart.setDataSource(chartData);

                chart.setItemLabelFormatter(new IFormatterDoubleCallBack() {
                    @Override
                    public String doubleFormatter(Double value) {
                        DecimalFormat df = new DecimalFormat("#0");
                        String label = df.format(value);
                        return label;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Line chart of sleep depth samples against time on a 0 to 3 y axis, with its own text labels
     * for the three depth bands.
     */
    public static class StatusChart extends GraphicalView {
        private List<PointD> linePoints = new ArrayList<PointD>();
        /**
         * drawClipPlot is overridden to write three band names at the left edge before the plot
         * itself is drawn.
         */
        private SplineChart chart = new SplineChart() {
            @Override
            protected void drawClipPlot(Canvas canvas)
            {
                int left = DensityUtil.dip2px(getContext(), 5);
                int th = DensityUtil.dip2px(getContext(), 10);
                // Each name is placed at the middle of its band, 2.5, 1.5 and 0.5, pushed down by
                // half the text height so the text sits near the band's centre line.
                float Y1 = this.getVPValPosition(2.5) + th / 2;
                float Y2 = this.getVPValPosition(1.5) + th / 2;
                float Y3 = this.getVPValPosition(0.5) + th / 2;
                Paint paint = chart.getBackgroundPaint();
                paint.setTextSize(th);
                paint.setColor(Color.rgb(0, 0, 0));
                canvas.drawText("清醒", left, Y1, paint);
                canvas.drawText("浅睡", left, Y2, paint);
                canvas.drawText("深睡", left, Y3, paint);
                super.drawClipPlot(canvas);
            }
        };
        /**
         * Same default range as the posture chart: the hour starting at construction time.
         */
        private long nMinX = System.currentTimeMillis(), nMaxX = nMinX + 3600 * 1000;

        public StatusChart(Context context, AttributeSet attrs) {
            super(context, attrs);
            chartRender();
        }

        public void setTimeRange(long tvBegin, long tvEnd) {
            nMinX = tvBegin;
            nMaxX = tvEnd;
        }

        /**
         * Points are stored in the order given; the caller supplies them in time order.
         */
        public void addChartData(long tv, double depth) {
            linePoints.add(new PointD(tv, depth));
        }
        public void clearChartData() {
            linePoints.clear();
        }

        public void render(Canvas canvas) {
            try {
                chart.render(canvas);
            } catch (Exception e) {
                Log.e("SmartBeltSleepDay::Chart", e.toString());
            }
        }

        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            chart.setChartRange(w, h);
        }

        private void chartRender() {
            try {
                /* 设置图表的外间距 */
                int[] ltrb = new int[4];
                ltrb[0] = DensityUtil.dip2px(getContext(), 35); //left
                ltrb[1] = DensityUtil.dip2px(getContext(), 15);  //top
                ltrb[2] = DensityUtil.dip2px(getContext(), 20); //right
                ltrb[3] = DensityUtil.dip2px(getContext(), 30);  //bottom
                chart.setPadding(ltrb[0], ltrb[1], ltrb[2], ltrb[3]);
                chart.getPlotLegend().hide();

                chart.disablePanMode();//禁用按下即移动图表
                chart.disableHighPrecision();//禁用高精度

                //设置分类轴
                if ((nMaxX - nMinX) >= 8) {
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    ArrayList<String> xLabels = new ArrayList<String>();
                    long step = (nMaxX - nMinX) / 8;
                    for (long i = nMinX; i <= nMaxX; i += step) {
                        String s = sdf.format(new Date(i));
                        xLabels.add(s);
                    }
                    chart.setCategories(xLabels);
                }
                chart.setCategoryAxisMin(nMinX);
                chart.setCategoryAxisMax(nMaxX);
                chart.getCategoryAxis().getAxisPaint().setStrokeWidth(1);
                chart.getCategoryAxis().getTickMarksPaint().setStrokeWidth(1);
                chart.getCategoryAxis().getAxisPaint().setColor(Color.rgb(127, 204, 204));
                chart.getCategoryAxis().getTickMarksPaint().setColor(Color.rgb(127, 204, 204));
                //Y轴刻度线
                chart.getDataAxis().getTickMarksPaint().setColor(Color.rgb(127, 204, 204));
                // 设置Y轴颜色
                chart.getDataAxis().getAxisPaint().setColor(Color.rgb(127, 204, 204));
                //axis width
                chart.getDataAxis().getAxisPaint().setStrokeWidth(1);
                chart.getDataAxis().getTickMarksPaint().setStrokeWidth(1);
                //axis text size
                chart.getDataAxis().getTickLabelPaint().setTextSize(DensityUtil.dip2px(getContext(), 11));
                // Three bands from 0 to 3, one unit each.
                chart.getDataAxis().setAxisMax(3);
                chart.getDataAxis().setAxisMin(0);
                chart.getDataAxis().setAxisSteps(1);
                // The built-in y labels are hidden because the band names are drawn by
                // drawClipPlot.
                chart.getDataAxis().hideAxisLabels();
                LinkedList<SplineData> chartData = new LinkedList<SplineData>();
                SplineData series = new SplineData("状态曲线", linePoints, Color.rgb(0xFF, 0xA5, 0x84));
                series.setDotStyle(XEnum.DotStyle.HIDE);
                series.getLinePaint().setStrokeWidth(2);
                chartData.add(series);
                chart.setDataSource(chartData);

                chart.setItemLabelFormatter(new IFormatterDoubleCallBack() {
                    @Override
                    public String doubleFormatter(Double value) {
                        DecimalFormat df = new DecimalFormat("#0");
                        String label = df.format(value);
                        return label;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wires both tab clicks to onClick and looks up the charts and text fields; the depth tab
     * starts checked.
     */
    public SmartBeltSleepDay(View view) {
        super(StatType.StatDay, view);

        view.findViewById(R.id.sleep_status).setOnClickListener(this);
        view.findViewById(R.id.sleep_posture).setOnClickListener(this);

        statusChart = (StatusChart) view.findViewById(R.id.status_chart);
        postureChart= (PostureChart) view.findViewById(R.id.postrue_chart);

        sleep_help = (CheckedTextView) mview.findViewById(R.id.sleep_help);
        sleep_status = (CheckedTextView) mview.findViewById(R.id.sleep_status);
        sleep_posture = (CheckedTextView) mview.findViewById(R.id.sleep_posture);
        sleep_duration=(TextView)mview.findViewById(R.id.sleep_duration);
        sleep_time = (TextView) mview.findViewById(R.id.sleep_time);
        sleep_score = (TextView) mview.findViewById(R.id.sleep_score);
        asleep_time = (TextView) mview.findViewById(R.id.asleep_time);
        turnover_times = (TextView) mview.findViewById(R.id.turnover_times);
        getup_times = (TextView) mview.findViewById(R.id.getup_times);
        aveRate = (TextView) mview.findViewById(R.id.aveRate);
        longest_breath_time = (TextView) mview.findViewById(R.id.longest_breath_time);
        shortest_breath_time = (TextView) mview.findViewById(R.id.shortest_breath_time);
        over10_times = (TextView) mview.findViewById(R.id.over10_times);
        sleep_status.setChecked(true);
    }

    /**
     * Rebuilds both charts and all text fields from one sleep record. StartTime is in milliseconds
     * and Duration is multiplied by 1000 for the chart range, so Duration is in seconds.
     */
    private void updateView(SmartBeltDatabase.Sleeping sleeping) {
        // Seconds to hours.
        double dSleepDuration = (double) sleeping.Duration / 3600;
        // TimeToSleep divided by 60 before display.
        double dTimeToSleep = (double) sleeping.TimeToSleep / 60;
        double dSleepTime = 0;
        // prevTime holds the time of the first sample of the current run with depth at or below
        // 1.5, and 0 means no run is open.
        long prevTime = 0;
        statusChart.clearChartData();
        statusChart.setTimeRange(sleeping.StartTime, sleeping.StartTime + sleeping.Duration * 1000);
        for (int i = 0; i < sleeping.Status.size(); i++) {
            SmartBeltDatabase.SleepStatus s = sleeping.Status.get(i);
            statusChart.addChartData(s.Time, s.SleepDepth);

            // Sleep time is the sum of runs of samples with depth at or below 1.5. Example: depths
            // 2, 1, 1, 2 at 1000, 2000, 5000, 8000 ms open a run at 2000 and close it at 8000,
            // adding 6000 ms. A run still open at the last sample is closed at that sample's time;
            // a run opened by the last sample adds nothing.
            if(s.SleepDepth <= 1.5) {
                if(prevTime == 0) {
                    //睡眠开始
                    prevTime = s.Time;
                } else if(prevTime > 0 && i == sleeping.Status.size() -1) {
                    //睡眠结束
                    dSleepTime += s.Time - prevTime;
                }
            } else if(prevTime > 0) {
                // The run ends at the first sample above 1.5, so the time up to that sample is
                // counted.
                dSleepTime += s.Time - prevTime;
                prevTime = 0;
            }
        }
        // chartRender() must run after setTimeRange() so the x labels and bounds use the new
        // range.
        statusChart.chartRender();
        statusChart.invalidate();

        postureChart.clearChartData();
        // Same range as the depth chart, so both charts share one time axis.
        postureChart.setTimeRange(sleeping.StartTime, sleeping.StartTime + sleeping.Duration * 1000);
        for (SmartBeltDatabase.SleepPosture p : sleeping.Posture) {
            postureChart.addChartData(p);
        }
        postureChart.chartRender();
        postureChart.invalidate();

        sleep_help.setChecked(sleeping.SleepHelp != 0);
        sleep_duration.setText(new DecimalFormat("##0.##").format(dSleepDuration));
        // dSleepTime is in milliseconds; dividing by 1000 × 3600 gives hours.
        sleep_time.setText(new DecimalFormat("##0.##").format(dSleepTime/(1000 * 3600)));
        sleep_score.setText(new DecimalFormat("#0").format(sleeping.Score));
        asleep_time.setText(new DecimalFormat("##0.#").format(dTimeToSleep));
        turnover_times.setText(String.valueOf(sleeping.TurnOver));
        getup_times.setText(String.valueOf(sleeping.GetUp));
        aveRate.setText(new DecimalFormat("##0").format(sleeping.AveRate));
        double dLongBreathTime = sleeping.LongBreath;
        double dShortBreathTime = sleeping.ShortBreathTime;
        // Breath times are divided by 1000 and shown with at most one decimal.
        longest_breath_time.setText(new DecimalFormat("##0.#").format(dLongBreathTime/1000));
        shortest_breath_time.setText(new DecimalFormat("##0.#").format(dShortBreathTime/1000));
        over10_times.setText(String.valueOf(sleeping.Over10));
    }

    /**
     * Refreshes the page for the day at the calendar time held by StatPage.
     */
    public void updateView() {
        super.updateView();

        // Showing an empty record first keeps the previous day's figures from staying on screen
        // when the scan finds no record.
        updateView(new SmartBeltDatabase.Sleeping());
        // The window is [calendar time, calendar time + one day); each record returned overwrites
        // the page, so the last one reported stays shown.
        SmartBeltDatabase.scan("Sleeping", AVP.userInfo.UserID, calendar.getTimeInMillis(), calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY, new SmartBeltDatabase.RecordCallback() {
            @Override
            public void onModelData(SmartBeltDatabase.DataModel m) {
                SmartBeltDatabase.Sleeping sleeping = (SmartBeltDatabase.Sleeping) m;
                SmartBeltSleepDay.this.updateView(sleeping);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each tab checks itself, unchecks the other and shows only its own chart.
        switch (v.getId()) {
            case R.id.sleep_status:
                sleep_status.setChecked(true);
                sleep_posture.setChecked(false);
                statusChart.setVisibility(View.VISIBLE);
                postureChart.setVisibility(View.GONE);
                break;
            case R.id.sleep_posture:
                sleep_status.setChecked(false);
                sleep_posture.setChecked(true);
                postureChart.setVisibility(View.VISIBLE);
                statusChart.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
}
