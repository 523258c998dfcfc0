/*
 * Live heart rate screen. Each onHeartRate reading updates the number label, a running sum and
 * count, and the five-minute chart. initView must run before any reading arrives, because
 * onHeartRate uses the views it looks up. The stat button slides a statistics page over the live
 * content and back.
 */
package com.teltetec.smartbelt.hrate;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.teltetec.activity.MainActivity;
import com.teltetec.aswear.R;
import com.teltetec.a.AppState;
import com.teltetec.d.ThemeHelper;
import com.teltetec.d.ToastUtil;
import com.teltetec.smartbelt.SmartBeltController;
import com.teltetec.smartbelt.SmartBeltModule;

import java.text.DecimalFormat;
import java.util.Calendar;

public class SmartBeltHRate extends SmartBeltModule implements View.OnClickListener {

	private View view;

	private SmartBeltHRate$Chart chart;

	private TextView rateText;
	
	private StatPageView statPage;
	
	double rateSum = 0;
	long rateCount = 0L;
	
	SmartBeltController host;

	public SmartBeltHRate(SmartBeltController host) {
		this.host = host;
		calendar = Calendar.getInstance();
		ThemeHelper.schedule(new RefreshTask(this), 1000L);
	}

	@Override
	public void onHeartRate(double rate) {
    	this.rateSum += rate;
    	this.rateCount += 1;
		// The "##0" pattern rounds to a whole number, e.g. 72.6 shows as 73.
		rateText.setText(new DecimalFormat("##0").format(rate));
		chart.addPoint(rate);
		// setupChart runs after addPoint so the axis window and Y maximum follow the new reading
		// before invalidate asks for a redraw.
		chart.setupChart();
		chart.invalidate();
	}

	public void initView(Context context) {
		this.view = View.inflate(context, R.layout.smartbelt_hrate, null);
		this.view.findViewById(R.id.sidebar).setOnClickListener(this);
		this.view.findViewById(R.id.stat).setOnClickListener(this);

		this.statPage = new StatPageView(this.view.findViewById(R.id.hrate_stat_page));
		
		this.chart = (SmartBeltHRate$Chart) this.view.findViewById(R.id.chart1);
		
		this.rateText = (TextView) this.view.findViewById(R.id.heartRate);
	}

	public void reset() {
		
	}

	Calendar calendar;

	public View getView() {
		return this.view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sidebar:
			MainActivity.showSidebar(true);
			break;
			
		case R.id.stat:
			// In experience mode only a toast is shown and the page stays where it is.
			if (AppState.isExperienceMode()) {
				ToastUtil.show(R.string.experience_not_allow_msg);
				return;
			}
			// toggle between the live page and the statistics page
			if (statPage.isExpanded()){
				((TextView)v).setText(R.string.page_stat);
				statPage.slideTo(0);
			} else {
				((TextView)v).setText(R.string.page_home);
				// The content page's current height is the slide target, and the label switches to
				// page_home so the next tap, with the page expanded, slides back to 0.
				statPage.slideTo(this.view.findViewById(R.id.hrate_content_page).getHeight());
			}
			break;
		}
	}
}
