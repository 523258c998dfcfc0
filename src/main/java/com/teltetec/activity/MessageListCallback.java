package com.teltetec.activity;

import android.view.View;

import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.utils.Pop;

import java.util.List;

/**
 * 一页消息的应答（Datas）：加到列表后面，offset前移
 */
final class MessageListCallback implements AVP.CloudCallback {
	private final MessageActivity activity;

	MessageListCallback(MessageActivity activity) {
		this.activity = activity;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void success(ACMsg msg) {
		activity.findViewById(R.id.progressBar).setVisibility(View.GONE);
		activity.findViewById(R.id.refresh).setVisibility(View.VISIBLE);
		List<ACObject> list = msg.getList("Datas");
		activity.messages.addAll(list);
		activity.offset += list.size();
		activity.adapter.notifyDataSetChanged();
	}

	@Override
	public void error(ACException e) {
		activity.findViewById(R.id.progressBar).setVisibility(View.GONE);
		activity.findViewById(R.id.refresh).setVisibility(View.VISIBLE);
		Pop.popToast(activity, activity.getString(R.string.message_failed) + e.getMessage());
	}
}
