/*
 * Stand-in for the vendor health SDK's tracker tile (com.samsung.android.sdk.shealth.tracker), which
 * cannot be had: one tile of a tracker as a health app would show it (title, value, unit, time).
 * Posted with TrackerTileManager.post().
 */
package com.samsung.android.sdk.shealth.tracker;

import android.content.Context;

import java.util.Date;

public class TrackerTile {
	public static final int TRACKER_TILE_TYPE_1 = 1;

	private final String trackerId;
	private final String tileId;
	private final int type;
	private String title = "";
	private String contentValue = "";
	private String contentUnit = "";
	private long date;

	public TrackerTile(Context context, String trackerId, String tileId, int type) {
		if (trackerId == null || trackerId.isEmpty() || tileId == null || tileId.isEmpty()) {
			throw new IllegalArgumentException("tracker id and tile id are required");
		}
		this.trackerId = trackerId;
		this.tileId = tileId;
		this.type = type;
		this.date = System.currentTimeMillis();
	}

	public TrackerTile setTitle(String title) { this.title = title; return this; }
	public TrackerTile setContentValue(String value) { this.contentValue = value; return this; }
	public TrackerTile setContentUnit(String unit) { this.contentUnit = unit; return this; }
	public TrackerTile setDate(Date date) { this.date = date.getTime(); return this; }

	public String getTrackerId() { return trackerId; }
	public String getTileId() { return tileId; }
	public int getType() { return type; }
	public String getTitle() { return title; }
	public String getContentValue() { return contentValue; }
	public String getContentUnit() { return contentUnit; }
	public Date getDate() { return new Date(date); }
}
