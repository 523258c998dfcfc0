// Stand-in for the WinnerMicro smart-config library, which sends the Wi-Fi password on the radio.
// The config it makes keeps the password and sends nothing.
package com.winnermicro.smartconfig;

import android.content.Context;

public class SmartConfigFactory {
    public ISmartConfig createSmartConfig(ConfigType type, Context context) {
        return new ISmartConfig() {
            private String password;

            @Override
            public boolean startConfig(String password) {
                this.password = password;
                return true;
            }

            @Override
            public void stopConfig() {
                password = null;
            }
        };
    }
}
