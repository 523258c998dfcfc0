/*
 * Drives the belt device screen: it inflates the menu and device panels, creates the four feature
 * views (training, sleep, steps, heart rate), opens the belt database and connects over Bluetooth.
 * Every event from the connection callback is passed to all four views in the same order. Tab
 * clicks swap the view in the main centre area and recolour the menu entries, while the store
 * button forwards storage commands to the connection. onDestroy reverses setup by disconnecting,
 * destroying the views and closing the database.
 */
package com.teltetec.smartbelt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltetec.activity.MainActivity;
import com.teltetec.activity.StorageActivity;
import com.teltetec.activity.StoreCallback;
import com.teltetec.activity.StoreCommandTask;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.ProcessModule;
import com.teltetec.aswear.R;
import com.teltetec.bluetooth.BluetoothBLE;
import com.teltetec.shealth.MyTracker;
import com.teltetec.view.SmartDevice;

import java.io.File;

public class SmartBeltMain extends SmartDevice implements View.OnClickListener 
{
	public	SmartBeltBLE	ble;
	/**
	 * Layout id of the selected menu entry, kept so onMount can restore the same tab.
	 */
	private int				currentTab;
	
	private	SmartBeltTrain 	trainView;
	private	SmartBeltSleep 	sleepView;
	private	SmartBeltStep 	stepView;
	private	SmartBeltHRate 	hrateView;

	public	SmartBeltTrain getTrain() {return(trainView);}
	public	SmartBeltSleep getSleep() {return(sleepView);}

	//--------------------------------------------------
	public	SmartBeltMain(BluetoothBLE.DeviceInfo dev)	
	{
		super(dev);
	}

	//--------------------------------------------------
	// 初始化界面
	@Override
	public void onCreate(Context context) 
	{
		// Setup runs only once; a later call would otherwise inflate again and open a second
		// connection.
		if (menuView != null)
			return;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		menuView = inflater.inflate(R.layout.smartbelt_main, null);
		devView = inflater.inflate(R.layout.smartbelt_device, null);

		menuView.findViewById(R.id.training).setOnClickListener(this);
		menuView.findViewById(R.id.sleeping).setOnClickListener(this);
		menuView.findViewById(R.id.stepping).setOnClickListener(this);
		menuView.findViewById(R.id.hrate).setOnClickListener(this);
		devView.findViewById(R.id.btnStore).setOnClickListener(this);
		
		// The heart-rate entry is hidden unless the device version is 2; INVISIBLE keeps its space
		// in the menu.
		if (devInfo.getVersion() != 2)
			menuView.findViewById(R.id.hrate).setVisibility(View.INVISIBLE);
		
		// 创建目录
		File folder = new File(AVP.AppSoreDir + "/SmartBelt");
		if (!folder.exists())
			folder.mkdir();
		
		ble = new SmartBeltBLE(menuView.getContext());
		
		trainView = new SmartBeltTrain(this);
		sleepView = new SmartBeltSleep(this);
		stepView = new SmartBeltStep(this);
		hrateView = new SmartBeltHRate(this);
		
		// Training is the default tab until the user picks another one.
		currentTab = R.id.training;
		trainView.create(inflater);
		sleepView.create(inflater);
		stepView.create(inflater);
		hrateView.create(inflater);
		
		// The database is opened before the connection is started and closed only after
		// disconnecting in onDestroy.
		SmartBeltDatabase.open();
		ble.connect(devInfo, new SmartBeltBLE.ProcessCallback()
		{
			@Override
			public void processRequest() 
			{
				// Each request first refreshes the device panel, so battery, ID and status stay
				// current.
				updateDeviceView();
				
				trainView.processRequest();
				sleepView.processRequest();
				stepView.processRequest();
				hrateView.processRequest();
			}
	
			@Override
			public void processBreathData(BeltDataNode data) 
			{
				trainView.processBreathData(data);
				sleepView.processBreathData(data);
				stepView.processBreathData(data);
				hrateView.processBreathData(data);
			}
	
			@Override
			public void processBreathStat(ProcessModule.SmartBelt_TSBreathStats stat) 
			{
				trainView.processBreathStat(stat);
				sleepView.processBreathStat(stat);
				stepView.processBreathStat(stat);
				hrateView.processBreathStat(stat);

				// 记录Tracker数据库
				MyTracker	tracker = new MyTracker(context);
				// Each breath stat also stores its instant frequency in the tracker, truncated to
				// an int, so 17.8 becomes 17.
				tracker.putContentValue(context, (int) stat.dInstantFreq);
			}

			@Override
			public void processStepStat(ProcessModule.SmartBelt_TSStepDayStat stat) 
			{
				trainView.processStepStat(stat);
				sleepView.processStepStat(stat);
				stepView.processStepStat(stat);
				hrateView.processStepStat(stat);
			}

			@Override
			public void processHeartRate(double rate) 
			{
				trainView.processHeartRate(rate);
				sleepView.processHeartRate(rate);
				stepView.processHeartRate(rate);
				hrateView.processHeartRate(rate);
			}
		});
	}

