// Stand-in for the HF smart-link library's found-module record (id, MAC, IP).
package com.example.smartlinklib;

public class ModuleInfo {
    private String mid;
    private String mac;
    private String moduleIP;

    public ModuleInfo(String mid, String mac, String moduleIP) {
        this.mid = mid;
        this.mac = mac;
        this.moduleIP = moduleIP;
    }

    public String getMid() {
        return mid;
    }

    public String getMac() {
        return mac;
    }

    public String getModuleIP() {
        return moduleIP;
    }
}
