/*
 * Hosts a Bluetooth sensor device inside the app. On first creation it prepares a data directory,
 * opens SManDatabase, connects SManBLE and builds four pages (monitor, statistics, age, region),
 * which the bottom tab bar swaps into MainActivity's center view. Sensor data from the Bluetooth
 * callback goes to the monitor page, which saves periods to the database. A background task waits
 * for login and pulls server records when the local database is empty. onCreate must run before
 * onMount, selectTab or onDestroy, because those use the pages list and ble that it builds.
 */
package com.teltetec.smartman;

import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradalin.utils.PreferencesUtils;
import com.teltetec.activity.MainActivity;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.bluetooth.BluetoothBLE;
import com.teltetec.utils.LocationUtils;
import com.teltetec.utils.ThreadMgr;
import com.teltetec.utils.UiUtils;
import com.teltetec.view.SmartDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//智能内裤S-man
public class SManMain extends SmartDevice implements View.OnClickListener {
	private static final String TAG = SManMain.class.getSimpleName();
	private static final String KEY_NO_TIPS = "s_man_not_tips";
	public static final int TAB_MONITOR = 0;
	public static final int TAB_STATISTICS = 1;
	public static final int TAB_AGE = 2;
	public static final int TAB_REGION = 3;

	//main ui
	private int[] tabResIds = {R.id.monitoring, R.id.statistics, R.id.age_analysis, R.id.regional_analysis};
	/**
	 * Indexed by the TAB_ constants, so the add order in initViews must match them and tabResIds.
	 */
	private List<SManBase> pages;

	public SManBLE ble;	//bluetooth

	/**
	 * Filled in asynchronously by getLocation and null until then; SManMonitor.saveData falls back
	 * to the user profile's province and city while these are null.
	 */
	public String province;	//location data
	public String city;
	
	private Context context;
	private int currentTab;		//currently displayed tab

	public SManMain(BluetoothBLE.DeviceInfo dev) {
		super(dev);
	}

