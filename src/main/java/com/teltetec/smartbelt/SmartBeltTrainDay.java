/*
 * Shows one day of breathing-training sessions as a row of bar charts, one per stored Training
 * record. It fills a summary of the selected session's figures. updateView first resets the
 * summary to a blank Training. It then rebuilds the chart row from a database scan over 24 hours
 * from the inherited calendar and auto-selects the first chart. Tapping a chart goes through
 * selectChart, which moves the highlight and refills the summary from that chart's record.
 * chartSelected is the one piece of state shared between these paths.
 */
package com.teltetec.smartbelt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltetec.activity.MainActivity;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.utils.UiUtils;
import com.teltetec.view.StatPage;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xclcharts.chart.BarChart;
import org.xclcharts.chart.BarData;
import org.xclcharts.chart.CustomLineData;
import org.xclcharts.common.DensityUtil;
import org.xclcharts.common.IFormatterDoubleCallBack;
import org.xclcharts.common.IFormatterTextCallBack;
import org.xclcharts.view.GraphicalView;

public class SmartBeltTrainDay extends StatPage {

    /**
     * Holds one Chart child per training record found by the last scan; cleared and refilled on
     * each updateView.
     */
    private LinearLayout chartList;
    /**
     * Currently highlighted chart; stays null until the first chart is added or tapped.
     */
    private Chart chartSelected = null;

