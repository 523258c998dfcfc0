/*
 * Shows the band's step summary and toggles a step stat panel over it. All text comes from fields
 * of the band's control view. SmartBandMain updates that view before it forwards processRequest
 * and processStepStat here, so updateUi copies the latest values. The stat button label switches
 * between a "stats" label and a "home" label to match the panel state.
 */
package com.teltetec.smartband;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltetec.aswear.ProcessModule;
import com.teltetec.aswear.R;

public class SmartBandStepActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = SmartBandStepActivity.class.getSimpleName();
	private SmartBandStepStat statPage;
	private TextView hint;
	private TextView duration;
	private TextView totalSteps;
	private TextView totalDist;
	private TextView totalCalorie;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_band_step);
		initViews();
	}

	private void initViews() {
		// bandMain is inherited and must already be set by SmartBandMain, because both the stat
		// page and updateUi read from it.
		statPage = new SmartBandStepStat(bandMain, findViewById(R.id.step_stat_page));
		hint = (TextView)findViewById(R.id.hint);
		duration = (TextView)findViewById(R.id.duration);
		totalDist = (TextView)findViewById(R.id.totalDist);
		totalSteps = (TextView)findViewById(R.id.totalSteps);
		totalCalorie = (TextView)findViewById(R.id.totalCalorie);
		findViewById(R.id.sidebar).setOnClickListener(this);
		findViewById(R.id.stat).setOnClickListener(this);

		// For version 0 devices the duration view is made INVISIBLE, not GONE, so it keeps its
		// space in the layout.
		if (bandMain.devInfo.getVersion() == 0) {
			duration.setVisibility(View.INVISIBLE);
		}

		updateUi();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sidebar:
				finish();
				break;
			// The content page height is used as the slide distance. If the page has not been laid
			// out and its height is 0, show(0) hides the panel instead of showing it, even though
			// the label has already changed.
			case R.id.stat:
				if (statPage.IsVisiable()) {
					((TextView)v).setText("统计");
					statPage.show(0);
				} else {
					((TextView)v).setText("主页");
					statPage.show(findViewById(R.id.step_content_page).getHeight());
				}
				break;
		}
	}

	@Override
	public void processRequest() {
		updateUi();
	}

	@Override
	public void processStepStat(ProcessModule.SmartBelt_TSStepDayStat readData) {
		updateUi();
	}

	/**
	 * This only copies strings that the control view has already formatted; no values are computed
	 * here.
	 */
	private void updateUi() {
		hint.setText(bandMain.controlView.textHint);
		duration.setText(bandMain.controlView.textDuration);
		totalSteps.setText(bandMain.controlView.textTotalSteps);
		totalDist.setText(bandMain.controlView.textTotalDist);
		totalCalorie.setText(bandMain.controlView.textTotalCalorie);
	  }

}
