/*
 * Base class for the statistics pages that fills the count, average duration and total duration
 * text from SManDatabase for a time range the subclass chooses. updateView resets beginTime and
 * totalDays and calls updateChartView to draw and set them. updateTextViews then queries the range
 * from beginTime to beginTime plus totalDays days; with the empty default chart that range has
 * zero length. The constructor calls the overridable initViews and updateView, so subclass
 * overrides run before the subclass's own field initializers.
 */
package com.teltetec.smartman;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.view.StatPage;

public class SManStatBase extends StatPage {
	public Context context;
	protected TextView tvCount;
	protected TextView tvAvgDur;
	protected TextView tvTotalDur;

	protected long beginTime;
	protected long totalDays;

	protected View rootView;

	public SManStatBase(Context ctx, StatType statType, View rootView) {
		super(statType, rootView);
		this.context = ctx;
		this.rootView = rootView;
		initViews();
		updateView();
	}

	@Override
	public void updateView() {
		super.updateView();
		beginTime = 0;
		totalDays = 0;
		updateChartView();
		updateTextViews();
	}

	public void updateChartView() {

	}

	protected void initViews() {
		tvCount = (TextView) rootView.findViewById(R.id.tv_count);
		tvAvgDur = (TextView) rootView.findViewById(R.id.tv_avg_duration);
		tvTotalDur = (TextView) rootView.findViewById(R.id.tv_total_duration);
	}

	public void updateTextViews() {
		// 平均时长
		float avgDuration = SManDatabase.getAvgDuration(AVP.userInfo.UserID, beginTime,
						beginTime + totalDays * 24 * 60 * 60 * 1000);
		// totalDays is a long, so the millisecond range is computed without int overflow; a zero
		// average prints as "0" rather than "0.00".
		String sAvgDuration = avgDuration == 0 ? "0" : String.format("%.2f", avgDuration);


		// 总时长
		long totalDuration = SManDatabase.getTotalDuration(AVP.userInfo.UserID, beginTime,
						beginTime + totalDays * 24 * 60 * 60 * 1000);
		// Divides by 60 on the day page and by 3600 otherwise: a total of 5400 shows as 90.00 on
		// the day page and 1.50 on the others.
		float floatTotal = (statType == StatType.StatDay) ? totalDuration / 60.0f :
						((float) totalDuration / 60 / 60);
		String sTotalDuration = floatTotal == 0 ? "0" : String.format("%.2f", floatTotal);

		// 次数
		String sCount = String.valueOf(SManDatabase.getCount(AVP.userInfo.UserID, beginTime,
						beginTime + totalDays * 24 * 60 * 60 * 1000));


		tvCount.setText(sCount);
		tvAvgDur.setText(sAvgDuration);
		tvTotalDur.setText(sTotalDuration);
	}

	public View getRootView() {
		return rootView;
	}
}
