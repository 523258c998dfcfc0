// Stand-in for the TI CC3200 smart-config library's listener and its event type.
package com.integrity_project.smartconfiglib;

public interface SmartConfigListener {
    enum SmtCfgEvent {
        FTC_SUCCESS, FTC_ERROR, FTC_TIMEOUT
    }

    void onSmartConfigEvent(SmtCfgEvent event, Exception e);
}
