/*
 * On success the reply message itself is parsed into a new AuthorityItem and added to the
 * activity's list after the create panel is hidden, without reloading the whole list. An error
 * only shows a toast.
 */
package com.teltetec.activity;

import android.view.View;

import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.utils.Pop;

/**
 * 创建授权的应答：应答即新的授权条目，关闭创建面板并显示它
 */
final class AuthorityGenerateCallback implements AVP.CloudCallback {
	private final AuthorityActivity activity;

	AuthorityGenerateCallback(AuthorityActivity activity) {
		this.activity = activity;
	}

	@Override
	public void success(ACMsg msg) {
		activity.createPanel.setVisibility(View.GONE);
		activity.addAuthorityView(new AuthorityItem(msg));
	}

	@Override
	public void error(ACException e) {
		Pop.popToast(activity, activity.getString(R.string.authority_failed) + e.getMessage());
	}
}
