/*
 * Relays connectivity broadcasts to a static list of NetEventHandler listeners. The first handler
 * added for the current AC.context registers one receiver for CONNECTIVITY_ACTION. Each such
 * broadcast starts a local device search, and once it ends, with or without an error, every
 * listener's onNetChange runs.
 */
package com.bradalin.cloudservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACException;
import com.bradalin.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ACNetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "ACNetworkChangeReceiver";
    /**
     * Static so that every receiver instance, including one registered on an earlier context,
     * notifies the same handlers; handlers are never removed.
     */
    private static ArrayList<NetEventHandler> mListeners = new ArrayList<NetEventHandler>();
    /**
     * The context the receiver was last registered on; a different AC.context makes the next add
     * register again.
     */
    private static Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            LogUtil.d(TAG, "onReceive action:" + action);
            // Listeners are called only after the search ends, not straight from the broadcast,
            // and the devices found are not passed on.
            AC.findLocalDevice(3000, new PayloadCallback<List<ACDeviceFind>>() {
                @Override
                public void success(List<ACDeviceFind> deviceFinds) {
                    for (NetEventHandler handler : mListeners) {
                        handler.onNetChange();
                    }
                }

                @Override
                public void error(ACException e) {
                    for (NetEventHandler handler : mListeners) {
                        handler.onNetChange();
                    }
                }
            });
        }
    }

    public static void addEventHandler(NetEventHandler handler) {
        mListeners.add(handler);
        // Only the first handler of a context registers a receiver, which notifies all handlers in
        // the shared list.
        if (mContext == AC.context) {
            return;
        }
        mContext = AC.context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        AC.context.registerReceiver(new ACNetworkChangeReceiver(), filter);
    }
}
