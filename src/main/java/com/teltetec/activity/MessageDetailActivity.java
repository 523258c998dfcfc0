/*
 * Shows one message in a WebView. The id comes from the "MessageId" long extra and is narrowed to
 * int. loadMessage shows the progress bar and asks MessageService.getMessage for that id, passing
 * a callback holding this activity. Refresh repeats the same request. webView is package-visible
 * so that the callback can reach it.
 */
package com.teltetec.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.teltetec.aswear.MessageService;
import com.teltetec.aswear.R;
import com.teltetec.utils.UiUtils;

public class MessageDetailActivity extends Activity implements View.OnClickListener {
	
	WebView webView;
	private int messageId = 0;
	
	/**
	 * 取通告详情并显示
	 */
	private void loadMessage() {
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		findViewById(R.id.refresh).setVisibility(View.GONE);
		MessageService.getMessage(messageId, new MessageDetailCallback(this));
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
			loadMessage();
			break;
		}
	}
	
	/**
	 * 初始化
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiUtils.initActivityContent(this, R.layout.activity_message_detail, R.color.caption_back);
		findViewById(R.id.nav_btn_back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);         //支持缩放
		webView.getSettings().setBuiltInZoomControls(true); //启用内置缩放装置
		// Requires the launching intent to carry extras, because getExtras() is dereferenced
		// directly.
		messageId = (int) getIntent().getExtras().getLong("MessageId");
		loadMessage();
	}
}
