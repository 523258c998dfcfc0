/*
 * Controls offline storage on a device. Store, clear and query each send a StoreCommand, through
 * the static StoreCallback set by start, together with the chosen duration in minutes. Each send
 * disables the three command buttons and shows the progress bar until setReady(true) is called
 * again. The duration changes in whole hours, and 0 means unlimited. The package-visible views and
 * the storing flag are shared with StoreCommandTask, which receives this activity.
 */
package com.teltetec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teltetec.aswear.R;
import com.teltetec.device.StoreCommand;
import com.teltetec.utils.UiUtils;

/**
 * 离线存储管理
 */
public final class StorageActivity extends Activity implements
        android.view.View.OnClickListener {
	
	/**
	 * 命令执行回调对象
	 */
	private static StoreCallback callback = null;
	
	TextView beginTimeView; 	// 存储起始时间
	TextView durationView;  	// 存储时长
	Button storeButton;		// 开始/停止
	boolean storing = false;
	
	private TextView setTimeView; 		// 设置存储时长
	private Button clearButton;		// 清空
	private Button queryButton;		// 查询
	private View progressBar; 		// 进度
	private View minusButton;
	private View addButton;
	
	private int minutes = 60;
	
	/////////////////////////////////////////////////////
	//
	// 自定义方法
	//
	/////////////////////////////////////////////////////
	
	/**
	 * 设置存储时长
	 */
	private void setDuration(int minutes) {
		// Durations above 72 hours (4320 minutes) are turned into 0, which means unlimited. For
		// example, 90 shows as "1" plus the hour unit and "30" plus the minute unit, and 120 shows
		// only "2" plus the hour unit.
		this.minutes = minutes;
		int dur = Math.abs(minutes);
		if (dur > 60 * 72) {
			dur = 0;
		}
		if (dur > 0) {
			String umh = getResources().getString(R.string.unit_hour);
			String umm = getResources().getString(R.string.unit_minute);
			String s = "";
			int ms = dur / 60;
			if (ms > 0) {
				s += String.valueOf(ms) + umh;
			}
			ms = dur % 60;
			if (ms > 0) {
				s += String.valueOf(ms) + umm;
			}
			setTimeView.setText(s);
		} else {
			this.minutes = 0;
			setTimeView.setText(R.string.storage_not_limit);
		}
	}
	
	public static void start(Context context, StoreCallback callback) {
		// Because the field is static, the callback outlives this activity and is used by later
		// instances until start replaces it.
		StorageActivity.callback = callback;
		context.startActivity(new Intent(context, StorageActivity.class));
	}
	
	private void sendCommand(StoreCommand command) {			
		if (callback != null) {
			setReady(false);
			// Unlimited (0) is sent as -1. setDuration caps minutes at 4320, which fits in a
			// short.
			int minuteParam = Math.abs(minutes);
			if (minuteParam == 0) minuteParam = -1;
			callback.execute(new StoreCommandTask(this, command, (short)minuteParam));
		}
	}
	
	/**
	 * 设置界面内容是否可操作（false为繁忙状态）
	 */
	void setReady(boolean ready) {
		findViewById(R.id.btnStore).setEnabled(ready);
		findViewById(R.id.btnClear).setEnabled(ready);
		findViewById(R.id.btnQuery).setEnabled(ready);
		progressBar.setVisibility(ready ? View.GONE : View.VISIBLE);
		// While storing, the +/- buttons are hidden with INVISIBLE, which keeps their layout
		// space.
		if (storing) {
			minusButton.setVisibility(View.INVISIBLE);
			addButton.setVisibility(View.INVISIBLE);
		} else {
			minusButton.setVisibility(View.VISIBLE);
			addButton.setVisibility(View.VISIBLE);
		}
	}

    ///////////////////////////////////////////////
    //
    // 按钮事件
    //
    ///////////////////////////////////////////////

    /**
     * 点击事件处理
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
		case R.id.nav_btn_back:
			finish();
			break;
		case R.id.btn_minus:
			int t;
			// Rounds down to a multiple of 60 below minutes - 60. For example, 90 gives t = 30,
			// which steps down to 0, and 120 gives 60. From 0, t is -60, which max clamps back to
			// 0, so unlimited stays unlimited.
			for (t = minutes - 60; t % 60 != 0; --t) {}
			setDuration(Math.max(t, 0));
			break;
		case R.id.btn_add:
			// Rounds up to the next multiple of 60 above minutes + 60. For example, 0 becomes 60
			// and 90 becomes 180. From 4320 the result is 4380, which setDuration turns into 0, so
			// the value wraps to unlimited.
			for (t = minutes + 60; t % 60 != 0; ++t) {}
			setDuration(t);
			break;
		case R.id.btnStore:
			if (storing) {
				sendCommand(StoreCommand.DisableStore);
			} else {
				sendCommand(StoreCommand.EnableStore);
			}
			break;
		case R.id.btnClear:
			sendCommand(StoreCommand.ClearStore);
			break;
		case R.id.btnQuery:
			sendCommand(StoreCommand.QueryStatus);
			break;
        }
    }


    ///////////////////////////////////////////////
    //
    // 创建View
    //
    ///////////////////////////////////////////////

    /**
     * 初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.initActivityContent(this, R.layout.activity_storage, R.color.caption_back);
        beginTimeView = (TextView) findViewById(R.id.storeBeginTime);
        durationView = (TextView) findViewById(R.id.storeDuration);
        setTimeView = (TextView) findViewById(R.id.storeSetTime);
        storeButton = (Button) findViewById(R.id.btnStore);
        clearButton = (Button) findViewById(R.id.btnClear);
        queryButton = (Button) findViewById(R.id.btnQuery);
        progressBar = findViewById(R.id.progressBar);
        minusButton = findViewById(R.id.btn_minus);
        addButton = findViewById(R.id.btn_add);
        
        storeButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        queryButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        findViewById(R.id.nav_btn_back).setOnClickListener(this);
        
        // The initial status query; it does nothing if start has not set a callback.
        sendCommand(StoreCommand.QueryStatus);
    }
    
    /**
     * 销毁
     */
    @Override
    protected void onDestroy() {
    	// Only cancels the callback; the static reference itself is not cleared here.
    	if (callback != null) {
    		callback.cancel();
    	}
    	super.onDestroy();
    }
}
