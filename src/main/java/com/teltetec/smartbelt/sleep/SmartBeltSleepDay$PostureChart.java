/*
 * Draws a sleep-posture line chart over a time window; the constructor sets up the chart object
 * once and refreshChart rebuilds labels, range and series from the stored state. Callers clear the
 * segments, set the range, add postures, then call refreshChart and invalidate, because range and
 * segment changes take effect only at refreshChart. Each posture adds two points with the same
 * value, so the line stays flat across each segment. Drawing and resizing are passed on to the
 * chart object, and failures are logged instead of thrown.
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
import android.util.Log;

import com.teltetec.smartbelt.data.model.SleepPosture;
import com.teltetec.util.ErrorLogger;
import com.teltetec.util.ThemeHelper;

import java.util.ArrayList;
import java.util.LinkedList;

public class SmartBeltSleepDay$PostureChart extends a.a.e.a_2 {

        /**
         * Holds two f elements per added posture in insertion order and is emptied only by
         * clearData.
         */
        private LinkedList postureSegments = new LinkedList();

        private long startTime;
        private long endTime;

        private a.a.a.g chart = new a.a.a.g();

        public SmartBeltSleepDay$PostureChart(Context context, AttributeSet attrs)
        {
            super(context, attrs);

            // The default window is the hour after construction, so the first refreshChart has a
            // valid span.
            startTime = System.currentTimeMillis();
            endTime = startTime + 3600 * 1000L;

            chart.a(a.a.b.b.a(getContext(), 45.0F)
                    , a.a.b.b.a(getContext(), 15.0F)
                    , a.a.b.b.a(getContext(), 20.0F)
                    , a.a.b.b.a(getContext(), 30.0F));
            chart.H().b();
            chart.V();
            chart.X();
            chart.a(p.BEELINE);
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
            chart.n().f().setTextSize(a.a.b.b.a(getContext(), 8.0F));

            //固定坐标轴的最大最小值
            chart.n().b(5d);
            chart.n().a(0d);
            chart.n().c(1d);

            chart.n().a(new PostureLabelFormatter(this));

            refreshChart();
        }

        final void refreshChart()
        {
            try {
                // For a span under 8 the step would be zero in long division (7/8 is 0), so the
                // loop would never end; such spans and reversed ranges skip relabelling.
                if(endTime - startTime >= 8) {

                    // 生成HH:mm格式的轴标签
                    ArrayList labels = new ArrayList();
                    // The loop steps by an eighth of the span and includes both ends, so 3600000
                    // gives steps of 450000 and nine labels, while a span of 10 gives step 1 and
                    // eleven labels.
                    for (long time = startTime; time <= endTime; time += (endTime - startTime) / 8) {
                        labels.add(ThemeHelper.formatTime(time, "HH:mm"));
                    }

                    this.chart.a(labels);
                }

                // 设置轴范围
                chart.b(startTime);
                chart.a(endTime);

                // 构建数据序列
                LinkedList dataSeries = new LinkedList();
                i postureSeries = new i("Sleep Posture", postureSegments, Color.rgb(0xff, 0xa5, 0x84));
                postureSeries.a(s.HIDE);
                postureSeries.e().setStrokeWidth(2);
                dataSeries.add(postureSeries);

                chart.a(p.BEELINE);

                // 提供数据给图表
                chart.b(dataSeries);
            }
            catch (Exception e) {
                // Failures are logged and not rethrown, so callers carry on even if the chart was
                // only partly updated.
                ErrorLogger.log(e);
            }
        }

        public void clearData()
        {
            // Only the points are removed; the time range stays, and the chart shows the change
            // after the next refreshChart.
            postureSegments.clear();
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
            } catch (Exception ex) {
                // Drawing errors are logged under a fixed tag and not rethrown.
                Log.e("SmartBeltSleepDay::Chart", ex.toString());
            }
        }

        public void addPosture(SleepPosture segment)
        {
            // The segment's own startTime is used only when the list is empty; after that the
            // start comes from field a of the last element appended, so later startTime values are
            // not read.
            long prevTime = segment.startTime;
            if(!postureSegments.isEmpty())
            {
                prevTime = (long)((f)postureSegments.getLast()).a;
            }
            postureSegments.add(new f(prevTime, segment.posture));
            postureSegments.add(new f(prevTime + segment.duration, segment.posture));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            super.onSizeChanged(w, h, oldw, oldh);
            // The new size is passed on after the base view has recorded it.
            chart.f(w, h);
        }
}
