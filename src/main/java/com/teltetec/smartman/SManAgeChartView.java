/*
 * Wraps an XCL-Charts BarChart to plot one series of values against age-bucket categories. init
 * sets fixed styling, the axis range and default labels once. setChartData then replaces the
 * single BarData series and rescales the data axis, and render draws whatever the chart holds. A
 * release is resolved to a bar through the chart's position record, which highlights that bar and
 * shows its value as a tooltip, but only after enableClick has switched item-click listening on.
 */
package com.teltetec.smartman;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bradalin.utils.LogUtil;
import com.teltetec.aswear.R;
import com.teltetec.utils.UiUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.xclcharts.chart.BarChart;
import org.xclcharts.chart.BarData;
import org.xclcharts.common.IFormatterDoubleCallBack;
import org.xclcharts.common.IFormatterTextCallBack;
import org.xclcharts.event.click.BarPosition;
import org.xclcharts.renderer.XEnum;
import org.xclcharts.view.GraphicalView;

public class SManAgeChartView extends GraphicalView {
    private static final String TAG = SManAgeChartView.class.getSimpleName();
    private static final int mColorAxes = 0xFF74797D;
    private static final int mColorSelected = 0xFF00FFFF;
    private int mColorBar ;
    private BarChart mChart = new BarChart();
    private Paint mPaintToolTip = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<BarData> mChartData = new ArrayList<>();
    /**
     * These padding values are dp until setViewPadding runs; from then on they hold pixels.
     */
    private float left = 40;
    private float top = 30;
    private float right = 20;
    private float bottom = 40;
    private double dataAxisMax = 100;

    public SManAgeChartView(Context context) {
        this(context, null);
    }

    public SManAgeChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SManAgeChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setViewPadding(float leftDip, float topDip, float rightDip, float bottomDip) {
        this.left = UiUtils.dip2px(leftDip);
        this.top = UiUtils.dip2px(topDip);
        this.right = UiUtils.dip2px(rightDip);
        this.bottom = UiUtils.dip2px(bottomDip);
        mChart.setPadding(left, top, right, bottom);
    }



    private void init() {
        mColorBar = UiUtils.getColor(R.color.s_man_age_bar_color);

        //图所占范围大小
        mChart.setPadding(UiUtils.dip2px(left), UiUtils.dip2px(top),
                UiUtils.dip2px(right), UiUtils.dip2px(bottom));
        //定义数据轴刻度值的范围
        mChart.getDataAxis().setAxisMin(0);
        // Default 0 to 100 range, used until setChartData passes a positive max.
        mChart.getDataAxis().setAxisMax(dataAxisMax);
        mChart.getDataAxis().setAxisSteps(5);
        mChart.getDataAxis().setLabelFormatter(new IFormatterTextCallBack() {

            @Override
            public String textFormatter(String value) {
                DecimalFormat df = new DecimalFormat("#0");
                // Axis tick labels are parsed back from text and shown without decimals using
                // half-even rounding, so "12.5" shows as "12".
                return df.format(Double.parseDouble(value));
            }

        });

        //设置坐标轴的颜色
        mChart.getDataAxis().getAxisPaint().setColor(mColorAxes);
        mChart.getDataAxis().getTickMarksPaint().setColor(mColorAxes);
        mChart.getDataAxis().getTickLabelPaint().setColor(mColorAxes);

        mChart.getCategoryAxis().getAxisPaint().setColor(mColorAxes);
        mChart.getCategoryAxis().getTickMarksPaint().setColor(mColorAxes);
        mChart.getCategoryAxis().getTickLabelPaint().setColor(mColorAxes);
        //设置区间柱形的填充效果
        mChart.getBar().setBarStyle(XEnum.BarStyle.FILL);

        //定义显示柱形上的itemLabel文本
        mChart.getBar().getItemLabelPaint().setColor(Color.BLACK);
        mChart.getBar().getItemLabelPaint().setTextSize(25);
        mChart.getBar().setItemLabelVisible(true);
        mChart.setBarCenterStyle(XEnum.BarCenterStyle.TICKMARKS);
        mChart.getPlotLegend().hide();//隐藏图例


        mChart.disableHighPrecision();//不使用高精度模式

        //自定义itemLabel显示格式
        mChart.setItemLabelFormatter(new IFormatterDoubleCallBack() {
            @Override
            public String doubleFormatter(Double value) {
                // Bar item labels keep two decimals, so 3.456 shows as "3.46".
                DecimalFormat df=new DecimalFormat("#0.00");
                return df.format(value);
            }
        });
        mChart.disablePanMode();//不使用拖动模式
        mChart.hideBarEqualAxisMin();//与X轴等值的柱体隐藏
        // Installs the six default age buckets.
        setChartLabels(null);
    }

