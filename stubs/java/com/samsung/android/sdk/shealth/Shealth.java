/*
 * Stand-in for the vendor health SDK's entry class (com.samsung.android.sdk.shealth.Shealth), which
 * cannot be had. The stand-in plays the health service itself, in-process: initialize() binds it to
 * the application; the tracker tiles posted afterwards (TrackerTileManager) are kept in the app's
 * preferences instead of being shown by a health app. Nothing is sent anywhere.
 * The tracker API (package tracker): new TrackerTileManager(context).post(new TrackerTile(context,
 * trackerId, tileId, TrackerTile.TRACKER_TILE_TYPE_1).setTitle(..).setContentValue(..)
 * .setContentUnit(..)). The app's
 * tracker texts are the strings shealth_tracker_name and shealth_tracker_manifest (the tracker id),
 * in res/values/strings_shell.xml.
 */
package com.samsung.android.sdk.shealth;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Shealth {
	private static Context appContext;

	public Shealth() {
	}

	/** Throws SsdkUnsupportedException(DEVICE_NOT_SUPPORTED) when there is no context to run in. */
	public void initialize(Context context) throws SsdkUnsupportedException {
		if (context == null) {
			throw new SsdkUnsupportedException("no context", SsdkUnsupportedException.DEVICE_NOT_SUPPORTED);
		}
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** True once initialize() has run in this process. */
	public static boolean isInitialized() {
		return appContext != null;
	}
}
