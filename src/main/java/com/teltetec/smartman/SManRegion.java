/*
 * Shows regions ranked by their HardAvgTime value, each row with a bar sized against the top
 * value, plus a total figure above the list. updateUi picks the data source. It reads the file
 * cache when offline, or when the last successful network fetch is under a minute old. Otherwise
 * it goes through getNetData, which waits for login, sends AnalySmanMonitorDataWithArea, sorts the
 * rows and writes them back to the cache file. Results are posted as LOAD_SUCCESS or LOAD_FAIL and
 * handleMessage turns them into the normal or error view. The loading flag stops a second fetch
 * from starting while one is running.
 */
package com.teltetec.smartman;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.utils.LocationUtils;
import com.teltetec.utils.UiUtils;
import com.teltetec.utils.Util;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SManRegion extends SManBase {
	private final static String TAG = SManRegion.class.getSimpleName();
	private TextView textView;
	private RankingAdapter adapter;
	/**
	 * Rows read by the adapter. The cache replaces this list wholesale and a network fetch refills
	 * it in place; it is kept largest-first, so the bar code can treat index 0 as the maximum.
	 */
	private List<ItemInfo> items = new ArrayList<ItemInfo>();
	private String textTotalHardAvgTime;
	/**
	 * Set when a network fetch starts and cleared by handleMessage; while it is set, updateUi only
	 * redraws the list.
	 */
	private boolean loading = false;
	/**
	 * Time of the last successful network fetch; it stays zero until one succeeds, so the first
	 * online call always goes to the network.
	 */
	private long lastReqNetTime = 0;
	/**
	 * Holds a serialized RegionPage with the last successful response.
	 */
	private File file;
	private static final int LOAD_SUCCESS = 0;
	private static final int LOAD_FAIL = 1;

	public SManRegion(SManMain sManMain, Context ctx) {
		super(sManMain, ctx);
		file = new File(AVP.AppSoreDir + "/SmartMan/region.page");
		initViews();
	}

	public void initViews() {
		barTitle.setText(R.string.regional_analysis);
		View rootView = View.inflate(context, R.layout.smartman_regional_analysis, pageContent);
		textView = (TextView) rootView.findViewById(R.id.tv_total_duration);
		ListView listView = (ListView) rootView.findViewById(R.id.list_view);
		adapter = new RankingAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	public void updateUi() {
		// Redraws the current rows even when no reload follows.
		adapter.notifyDataSetChanged();
		if (loading) {// 当前正在刷新数据
			return;
		}

		if (!Util.isNetworkAvailable(context)) {// 网络不可用
			UiUtils.showSingleToast(context.getString(R.string.network_unavailable), Toast.LENGTH_SHORT);
			if (loadLocalCache()) {
				handler.sendEmptyMessage(LOAD_SUCCESS);
			} else {
				handler.sendEmptyMessage(LOAD_FAIL);
			}
			return;
		}

		// Example: a call 30 000 ms after a successful fetch reads the cache, but if the cache
		// cannot be read it falls through to a network request anyway.
		if (System.currentTimeMillis() - lastReqNetTime < 60000 && // 一分钟以内刷新则读取缓存
				loadLocalCache()) {
			handler.sendEmptyMessage(LOAD_SUCCESS);
			return;
		}

		showView(ViewType.LOADING);
		loading = true;
		getNetData(new Runnable() {

			@Override
			public void run() {
				try {
					// 等待登录，最多尝试10次
					int count = 0;
					// Checks login up to 10 times with a 500 ms sleep after each miss, so
					// LOAD_FAIL is sent after about 5 s without a login.
					do {
						if (AVP.isLogin()) {
							ACMsg msg = new ACMsg();
							msg.setName("AnalySmanMonitorDataWithArea");
							ACMsg rspMsg = AVP.sendMsg(AVP.smartmanService, msg);
							if (rspMsg != null) {
								List<ACObject> datas = rspMsg.get("Datas");
								// Cleared only once a response has arrived, so a request that
								// returns nothing leaves the previous rows in place.
								items.clear();
								if (datas != null) {
									for (ACObject object : datas) {
										double hardAvgTime = Double.parseDouble(object.getString("HardAvgTime"));
										String province = object.getString("Province");
										// Names of one character or fewer are kept as they are; if
										// LocationUtils.getShortName yields null the whole load
										// ends as LOAD_FAIL.
										if (province.length() > 1) {
											province = LocationUtils.getShortName(province);
										}
										if (province == null) {
											handler.sendEmptyMessage(LOAD_FAIL);
											return;
										}
										items.add(new ItemInfo(province, hardAvgTime));
									}
									textTotalHardAvgTime = rspMsg.get("TotalHardAvgTime");
									// Sorting happens before saving so the cache is stored in
									// ranking order too.
									Collections.sort(items);

									Util.saveObjectToFile(new RegionPage(textTotalHardAvgTime, items), file);
								}

								handler.sendEmptyMessage(LOAD_SUCCESS);
								// Set only after a response, which is the point the one-minute
								// cache window counts from.
								lastReqNetTime = System.currentTimeMillis();
							}
							return;
						}
						Thread.sleep(500);
					} while (++count < 10);
					handler.sendEmptyMessage(LOAD_FAIL);
				} catch (Exception e) {
					e.printStackTrace();
					if (loadLocalCache()) {
						handler.sendEmptyMessage(LOAD_SUCCESS);
					} else {
						handler.sendEmptyMessage(LOAD_FAIL);
					}
				}
			}
		});
	}

	/**
	 * Replaces items and the total with the cached RegionPage and returns true; returns false and
	 * changes nothing when the file is absent or Util.getObjectFromFile gives null.
	 */
	private boolean loadLocalCache() {
		boolean result = false;
		if (file.exists()) {
			RegionPage regionPage = (RegionPage) Util.getObjectFromFile(file);
			if (regionPage != null) {
				textTotalHardAvgTime = regionPage.totalHardAvgTime;
				items = regionPage.items;
				result = true;
			}
		}
		return result;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case LOAD_SUCCESS:
				loading = false;
				adapter.notifyDataSetChanged();
				// A missing total is shown as "0".
				textView.setText(textTotalHardAvgTime == null ? "0" : textTotalHardAvgTime);
				showView(ViewType.NORMAL);
				break;
			case LOAD_FAIL:
				loading = false;
				showView(ViewType.ERROR);
				break;
		}
	}

	private static class ItemInfo implements Comparable<ItemInfo>, Serializable {
		public String provice;
		public double hardAvgTime;

		public ItemInfo(String provice, double hardAvgTime) {
			this.provice = provice;
			this.hardAvgTime = hardAvgTime;
		}

		@Override
		public int compareTo(ItemInfo another) {
			// Arguments are swapped so the sort is descending: 6.0 sorts before 3.0.
			return Double.compare(another.hardAvgTime, this.hardAvgTime);
		}
	}

	/**
	 * Serializable record of one response, written to and read from the cache file.
	 */
	private static class RegionPage implements Serializable {
		public String totalHardAvgTime;
		public List<ItemInfo> items;

		public RegionPage(String totalHardAvgTime, List<ItemInfo> items) {
			this.totalHardAvgTime = totalHardAvgTime;
			this.items = items;
		}
	}

	private static class ViewHolder {
		public TextView tvProvice;
		public TextView tvValue;
		public View bar;
		public RelativeLayout layoutItem;
		public TextView tvUnit;
		public View root;

		public ViewHolder(View root) {
			this.tvProvice = (TextView) root.findViewById(R.id.tv_provice);
			this.tvValue = (TextView) root.findViewById(R.id.tv_value);
			this.bar = root.findViewById(R.id.bar);
			this.layoutItem = (RelativeLayout) root.findViewById(R.id.layout_item);
			this.tvUnit = (TextView) root.findViewById(R.id.tv_unit);
			this.root = root;
		}
	}

	private class RankingAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public ItemInfo getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.smartman_item_region_ranking, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ItemInfo item = items.get(position);
			holder.tvProvice.setText(item.provice);

			// "#0.00" always shows two decimals: 3.14159 becomes "3.14" and 0.5 becomes "0.50".
			DecimalFormat format = new DecimalFormat("#0.00");
			holder.tvValue.setText(format.format(item.hardAvgTime));

			final View root = convertView;
			final ViewHolder finalHolder = holder;
			// View widths are only known after layout, so the bar is sized in a one-shot global
			// layout listener that removes itself once it has run.
			convertView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							int barParentWidth = finalHolder.layoutItem.getWidth()
									- finalHolder.layoutItem.getPaddingLeft()
									- finalHolder.layoutItem.getPaddingRight();
							int tvProviceWidth = finalHolder.tvProvice.getWidth()
									- finalHolder.tvProvice.getPaddingLeft()
									- finalHolder.tvProvice.getPaddingRight();
							int tvValueWidth = finalHolder.tvValue.getWidth()
									- finalHolder.tvValue.getPaddingLeft()
									- finalHolder.tvValue.getPaddingRight();
							int tvUnitWidth = finalHolder.tvUnit.getWidth()
									- finalHolder.tvUnit.getPaddingLeft()
									- finalHolder.tvUnit.getPaddingRight();
							// Bar space is the row's inner width minus the three text views and 5
							// dp. Example: a 600 px row with texts of 80, 60 and 40 px and 5 dp =
							// 10 px leaves 410 px. An item of 3.0 against a top value of 6.0 then
							// gets a 205 px bar, with the cast truncating any fraction.
							float maxBarWidth = barParentWidth - tvProviceWidth - tvValueWidth - tvUnitWidth
									- UiUtils.dip2px(5);
							ViewGroup.LayoutParams params = finalHolder.bar.getLayoutParams();
							params.width = (int) (maxBarWidth * item.hardAvgTime / items.get(0).hardAvgTime);
							finalHolder.bar.setLayoutParams(params);
							root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					});

			return convertView;
		}

	}

}
