/*
 * Shows live heart rate from the belt: each reading passed to the BLE process callback updates a
 * text label, is added to a five-minute spline chart, and is summed into a running average that is
 * saved to the database once a window of at least a minute closes. create must run before any
 * reading arrives, because it binds the chart, label and stat page that processHeartRate and
 * onClick use. The stat button toggles an overlay page, and the sidebar button opens the app's
 * slide bar.
 */
package com.teltetec.smartbelt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltetec.activity.MainActivity;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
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

public class SmartBeltHRate extends SmartBeltBLE.ProcessCallback implements View.OnClickListener {
    private SmartBeltMain parent;
    private View mview;

    /**
     * Start time of the current averaging window, in milliseconds since the epoch.
     */
    private long tvProcess = 0;
    /**
     * A total of zero means no window is open, so a reading of zero leaves it at zero and the next
     * reading starts the window again.
     */
    private double rateTotal = 0;
    private long counter = 0;

    public SmartBeltHRate(SmartBeltMain parent) {
        this.parent = parent;
    }

    /**
     * Inflates the layout without a parent and keeps references to the chart, the rate label and
     * the stat page, which later calls rely on.
     */
    public void create(LayoutInflater inflater) {
        mview = inflater.inflate(R.layout.smartbelt_hrate, null);
        mview.findViewById(R.id.sidebar).setOnClickListener(this);
        mview.findViewById(R.id.stat).setOnClickListener(this);

        statPage = new SmartBeltHRateStat(mview.findViewById(R.id.hrate_stat_page));
        chart = (Chart) mview.findViewById(R.id.chart1);
        heartRate = (TextView) mview.findViewById(R.id.heartRate);
    }

    private SmartBeltHRateStat statPage;

    public void destroy() {
    }

    public View getView() {
        return mview;
    }


    private Chart chart;
    private TextView heartRate;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sidebar:
                MainActivity.showSlidBar(true);
                break;

