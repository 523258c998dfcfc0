package com.teltetec.smartband;

import android.app.Activity;
import android.os.Bundle;

import com.teltetec.aswear.ProcessModule;

import java.util.Calendar;

/**
 * Base of the band screens. While alive it is registered in Global, so SmartBandMain passes every
 * band event on to it; subclasses override the events they show.
 */
public class BaseActivity extends Activity {
	protected SmartBandMain bandMain;
	protected Calendar calendar;// 当天0点的时间
	protected long todayMillis;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bandMain = Global.getBandMain();

		calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		todayMillis = calendar.getTimeInMillis();

		Global.getBaseActivities().add(this);
	}

	@Override
	protected void onDestroy() {
		Global.getBaseActivities().remove(this);
		super.onDestroy();
	}

	public void processBreathStat(ProcessModule.SmartBelt_TSBreathStats stat) {
	}

	public void processBandData(BandDataNode data) {
	}

	public void processRequest() {
	}

	public void processStepStat(ProcessModule.SmartBelt_TSStepDayStat stat) {
	}
}
