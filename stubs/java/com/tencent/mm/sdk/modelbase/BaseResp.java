/*
 * Stand-in for the old chat SDK (com.tencent.mm.sdk), which cannot be had: the chat app's answer to
 * a request of this app. It travels as intent extras (toBundle/fromBundle); IWXAPI.handleIntent
 * reads it.
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public class BaseResp {
	public static final int ERR_OK = 0;
	public static final int ERR_USER_CANCEL = -2;

	public int type;
	public int errCode;
	public String errStr;
	public String transaction;
	public String openId;

	public int getType() {
		return type;
	}

	public void toBundle(Bundle b) {
		b.putInt("_wxapi_command_type", type);
		b.putInt("_wxapi_baseresp_errcode", errCode);
		b.putString("_wxapi_baseresp_errstr", errStr);
		b.putString("_wxapi_baseresp_transaction", transaction);
		b.putString("_wxapi_baseresp_openId", openId);
	}

	public void fromBundle(Bundle b) {
		type = b.getInt("_wxapi_command_type");
		errCode = b.getInt("_wxapi_baseresp_errcode");
		errStr = b.getString("_wxapi_baseresp_errstr");
		transaction = b.getString("_wxapi_baseresp_transaction");
		openId = b.getString("_wxapi_baseresp_openId");
	}
}