    /**
     * Must be called for taps to do anything, because triggerClick returns at once while listening
     * is off.
     */
    public void enableClick() {
        mChart.ActiveListenItemClick();
        mChart.showClikedFocus();
    }

    public void setChartTitle(String title) {
        mChart.setTitle(title);
    }

    public void setChartData(List<Double> data, double dataAxisMax) {
        // A null list only logs, keeping the previous series and axis.
        if (data == null) {
            LogUtil.d(TAG, "没有设置图表数据");
            return;
        }
        if (dataAxisMax > 0) {
            mChart.getDataAxis().setAxisMax(dataAxisMax);
            // The step is one fifth of the max, so a max of 10 gives a step of 2. A non-positive
            // max keeps the current axis settings.
            mChart.getDataAxis().setAxisSteps(dataAxisMax / 5);
        }
        mChartData.clear();
        // Always a single series, so triggerClick ignores any position record whose dataID is
        // above 0.
        mChartData.add(new BarData("汇总(次/秒)", data, mColorBar));
        mChart.setDataSource(mChartData);
    }

    public void setChartLabels(List<String> labels) {
        if (labels == null) {
            labels = new ArrayList<>();
            labels.add("10-18");
            labels.add("19-26");
            labels.add("27-36");
            labels.add("37-45");
            labels.add("46-60");
            labels.add("61以上");
        }
        // The unit is appended to whatever list is passed, so the caller's list grows by one and
        // must be mutable. With the defaults the chart gets seven categories, the last being the
        // unit label.
        labels.add("（岁）");
        mChart.setCategories(labels);
    }

    public void render(Canvas canvas) {
        try {
            // Library errors during drawing are logged rather than propagated, leaving that frame
            // without the chart.
            mChart.render(canvas);
        } catch (Exception e) {
            LogUtil.d(TAG, e.toString());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The chart's drawing area follows the view size in pixels.
        mChart.setChartRange(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true so the view receives the whole gesture; only the release triggers a
        // click.
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            triggerClick(event.getX(), event.getY());
        }
        return true;
    }

    private void triggerClick(float x, float y) {
        if (!mChart.getListenItemClickStatus()) return;
        BarPosition record = mChart.getPositionRecord(x, y);
        if (null == record) return;
        // Each index from the record is checked against the current data before use, and an
        // out-of-range record is ignored.
        if (record.getDataID() >= mChartData.size()) return;
        BarData bData = mChartData.get(record.getDataID());
        if (record.getDataChildID() >= bData.getDataSet().size()) return;
        Double bValue = bData.getDataSet().get(
                record.getDataChildID());
        mChart.showFocusRectF(record.getRectF());
        mChart.getFocusPaint().setStyle(Paint.Style.FILL);
        mChart.getFocusPaint().setStrokeWidth(3);
        mChart.getFocusPaint().setColor(mColorSelected);
        // The tooltip anchors at the horizontal centre of the bar's top edge.
        mChart.getToolTip().setCurrentXY(record.getRectF().centerX(),
                record.getRectF().top);

        mPaintToolTip.setTextSize(25);
        // Shows the value truncated to an int, so 3.75 reads "3" while its item label reads
        // "3.75".
        mChart.getToolTip().addToolTip(Integer.toString(bValue.intValue()), mPaintToolTip);
        mChart.getToolTip().setAlign(Paint.Align.CENTER);
        invalidate();
    }
}
