package com.teltetec.activity;

import com.teltetec.aswear.R;
import com.teltetec.device.StoreCommand;
import com.teltetec.smartbelt.SmartBeltBLE;
import com.teltetec.utils.Pop;

import java.text.SimpleDateFormat;

/**
 * 一条离线存储命令：发往设备，设备应答后刷新存储界面
 */
public class StoreCommandTask implements SmartBeltBLE.StoreListener {

	private StorageActivity activity;
	private StoreCommand command;
	private short minutes;		// 存储时长（分钟），-1为不限时

	public StoreCommandTask(StorageActivity activity, StoreCommand command, short minutes) {
		this.activity = activity;
		this.command = command;
		this.minutes = minutes;
	}

	public StoreCommand getCommand() {
		return command;
	}

	public short getMinutes() {
		return minutes;
	}

	/**
	 * 设备应答：是否存储中、存储起始时间（0为无存储数据）、存储时长
	 */
	@Override
	public void onResult(boolean storing, long beginTime, int minutes) {
		activity.storing = storing;
		activity.beginTimeView.setText(beginTime > 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm").format(beginTime) : "--");
		if (beginTime <= 0) {
			activity.durationView.setText("--");
		} else if (minutes < 0) {
			activity.durationView.setText(R.string.storage_not_limit);
		} else {
			activity.durationView.setText(String.valueOf(minutes / 60) + activity.getString(R.string.unit_hour)
					+ String.valueOf(minutes % 60) + activity.getString(R.string.unit_minute));
		}
		activity.storeButton.setText(storing ? R.string.storage_stop : R.string.storage_start);
		activity.setReady(true);
	}

	@Override
	public void onFailed() {
		activity.setReady(true);
		Pop.popToast(activity, activity.getString(R.string.storage_no_answer));
	}
}
