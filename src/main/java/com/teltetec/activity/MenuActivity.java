/*
 * Wraps an already inflated side-menu view, showing the user's name and face image, the per-device
 * menu views, and a drop-down list of bound devices with the current one's status. The constructor
 * wires the click handlers and builds everything, then a Handler loop calls updateView 100 ms
 * later and every second after that. The device list and status read DeviceViewMgr on each
 * refresh, so changes there appear within a second. The owner must call destroyView to stop the
 * loop, and onResume to reload the face image after ProfileActivity may have replaced it.
 */
package com.teltetec.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.bluetooth.BluetoothBLE;
import com.teltetec.view.DeviceViewMgr;
import com.teltetec.view.RoundImageView;
import com.teltetec.view.SmartDevice;

import java.io.File;

public class MenuActivity implements View.OnClickListener
{

	private View mview;
	private ListView deviceList;
	private ImageView userImage;
	/**
	 * Face image stored under the user ID in the face image directory; ProfileActivity saves the
	 * cropped avatar to this same path.
	 */
	private File fileFaceImage;
	private TextView deviceStatus;
	private TextView userName;

	private ListAdapter adapter;

	public MenuActivity(View view)
	{
		mview = view;

		mview.findViewById(R.id.setting).setOnClickListener(this);
		userName = (TextView) mview.findViewById(R.id.userName);
		userImage = (ImageView) mview.findViewById(R.id.userImage);
		userImage.setOnClickListener(this);
		fileFaceImage = new File(AVP.getFaceImageDir(), AVP.userInfo.UserID);
		deviceStatus = (TextView) mview.findViewById(R.id.deviceStatus);
		mview.findViewById(R.id.deviceSelect).setOnClickListener(this);
		loadUserList();
		loadDeviceList();
		// deviceList and adapter must be assigned before updateView, because updateView reads the
		// list's visibility and may notify the adapter.
		deviceList = (ListView) mview.findViewById(R.id.device_list);
		adapter = new ListAdapter();
		deviceList.setAdapter(adapter);
		// The first refresh runs 100 ms from now; updateRunable then re-posts itself every 1000 ms
		// until destroyView removes it.
		handler.postDelayed(updateRunable, 100);
		updateView();
	}

	public void destroyView()
	{
		// Without this the runnable keeps re-posting itself and updating views after the menu is
		// gone.
		handler.removeCallbacks(updateRunable);
		DeviceViewMgr.destroyAllViews();
	}

	public void onResume()
	{
		DeviceViewMgr.onResume();
		updateView();
		// The image is only replaced when the file exists; BitmapFactory.decodeFile returns null
		// for an unreadable file, which clears the image.
		if(fileFaceImage.exists())
		{

			Bitmap bmp = BitmapFactory.decodeFile(fileFaceImage.getAbsolutePath());
			userImage.setImageBitmap(bmp);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.userImage:
			Intent intent = new Intent(mview.getContext(), ProfileActivity.class);
			mview.getContext().startActivity(intent);
			break;
		case R.id.deviceSelect:
		{
			// The list's visibility is toggled; both animations scale Y only, pivoting on the
			// top-right corner, so it collapses toward and grows down from its top edge over 100
			// ms.
			if (deviceList.getVisibility() == View.VISIBLE)
			{
				ScaleAnimation ani = new ScaleAnimation(1f, 1f, 1f, 0f, // fromX,toX,fromY,toY
						Animation.RELATIVE_TO_SELF, 1f, // pivotXType, pivotXValue
						Animation.RELATIVE_TO_SELF, 0f); // pivotYType, pivotYValue
				ani.setDuration(100);
				deviceList.startAnimation(ani);
				deviceList.setVisibility(View.GONE);

			} else
			{
				ScaleAnimation ani = new ScaleAnimation(1f, 1f, 0f, 1f, // fromX,toX,fromY,toY
						Animation.RELATIVE_TO_SELF, 1f, // pivotXType, pivotXValue
						Animation.RELATIVE_TO_SELF, 0f); // pivotYType, pivotYValue
				ani.setDuration(100);
				deviceList.startAnimation(ani);
				deviceList.setVisibility(View.VISIBLE);
			}
		}
			break;
		case R.id.setting:
			Intent intent1 = new Intent(mview.getContext(), SettingActivity.class);
			mview.getContext().startActivity(intent1);
			break;
		}
	}

