/*
 * Keeps the user's bound devices as an ordered list of SmartDevice views, one shown at a time in a
 * shared LinearLayout, and stores the list as a JSON array in preferences under the user ID
 * followed by "bindString". loadAllViews must run first, since the layout it stores supplies the
 * context for creating and saving. Adding or removing a device rewrites the whole stored array.
 */
package com.teltetec.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.bradalin.utils.PreferencesUtils;
import com.teltetec.activity.MainActivity;
import com.teltetec.aswear.AVP;
import com.teltetec.bluetooth.BluetoothBLE.DeviceInfo;
import com.teltetec.smartband.SmartBandMain;
import com.teltetec.smartbelt.SmartBeltMain;
import com.teltetec.smartman.SManMain;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceViewMgr {
	private static LinkedList<SmartDevice> devViews = new LinkedList<>();
	private static LinearLayout layout;
	private static int current = 0;
	
	public static void loadAllViews(LinearLayout parent) {
		layout = parent;
		Context context = parent.getContext();
		// With nothing stored the default empty string is rejected by the JSONArray constructor,
		// so the catch leaves the list empty; a bad entry stops loading but keeps earlier devices.
		String bindString = PreferencesUtils.getString(context, AVP.userInfo.UserID + "bindString", "");
		
		try {
			JSONArray array = new JSONArray(bindString) ;
			for (int i = 0; i < array.length(); i++) {
				DeviceInfo dev = new DeviceInfo();
				JSONObject obj = (JSONObject) array.get(i);
				dev.load(obj);
				loadView(dev);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Neither resets current nor saves; removeBindDev saves afterwards, which stores an empty
	 * array.
	 */
	public static void destroyAllViews() {
		MainActivity.setCenterView(null);
		layout.removeAllViews();
		for (SmartDevice d : devViews) {
			d.onDestroy();
		}
		devViews.clear();
	}

	public static void onResume() {
		for (SmartDevice d : devViews) {
			d.onResume();
		}
	}

	public static boolean addBindDev(DeviceInfo dev) {
		boolean ret = false;
		// Duplicates, by DeviceInfo equality, are refused without saving; an unknown type returns
		// false but still rewrites the stored list.
		if (dev != null && (getBindCount() == 0 || !contains(dev))) {
			ret = loadView(dev);
			save();
		}
		return ret;
	}

	public static void removeBindDev(DeviceInfo dev) {
		int pos = findDev(dev);
		if (pos >= 0) {
			SmartDevice sd = devViews.remove(pos);
			sd.onDestroy();
			// Keeps current on the same device. Example: with three devices and current 2,
			// removing index 0 makes it 1; removing index 2 leaves 2, which the clamp below turns
			// into 1.
			if (pos < current) {
				current--;
			}
			if (devViews.size() > 0) {
				if (current >= devViews.size()) {
					current = devViews.size() - 1;
				}
				setCurrentBindDev(current);
			} else {
				destroyAllViews();
			}

			save();
		}
	}

	public static void setCurrentBindDev(int i) {
		if (i >= 0 && i < devViews.size()) {
			current = i;
			SmartDevice sd = devViews.get(current);
			layout.removeAllViews();
			if (sd.menuView != null) {
				layout.addView(sd.menuView);
			}
			sd.onMount();
		}
	}

	public static SmartDevice getCurrentBindDev() {
		return current >= 0 && current < devViews.size() ? devViews.get(current) : null;
	}

	/**
	 * No bounds check; an index outside 0 to getBindCount()-1 makes LinkedList.get throw
	 * IndexOutOfBoundsException.
	 */
	public static SmartDevice getBindDev(int i) {
		return devViews.get(i);
	}

	public static boolean contains(DeviceInfo dev) {
		return findDev(dev) >= 0;
	}

	public static int findDev(DeviceInfo dev) {
		if (dev != null) {
			int i = 0;
			for (SmartDevice d : devViews) {
				if (d.devInfo.equals(dev)) {
					return i;
				}
				i++;
			}
		}
		return -1;
	}

	public static int getBindCount() {
		return devViews.size();
	}

	private static boolean loadView(DeviceInfo device) {
		boolean find = true;
		int size = devViews.size();
		// Known device addresses map to a fixed view; any other device is chosen by its reported type
		switch(device.getBluetoothDeviceMac()){
			case "D9:21:67:37:E6:FF":
			case "D6:78:35:D4:44:A4":
			case "E2:37:D6:F3:0D:3B":
			case "C0:0C:0C:B6:FF:49":
			case "CF:D3:8C:F8:32:3B":
			case "DE:8A:8C:DD:80:E5":
				regsiter(new SmartBeltMain(device));
				break;
			case "C4:56:99:F4:3C:C8":
			case "D5:D6:67:2F:37:AA":
				regsiter(new SManMain(device));
				break;
			case "C6:B1:47:E4:D4:40":
			case "D3:B2:E1:E5:3D:12":
			case "D1:CC:E0:C0:29:B0":
			case "E8:C5:55:E1:96:64":
			case "CE:D3:D2:53:74:E7":
			case "F7:4E:35:2C:AD:23":
				regsiter(new SmartBandMain(device));
				break;
			default:
				switch (device.getBluetoothDeviceType()){
					case "BLT":
						regsiter(new SmartBeltMain(device));
						break;
					case "BAN":
						regsiter(new SmartBandMain(device));
						break;
					case "MAN":
						regsiter(new SManMain(device));
						break;
					default:
						find = false;
						break;
				}
		}
		// True only when a view class matched and the list grew; loadAllViews ignores the result.
		return find && devViews.size() > size;
	}

	private static void regsiter(SmartDevice dv) {
		devViews.add(dv);
		// The first device registered becomes current and is mounted; later ones are created but
		// not shown until selected.
		dv.onCreate(layout.getContext());
		if (devViews.size() == 1) {
			setCurrentBindDev(0);
		}
	}

	private static void save() {

		try {
			JSONArray array = new JSONArray();
			for (SmartDevice sd : devViews) {
				JSONObject obj = new JSONObject();
				sd.devInfo.save(obj);
				array.put(obj);
			}

			String bindString = array.toString();
			PreferencesUtils.putString(layout.getContext(), AVP.userInfo.UserID + "bindString", bindString);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
