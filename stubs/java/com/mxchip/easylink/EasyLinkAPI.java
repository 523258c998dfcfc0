// Stand-in for the MXCHIP EasyLink library, which sends Wi-Fi credentials on the radio. It keeps
// the settings and the listener and sends nothing.
package com.mxchip.easylink;

import android.content.Context;

public class EasyLinkAPI {
    private String ssid;
    private String password;
    private FTCListener listener;

    public EasyLinkAPI(Context context) {
    }

    public void startFTC(String ssid, String password, FTCListener listener) {
        this.ssid = ssid;
        this.password = password;
        this.listener = listener;
    }

    public void stopEasyLink() {
        listener = null;
    }
}
