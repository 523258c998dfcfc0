/*
 * Stand-in for the old chat SDK (com.tencent.mm.sdk), which cannot be had: makes the IWXAPI of an
 * app id. Its handleIntent decodes the extras written by BaseReq/BaseResp.toBundle: an intent with a
 * response error code carries a response, any other with a command type carries a request. No chat
 * app is contacted.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, final String appId) {
		return new IWXAPI() {
			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				Bundle b = intent == null ? null : intent.getExtras();
				if (b == null || !b.containsKey("_wxapi_command_type") || handler == null) {
					return false;
				}
				if (b.containsKey("_wxapi_baseresp_errcode")) {
					BaseResp resp = new BaseResp();
					resp.fromBundle(b);
					handler.onResp(resp);
				} else {
					BaseReq req = new BaseReq();
					req.fromBundle(b);
					handler.onReq(req);
				}
				return true;
			}
		};
	}
}
