/*
 * Scans for Bluetooth LE devices for up to 30 seconds and lists those found, so the user can tap
 * one to bind it. The static start method stores a product filter and a callback before launching
 * the screen. Scan results arrive as messages on the handler, which filters them and hands them to
 * the adapter. The adapter keeps one entry per MAC address, sorted by signal strength, and a tap
 * asks DeviceViewMgr to bind the device, then reports it through the callback and closes.
 */
package com.teltetec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltetec.aswear.R;
import com.teltetec.bluetooth.BluetoothBLE;
import com.teltetec.utils.Pop;
import com.teltetec.utils.UiUtils;
import com.teltetec.view.DeviceViewMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BindActivity extends Activity implements View.OnClickListener {

    /**
     * In milliseconds; used as the delay of the message that stops the scan.
     */
    private final static int SCAN_PERIOD = 30000; /*扫描设备时间 30s*/

    private ProgressBar progressBar;
    private TextView scan = null;
    private ListView list = null;
    private DeviceListAdapter deviceListAdapter = null;
    /**
     * Static so start can set it before the activity exists; it stays set after the screen closes,
     * until the next start call replaces it.
     */
    private static CallBack cb = null;
    private static String filterProduct = null;

    public static void start(Context context, String prod, CallBack callBack){
        cb = callBack;
        filterProduct = prod;
        Intent intent = new Intent(context, BindActivity.class);
        context.startActivity(intent);
    }

    /**
     * Two message kinds arrive here: what 1 is the stop timer posted by scanSmartDevice, and this
     * same handler is handed to the BLE scan, whose 1004 messages carry a DeviceInfo in obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: /*时间到，关闭扫描*/
                    scanSmartDevice(false);
                    break;
                case 1004: /*发现设备*/
                    BluetoothBLE.DeviceInfo device = (BluetoothBLE.DeviceInfo) msg.obj;
                    // Devices whose isApplicationStatus is false are dropped before the product
                    // filter is checked.
                    if(device.isApplicationStatus()){
                        // A null or empty filter accepts every device; otherwise the device type
                        // must equal the filter string exactly.
                        if((filterProduct == null || filterProduct.isEmpty()) || filterProduct.equals(device.mBluetoothDeviceType)){
                            deviceListAdapter.addSmartDevice(device);
                            deviceListAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.initActivityContent(this, R.layout.activity_bind_device, R.color.caption_back);
        findViewById(R.id.nav_btn_back).setOnClickListener(this);

        scan = (TextView) findViewById(R.id.scan);
        list = (ListView) findViewById(R.id.device_list);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        deviceListAdapter = new DeviceListAdapter();
        list.setAdapter(deviceListAdapter);

        scan.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts a fresh scan and empties the list, including on return from another
        // screen.
        scanSmartDevice(true);
    }

    @Override
    protected void onDestroy() {
        // Stops the scan and drops the pending stop message before the activity goes away, so the
        // handler is not left with work for a closed screen.
        scanSmartDevice(false);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nav_btn_back:
                finish();
                break;
            case R.id.scan:
                scanSmartDevice(true);
                break;
            default:
                break;
        }
    }

    private void scanSmartDevice(boolean enable) {
        if (enable) {
            // Clearing first means a rescan shows only devices seen in this pass.
            deviceListAdapter.clear();
            BluetoothBLE.Instance.scanBluetoothBLE(handler);
            progressBar.setVisibility(View.VISIBLE);
            scan.setVisibility(View.INVISIBLE);
            Message msg = new Message();
            msg.what = 1;
            // Posts the timeout that calls this method with false once SCAN_PERIOD has passed.
            handler.sendMessageDelayed(msg, SCAN_PERIOD);
        } else {
            BluetoothBLE.Instance.stopBluetoothBLEScan();
            progressBar.setVisibility(View.INVISIBLE);
            scan.setVisibility(View.VISIBLE);
            // Removes the timeout so it cannot fire after the scan was already stopped here.
            handler.removeMessages(1);
        }
    }

    public interface CallBack{
        void  onBinded(BluetoothBLE.DeviceInfo dev);
    }

    private class DeviceListAdapter extends BaseAdapter {
        private ArrayList<BluetoothBLE.DeviceInfo> smartDevices = new ArrayList<>();

        /**
         * Ignores a device whose MAC is already listed, so repeated reports of one device give one
         * row; a new device is appended and the whole list is resorted.
         */
        public void addSmartDevice(BluetoothBLE.DeviceInfo device) {
            boolean bExist = false;
            for (BluetoothBLE.DeviceInfo i : smartDevices) {
                if (i.getBluetoothDeviceMac().equals(device.getBluetoothDeviceMac())) {
                    bExist = true;
                    break;
                }
            }
            if (!bExist) {
                smartDevices.add(device);
                /*按信号强弱排序，越大越靠前*/
                Collections.sort(smartDevices, new Comparator<BluetoothBLE.DeviceInfo>() {
                    @Override
                    public int compare(BluetoothBLE.DeviceInfo lhs, BluetoothBLE.DeviceInfo rhs) {
                        // Sorts in descending rssi order: with values -45 and -80, -45 comes first
                        // because it is larger.
                        return lhs.rssi > rhs.rssi ? -1 : lhs.rssi < rhs.rssi ? 1 : 0;
                    }
                });
            }
        }

        public void clear() {
            smartDevices.clear();
        }

        @Override
        public int getCount() {
            return smartDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return smartDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A new row view is inflated on every call; the recycled view passed in is ignored.
            view = LayoutInflater.from(BindActivity.this).inflate(R.layout.adapter_unbind_device, null);
            TextView deviceName = (TextView) view.findViewById(R.id.deviceName);
            TextView deviceMac = (TextView) view.findViewById(R.id.deviceMac);
            TextView deviceType = (TextView) view.findViewById(R.id.deviceType);

            final BluetoothBLE.DeviceInfo device = smartDevices.get(position);
            String strName = device.getBluetoothDeviceName();
            String strType = device.getTypeName();

            deviceType.setText(strType);
            deviceMac.setText(device.getBluetoothDeviceMac()+", rssi:"+String.valueOf(device.rssi));
            deviceName.setText(strName);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On success the callback runs before finish. On failure, an empty device type
                    // string means the device is unsupported, and any other failure is reported as
                    // already bound.
                    if (DeviceViewMgr.addBindDev(device)) {
                        if(cb != null){
                            cb.onBinded(device);
                        }
                        finish();
                        Pop.popToast(v.getContext(), "绑定成功");
                    } else if(0 == device.getBluetoothDeviceType().length()){
                        Pop.popToast(v.getContext(), "绑定失败，不支持该设备");
                    }else{
                        Pop.popToast(v.getContext(), "绑定失败，设备已绑定");
                    }
                }
            });
            return view;
        }
    }
}