	//-----------------------------------------------------------------
	@Override
	public void onMount()
	{
		// Restores the remembered tab and refreshes the device panel each time this device is
		// shown.
		selectTab(currentTab);
		
		updateDeviceView();
	}

	//--------------------------------------------------
	@Override
	public void onDestroy()
	{
		ble.disconnect();
		
		trainView.destroy();
		sleepView.destroy();
		stepView.destroy();
		hrateView.destroy();
		
		SmartBeltDatabase.close();
	}

	//-----------------------------------------------------------------
	@Override
	public String getStatus()
	{
		// The status text depends only on the connection flag of the BLE state.
		return(ble.getStat().bConnect ? "已连接" : "未连接");
	}
	
	//--------------------------------------------------
	@Override
	public void onClick(View view)
	{
		int		id;
		
		id = view.getId();

		switch (id)
		{
		case R.id.training:
		case R.id.sleeping:
		case R.id.stepping:
		case R.id.hrate:
			selectTab(id);
	 		break;
		// The storage screen gets a callback that passes each chosen command with its minutes and
		// task to the connection, and cancel clears queued store commands.
		case R.id.btnStore:
			StorageActivity.start(view.getContext(), new StoreCallback()
			{
				@Override
				public void execute(StoreCommandTask task)
				{
					ble.sendStoreCommand(task.getCommand(), task.getMinutes(), task);
				}

				@Override
				public void cancel()
				{
					ble.cancelStoreCommands();
				}
			});
			break;
		}
	}
	
	//--------------------------------------------------
	private void selectTab(int tabId)
	{
		// All four entries are un-highlighted first so only the chosen one ends up coloured.
		selectTab(R.id.training, false);
		selectTab(R.id.sleeping, false);
		selectTab(R.id.stepping, false);
		selectTab(R.id.hrate, false);

		switch (tabId)
		{
		case R.id.training:
			MainActivity.setCenterView(trainView.getView());
			break;

		case R.id.sleeping:
			MainActivity.setCenterView(sleepView.getView());
			break;

		case R.id.stepping:
			MainActivity.setCenterView(stepView.getView());
			break;

		case R.id.hrate:
			MainActivity.setCenterView(hrateView.getView());
			break;
		}
		
		// An id of 0 leaves every entry un-highlighted and keeps currentTab unchanged.
		if (tabId != 0)
		{
			selectTab(tabId, true);
			currentTab = tabId;
		}
	}
	
	//--------------------------------------------------
	private void selectTab(int id, boolean bSelect)
	{
		LinearLayout	list;
		ImageView		img;
		TextView		txt;
		int				color;
		
		// Each menu entry is a LinearLayout whose first child is its icon and second child is its
		// label; both are tinted with the same colour.
		list = (LinearLayout)menuView.findViewById(id);
		img = (ImageView)list.getChildAt(0);
		txt = (TextView)list.getChildAt(1);
		color = bSelect ? menuView.getResources().getColor(R.color.caption_back) : menuView.getResources().getColor(R.color.slide_text);
		img.setColorFilter(color);
		txt.setTextColor(color);
	}
	
	//-----------------------------------------------------------------
	private void updateDeviceView()
	{
        TextView deviceID = (TextView)devView.findViewById(R.id.deviceID);
        TextView deviceMac = (TextView)devView.findViewById(R.id.deviceMac);
        TextView deviceType = (TextView)devView.findViewById(R.id.deviceType);
        TextView deviceBattery = (TextView)devView.findViewById(R.id.deviceBattery);
        TextView deviceStatus = (TextView)devView.findViewById(R.id.deviceStatus);
        TextView deviceVersion = (TextView)devView.findViewById(R.id.deviceVersion);

        deviceID.setText(ble.DeviceID);
        deviceMac.setText(devInfo.getBluetoothDeviceMac());
        deviceType.setText(devInfo.getTypeName());
        // Battery is shown as a whole number followed by "%", for example "85%".
        deviceBattery.setText(String.valueOf(ble.battery) + "%");
        deviceStatus.setText(getStatus());
        deviceVersion.setText(String.valueOf(devInfo.getVersion()));
	}
	
};