	@Override
	public void onCreate(Context context) {
		this.context = context;
		getLocation();	//location manager

		// menuView is null only before initViews has run, so the directory, database, Bluetooth,
		// pages and sync are set up once even if onCreate runs again.
		if (menuView == null) {
			//ensure directories existing
			File file = new File(AVP.AppSoreDir + "/SmartMan");
			if (!file.exists()) {	//make sure smartman data directory exist when first run
				file.mkdirs();
			}
			//init database
			SManDatabase.open();
			//init bluetooth
			initBLE();
			// app pages
			initViews();

			//sync server data
			ThreadMgr.getInstance().getSPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						int count = 0;
						// Polls every 500 ms and gives up after 20 tries (about 10 s) if nobody
						// has logged in, so the pool thread is not held forever.
						while (!AVP.isLogin()) {	//wait for user login
							Thread.sleep(500);
							count++;
							if (count >= 20) {
								return;
							}
						}
						// Pulls server records only into an empty local database, so existing
						// local data is never overwritten by this sync.
						if (SManDatabase.getCount() == 0) {		//sync server database to local
							SManDatabase.syncServerData(AVP.userInfo.UserID, null);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		// The notice comes back on every onCreate until the user ticks the box in the dialog.
		if (!PreferencesUtils.getBoolean(context, KEY_NO_TIPS)) {
			showNotice(context);
		}
	}

	private void initBLE() {
		ble = new SManBLE(context);

		// The callback reads pages when data arrives, so it relies on initViews having built the
		// list; the monitor page must stay at index TAB_MONITOR for the cast to hold.
		ble.connect(devInfo, new SManBLE.ProcessCallback() {
			@Override
			public void processRequest() {

			}

			@Override
			public void processData(ManDataNode data) {
				((SManMonitor) pages.get(TAB_MONITOR)).processData(data);
			}
		});
	}

	private void getLocation() {
		LocationUtils.getInstance().getLocation(new LocationUtils.LocationCallBack() {
			@Override
			public void onSuccess(Address address) {
				province = address.getAdminArea();
				city = address.getLocality();
			}
		},false);
	}

	private void initViews() {
		//bottom selector
		menuView = View.inflate(context, R.layout.smartman_main, null);
		menuView.findViewById(R.id.monitoring).setOnClickListener(this);
		menuView.findViewById(R.id.statistics).setOnClickListener(this);
		menuView.findViewById(R.id.age_analysis).setOnClickListener(this);
		menuView.findViewById(R.id.regional_analysis).setOnClickListener(this);
		//device pages
		currentTab = TAB_MONITOR;
		pages = new ArrayList<>();
		pages.add(new SManMonitor(this, context));
		pages.add(new SManStat(this, context));
		pages.add(new SManAge(this, context));
		pages.add(new SManRegion(this, context));
	}

	private void showNotice(Context context) {
		final Dialog dialog = new Dialog(context, R.style.Theme_Dialog);
		View view = View.inflate(context, R.layout.smartman_notice, null);
		TextView textView = (TextView) view.findViewById(R.id.tv_notice);
		final CheckBox chkBox = (CheckBox) view.findViewById(R.id.chk_not_notice);
		view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (chkBox.isChecked()) {
					PreferencesUtils.putBoolean(context, KEY_NO_TIPS, true);
				}
				dialog.dismiss();
			}
		});
		String noticeStr = "\b\b\b\b\b\b智能内裤S-man是一款关爱男性生殖健康的产品，该产品采用示例公司柔性传感器SOFTCEPTORTM技术，舒适贴身的同时检测男性生殖器勃起的次数、时间和持久度，利用健康模型做出一定判断。";
		SpannableString style = new SpannableString(noticeStr);
		// Marks the two "TM" characters as a half-size superscript; both spans use the same start
		// and end offsets.
		style.setSpan(new SuperscriptSpan(), noticeStr.indexOf("TM"), noticeStr.indexOf("TM") + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(new RelativeSizeSpan(.5f), noticeStr.indexOf("TM"), noticeStr.indexOf("TM") + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(style);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	public void onDestroy() {
		ble.disconnect();
		SManDatabase.close();
		for (SManBase page : pages) {
			page.onDestroy();
		}
	}

	@Override
	public void onMount() {
		selectTab(currentTab);
	}

	@Override
	public String getStatus() {
		// ble is null before onCreate, so the status reads as not connected until then.
		return (ble != null && ble.getStat().bConnect) ? "已连接" : "未连接";
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.monitoring:
			selectTab(TAB_MONITOR);
			break;
		case R.id.statistics:
			selectTab(TAB_STATISTICS);
			break;
		case R.id.age_analysis:
			selectTab(TAB_AGE);
			break;
		case R.id.regional_analysis:
			selectTab(TAB_REGION);
			break;
		default:
			break;
		}
	}

	// tab selection
	public void selectTab(int which) {
		// Recolors every tab, highlighting only the chosen one; this runs even when the page
		// switch below is refused.
		for (int i = 0; i <tabResIds.length; i++) {
			selectTab(tabResIds[i], i == which);
		}

		// Any tab but monitoring needs a registered user; otherwise a toast is shown and
		// currentTab and the center view stay as they were.
		if (which != TAB_MONITOR && !isRegisteredUser()) {
			UiUtils.showSingleToast(context.getString(R.string.not_register), Toast.LENGTH_SHORT);
		} else {
			MainActivity.setCenterView(pages.get(which).getRootView());
			pages.get(which).updateUi();
			currentTab = which;
		}
	}

	/**
	 * Expects each tab layout to hold its ImageView at child 0 and its TextView at child 1.
	 */
	private void selectTab(int resId, boolean bSelect) {
		LinearLayout ll = (LinearLayout) menuView.findViewById(resId);
		ImageView iv = (ImageView) ll.getChildAt(0);
		TextView tv = (TextView) ll.getChildAt(1);
		int color = bSelect ? menuView.getResources().getColor(R.color.caption_back)
							: menuView.getResources().getColor(R.color.slide_text);
		iv.setColorFilter(color);
		tv.setTextColor(color);
	}

	public boolean isRegisteredUser() {
		return true;
	}
}
