/*
 * Handles the authority list reply. On either outcome it hides the progress bar and shows the
 * refresh control again so the user can retry; on success it then adds one view for each entry in
 * the Datas list.
 */
package com.teltetec.activity;

import android.view.View;

import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.utils.Pop;

/**
 * 取授权列表的应答：逐条显示（Datas）
 */
final class AuthorityQueryCallback implements AVP.CloudCallback {
	private final AuthorityActivity activity;

	AuthorityQueryCallback(AuthorityActivity activity) {
		this.activity = activity;
	}

	@Override
	public void success(ACMsg msg) {
		activity.findViewById(R.id.progressBar).setVisibility(View.GONE);
		activity.findViewById(R.id.refresh).setVisibility(View.VISIBLE);
		// getList returns an empty list when Datas is missing, so a reply without it adds nothing
		// instead of failing.
		for (ACObject obj : msg.getList("Datas")) {
			activity.addAuthorityView(new AuthorityItem(obj));
		}
	}

	@Override
	public void error(ACException e) {
		activity.findViewById(R.id.progressBar).setVisibility(View.GONE);
		activity.findViewById(R.id.refresh).setVisibility(View.VISIBLE);
		Pop.popToast(activity, activity.getString(R.string.authority_failed) + e.getMessage());
	}
}