            case R.id.stat:
                // show gets 0 when the stat page is visible and the content page's current pixel
                // height otherwise, and the button text is swapped each time.
                if (statPage.IsVisiable()) {
                    ((TextView) view).setText("统计");
                    statPage.show(0);
                } else {
                    ((TextView) view).setText("主页");
                    statPage.show(mview.findViewById(R.id.hrate_content_page).getHeight());
                }
                break;
        }
    }

    @Override
    public void processHeartRate(double rate) {
        long tv = System.currentTimeMillis();
        // The first reading opens the window and stamps its start time.
        if (rateTotal == 0) {
            rateTotal += rate;
            counter++;
            tvProcess = tv;
        } else if (tv - tvProcess >= 60 * 1000) {
            SmartBeltDatabase.HeartRate heartRate = new SmartBeltDatabase.HeartRate();
            heartRate.UserID = AVP.userInfo.UserID;
            heartRate.DeviceID = parent.ble.DeviceID;
            heartRate.VV = parent.ble.DeviceVV;
            heartRate.StartTime = tv;
            heartRate.Rate = rateTotal / counter;
            SmartBeltDatabase.put(heartRate);
            // The sample that closes the window opens the next one.
            rateTotal = rate;
            counter = 1;
            tvProcess = tv;
        } else {
            rateTotal += rate;
            counter++;
        }

        // No decimals are shown, so 72.6 is displayed as 73.
        DecimalFormat df = new DecimalFormat("##0");
        heartRate.setText(df.format(rate));

        // chartRender runs after each add so the x-axis range and YMax follow the new points, then
        // invalidate asks for a redraw.
        chart.addChartValue(rate);
        chart.chartRender();
        chart.invalidate();
    }


    /**
     * 心率趋势图(显示最近5分钟心率)
     */
    public static class Chart extends GraphicalView {
        /**
         * Width of the visible time window: 300000 ms, or five minutes.
         */
        private final int XRange = 300 * 1000;
        private SplineChart chart = new SplineChart();
        private List<PointD> linePoints = new ArrayList<PointD>();
        /**
         * Upper bound of the rate axis; it grows in steps of 20 and never shrinks.
         */
        private double YMax = 0;

        public Chart(Context context, AttributeSet attrs) {
            super(context, attrs);
            chartRender();
        }

        public void addChartValue(double rate) {
            // Negative readings are dropped and never reach the chart.
            if (rate < 0) {
                return;
            }

            long currentTime = System.currentTimeMillis();
            // Points are kept in time order, so trimming from the front removes every point older
            // than five minutes before the new one is added.
            while (!linePoints.isEmpty() && currentTime - linePoints.get(0).x > XRange) {
                linePoints.remove(0);
            }
            // Example: with YMax 0 a rate of 73 raises it to 80; a later rate of 85 raises it to
            // 100, giving axis steps of 20.
            while (rate > YMax) {
                YMax += 20;
            }
            PointD pt = new PointD(currentTime, rate);
            linePoints.add(pt);
        }

        @Override
        public void render(Canvas canvas) {
            // A failed draw is logged and swallowed so the exception does not leave the view's
            // render call.
            try {
                chart.render(canvas);
            } catch (Exception e) {
                Log.e("Chart", e.toString());
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Keeps the chart's drawing area the same size as the view.
            chart.setChartRange(w, h);
        }

        private void chartRender() {
            try {
                //设置绘图区默认缩进px值,留置空间显示Axis,Axistitle....
                chart.setPadding(DensityUtil.dip2px(getContext(), 0), DensityUtil.dip2px(getContext(), 15), DensityUtil.dip2px(getContext(), 0), DensityUtil.dip2px(getContext(), 30));
                chart.disablePanMode(); //禁用移动（显示一页）
                chart.disableHighPrecision(); //禁用高精度渲染

                //标签轴
                ArrayList<String> labels = new ArrayList<String>();
                // Six empty labels give the category axis ticks with no text.
                for (int i = 1; i <= 6; ++i) {
                    labels.add("");
                }
                chart.setCategories(labels);
                // The axis starts at the oldest kept point, or at the current time when there are
                // none, and spans exactly XRange.
                double x1 = linePoints.size() > 0 ? linePoints.get(0).x : System.currentTimeMillis();
                chart.setCategoryAxisMin(x1);
                chart.setCategoryAxisMax(x1 + XRange);
                chart.getCategoryAxis().getAxisPaint().setStrokeWidth(1);
                chart.getCategoryAxis().getTickMarksPaint().setStrokeWidth(1);
                chart.getCategoryAxis().getAxisPaint().setColor(Color.rgb(127, 204, 204));
                chart.getCategoryAxis().getTickMarksPaint().setColor(Color.rgb(127, 204, 204));

                //数据轴
                chart.getDataAxis().getTickMarksPaint().setColor(Color.rgb(127, 204, 204));
                chart.getDataAxis().getAxisPaint().setColor(Color.rgb(127, 204, 204));
                chart.getDataAxis().getAxisPaint().setStrokeWidth(1);
                chart.getDataAxis().getTickMarksPaint().setStrokeWidth(1);
                chart.getDataAxis().getTickLabelPaint().setTextSize(DensityUtil.dip2px(getContext(), 11));
                chart.getDataAxis().setAxisMax(YMax);
                chart.getDataAxis().setAxisMin(0);
                chart.getDataAxis().setAxisSteps(YMax / 5);
                chart.getDataAxis().setLabelFormatter(new IFormatterTextCallBack() {
                    @Override
                    public String textFormatter(String value) {
                        return value;
                    }
                });

                //数据集
                LinkedList<SplineData> chartData = new LinkedList<SplineData>();
                SplineData dataSeries = new SplineData("心率曲线", linePoints, Color.rgb(255, 165, 132));  //线条名称
                dataSeries.setDotStyle(XEnum.DotStyle.HIDE); // 点隐藏
                dataSeries.getLinePaint().setStrokeWidth(3);
                chartData.add(dataSeries);
                chart.setDataSource(chartData);

                //显示Label格式化
                chart.setItemLabelFormatter(new IFormatterDoubleCallBack() {
                    @Override
                    public String doubleFormatter(Double value) {
                        // Item labels are rounded to whole numbers.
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

}
