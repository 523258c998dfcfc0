/*
 * Static holders shared across the app: a live list of BaseActivity objects that callers modify
 * directly, and one SmartBandMain reference that stays null until setBandMain is called.
 */
package com.teltetec.smartband;

import java.util.ArrayList;
import java.util.List;

public class Global {
    private static final List<BaseActivity> baseActivities = new ArrayList<>();
    private static SmartBandMain bandMain;

    public static List<BaseActivity> getBaseActivities() {
        return baseActivities;
    }
    public static SmartBandMain getBandMain() {
        return bandMain;
    }
    public static void setBandMain(SmartBandMain bandMain) {
        Global.bandMain = bandMain;
    }
}
