/*
 * Runs a breathing-training screen driven by a belt device. initView inflates the layout and
 * routes every click to onClick, while selectRate and setCycleCount keep the rate buttons, session
 * length (15 minutes per cycle, 1 to 4 cycles) and chart window in step. trainState steps the
 * session: 0 is idle, startTraining sets 1 and plays intro audio, and values of 2 or more make
 * onBreathStats record samples and onDeviceData log raw packets. finishTraining turns the
 * collected samples into a TrainResult and builds a result dialog once a session has run at least
 * 180 seconds.
 */
package com.teltetec.smartbelt.train;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltetec.activity.MainActivity;
import com.teltetec.app.AppState;
import com.teltetec.aswear.AppInitializer;
import com.teltetec.aswear.FileLogger;
import com.teltetec.aswear.ProcessModule;
import com.teltetec.aswear.R;
import com.teltetec.data.DataPacket;
import com.teltetec.smartbelt.SmartBeltController;
import com.teltetec.smartbelt.SmartBeltModule;
import com.teltetec.smartbelt.data.model.TrainResult;
import com.teltetec.util.DataTracker;
import com.teltetec.util.StateListener;
import com.teltetec.util.ToastUtil;
import com.teltetec.view.RoundTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SmartBeltTrain extends SmartBeltModule implements OnClickListener {
	//显示窗口
	View rootView;
	
	private StatPage statPage;
	private ImageView startButton;
	private TextView playTimeView;
	private TextView endTimeView;
	private TextView trainCircleView;
	private ProgressBar progressBar;
	private TextView breathRateView;
	private SmartBeltTrain$Chart breathChart;
	SeekBar seekBar;
	
	//播放器
	MediaPlayer player;
	
	//训练开始、结束时间
	long startTime=0, stopTime=0;
	//训练循环数量
	int cycleCount = 1;
	/**
	 * selectRate rejects any rate below minRate and shows such rate buttons with the undo
	 * background.
	 */
	private int selectedRate = 12, minRate = 2;
	/**
	 * BreathSample entries in arrival order; their times are absolute milliseconds, compared
	 * against startTime by the result computations.
	 */
	private ArrayList samples = new ArrayList();
	
	//背景音乐资源ID、目标呼吸率提示音文件名
	int musicResId = R.raw.garden_of_peace;
	String musicFile = "train_rate12.mp3";
	
	/**
	 * 0 idle, 1 set by startTraining; onBreathStats, onDeviceData and onClick treat 2 or more as
	 * active recording.
	 */
	int trainState = 0;
	/**
	 * Running counter handed to and returned by DataPacket.writeTo; it is reset to 1 each time the
	 * logger is opened.
	 */
	private long logCounter = 1;
	FileLogger logger;
	private boolean introEnabled=true;
	
	StateListener stateListener = new TrainStateListener(this);
	
	SmartBeltController smartBelt;
	DataTracker dataTracker;
	
	public SmartBeltTrain(SmartBeltController smartBelt) {
		this.smartBelt = smartBelt;
		this.dataTracker = new DataTracker();
	}
	
	/**
	 * Always adds exactly 15 entries, one per bucket of cycleCount minutes, so together they span
	 * the whole session. Example: cycleCount 2 gives 120000 ms buckets, and bucket 3 averages
	 * samples at offsets 360000 to 479999 ms. An empty bucket adds 0.0, and samples outside every
	 * bucket are ignored.
	 */
	private void computeMinuteAverages(TrainResult trainResult){
		for(int i=0; i<15; i++){
			long bucketLength = this.cycleCount*60*1000;
			long bucketStart = bucketLength*i;
			long bucketEnd = bucketStart+bucketLength;
			double rateSum = 0;
			long count = 0;
			
			for (BreathSample sample: (ArrayList<BreathSample>)samples) {
				long offset = sample.time-startTime;
				if(offset>=bucketStart&&offset<bucketEnd){
					rateSum += sample.rate;
					count++;
				}
			}
			
			if(count>0){
				rateSum = rateSum / count;
				trainResult.minuteRates.add(rateSum);
			}else{
				trainResult.minuteRates.add(0.0);
			}
		}
	}
	
	/**
	 * Does nothing for rates below minRate. Otherwise it enlarges the matching button, stores that
	 * button's prompt file in musicFile, restyles the other buttons, and then re-applies the
	 * current cycle count so that the chart window picks up the new rate.
	 */
	private void selectRate(int selectedRate) {
		if (selectedRate >= minRate) {
			int[] rates = { 12, 8, 6, 5, 4, 3, 2 };
			int[] ids = { R.id.stander12, R.id.stander8, R.id.stander6, R.id.stander5, R.id.stander4, R.id.stander3, R.id.stander2 };
			String soundFiles[] = { "train_rate12.mp3", "train_rate8.mp3", "train_rate6.mp3", "train_rate5.mp3", "train_rate4.mp3", "train_rate3.mp3", "train_rate2.mp3" };
			
			for (int i = 0; i < rates.length; i++) {
				RoundTextView textView = (RoundTextView) rootView.findViewById(ids[i]);
				
				int size = a.a.b.b.a(getViewContext(), 35.0F);
				int backgroundResId;
				int textColorId;
				
				if (rates[i] == selectedRate) {
					size = a.a.b.b.a(getViewContext(), 45.0F);
					musicFile = soundFiles[i];
					backgroundResId = R.drawable.train_level_do;
					textColorId = R.color.caption_back;
				} else if (rates[i] >= minRate) {
					backgroundResId = R.color.caption_back;
					textColorId = R.color.white;
				} else {
					backgroundResId = R.drawable.train_level_undo;
					textColorId = R.color.white;
				}
				
				LayoutParams layoutParams = textView.getLayoutParams();

				layoutParams.width = size;
				layoutParams.height = size;
				textView.setLayoutParams(layoutParams);
				
				textView.setBackgroundResource(backgroundResId);
				textView.setTextColor(getViewResources().getColor(textColorId));
			}

			this.selectedRate = selectedRate;

			this.setCycleCount(cycleCount);
		}
	}
	
	/**
	 * Values outside 1 to 4 are ignored, so minus at 1 and plus at 4 have no effect. Example: 3
	 * cycles show the end time "45:00", set the seek bar max to 2700 seconds and set the chart
	 * window to 45 minutes.
	 */
	private void setCycleCount(int set) {
		if(set<=4&&set>=1){
			cycleCount = set;
			this.trainCircleView.setText(String.valueOf(cycleCount));
			this.endTimeView.setText(String.format("%02d:00", (15*cycleCount)));
			this.seekBar.setMax(15*cycleCount*60);
			this.breathChart.setWindow(15*cycleCount, selectedRate);
		}
	}
	
	/**
	 * Acts only when idle and the device is connected. It clears the previous session's samples,
	 * chart and tracker before the intro audio queue starts.
	 */
	private void startTraining() {
		if (trainState == 0) {
			if (!smartBelt.device.isConnected()) {
				ToastUtil.show(R.string.disconnected);
				return;
			}
			
			trainState = 1;
			breathRateView.setText("N");
			seekBar.setProgress(0);
			samples.clear();
			breathChart.clearSamples();
			playTimeView.setText("00:00");
			dataTracker.reset();
			logger = null;
			
			updateControls();
			
			AudioQueue audioQueue;
			
			int count = AppInitializer.getInt("training_brief", 0);
			audioQueue = new BriefAudioQueue(this, count);
			
			if (introEnabled) {
				// The first brief plays only while the stored "training_brief" count is below 2;
				// with the intro disabled, the queue starts empty.
				if (count < 2) {
					audioQueue.add("train_brief1.mp3");
				}
				audioQueue.add("train_brief2.mp3");
			}
			audioQueue.start();
		}
	}
	
	/**
	 * Always returns the state to idle. When samples exist and the session reached 180 seconds, it
	 * builds the result and dialog, with OK and Cancel handled by listeners and stopRecording not
	 * called on this path. Every other case closes the log through stopRecording.
	 */
	final void finishTraining() {
		dataTracker.reset();
		
		trainState = 0;
		
		if (samples.size() > 0) {
			stopTime = System.currentTimeMillis();
			
			if((stopTime-startTime)/1000>=180){
				View view = LayoutInflater.from(getViewContext()).inflate(R.layout.smartbelt_train_dialog, null);
				
				TrainResult trainResult = buildResult();
				
				final Dialog dialog = ToastUtil.createDialog(getViewContext(), view, false);
				
				((TextView) view.findViewById(R.id.aveRate)).setText(new DecimalFormat("#0").format(trainResult.averageRate) + " " + getString2(R.string.unit_breath_rate));
				// A value of 0 means that no sample reached the target band, or that the first one
				// arrived in under a second; either case shows the error text.
				if(trainResult.timeToPass>0){
					((TextView) view.findViewById(R.id.timeToPass)).setText(new DecimalFormat("0.##").format(trainResult.timeToPass) + " " + getString2(R.string.unit_second));
				}else{
					((TextView) view.findViewById(R.id.timeToPass)).setText(R.string.training_error4);
				}
				((TextView) view.findViewById(R.id.passPercent)).setText(new DecimalFormat("##0").format(trainResult.passPercent) + "%");
				
				//评分
				String score = String.format(getString2(R.string.training_msg1), new DecimalFormat("#0").format(trainResult.passPercent));
				((TextView) view.findViewById(R.id.score)).setText(score);
				//等级
				TextView levelTextView = (TextView) view.findViewById(R.id.level);
				// Thresholds are 85, 70 and 60 percent; for example, 72 selects result2.
				if(trainResult.passPercent>=85){
					levelTextView.setText(R.string.training_result1);
				}else if(trainResult.passPercent>=70){
					levelTextView.setText(R.string.training_result2);
				}else if(trainResult.passPercent>=60){
					levelTextView.setText(R.string.training_result3);
				}else{
					levelTextView.setText(R.string.training_result4);
				}
				
				view.findViewById(R.id.ok).setOnClickListener(new OkClickListener(this, trainResult, dialog));
				view.findViewById(R.id.cancel).setOnClickListener(new CancelClickListener(this, dialog));
				
			}else{
				stopRecording();
			}
		}else{
			stopRecording();
		}
		updateControls();
	}
	
	/**
	 * Closes only a logger that is open, and clears the reference afterward.
	 */
	final void stopRecording() {
		if (logger != null && logger.isOpen()) {
			logger.close();
			logger = null;
		}
	}
	
	/**
	 * Re-applies the rate selection and keeps the screen on while trainState is nonzero. The
	 * progress bar shown here is hidden again by the first device packet in onDeviceData.
	 */
	private void updateControls() {
		selectRate(selectedRate);

		if (trainState == 0) {
			MainActivity.instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			startButton.setImageResource(R.drawable.train_start);
			progressBar.setVisibility(View.INVISIBLE);
		} else {
			MainActivity.instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			startButton.setImageResource(R.drawable.train_stop);
			progressBar.setVisibility(View.VISIBLE);
		}
		
		ImageView introductionRadio = (ImageView) rootView.findViewById(R.id.introductionRadio);
		if (introEnabled) {
			introductionRadio.setImageResource(R.drawable.setting_btn_on);
		} else {
			introductionRadio.setImageResource(R.drawable.setting_btn_off);
		}
	}
	
	/**
	 * Needs stopTime already set and a non-empty sample list, because the average divides by
	 * samples.size(). Duration is in whole seconds. The first sample seeds both maxima, and the
	 * cast to long truncates, so 2.7 becomes 2.
	 */
	private TrainResult buildResult() {
		TrainResult trainResult = new TrainResult();
		
		trainResult.targetRate = selectedRate;
		trainResult.duration = (this.stopTime-this.startTime)/1000;
		
		computeMinuteAverages(trainResult);
		
		trainResult.timeToPass = computeTimeToPass();
		trainResult.passPercent = computePassPercent();
		
		for (int i = 0; i < samples.size(); i ++) {
			BreathSample breathSample = (BreathSample) samples.get(i);
			
			if (i == 0 || breathSample.expiratoryTime > trainResult.maxExpiratoryTime) {
				trainResult.maxExpiratoryTime = (long) breathSample.expiratoryTime;
			}
			
			if (i == 0 || breathSample.inspiratoryTime > trainResult.maxInspiratoryTime) {
				trainResult.maxInspiratoryTime = (long) breathSample.inspiratoryTime;
			}
			
			trainResult.averageRate += breathSample.rate;
		}
		
		trainResult.averageRate /= samples.size();
		
		return trainResult;
	}
	
	/**
	 * Counts the inspiratory plus expiratory time of samples within ±2 of the target rate.
	 * Example: 120 s in band over a 200000 ms session gives 120 / 200000 * 1000 * 100 = 60%.
	 */
	private double computePassPercent() {
		double passPercent = 0.0;
		long totalDuration = this.stopTime-this.startTime;
		if(totalDuration>0) {
			double passDuration = 0.0;
			
			for (BreathSample breathSample : (ArrayList<BreathSample>)samples) {
				if(breathSample.rate>=this.selectedRate-2&&breathSample.rate<=this.selectedRate+2){
					passDuration += breathSample.inspiratoryTime+breathSample.expiratoryTime;
				}
			}
			
			//呼吸时长以秒计，总时长以毫秒计
			passPercent = (passDuration/totalDuration)*1000*100;
		}
		return passPercent;
	}

	/**
	 * Returns the offset of the first in-band sample from startTime, in whole seconds, or 0 when
	 * none is in band; for example, 45300 ms gives 45.
	 */
	private long computeTimeToPass() {
		long timeToPass = 0;
		
		for (int i=0; i<samples.size(); i++) {
			BreathSample breathSample = (BreathSample) samples.get(i);
			if(breathSample.rate>=this.selectedRate-2&&breathSample.rate<=this.selectedRate+2){
				timeToPass = breathSample.time-this.startTime;
				break;
			}
		}
		
		// A sample timed before startTime would give a negative offset, so it is clamped to 0.
		if (timeToPass < 0) {
			timeToPass = 0;
		}
		return timeToPass/1000;
	}

	public String getString2(int resId) {
		return rootView.getResources().getString(resId);
	}
	
	/**
	 * Must run before any method that touches the view fields, because selectRate, setCycleCount
	 * and updateControls use them directly. The intro setting is restored from the key that the
	 * introductionRadio click writes.
	 */
	public void initView(Context context) {
		rootView = View.inflate(context, R.layout.smartbelt_train, null);
		
		rootView.findViewById(R.id.sidebar).setOnClickListener(this);
		rootView.findViewById(R.id.start).setOnClickListener(this);
		rootView.findViewById(R.id.btn_add).setOnClickListener(this);
		rootView.findViewById(R.id.btn_minus).setOnClickListener(this);
		rootView.findViewById(R.id.stat).setOnClickListener(this);
		rootView.findViewById(R.id.btn_music).setOnClickListener(this);
		
		rootView.findViewById(R.id.stander12).setOnClickListener(this);
		rootView.findViewById(R.id.stander8).setOnClickListener(this);
		rootView.findViewById(R.id.stander6).setOnClickListener(this);
		rootView.findViewById(R.id.stander5).setOnClickListener(this);
		rootView.findViewById(R.id.stander4).setOnClickListener(this);
		rootView.findViewById(R.id.stander3).setOnClickListener(this);
		rootView.findViewById(R.id.stander2).setOnClickListener(this);
		
		rootView.findViewById(R.id.introductionRadio).setOnClickListener(this);
		
		statPage = new StatPage(rootView.findViewById(R.id.train_stat_page));
		startButton = (ImageView) rootView.findViewById(R.id.start);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
		breathChart = (SmartBeltTrain$Chart) rootView.findViewById(R.id.breathwave);
		playTimeView = (TextView) rootView.findViewById(R.id.textTimePlay);
		endTimeView = (TextView) rootView.findViewById(R.id.textTimeEnd);
		trainCircleView = (TextView) rootView.findViewById(R.id.trainCircle);
		breathRateView = (TextView) rootView.findViewById(R.id.breathRate);
		breathRateView.setText("N");
		
		introEnabled = AppInitializer.getBoolean("SmartBeltTrain_playIntroductionSound", true);
		
		updateControls();
	}

	/**
	 * Ignored until trainState reaches 2. Frequencies outside [0, 60) are dropped, and only a
	 * positive value returned by the chart becomes a sample, so the stored rate is the smoothed
	 * one the chart plots.
	 */
	@Override
	public void onBreathStats(ProcessModule.SmartBelt_TSBreathStats stat) {
		if(!(trainState<2)){
			if (stat.dInstantFreq >= 60 || stat.dInstantFreq < 0) {
				return;
			}
			
			long currentTime = System.currentTimeMillis();
			// Elapsed milliseconds since startTime; the chart rejects times past its window.
			long time = currentTime - startTime;
			
			double rate = breathChart.addSample(stat.dInstantFreq, time);
			if (rate > 0) {
				BreathSample sample = new BreathSample(this);
				
				sample.expiratoryTime = stat.dExspiratoryTime;
				sample.inspiratoryTime = stat.dInspiratoryTime;
				sample.rate = rate;
				sample.time = currentTime;
				
				samples.add(sample);
				
				breathRateView.setText(new DecimalFormat("#0").format(sample.rate));
			}
		}
	}
	
	@Override
	public void onDeviceData(DataPacket dataPacket) {
		// The first packet after the start hides the progress bar that updateControls showed.
		if (trainState >= 1) {
			progressBar.setVisibility(View.INVISIBLE);
		}
		
		// Opens the log lazily on the first packet while recording and writes a tab-separated
		// header, then appends each packet using the running counter.
		if (trainState >= 2 && logger != null) {
			if (!logger.isOpen()) {
				logCounter = 1;
				logger.open();
				logger.write("number\ttime\tSensor\tACCX\tACCY\tACCZ" + '\n');
			}
			
			logCounter = dataPacket.writeTo(logger, logCounter);
		}
	}
	
	@Override
	public void onConnectionChanged() {
		// Only warns; training is not stopped here.
		if (trainState > 0 && !smartBelt.device.isConnected()) {
			ToastUtil.show(R.string.disconnected);
		}
	}
	
	/**
	 * Resets only the tracker and the state; samples, logger and controls are left as they are.
	 */
	public void reset() {
		dataTracker.reset();
		trainState = 0;
	}
	
	public View getView() {
		return rootView;
	}
	
	public boolean isTraining() {
		return trainState > 0;
	}
	
	public Context getViewContext() {
		return rootView.getContext();
	}
	
	public Resources getViewResources() {
		return rootView.getResources();
	}

	/**
	 * Rate and intro buttons act only when idle, and cycle changes are allowed in states 0 and 1.
	 * The start button starts from idle unless the monitor is running, finishes at once in state
	 * 1, and asks for confirmation while recording, with the message chosen by the 180-second
	 * mark.
	 */
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.sidebar:{
			MainActivity.showSidebar(true);
			break;
		}
		case R.id.stat: {
			//训练记录
			if (AppState.isExperienceMode()) {
				ToastUtil.show(R.string.experience_not_allow_msg);
				break;
			}
			
			// Toggles the page: it slides the stat page to the content page's height or back to 0,
			// and swaps the button label to match.
			if (statPage.isExpanded()) {
				((TextView) v).setText(R.string.page_stat);
				statPage.slideTo(0);
			} else {
				((TextView) v).setText(R.string.page_home);
				statPage.slideTo(rootView.findViewById(R.id.train_content_page).getHeight());
			}
			break;
		}
		case R.id.stander12: {
			if (trainState == 0) {
				selectRate(12);
			}
			break;
		}
		case R.id.stander8: {
			if (trainState == 0) {
				selectRate(8);
			}
			break;
		}
		case R.id.stander6: {
			if (trainState == 0) {
				selectRate(6);
			}
			break;
		}
		case R.id.stander5: {
			if (trainState == 0) {
				selectRate(5);
			}
			break;
		}
		case R.id.stander4: {
			if (trainState == 0) {
				selectRate(4);
			}
			break;
		}
		case R.id.stander3: {
			if (trainState == 0) {
				selectRate(3);
			}
			break;
		}
		case R.id.stander2: {
			if (trainState == 0) {
				selectRate(2);
			}
			break;
		}
		case R.id.start: {
			if (trainState == 0){ 
				if(smartBelt.getMonitor().isRunning()) {
					ToastUtil.show(R.string.training_error1);
				} else {
					startTraining();
				}
				
			} else if(this.trainState==1){
				finishTraining();
			}else{
				if((System.currentTimeMillis() - this.startTime)/1000>=180){
					ToastUtil.showConfirm(getViewContext(), getString2(R.string.training_error3), new ForceStopListener(this));
				}else{
					ToastUtil.showConfirm(getViewContext(), getString2(R.string.training_error2), new StopConfirmListener(this));
				}
			}
			break;
		}
		case R.id.btn_minus: {
			//减少循环
			if (trainState < 2) {
				setCycleCount(cycleCount - 1);
			}
			break;
		}
		case R.id.btn_add: {
			//增加循环
			if (trainState < 2) {
				setCycleCount(cycleCount + 1);
			}
			break;
		}
		case R.id.btn_music: {
			//弹出背景音乐选择
			PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
			final Menu menu = popupMenu.getMenu();
			
			// Each item id is the raw resource id, and the item matching musicResId is shown
			// checked.
			menu.add(0, R.raw.moon_temple, 1, "MOON Temple").setCheckable(true).setChecked(this.musicResId==R.raw.moon_temple);
			menu.add(0, R.raw.journey_through_time, 2, "Journey Through Time").setCheckable(true).setChecked(this.musicResId==R.raw.journey_through_time);
			menu.add(0, R.raw.quest_for_horizons, 3, "Quest For Horizons").setCheckable(true).setChecked(this.musicResId==R.raw.quest_for_horizons);
			menu.add(0, R.raw.brainwave, 4, "α Brainwave Music").setCheckable(true).setChecked(this.musicResId==R.raw.brainwave);
			menu.add(0, R.raw.garden_of_peace, 5, "Garden of Peace").setCheckable(true).setChecked(this.musicResId==R.raw.garden_of_peace);
			
			popupMenu.setOnMenuItemClickListener(new MusicMenuListener(this));
			popupMenu.show();
			break;
		}
		case R.id.introductionRadio: {
			if (trainState == 0) {
				// Persisted so that initView restores the same choice next time.
				introEnabled = !introEnabled;
				AppInitializer.putBoolean("SmartBeltTrain_playIntroductionSound", introEnabled);
				updateControls();
			}
			break;
		}
		default:
			break;
		}
	}
}
