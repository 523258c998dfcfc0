/*
 * Shows one message reply in the activity's WebView as an HTML page built from the title, the
 * local send time and the content. Either outcome hides the progress bar and shows the refresh
 * control again.
 */
package com.teltetec.activity;

import android.text.TextUtils;
import android.view.View;

import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.utils.Pop;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 消息详情的应答：标题、发送时间和内容（HTML）显示在WebView中
 */
final class MessageDetailCallback implements AVP.CloudCallback {
	private final MessageDetailActivity activity;

	MessageDetailCallback(MessageDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void success(ACMsg msg) {
		activity.findViewById(R.id.progressBar).setVisibility(View.GONE);
		activity.findViewById(R.id.refresh).setVisibility(View.VISIBLE);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(msg.getLong("Time")));
		// The title is escaped so that its characters show literally, while Content is appended as
		// markup for the WebView to render.
		String html = "<h3>" + TextUtils.htmlEncode(msg.getString("Title")) + "</h3><p>" + time + "</p>"
				+ msg.getString("Content");
		// loadDataWithBaseURL takes the encoding directly, so non-ASCII text in the page needs no
		// percent-encoding.
		activity.webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}

	@Override
	public void error(ACException e) {
		activity.findViewById(R.id.progressBar).setVisibility(View.GONE);
		activity.findViewById(R.id.refresh).setVisibility(View.VISIBLE);
		Pop.popToast(activity, activity.getString(R.string.message_failed) + e.getMessage());
	}
}
