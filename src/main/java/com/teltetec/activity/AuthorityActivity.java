/*
 * Lists the user's authorization entries and lets them create, cancel or remove one.
 * loadAuthorities clears the shown entries, shows the progress bar and sends an "AuthorityQuery"
 * request to AVP.commonService, passing a callback object that holds this activity;
 * addAuthorityView is package-visible so such callbacks can add one view per entry. Create, cancel
 * and remove work the same way, each sending its own named request. A long press stores the
 * pressed entry in the detail panel's tag, and cancel and remove read the entry back from that
 * tag, so they depend on a long press having happened first.
 */
package com.teltetec.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.bradalin.service.ACMsg;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.utils.Pop;
import com.teltetec.utils.UiUtils;
import com.teltetec.view.BoxLayout;
import org.xclcharts.common.DensityUtil;

/**
 * 授权管理界面
 */
public class AuthorityActivity extends Activity implements
        View.OnClickListener, View.OnLongClickListener {

	private BoxLayout authorityBox;
	View createPanel;
	View detailPanel;
	
	/**
	 * The month buttons act as a single-choice group, because onClick unchecks the others. The
	 * data type buttons toggle independently of each other.
	 */
	private CheckedTextView[] monthButtons = new CheckedTextView[3];
	private CheckedTextView[] dataTypeButtons = new CheckedTextView[2];

	/**
	 * 取所有授权条目并显示
	 */
	final void loadAuthorities() {
		// Walks backwards so that removeViewAt does not shift the indexes still to be visited.
		// Every child except the add tile (authorityAdd) is removed.
		for (int i = authorityBox.getChildCount() - 1; i >= 0; --i) {
			if (authorityBox.getChildAt(i).getId() != R.id.authorityAdd)
				authorityBox.removeViewAt(i);
		}
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		findViewById(R.id.refresh).setVisibility(View.GONE);
		ACMsg req = new ACMsg();
		req.setName("AuthorityQuery");
		req.put("UserID", AVP.userInfo.UserID);
		AVP.sendMsg(AVP.commonService, req, new AuthorityQueryCallback(this));
	}

	/**
	 * 添加一条授权
	 */
	final void addAuthorityView(AuthorityItem item) {
		View v = View.inflate(this, R.layout.authority_item, null);
		((TextView) v.findViewById(R.id.authCode)).setText(item.authCode);
		TextView tv = (TextView) v.findViewById(R.id.partner);
		// The expired state takes precedence over partner status, so an expired entry that has a
		// partner still shows as expired.
		if (item.isExpired()) {
			tv.setText("[已过期]");
		} else if (item.partner == null || item.partner.isEmpty()) {
			tv.setText("[未授权]");
		} else {
			tv.setText("[已授权，" + item.partner + "]");
		}
		((TextView) v.findViewById(R.id.createTime)).setText(item.createTime);
		((TextView) v.findViewById(R.id.expireTime)).setText(item.expireTime);
		((TextView) v.findViewById(R.id.dataType)).setText(item.dataType);
		// Inserts before the current last child, so a trailing add tile stays at the end.
		authorityBox.addView(v, authorityBox.getChildCount() - 1);
		// The tag carries the item so that onLongClick can recover it from the pressed view.
		v.setTag(item);
		v.setOnLongClickListener(this);
	}
	
	/**
	 * 创建授权
	 */
	private void generateAuthority() {
		// Expiration is counted in days, and 0 means no month button is checked. onCreate checks
		// month1, and onClick always checks the pressed month, so 0 is not expected in normal use.
		int expiration = 0;
		if (monthButtons[0].isChecked()) expiration = 30;
		else if (monthButtons[1].isChecked()) expiration = 90;
		else if (monthButtons[2].isChecked()) expiration = 360;
		String dataType = "";
		if (dataTypeButtons[0].isChecked()) dataType += ",BREATH";
		if (dataTypeButtons[1].isChecked()) dataType += ",SPORT";
		if (expiration == 0) {
			return;
		}
		// Both type buttons can be toggled off in onClick, and this check catches that case.
		if (dataType.length() < 1) {
			Pop.popToast(this, "请至少选择一种授权数据类型");
			return;
		}
		ACMsg req = new ACMsg();
		req.setName("AuthorityGen");
		req.put("UserID", AVP.userInfo.UserID);
		// Days are converted to hours before sending. For example, the 3-month choice gives 90 *
		// 24 = 2160.
		req.put("Expiration", expiration * 24);
		req.put("DataType", dataType.substring(1));
		AVP.sendMsg(AVP.commonService, req, new AuthorityGenerateCallback(this));
	}
	
	/**
	 * 解除授权
	 */
	private void cancelAuthority() {
		// The item is the one stored by onLongClick when the detail panel was opened.
		AuthorityItem item = (AuthorityItem)detailPanel.getTag();
		ACMsg req = new ACMsg();
		req.setName("AuthorityCancel");
		req.put("ID", item.id);
		AVP.sendMsg(AVP.commonService, req, new AuthorityCancelCallback(this));
	}
	
	/**
	 * 删除授权
	 */
	private void removeAuthority() {
		AuthorityItem item = (AuthorityItem)detailPanel.getTag();
		ACMsg req = new ACMsg();
		req.setName("AuthorityRemove");
		req.put("ID", item.id);
		AVP.sendMsg(AVP.commonService, req, new AuthorityRemoveCallback(this));
	}

	/**
	 * 按钮点击
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nav_btn_back:
			finish();
			break;
		case R.id.refresh:
			loadAuthorities();
			break;
		case R.id.authorityAdd:
			createPanel.setVisibility(View.VISIBLE);
			break;
		case R.id.month1:
		case R.id.month3:
		case R.id.month12:
			for (CheckedTextView b : monthButtons) {
				// Gives radio behaviour: only the pressed month ends up checked.
				if (b.getId() == v.getId()) b.setChecked(true);
				else b.setChecked(false);
			}
			break;
		case R.id.breath:
		case R.id.sport:
			for (CheckedTextView b : dataTypeButtons) {
				// Flips only the pressed type and leaves the other one as it is.
				if (b.getId() == v.getId()) b.setChecked(!b.isChecked());
			}
			break;
		case R.id.createOK:
			generateAuthority();
			break;
		case R.id.createCancel:
			createPanel.setVisibility(View.GONE);
			break;
		case R.id.cancelAuth:
			cancelAuthority();
			break;
		case R.id.removeAuth:
			removeAuthority();
			break;
		case R.id.closeSetting2:
			detailPanel.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * 初始化
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiUtils.initActivityContent(this, R.layout.activity_authority, R.color.caption_back);
		findViewById(R.id.nav_btn_back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		
		findViewById(R.id.authorityAdd).setOnClickListener(this);
		findViewById(R.id.createOK).setOnClickListener(this);
		findViewById(R.id.createCancel).setOnClickListener(this);
		findViewById(R.id.cancelAuth).setOnClickListener(this);
		findViewById(R.id.removeAuth).setOnClickListener(this);
		findViewById(R.id.closeSetting2).setOnClickListener(this);
		
		monthButtons[0] = (CheckedTextView)findViewById(R.id.month1);
		monthButtons[1] = (CheckedTextView)findViewById(R.id.month3);
		monthButtons[2] = (CheckedTextView)findViewById(R.id.month12);
		dataTypeButtons[0] = (CheckedTextView)findViewById(R.id.breath);
		dataTypeButtons[1] = (CheckedTextView)findViewById(R.id.sport);
		
		authorityBox = (BoxLayout) findViewById(R.id.authorityBox);
		// The 150 dp row height is converted to pixels for the current screen density.
		authorityBox.setRowHeight(DensityUtil.dip2px(this, 150.0F));
		createPanel = findViewById(R.id.setting1);
		createPanel.setVisibility(View.GONE);
		detailPanel = findViewById(R.id.setting2);
		detailPanel.setVisibility(View.GONE);
		
		// The defaults are 30 days and BREATH, so that a valid request can be created without any
		// further choice.
		monthButtons[0].setChecked(true);
		dataTypeButtons[0].setChecked(true);
		for (CheckedTextView b : monthButtons) b.setOnClickListener(this);
		for (CheckedTextView b : dataTypeButtons) b.setOnClickListener(this);
		loadAuthorities();
	}

	/**
	 * 长按条目
	 */
	@Override
	public boolean onLongClick(View v) {
		AuthorityItem item = (AuthorityItem) v.getTag();
		detailPanel.setTag(item);
		detailPanel.setVisibility(View.VISIBLE);
		// Cancel is offered only for entries that are still active and have a partner. Remove
		// stays visible for every entry.
		if (item.isExpired() || item.partner == null || item.partner.isEmpty()) {
			detailPanel.findViewById(R.id.cancelAuth).setVisibility(View.GONE);
		} else {
			detailPanel.findViewById(R.id.cancelAuth).setVisibility(View.VISIBLE);
		}
		// Returning false reports the long click as not consumed.
		return false;
	}
}
