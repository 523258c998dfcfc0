/*
 * Drives the step page: it builds its views, toggles an embedded stats panel, and handles the BLE
 * callbacks that pull daily step statistics off the device. processRequest asks the device for one
 * day's data, starting from a sync time saved per user. processStepStat then shows today's totals,
 * moves that saved time forward and stores the day as a Stepping record with per-section calories.
 * The saved time and tvReadedStep link the two calls, so each reply decides what the next request
 * reads.
 */
package com.teltetec.smartbelt;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.bradalin.utils.PreferencesUtils;
import com.teltetec.activity.MainActivity;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.ProcessModule;
import com.teltetec.aswear.ProcessModule.SmartBelt_TSStepDayStat;
import com.teltetec.aswear.ProcessModule.SmartBelt_TSStepSectionStat;
import com.teltetec.aswear.R;
import com.teltetec.smartbelt.SmartBeltBLE.ProcessCallback;
import com.teltetec.smartbelt.SmartBeltDatabase.StepSection;
import com.teltetec.smartbelt.SmartBeltDatabase.Stepping;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SmartBeltStep extends ProcessCallback implements OnClickListener {
	private static final String TAG = "SmartBeltStep";

	/**
	 * Root of the inflated layout; create must run before getView or the callbacks, which read its
	 * context.
	 */
	private View mview;
	private SmartBeltMain parent;
	private SmartBeltStepStat statPage;

	private TextView hint;
	private TextView duration;
	private TextView totalDist;
	private TextView totalSteps;
	private TextView totalCalorie;

	public SmartBeltStep (SmartBeltMain parent) {
		this.parent = parent;
	}

	/**
	 * Inflates the page, wraps its stats sub-view in a SmartBeltStepStat and zeroes the readouts
	 * until the first stat arrives.
	 */
	public void create(LayoutInflater inflater) {
		mview = inflater.inflate(R.layout.smartbelt_step, null);

		statPage = new SmartBeltStepStat(parent, mview.findViewById(R.id.step_stat_page));

		hint = (TextView)mview.findViewById(R.id.hint);
		duration = (TextView)mview.findViewById(R.id.duration);
		totalDist = (TextView)mview.findViewById(R.id.totalDist);
		totalSteps = (TextView)mview.findViewById(R.id.totalSteps);
		totalCalorie = (TextView)mview.findViewById(R.id.totalCalorie);

		mview.findViewById(R.id.sidebar).setOnClickListener(this);
		mview.findViewById(R.id.stat).setOnClickListener(this);

		// On version 0 devices the duration readout is hidden but keeps its space; processStepStat
		// still fills it in.
		if (parent.devInfo.getVersion() == 0) duration.setVisibility(View.INVISIBLE);

		duration.setText("0h0m0s");
		totalSteps.setText("0");
		totalDist.setText("0");
		totalCalorie.setText("0");
	}

	public void destroy() {
	}

	public View getView () {
		return mview;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.sidebar:
				MainActivity.showSlidBar(true);
				break;
			case R.id.stat:
				// The button toggles between the two pages. When the stats panel is showing, show
				// gets 0 and the label switches back; otherwise show gets the content page's
				// current height.
				if (statPage.IsVisiable()) {
					((TextView)view).setText("统计"); 
					statPage.show(0);
				} else {
					((TextView)view).setText("主页"); 
					statPage.show(mview.findViewById(R.id.step_content_page).getHeight());
				}
				break;
		}
	}

	/**
	 * Wall-clock time at which today's stat last arrived, 0 until then; it is set only in
	 * processStepStat for today's date and holds off repeat requests.
	 */
	private long tvReadedStep = 0;
	@Override
	public void processRequest() {
		Calendar now = Calendar.getInstance();
		// Once today's stat has arrived, further requests are skipped for 5000 ms: a reply at
		// 10:00:00 blocks requests until 10:00:05. Replies for past days never set tvReadedStep,
		// so catch-up reads go out on every call.
		if ((now.getTimeInMillis() - tvReadedStep) >= 5000) {
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);

			// The key is the user ID followed by a fixed suffix, so each user keeps their own
			// resume point; 0 means never synced.
			long tvCalendar = PreferencesUtils.getLong(mview.getContext(), AVP.userInfo.UserID + "syncDevStepTime", 0);
			// With no saved time, or one more than 3 days (259,200,000 ms) before today's
			// midnight, reading restarts at midnight three days ago: on the 10th it starts from
			// the 7th. Otherwise the saved day is read.
			if (tvCalendar <= 0 || now.getTimeInMillis() - tvCalendar > 3 * 24 * 3600 * 1000) { 
				now.add(Calendar.DAY_OF_MONTH, -3);
				tvCalendar = now.getTimeInMillis();
			}
			now.setTimeInMillis(tvCalendar);

			hint.setText("正在同步..." +(new SimpleDateFormat("yyyy/MM/dd").format(tvCalendar)));
			// readStepData gets the calendar set to the day to fetch; the reply comes back through
			// processStepStat.
			parent.ble.readStepData(now);
		}
	}

	@Override
	public void processStepStat(SmartBelt_TSStepDayStat stat) {
		// Walk and run parts are worked out separately, with stride factors 0.45 and 0.5 applied
		// to the user's height, then summed; calories use the factor 1.036 for both.
		long lTotalSec = stat.walkSeconds + stat.runSeconds;
		long lTotalSteps = stat.walkSteps + stat.runSteps;
		double dWalkDist = ProcessModule.CalculateDistance(stat.walkSteps, AVP.userInfo.High, 0.45);
		double dRunDist = ProcessModule.CalculateDistance(stat.runSteps, AVP.userInfo.High, 0.5);
		double dWalkCalories = ProcessModule.CalculateCalories(dWalkDist, AVP.userInfo.Weight, 1.036);
		double dRunCalories = ProcessModule.CalculateCalories(dRunDist, AVP.userInfo.Weight, 1.036);

		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		// GregorianCalendar takes a zero-based month, so stat.month is read that way; tvStatDay is
		// midnight of the reported day and becomes the record's start time.
		Calendar tc = new GregorianCalendar(stat.year, stat.month, stat.day);
		long tvStatDay = tc.getTimeInMillis();
		// A past day moves the resume point to the next day, so the following request reads
		// onward. Today or later pins it to today's midnight so today keeps being re-read, and
		// only today's numbers reach the readouts.
		if (tc.getTimeInMillis() < today.getTimeInMillis()) {
			tc.add(Calendar.DAY_OF_MONTH, 1);
		} else {
			tc = today;
			tvReadedStep = System.currentTimeMillis();
			// Hours, minutes and seconds: 3725 s gives "1:02:05".
			duration.setText(String.format("%d:%02d:%02d", lTotalSec / 3600, (lTotalSec % 3600) / 60, lTotalSec % 60));
			totalSteps.setText(String.valueOf(lTotalSteps));
			totalDist.setText(new DecimalFormat("0.##").format(dWalkDist + dRunDist));
			totalCalorie.setText(new DecimalFormat("0.##").format(dWalkCalories + dRunCalories));
		}
		PreferencesUtils.putLong(mview.getContext(), AVP.userInfo.UserID + "syncDevStepTime", tc.getTimeInMillis());
		// Clears the syncing text that processRequest set.
		hint.setText("");

		// Days with no steps are not stored, but the resume point has already moved past them.
		if (stat.walkSteps + stat.runSteps > 0) {
			Stepping record = new Stepping();
			record.UserID = AVP.userInfo.UserID;
			record.DeviceID = parent.ble.DeviceID;
			record.VV = parent.ble.DeviceVV;
			record.StartTime = tvStatDay;
			record.TotalTime = stat.walkSeconds + stat.runSeconds;
			record.TotalDistance = dWalkDist + dRunDist;
			// Running seconds per unit of distance; left at 0 when there was no running distance,
			// so there is no division by zero.
			if (dRunDist > 0) record.AveRate = stat.runSeconds / dRunDist;
			else record.AveRate = 0;

			record.WalkSteps = stat.walkSteps;
			record.WalkTime = stat.walkSeconds;
			record.WalkDistance = dWalkDist;
			record.WalkCalorie = dWalkCalories;

			record.RunningSteps = stat.runSteps;
			record.RunningTime = stat.runSeconds;
			record.RunningDistance = dRunDist;
			record.RunningCalorie = dRunCalories;


			for (SmartBelt_TSStepSectionStat sec : stat.sections) {
				// A section is kept only if it is non-null, has steps and lies in 1..96, the slots
				// the day chart draws. The user's height must also be set, since distance is
				// derived from it.
				if ((sec != null) && (sec.walkSteps + sec.runSteps != 0) && (AVP.userInfo.High != 0) && (sec.section >= 1 && sec.section <= 96)) {
					StepSection section = new StepSection();
					section.SectionNumber = sec.section;
					// The Calorie field receives the section's walk plus run calories, worked out
					// as the day's are. This value is what the day chart plots.
					section.Calorie = ProcessModule.CalculateCalories(ProcessModule.CalculateDistance(sec.walkSteps, AVP.userInfo.High, 0.45), AVP.userInfo.Weight, 1.036);
					section.Calorie += ProcessModule.CalculateCalories(ProcessModule.CalculateDistance(sec.runSteps, AVP.userInfo.High, 0.5), AVP.userInfo.Weight, 1.036);
					record.Sections.add(section);
				}
			}

			// The whole day, sections included, is written in one call.
			SmartBeltDatabase.put(record);
		}
	}

}
