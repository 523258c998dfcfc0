/*
 * Receives IWXAPI callbacks and forwards each request or response to the handler stored by
 * setHandlers, then finishes the activity. setHandlers must run before this activity starts,
 * because onCreate and both callbacks use the static api and eventHandler fields.
 */
package com.teltetec.aswear.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static IWXAPIEventHandler eventHandler;
	private static IWXAPI api;

	public static void setHandlers(IWXAPI api, IWXAPIEventHandler eventHandler) {
		WXEntryActivity.eventHandler = eventHandler;
		WXEntryActivity.api = api;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes the following getIntent return this new intent rather than the one that
		// first started the activity.
		setIntent(intent);
		api.handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
		eventHandler.onReq(req);
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		eventHandler.onResp(resp);
		finish();
	}
}
