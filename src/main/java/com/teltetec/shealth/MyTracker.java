/*
 * Posts a breath rate to a health tracker tile. The constructor tries once to build the tile
 * manager; if that throws, the manager stays null and every later post does nothing.
 */
package com.teltetec.shealth;

import android.content.Context;

import com.samsung.android.sdk.shealth.tracker.TrackerTile;
import com.samsung.android.sdk.shealth.tracker.TrackerTileManager;
import com.teltetec.aswear.R;
import com.teltetec.utils.ALog;

import java.util.Date;

/**
 * 健康应用中的呼吸频率追踪器：把最新的呼吸频率发布到追踪器卡片上
 */
public class MyTracker {
	private static final String TAG = "MyTracker";
	private static final String TILE_ID = "breath_rate";

	private TrackerTileManager tileManager = null;

	public MyTracker(Context context) {
		try {
			tileManager = new TrackerTileManager(context);
		} catch (Exception e) {
			// 健康服务不可用（未初始化或设备不支持）
			ALog.i(TAG, "tracker unavailable: " + e.getMessage());
		}
	}

	/**
	 * 发布呼吸频率（次/分钟）
	 */
	public void putContentValue(Context context, int value) {
		if (tileManager == null)
			return;
		try {
			// Each call builds a new tile under the same TILE_ID, stamped with the current time;
			// any failure is printed and swallowed, so callers never see an exception.
			TrackerTile tile = new TrackerTile(context, context.getString(R.string.shealth_tracker_manifest), TILE_ID, TrackerTile.TRACKER_TILE_TYPE_1);
			tile.setTitle(context.getString(R.string.shealth_tracker_name))
				.setContentValue(String.valueOf(value))
				.setContentUnit("次/分钟")
				.setDate(new Date());
			tileManager.post(tile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
