// Stand-in for the WinnerMicro smart-config library's interface.
package com.winnermicro.smartconfig;

public interface ISmartConfig {
    boolean startConfig(String password);

    void stopConfig();
}
