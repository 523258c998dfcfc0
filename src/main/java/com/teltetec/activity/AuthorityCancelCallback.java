/*
 * Handles the cloud reply to an authority cancel request. On success it hides the activity's
 * detail panel and reloads the authority list; on error it shows a toast that joins the failure
 * text with the exception message.
 */
package com.teltetec.activity;

import android.view.View;

import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.utils.Pop;

/**
 * 解除授权的应答：关闭详情面板并重新取授权列表
 */
class AuthorityCancelCallback implements AVP.CloudCallback {
	private final AuthorityActivity activity;

	AuthorityCancelCallback(AuthorityActivity activity) {
		this.activity = activity;
	}

	@Override
	public void success(ACMsg msg) {
		activity.detailPanel.setVisibility(View.GONE);
		activity.loadAuthorities();
	}

	@Override
	public void error(ACException e) {
		Pop.popToast(activity, activity.getString(R.string.authority_failed) + e.getMessage());
	}
}