	private void updateView()
	{
		SmartDevice sd = DeviceViewMgr.getCurrentBindDev();
		if (sd != null)
		{
			// Name and status joined by a dash, e.g. name "B1" with status "connected" shows
			// "B1-connected".
			deviceStatus.setText(sd.devInfo.getBluetoothDeviceName() + "-" + sd.getStatus());
		}
		else
		{
			deviceStatus.setText("未绑定设备");
		}
		// Rows are rebuilt only while the list is shown, so the one-second timer does no row work
		// when it is hidden.
		if (deviceList.getVisibility() == View.VISIBLE)
			adapter.notifyDataSetInvalidated();
		// Falls back to the user ID when the name is null or empty.
		if(AVP.userInfo.UserName!=null&&AVP.userInfo.UserName.length()>0)
			userName.setText(AVP.userInfo.UserName);
		else
			userName.setText(AVP.userInfo.UserID);

	}

	private void loadUserList()
	{
		int userCount = 1;
		if (userCount > 1)
		{
			LinearLayout userList = (LinearLayout) mview.findViewById(R.id.user_list);

			userList.removeAllViews();
			for (int i = 0; i < 8; i++)
			{
				View v = LayoutInflater.from(mview.getContext()).inflate(R.layout.header_content, null);
				RoundImageView userImage = (RoundImageView) v.findViewById(R.id.image);
				userImage.setImageResource(R.drawable.ic_launcher);
				TextView name = (TextView) v.findViewById(R.id.name);
				name.setText("User" + String.valueOf(i));
				userList.addView(v);
			}
		} else
		{
			mview.findViewById(R.id.horizonscrollview).setVisibility(View.GONE);
		}
	}

	private void loadDeviceList()
	{

		LinearLayout device_menu = (LinearLayout) mview.findViewById(R.id.device_menu);
		// Cleared first so repeated loads do not append a second set of device views.
		device_menu.removeAllViews();
		DeviceViewMgr.loadAllViews(device_menu);
	}

	/**
	 * Holds no data of its own: count and rows are read from DeviceViewMgr on every call, so a
	 * notify always reflects the manager's current bindings.
	 */
	private class ListAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return DeviceViewMgr.getBindCount();
		}

		@Override
		public Object getItem(int position)
		{
			return DeviceViewMgr.getBindDev(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated on every call and convertView is not reused.
			View itemView = LayoutInflater.from(mview.getContext()).inflate(R.layout.adapter_unbind_device, null);
			TextView deviceName = (TextView) itemView.findViewById(R.id.deviceName);
			TextView deviceMac = (TextView) itemView.findViewById(R.id.deviceMac);
			TextView deviceType = (TextView) itemView.findViewById(R.id.deviceType);

			BluetoothBLE.DeviceInfo device = DeviceViewMgr.getBindDev(position).devInfo;
			String strName = device.getBluetoothDeviceName();
			deviceName.setTextColor(itemView.getResources().getColor(R.color.slide_text));
			deviceName.setText(strName);

			deviceType.setTextColor(itemView.getResources().getColor(R.color.slide_text));
			deviceType.setText(device.getTypeName());
			// The view with the deviceMac id holds the device status, not an address.
			deviceMac.setText(DeviceViewMgr.getBindDev(position).getStatus());
			// The tag carries the DeviceInfo so the click handler finds its index with findDev at
			// click time rather than trusting a position that may have shifted.
			itemView.setTag(device);
			itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					BluetoothBLE.DeviceInfo device = (BluetoothBLE.DeviceInfo) v.getTag();
					int pos = DeviceViewMgr.findDev(device);
					// A negative index means the device is no longer bound, and the click does
					// nothing.
					if (pos >= 0)
					{
						DeviceViewMgr.setCurrentBindDev(pos);
						notifyDataSetChanged();
						deviceList.setVisibility(View.GONE);
						// Refreshes the status line at once instead of waiting up to a second for
						// the timer.
						updateView();
					}
				}
			});
			return itemView;
		}

	}

	/**
	 * new Handler() binds to the looper of the constructing thread, so updateView runs on that
	 * thread.
	 */
	private Handler handler = new Handler();

	private Runnable updateRunable = new Runnable()
	{
		public void run()
		{
			updateView();
			handler.postDelayed(this, 1000);
		}
	};

}
