package com.teltetec.activity;

import android.view.View;
import android.widget.AbsListView;

import com.teltetec.aswear.R;

/**
 * 消息列表滚动到底时取下一页；上一页取回后没有新消息（offset未变）则不再取
 */
final class MessageScrollListener implements AbsListView.OnScrollListener {
	private final MessageActivity activity;
	private int requestedOffset = -1;	// 上次取下一页时的offset

	MessageScrollListener(MessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (totalItemCount == 0 || firstVisibleItem + visibleItemCount < totalItemCount)
			return;
		if (activity.offset == requestedOffset
				|| activity.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE)
			return;
		requestedOffset = activity.offset;
		activity.loadMessages();
	}
}
