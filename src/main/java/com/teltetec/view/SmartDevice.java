/*
 * Base for each bound device's views: subclasses must build them in onCreate, while the other
 * lifecycle hooks do nothing by default.
 */
package com.teltetec.view;

import android.content.Context;
import android.view.View;

import com.teltetec.bluetooth.BluetoothBLE.DeviceInfo;

public abstract class SmartDevice {

	public DeviceInfo devInfo = null;
	public View devView = null;
	public View menuView = null;
	
	protected SmartDevice(DeviceInfo dev) {
		devInfo = dev;
	}

	public abstract void onCreate(Context context);

	public void onDestroy() {
		
	}

	public void onResume() {
	}

	public void onMount() {
	}
	
	public String getStatus() {
		return "";
	}
}
