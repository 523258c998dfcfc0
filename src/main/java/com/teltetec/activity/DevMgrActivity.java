/*
 * Lists the devices already bound in DeviceViewMgr and shows the current one's view below the
 * list. The user can switch the current device, unbind one, or open BindActivity to add more. The
 * adapter reads DeviceViewMgr directly on each call, so after any change updateView only has to
 * notify it and swap the content panel.
 */
package com.teltetec.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetec.aswear.R;
import com.teltetec.bluetooth.BluetoothBLE;
import com.teltetec.utils.UiUtils;
import com.teltetec.view.DeviceViewMgr;
import com.teltetec.view.SmartDevice;

public class DevMgrActivity extends Activity implements View.OnClickListener {
    private ListView list = null;
    private ListAdapter adapter = null;

    /**
     * Holds the devView of the current bound device, or nothing when there is none.
     */
    private LinearLayout content = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.initActivityContent(this, R.layout.activity_devmgr, R.color.caption_back);
        findViewById(R.id.nav_btn_back).setOnClickListener(this);
        findViewById(R.id.bind).setOnClickListener(this);

        content = (LinearLayout) findViewById(R.id.content);

        list = (ListView) findViewById(R.id.device_list);
        adapter = new ListAdapter();
        list.setAdapter(adapter);
        updateView();
    }

    @Override
    protected void onDestroy() {
        // Detaches the device view on exit; a view can have only one parent, so leaving it here
        // would make adding it to another layout throw.
        content.removeAllViews();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nav_btn_back:
                finish();
                break;
            case R.id.bind:
                // A null product filter shows every device type; the callback refreshes this
                // screen after a bind succeeds.
                BindActivity.start(this, null, new BindActivity.CallBack() {
                    @Override
                    public void onBinded(BluetoothBLE.DeviceInfo dev) {
                        updateView();
                    }
                });
                break;
            default:
                break;
        }
    }

    public void updateView(){
        adapter.notifyDataSetChanged();
        SmartDevice dev = DeviceViewMgr.getCurrentBindDev();
        // Emptied before adding, for the same single-parent reason and so that only one device
        // view shows at a time.
        content.removeAllViews();
        if(null != dev && null != dev.devView){
            content.addView(dev.devView);
        }
    }

    /**
     * Keeps no data of its own; the count and the items come straight from DeviceViewMgr.
     */
    private class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return DeviceViewMgr.getBindCount();
        }

        @Override
        public Object getItem(int position) {
            return DeviceViewMgr.getBindDev(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            view = LayoutInflater.from(DevMgrActivity.this).inflate(R.layout.adapter_unbind_device, null);
            TextView deviceName = (TextView) view.findViewById(R.id.deviceName);
            TextView deviceMac = (TextView) view.findViewById(R.id.deviceMac);
            TextView deviceType = (TextView) view.findViewById(R.id.deviceType);

            final BluetoothBLE.DeviceInfo device = DeviceViewMgr.getBindDev(position).devInfo;
            // The row and its unbind label both carry the device as a tag, which their click
            // listeners read back.
            view.setTag(device);

            String strName = device.getBluetoothDeviceName();
            if(DeviceViewMgr.getCurrentBindDev().devInfo.equals(device)){
                strName += "(当前)";
            }
            deviceName.setText(strName);
            // The second line shows the type name, then a V, then the version.
            deviceMac.setText(device.getTypeName()+"V"+device.getVersion());
            deviceType.setText("解绑");
            deviceType.setTag(device);

            deviceType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BluetoothBLE.DeviceInfo device = (BluetoothBLE.DeviceInfo)v.getTag();
                    // Unbinds the device, then refreshes both the list and the content panel.
                    DeviceViewMgr.removeBindDev(device);
                    updateView();
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BluetoothBLE.DeviceInfo device = (BluetoothBLE.DeviceInfo)v.getTag();
                    int  postion = DeviceViewMgr.findDev(device);
                    // findDev returns a negative index when the device is no longer bound, and in
                    // that case the tap changes nothing.
                    if(0 <= postion){
                        DeviceViewMgr.setCurrentBindDev(postion);
                        updateView();
                    }
                }
            });
            return view;
        }
    }
}
