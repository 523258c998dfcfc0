/*
 * Stand-in for the vendor health SDK's tile manager (com.samsung.android.sdk.shealth.tracker), which
 * cannot be had. Instead of handing tiles to a health app it keeps the latest tile of each
 * (tracker id, tile id) in the preferences file "shealth_tracker" of the app.
 */
package com.samsung.android.sdk.shealth.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import com.samsung.android.sdk.shealth.Shealth;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerTileManager {
	private final Context context;

	/** Throws IllegalStateException when Shealth.initialize() has not run. */
	public TrackerTileManager(Context context) {
		if (!Shealth.isInitialized()) {
			throw new IllegalStateException("Shealth is not initialized");
		}
		this.context = context;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("shealth_tracker", Context.MODE_PRIVATE);
	}

	/** Shows the tile: replaces the tile posted before under the same ids. */
	public void post(TrackerTile tile) {
		try {
			JSONObject o = new JSONObject();
			o.put("type", tile.getType());
			o.put("title", tile.getTitle());
			o.put("value", tile.getContentValue());
			o.put("unit", tile.getContentUnit());
			o.put("date", tile.getDate().getTime());
			prefs().edit().putString(tile.getTrackerId() + "/" + tile.getTileId(), o.toString()).apply();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
