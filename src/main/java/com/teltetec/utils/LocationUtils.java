package com.teltetec.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.teltetec.application.MainApplication;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Where the user is, as an Address (province, city, country), from Android's location service and
 * geocoder. The callback runs on the main thread, and only when an address was found.
 */
public class LocationUtils {
	private static final String TAG = "LocationUtils";
	private static LocationUtils instance;

	/** Short names of China's provinces, regions and municipalities. */
	private static final String[] PROVINCES = {"北京", "天津", "上海", "重庆", "河北", "山西", "辽宁", "吉林",
			"黑龙江", "江苏", "浙江", "安徽", "福建", "江西", "山东", "河南", "湖北", "湖南", "广东", "海南", "四川",
			"贵州", "云南", "陕西", "甘肃", "青海", "台湾", "内蒙古", "广西", "西藏", "宁夏", "新疆", "香港", "澳门"};

	public interface LocationCallBack {
		void onSuccess(Address address);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Address lastAddress;

	public static synchronized LocationUtils getInstance() {
		if (instance == null) {
			instance = new LocationUtils();
		}
		return instance;
	}

	/**
	 * The short name of a province's full name (广东省 gives 广东, 内蒙古自治区 gives 内蒙古), or
	 * null when it names none of them.
	 */
	public static String getShortName(String name) {
		if (name == null) {
			return null;
		}
		for (String shortName : PROVINCES) {
			if (name.startsWith(shortName)) {
				return shortName;
			}
		}
		return null;
	}

	/**
	 * Finds the address of the last known position (or of the next fix when none is known) and
	 * passes it to callBack. Unless refresh is set, an address found before is given again.
	 */
	public void getLocation(final LocationCallBack callBack, boolean refresh) {
		if (!refresh && lastAddress != null) {
			final Address address = lastAddress;
			handler.post(new Runnable() {
				@Override
				public void run() {
					callBack.onSuccess(address);
				}
			});
			return;
		}
		final Context context = MainApplication.getInstance();
		final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return;
		}
		try {
			Location best = null;
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
			if (best != null) {
				geocode(context, best, callBack);
				return;
			}
			String provider = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
					: lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : null;
			if (provider == null) {
				Log.i(TAG, "no location provider enabled");
				return;
			}
			lm.requestLocationUpdates(provider, 0, 0, new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					lm.removeUpdates(this);
					geocode(context, location, callBack);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			}, Looper.getMainLooper());
		} catch (SecurityException e) {
			Log.i(TAG, "no location permission: " + e.getMessage());
		}
	}

	private void geocode(final Context context, final Location location, final LocationCallBack callBack) {
		if (!Geocoder.isPresent()) {
			Log.i(TAG, "no geocoder");
			return;
		}
		ThreadMgr.getInstance().getSPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					List<Address> list = new Geocoder(context, Locale.getDefault())
							.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (list == null || list.isEmpty()) {
						return;
					}
					final Address address = list.get(0);
					handler.post(new Runnable() {
						@Override
						public void run() {
							lastAddress = address;
							callBack.onSuccess(address);
						}
					});
				} catch (IOException e) {
					Log.i(TAG, "geocoder failed: " + e.getMessage());
				}
			}
		});
	}
}
