/*
 * Wires one band device into the app. On the first onCreate it inflates the menu view, makes sure
 * a SmartBand folder exists under the app storage directory, builds the BLE link and the control
 * view, opens the database and connects. Each BLE callback goes to the control view first and then
 * to every activity registered in Global, so an activity can read values the control view has just
 * updated. onMount places the control view in the main activity and onResume forwards to it.
 * onDestroy disconnects, lets the control view finish, then closes the database.
 */
package com.teltetec.smartband;

import android.content.Context;
import android.view.LayoutInflater;

import com.teltetec.activity.MainActivity;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.ProcessModule;
import com.teltetec.aswear.R;
import com.teltetec.bluetooth.BluetoothBLE;
import com.teltetec.view.SmartDevice;

import java.io.File;

public class SmartBandMain extends SmartDevice {
	private static final String TAG = SmartBandMain.class.getSimpleName();
	public SmartBandControlView controlView;
	public SmartBandBLE ble;

	public SmartBandMain(BluetoothBLE.DeviceInfo dev) {
		super(dev);
	}

	@Override
	public void onCreate(Context context) {
		// The null check on menuView means later onCreate calls reuse the existing BLE link, view
		// and connection. Global.setBandMain is outside the check and runs on every call.
		if (menuView == null) {
			menuView = LayoutInflater.from(context).inflate( R.layout.smartband_mian,null );
			File folder = new File(AVP.AppSoreDir + "/SmartBand");
			if (!folder.exists()) {
				// mkdir creates only the last folder level, so AVP.AppSoreDir must already exist
				// for this to succeed.
				folder.mkdir();
			}

			ble = new SmartBandBLE(context);
			controlView = new SmartBandControlView(this, context);

			SmartBandDatabase.open();
			ble.connect(devInfo, new SmartBandBLE.ProcessCallback() {
				@Override
				public void processBreathStat(ProcessModule.SmartBelt_TSBreathStats readData) {
					controlView.processBreathStat(readData);
					// The control view is updated before the activities, so activities that read
					// its text fields see the new values.
					for (BaseActivity activity : Global.getBaseActivities()) {
						activity.processBreathStat(readData);
					}
				}

				@Override
				public void processBandData(BandDataNode data) {
					controlView.processBandData(data);
					for (BaseActivity activity : Global.getBaseActivities()) {
						activity.processBandData(data);
					}
				}

				@Override
				public void processRequest() {
					controlView.processRequest();
					for (BaseActivity activity : Global.getBaseActivities()) {
						activity.processRequest();
					}
				}

				@Override
				public void processStepStat(ProcessModule.SmartBelt_TSStepDayStat readData) {
					controlView.processStepStat(readData);
					for (BaseActivity activity : Global.getBaseActivities()) {
						activity.processStepStat(readData);
					}
				}
			});
		}

		Global.setBandMain(this);
	}

	@Override
	public void onMount() {
		MainActivity.setCenterView(controlView.getRootView());
	}

	@Override
	public void onResume() {
		if (controlView != null) {
			controlView.onResume();
		}
	}

	@Override
	public void onDestroy() {
		ble.disconnect();
		// controlView saves the day's result first; closing before it reopened the database.
		controlView.onDestroy();
		SmartBandDatabase.close();
	}

	@Override
	public String getStatus() {
		// The label comes only from the bConnect flag of the BLE stat: a "connected" string when
		// it is set and a "not connected" string otherwise.
		return (ble.getStat().bConnect) ? "已连接" : "未连接" ;
	}

}
