/*
 * Stand-in for the old chat SDK (com.tencent.mm.sdk), which cannot be had: a request the chat app
 * sends to this app. It travels as intent extras (toBundle/fromBundle); IWXAPI.handleIntent reads it.
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public class BaseReq {
	public int type;
	public String transaction;
	public String openId;

	public int getType() {
		return type;
	}

	public void toBundle(Bundle b) {
		b.putInt("_wxapi_command_type", type);
		b.putString("_wxapi_basereq_transaction", transaction);
		b.putString("_wxapi_basereq_openid", openId);
	}

	public void fromBundle(Bundle b) {
		type = b.getInt("_wxapi_command_type");
		transaction = b.getString("_wxapi_basereq_transaction");
		openId = b.getString("_wxapi_basereq_openid");
	}
}