    private View.OnClickListener chartClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            selectChart(v);
        }
    };

    public SmartBeltTrainDay(View mview) {
        super(StatType.StatDay, mview);

        chartList = (LinearLayout) mview.findViewById(R.id.chartList);

    }

    /**
     * Lets the pager scroll only when the touch point lies outside the chart row.
     */
    public boolean IsPageScrollEnable(float x, float y) {
        return !UiUtils.inRangeOfView(chartList, x, y);
    }

    @Override
    public void updateView() {
        super.updateView();

        // Resets the summary fields to the values of a fresh Training, so a day with no records
        // shows those instead of the previous day's figures.
        updateView(new SmartBeltDatabase.Training());

        // Old charts are removed before the scan appends new ones, so charts from the previous day
        // never mix with the current one.
        chartList.removeAllViews();

        // Scans "Training" records for the current user from the calendar's time to 24 hours
        // later; each record delivered to onModelData becomes one chart.
        SmartBeltDatabase.scan("Training", AVP.userInfo.UserID, calendar.getTimeInMillis(),
                calendar.getTimeInMillis()+24*3600*1000L, new SmartBeltDatabase.RecordCallback() {

                    @Override
                    public void onModelData(SmartBeltDatabase.DataModel model) {

                        SmartBeltDatabase.Training t = (SmartBeltDatabase.Training) model;

                        Chart chart = new Chart(mview.getContext(), t);
                        chartList.addView(chart);
                        chart.chartRender();
                        chart.invalidate();
                        chart.setOnClickListener(chartClickListener);

                        // The first chart added is selected at once, which highlights it and fills
                        // the summary from its record.
                        if (chartList.getChildCount() == 1) {
                            selectChart(chart);
                        }
                    }
                });

        // Uses the child count as it stands when scan returns to size the charts and show the
        // session count.
        int count = chartList.getChildCount();
        if (count > 0) {

            // Charts are half the display width, so two fit on screen. With exactly one chart it
            // takes the full width. One shared params object is applied to every child.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(MainActivity.sizeDisplay.x / 2,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            if (count == 1) {
                param.width = MainActivity.sizeDisplay.x;
            }

            for (int i = 0; i < count; i++) {
                chartList.getChildAt(i).setLayoutParams(param);
            }
        }

        ((TextView) mview.findViewById(R.id.chartCount)).setText(String.valueOf(count));
    }

    /**
     * Restores the previous selection's white plot background, highlights the tapped chart in pink
     * and shows its record in the summary; v must be a Chart, since it is cast.
     */
    private void selectChart(View v) {
        if (chartSelected != null) {
            chartSelected.chart.getPlotArea().setBackgroundColor(true, Color.rgb(255, 255, 255));
            chartSelected.invalidate();
        }

        chartSelected = (Chart) v;
        chartSelected.chart.getPlotArea().setBackgroundColor(true, Color.rgb(254, 234, 237));
        chartSelected.invalidate();

        updateView(chartSelected.training);
    }

    /**
     * Fills the summary: AveRate with no decimals, PassPercent as a whole number plus "%", and the
     * three integer fields as plain text.
     */
    private void updateView(SmartBeltDatabase.Training t) {

        ((TextView) mview.findViewById(R.id.aveRate)).setText(new DecimalFormat("#0").format(t.AveRate));
        ((TextView) mview.findViewById(R.id.passPercent)).setText(new DecimalFormat("##0").format(t.PassPercent) + "%");

        ((TextView) mview.findViewById(R.id.timeToPass)).setText(String.valueOf(t.TimeToPass));
        ((TextView) mview.findViewById(R.id.longestInhale)).setText(String.valueOf(t.LongestInhale));
        ((TextView) mview.findViewById(R.id.longestExhale)).setText(String.valueOf(t.LongestExhale));
    }

    /**
     * Wraps one BarChart for one Training record. Drawing is delegated to the BarChart, and the
     * view's size is passed on as the chart range.
     */
    private static class Chart extends GraphicalView {

        private BarChart chart = new BarChart();

        private SmartBeltDatabase.Training training = null;

        public Chart(Context context, SmartBeltDatabase.Training t) {
            super(context);
            this.training = t;

            chartRender();
        }

        @Override
        public void render(Canvas canvas) {
            // Rendering errors are printed and not rethrown, so one bad chart does not break
            // drawing of the view.
            try {
                chart.render(canvas);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Keeps the chart's drawing range equal to the view's current size.
            chart.setChartRange(w, h);
        }

        /**
         * Configures the bars, axes, labels and the reference line from the training record; any
         * exception is printed and leaves the chart partly configured.
         */
        private void chartRender() {
            try {

                chart.setPadding(
                        DensityUtil.dip2px(getContext(), 0),
                        DensityUtil.dip2px(getContext(), 0),
                        DensityUtil.dip2px(getContext(), 0),
                        DensityUtil.dip2px(getContext(), 30));

                chart.getPlotLegend().hide();
                chart.setAxesClosed(false);
                chart.showBarEqualAxisMin();

                //pan，高精度
                chart.disablePanMode();
                chart.disableHighPrecision();

                ArrayList<String> labels1 = new ArrayList<String>();

                LinkedList<BarData> chartData = new LinkedList<BarData>();
                {
                    // A single series; its data set starts empty and receives the 15 rates below.
                    BarData b = new BarData("01", new ArrayList<Double>(),
                            Color.rgb(255, 165, 132));
                    chartData.add(b);
                }

                // Always 15 bars: the first 15 rates, padded with 0.0. For example, 10 rates give
                // bars 10 to 14 as zero, and rates past index 14 are not shown.
                List<Double> rates = new ArrayList<Double>();
                for (int i = 0; i < 15; i++) {

                    if (training.Rates.size() > i) {
                        rates.add(training.Rates.get(i));
                    } else {
                        rates.add(0.0d);
                    }
                }

                for (int i = 0; i < rates.size(); i++) {
                    List<Double> dataSet = chartData.get(0).getDataSet();
                    dataSet.add(i, rates.get(i));
                    // Only the middle category, index 15 / 2 = 7, gets text; the other labels are
                    // empty, so one caption sits under the centre of the row.
                    if (i == rates.size() / 2) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                        // Rounds the duration up to whole minutes. For example, 125 gives 2
                        // minutes with remainder 5, so 3; the end time is StartTime + 3 * 60 *
                        // 1000.
                        long minutes = training.Duration / 60;
                        if (training.Duration % 60 != 0l) {
                            minutes += 1;
                        }
                        // Caption shows StanderRate and the session's start and rounded end time
                        // as HH:mm.
                        labels1.add("等级:" + String.valueOf(training.StanderRate) + ", " +
                                " 时间: " + simpleDateFormat.format(training.StartTime) + "-" + simpleDateFormat.format(training.StartTime + minutes * 60 * 1000));
                    } else {
                        labels1.add("");
                    }

                }

                chart.setCategories(labels1);
                //轴/刻度/标签/网格背景颜色
                chart.getCategoryAxis().getAxisPaint().setStrokeWidth(1);

                chart.getCategoryAxis().getTickMarksPaint().setStrokeWidth(1);
                chart.getCategoryAxis().getAxisPaint().setColor(Color.rgb(127, 204, 204));
                chart.getCategoryAxis().getTickMarksPaint().setColor(Color.rgb(127, 204, 204));

                chart.getDataAxis().getTickMarksPaint().setColor(Color.rgb(127, 204, 204));
                chart.getDataAxis().getAxisPaint().setColor(Color.rgb(127, 204, 204));
                chart.getDataAxis().getAxisPaint().setStrokeWidth(1);
                chart.getDataAxis().getTickMarksPaint().setStrokeWidth(1);

                // Data axis is fixed at 0 to 60 with ticks every 10.
                chart.getDataAxis().setAxisMax(60d);
                chart.getDataAxis().setAxisMin(0d);
                chart.getDataAxis().setAxisSteps(10d);

                chart.getDataAxis().setLabelFormatter(new IFormatterTextCallBack() {
                    @Override
                    public String textFormatter(String value) {
                        // Tick values are parsed and truncated to int, for example "20.0" becomes
                        // "20".
                        Double dtmp = Double.valueOf(value);
                        return (String.format("%d", (int) dtmp.doubleValue()));
                    }
                });

                //设定数据
                chart.setDataSource(chartData);

                chart.setItemLabelFormatter(new IFormatterDoubleCallBack() {
                    @Override
                    public String doubleFormatter(Double value) {
                        // Bar labels use DecimalFormat "#0" with its default half-even rounding,
                        // so 12.5 shows as "12" and 13.5 as "14".
                        DecimalFormat df = new DecimalFormat("#0");
                        String label = df.format(value);
                        return label;
                    }
                });

                //显示统计线
                List<CustomLineData> customLineDataset = new LinkedList<CustomLineData>();
                // Adds a green horizontal line of width 3 at StanderRate, labelled with that
                // value, as the target to compare the bars against.
                CustomLineData lineData = new CustomLineData(String.valueOf(training.StanderRate),
                        (double) training.StanderRate, Color.rgb(77, 184, 73), 3);
                customLineDataset.add(lineData);
                chart.setCustomLines(customLineDataset);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
