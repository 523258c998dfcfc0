/*
 * Shows one day's waist readings. updateView formats the inherited calendar's date and loads that
 * day's waist sections for the current user. It hands them to Chart and picks a result text by
 * comparing the last section's Y with the first. Chart copies the list in setData and draws it
 * only in onDraw, so setData needs the invalidate that follows it. Tapping the sidebar closes the
 * screen.
 */
package com.teltetec.smartband;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The day's waist trend: each stored variation's Y on a 24-hour chart against the day's first Y,
 * which is the reference, and the result of the latest Y against it.
 */
public class SmartBandWaistActivity extends BaseActivity implements View.OnClickListener {
    private Chart chartView;
    private TextView tvResult;
    private TextView tvDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_band_waist);

        findViewById(R.id.sidebar).setOnClickListener(this);
        tvDate = (TextView) findViewById(R.id.stat_tab);
        chartView = (Chart) findViewById(R.id.chart_view);
        tvResult = (TextView) findViewById(R.id.tv_waist_result);
        updateView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sidebar:
                finish();
                break;
        }
    }

    private void updateView() {
        tvDate.setText(new SimpleDateFormat("yyyy/MM/dd").format(calendar.getTime()));

        // The same millis go to the chart as dayStart, so each point's x is measured from that
        // instant.
        List<SmartBandDatabase.WaistSection> sections =
                SmartBandDatabase.getWaistSectionList(AVP.userInfo.UserID, calendar.getTimeInMillis());
        chartView.setData(sections, calendar.getTimeInMillis());
        chartView.invalidate();

        // Like the panel: the first Y of the day is the reference, a later Y above it is fatter.
        if (sections.size() < 2) {
            tvResult.setText(R.string.test_time_is_not_enough);
        } else if (sections.get(sections.size() - 1).Y - sections.get(0).Y > 0) {
            tvResult.setText(R.string.become_fat);
        } else {
            // An equal first and last Y also lands here and shows the thinner text.
            tvResult.setText(R.string.become_thin);
        }
    }

    /**
     * Y of each section (in percent) at the middle of its 10-minute window, on a 24-hour axis,
     * with the reference line at the first Y.
     */
    public static class Chart extends View {
        private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private List<SmartBandDatabase.WaistSection> sections = new ArrayList<>();
        private long dayStart;

        public Chart(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setData(List<SmartBandDatabase.WaistSection> sections, long dayStart) {
            // Copies the list, so later changes to the caller's list do not alter what is drawn.
            this.sections = new ArrayList<>(sections);
            this.dayStart = dayStart;
        }

        private float dip(float dp) {
            return dp * getResources().getDisplayMetrics().density;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            float top = dip(10);
            float bottom = getHeight() - dip(20);

            paint.setStrokeWidth(dip(1));
            paint.setTextSize(dip(10));
            paint.setColor(0xFFD4D4D4);
            canvas.drawLine(0, bottom, width, bottom, paint);
            paint.setColor(0xFF9E9E9E);
            // Labels every 4 hours from 0:00 to 20:00, each starting at its fraction of the width;
            // 24:00 is not drawn.
            for (int h = 0; h < 24; h += 4) {
                canvas.drawText(h + ":00", width * h / 24f, getHeight() - dip(6), paint);
            }
            // An empty list still shows the base line and hour labels but no reference line or
            // points.
            if (sections.isEmpty()) {
                return;
            }

            // The value axis is symmetric around the reference and fits the largest change.
            double ref = sections.get(0).Y * 100;
            // The 0.1 floor keeps the scale finite when every Y equals the reference. For example,
            // Ys of 0.50 and 0.52 give ref 50 and range 2, so half the plot height spans 2.4 after
            // the 20% margin.
            double range = 0.1;
            for (SmartBandDatabase.WaistSection s : sections) {
                range = Math.max(range, Math.abs(s.Y * 100 - ref));
            }
            float yRef = (top + bottom) / 2;
            float scale = (bottom - top) / 2 / (float) (range * 1.2);

            paint.setColor(0xFF43B804);
            canvas.drawLine(0, yRef, width, yRef, paint);

            float lastX = 0, lastY = 0;
            for (int i = 0; i < sections.size(); ++i) {
                SmartBandDatabase.WaistSection s = sections.get(i);
                // x is StartTime plus 300000 ms, measured from dayStart, as a fraction of 24 h. A
                // section starting at 12:00 gives 43500000 / 86400000, so it plots at about 0.503
                // of the width.
                float x = width * (float) (s.StartTime - dayStart + 300000L) / DAY_MILLIS;
                // Subtracting moves values above the reference upward, since canvas y grows
                // downward.
                float y = yRef - (float) (s.Y * 100 - ref) * scale;
                if (i > 0) {
                    paint.setColor(0xFF7FCCCC);
                    canvas.drawLine(lastX, lastY, x, y, paint);
                }
                // One colour marks points above the reference and another marks points at or below
                // it. The first point equals ref, so it always takes the second colour.
                paint.setColor(s.Y * 100 > ref ? 0xFFE55472 : 0xFF74C3E1);
                canvas.drawCircle(x, y, dip(3), paint);
                lastX = x;
                lastY = y;
            }
        }
    }
}
