/*
 * Shows a paged list of messages. loadMessages asks MessageService for up to 30 messages between
 * sinceDate and untilDate, starting at offset, and passes a callback holding this activity. The
 * package-visible messages, offset and adapter are shared with the adapter, the scroll listener
 * and the callback, which receive this activity. Refresh clears the list, resets the offset, moves
 * the upper time bound to now and reloads.
 */
package com.teltetec.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.teltetec.aswear.MessageService;
import com.teltetec.aswear.R;
import com.teltetec.utils.UiUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageActivity extends Activity implements View.OnClickListener {
	
	List messages = new ArrayList();
	/**
	 * Date(0) is the epoch, so the query has no effective lower time bound.
	 */
	private Date sinceDate = new Date(0);
	/**
	 * Fixed when the activity is created and moved to now only by refresh, so later pages are read
	 * against the same upper bound.
	 */
	private Date untilDate = new Date();
	int offset = 0;
	
	private ListView listView;
	
	private AdapterView.OnItemClickListener itemClickListener = new MessageItemClickListener(this);
	
	/**
	 * 消息列表滚动监听器
	 */
	private AbsListView.OnScrollListener scrollListener = new MessageScrollListener(this);
	
	/**
	 * 消息列表适配器
	 */
	BaseAdapter adapter = new MessageAdapter(this);
	
	/**
	 * 取最新消息并显示
	 */
	final void loadMessages() {
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		findViewById(R.id.refresh).setVisibility(View.GONE);
		// 30 is the page size; offset selects which page is requested.
		MessageService.queryMessages(sinceDate, untilDate, offset, 30, new MessageListCallback(this));
	}

	/**
	 * 工具条按钮点击
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nav_btn_back:
			finish();
			break;
		case R.id.refresh:
			messages.clear();
			offset = 0;
			untilDate = new Date();
			loadMessages();
			// A fresh scroll listener replaces the old one, so any state held by the old instance
			// starts over along with the list.
			scrollListener = new MessageScrollListener(this);
			listView.setOnScrollListener(scrollListener);
			break;
		}
	}
	
	/**
	 * 初始化
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiUtils.initActivityContent(this, R.layout.activity_message, R.color.caption_back);
		findViewById(R.id.nav_btn_back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		listView = (ListView)findViewById(R.id.list_view);
		listView.setAdapter(adapter);
	    listView.setOnItemClickListener(itemClickListener);
	    listView.setOnScrollListener(scrollListener);
		loadMessages();
	}
}
