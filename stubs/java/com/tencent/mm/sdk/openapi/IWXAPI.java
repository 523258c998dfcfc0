/*
 * Stand-in for the old chat SDK (com.tencent.mm.sdk), which cannot be had: the app's handle on the
 * chat app. Only handleIntent, the member the app calls; WXAPIFactory makes one.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	/** Hands the request or response carried by the intent to the handler; false if it carries none. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
