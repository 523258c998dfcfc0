/*
 * Draws a sleep-status line chart over a time window, with a StatusChartPlot as the chart object.
 * setTimeRange and addPoint only store values, and refreshChart turns the current range and points
 * into axis labels and one series. Callers clear, set the range, add points, then call
 * refreshChart and invalidate. Failures while rebuilding or drawing go to ErrorLogger instead of
 * propagating.
 */
package com.teltetec.smartbelt.sleep;

import a.a.a.f;
import a.a.a.i;
import a.a.d.p;
import a.a.d.s;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.teltetec.util.ErrorLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SmartBeltSleepDay$StatusChart extends a.a.e.a_2 {

        /**
         * addPoint appends unsorted and clearData empties it; points reach the series in the order
         * they were given.
         */
        private List statusPoints = new ArrayList();

        private long startTime;
        private long endTime;

        /**
         * This field is package-private, unlike the posture chart's, and is built with this view
         * as its argument.
         */
        a.a.a.g chart = new StatusChartPlot(this);

        public SmartBeltSleepDay$StatusChart(Context context, AttributeSet attrs)
        {
            super(context, attrs);

            startTime = System.currentTimeMillis();
            // The initial one-hour window gives the first refreshChart a valid span before any
            // range is set.
            endTime = startTime + 3600 * 1000L;

            chart.a(a.a.b.b.a(getContext(), 45.0F)
                    , a.a.b.b.a(getContext(), 15.0F)
                    , a.a.b.b.a(getContext(), 20.0F)
                    , a.a.b.b.a(getContext(), 30.0F));
            chart.H().b();
            chart.V();
            chart.X();
            chart.a(p.BEZIERCURVE);
            chart.o().d().setStrokeWidth(1);
            chart.o().e().setStrokeWidth(1);
            chart.o().d().setColor(Color.rgb(0x7f, 0xcc, 0xcc));
            chart.o().e().setColor(Color.rgb(0x7f, 0xcc, 0xcc));
            chart.o().f().setColor(Color.rgb(0xc8, 0xc8, 0xc8));
            chart.o().f().setTextSize(a.a.b.b.a(getContext(), 8.0F));
            chart.n().e().setColor(Color.rgb(0x7f, 0xcc, 0xcc));
            chart.n().d().setColor(Color.rgb(0x7f, 0xcc, 0xcc));
            chart.n().d().setStrokeWidth(1);
            chart.n().e().setStrokeWidth(1);

            chart.n().b(3d);
            chart.n().a(0d);
            chart.n().c(1d);
            chart.n().i();

            refreshChart();
        }

        final void refreshChart()
        {
            try {
                // A span under 8 would give a step of zero and a loop that never ends, so such
                // spans keep the earlier labels.
                if(endTime - startTime >= 8) {
                    // 生成HH:mm格式的轴标签
                    ArrayList labels = new ArrayList();
                    // One formatter serves every label of this refresh and formats in the device's
                    // default time zone.
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                    for (long time = startTime; time <= endTime; time += (endTime - startTime) / 8) {
                        labels.add(format.format(new Date(time)));
                    }
                    chart.a(labels);
                }

                // 设置轴范围
                chart.b(startTime);
                chart.a(endTime);

                // 构建数据序列
                LinkedList dataSeries = new LinkedList();
                i statusSeries = new i("Sleep Status", statusPoints, Color.rgb(0xff, 0xa5, 0x84));
                statusSeries.a(s.HIDE);
                statusSeries.e().setStrokeWidth(2);
                dataSeries.add(statusSeries);

                // 提供数据给图表
                chart.b(dataSeries);

            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        public void clearData()
        {
            statusPoints.clear();
        }

        public void addPoint(long time, double level)
        {
            // Points are not checked for order or duplicates, and they appear only after the next
            // refreshChart.
            statusPoints.add(new f(time, level));
        }

        public void setTimeRange(long startTime, long endTime)
        {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        @Override
        public void a(Canvas canvas)
        {
            try {
                chart.v(canvas);
            } catch (Exception e) {
                // Drawing errors go to ErrorLogger here, not to Log as in the posture chart.
                ErrorLogger.log(e);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            super.onSizeChanged(w, h, oldw, oldh);
            chart.f(w, h);
        }
}
