/*
 * Adapts the activity's messages list to a list view and reads that list live on every call, so
 * changes show once the view refreshes. Each row shows the Title and the Time, formatted as local
 * yyyy-MM-dd HH:mm.
 */
package com.teltetec.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradalin.service.ACObject;
import com.teltetec.aswear.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 消息列表适配器：每条显示标题和发送时间
 */
final class MessageAdapter extends BaseAdapter {
	private final MessageActivity activity;
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

	MessageAdapter(MessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return activity.messages.size();
	}

	@Override
	public Object getItem(int position) {
		return activity.messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the message ID as the row id; a message without an ID gives 0 through getLong.
		return ((ACObject) getItem(position)).getLong("ID");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Reuses a recycled row view when the list offers one and inflates message_item only when
		// it does not.
		if (v == null) {
			v = View.inflate(activity, R.layout.message_item, null);
		}
		ACObject msg = (ACObject) getItem(position);
		((TextView) v.findViewById(R.id.messageTitle)).setText(msg.getString("Title"));
		((TextView) v.findViewById(R.id.messageTime)).setText(format.format(new Date(msg.getLong("Time"))));
		return v;
	}
}
