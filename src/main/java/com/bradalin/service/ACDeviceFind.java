/*
 * A found device's address and id. ACDeviceNoNetManager.findDevice fills ip from the reply's
 * sender and deduplicates on the physical id.
 */
package com.bradalin.service;

/**
 * A device found on the local network.
 */
public class ACDeviceFind {
    private String ip;
    private String physicalDeviceId;

    public ACDeviceFind(String ip, String physicalDeviceId) {
        this.ip = ip;
        this.physicalDeviceId = physicalDeviceId;
    }

    public String getIp() {
        return ip;
    }

    /**
     * Only the address can change; the physical id stays fixed.
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    @Override
    public String toString() {
        return "ACDeviceFind{ip=" + ip + ", physicalDeviceId=" + physicalDeviceId + "}";
    }
}
