// Stand-in for the HF smart-link library, which sends Wi-Fi credentials on the radio. It keeps the
// settings and the callback and sends nothing, so no module ever answers.
package com.example.smartlinklib;

import android.content.Context;

public class SmartLinkManipulator {
    public interface ConnectCallBack {
        void onConnectTimeOut();

        void onConnect(ModuleInfo info);

        void onConnectOk();
    }

    private static SmartLinkManipulator instance;
    private String ssid;
    private String password;
    private ConnectCallBack callBack;
    private boolean running;

    private SmartLinkManipulator() {
    }

    public static synchronized SmartLinkManipulator getInstence(Context context) {
        if (instance == null) {
            instance = new SmartLinkManipulator();
        }
        return instance;
    }

    public void setConnection(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    public void Startconnection(ConnectCallBack callBack) {
        this.callBack = callBack;
        running = true;
    }

    public void StopConnection() {
        running = false;
        callBack = null;
    }

    public boolean isRunning() {
        return running;
    }
}
