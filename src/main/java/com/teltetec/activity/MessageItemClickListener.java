package com.teltetec.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.bradalin.service.ACObject;

/**
 * 点击消息：打开消息详情
 */
final class MessageItemClickListener implements AdapterView.OnItemClickListener {
	private final MessageActivity activity;

	MessageItemClickListener(MessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ACObject msg = (ACObject) activity.messages.get(position);
		Intent intent = new Intent(activity, MessageDetailActivity.class);
		intent.putExtra("MessageId", msg.getLong("ID"));
		activity.startActivity(intent);
	}
}
