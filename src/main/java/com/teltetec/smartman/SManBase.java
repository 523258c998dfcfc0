/*
 * Base for the SmartMan pages. It inflates the shared smartman_base layout, wires its sidebar and
 * reload buttons, and gives subclasses a message handler, a background runner and a three-state
 * content area. Reload clicks end in updateUi and handler messages end in handleMessage; both
 * hooks are empty in this class.
 */
package com.teltetec.smartman;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetec.activity.MainActivity;
import com.teltetec.aswear.R;
import com.teltetec.utils.ThreadMgr;
import com.teltetec.utils.UiUtils;
import com.teltetec.utils.Util;

public class SManBase {
	/*
	 *
	 * @描述 没有数据的显示形式
	 *
	 */
	public enum ViewType {
		LOADING,
		ERROR, // data error
		NORMAL
	}
	public Context context;
	// 基本样式布局 view
	private View rootView;

	public FrameLayout pageContent;

	public TextView barTitle;
	public TextView barBtnRight;

	public SManMain sManMain;

	public SManBase(SManMain sManMain, Context context) {
		this.sManMain = sManMain;
		this.context = context;
		// Inflated without a parent; the caller attaches it through getRootView().
		rootView = View.inflate(context, R.layout.smartman_base, null);

		barTitle = (TextView) rootView.findViewById(R.id.bar_title);
		barBtnRight = (TextView) rootView.findViewById(R.id.bar_btn_right);

		pageContent = (FrameLayout) rootView.findViewById(R.id.page_content);
		// Both buttons share commClickListener, which tells them apart by view id.
		rootView.findViewById(R.id.btn_reload).setOnClickListener(commClickListener);
		rootView.findViewById(R.id.sidebar).setOnClickListener(commClickListener);
	}

	public View getRootView() {
		return rootView;
	}

	/*
	 *
	 * @描述 公共点击事件处理
	 * 
	 */
	protected View.OnClickListener commClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.sidebar:
					MainActivity.showSlidBar(true);
					break;
				case R.id.btn_reload:
					// Reload goes ahead only when a network is available; otherwise a short toast
					// is shown and updateUi is skipped.
					if (!Util.isNetworkAvailable(context)) {
						UiUtils.showSingleToast(context.getString(R.string.network_unavailable),
							Toast.LENGTH_SHORT);
						return;
					}
					updateUi();
					break;
				default:
					break;
			}
		}
	};

	/*
	 *
	 * @描述 处理public handler
	 * 
	 */
	public final Handler handler = new Handler() {
		// Handler() binds to the Looper of the thread that constructs the page; each message is
		// passed to the overridable handleMessage below.
		@Override
		public void handleMessage(Message msg) {
			SManBase.this.handleMessage(msg);
		}
	};

	public void handleMessage(Message msg) {

	}

    /*
         * 从网络获取数据
     */
	public void getNetData(Runnable run) {
		// Hands run to the ThreadMgr pool and returns at once.
		ThreadMgr.getInstance().getSPool().execute(run);
	}

	/*
	 *
	 * @描述 显示控件
	 * 
	 */
	public void showView(ViewType viewType) {
		// Expects pageContent to hold at least three children in the order loading, error, normal;
		// showing one of them hides the other two.
		switch (viewType) {
			case LOADING:
				pageContent.getChildAt(0).setVisibility(View.VISIBLE);
				pageContent.getChildAt(1).setVisibility(View.GONE);
				pageContent.getChildAt(2).setVisibility(View.GONE);
				break;
			case ERROR:
				pageContent.getChildAt(0).setVisibility(View.GONE);
				pageContent.getChildAt(1).setVisibility(View.VISIBLE);
				pageContent.getChildAt(2).setVisibility(View.GONE);
				break;
			case NORMAL:
				pageContent.getChildAt(0).setVisibility(View.GONE);
				pageContent.getChildAt(1).setVisibility(View.GONE);
				pageContent.getChildAt(2).setVisibility(View.VISIBLE);
				break;
		}
	}

    /*
         * 恢复到默认更新
     */
	public void restoreDefaultUi() {

	}

	// 更新page_content之下的界面
	public void updateUi() {
	}





	// 关闭之前的页面，准备切换
	public void onDestroy() {

	}
}
