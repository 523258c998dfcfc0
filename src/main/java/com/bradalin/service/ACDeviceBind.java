/*
 * An immutable pair of sub-domain id and physical id; ACBindMgr.listNewDevices yields a list of
 * these.
 */
package com.bradalin.service;

/**
 * A device that announced itself after provisioning.
 */
public class ACDeviceBind {
    private long subDomainId;
    private String physicalDeviceId;

    public ACDeviceBind(long subDomainId, String physicalDeviceId) {
        this.subDomainId = subDomainId;
        this.physicalDeviceId = physicalDeviceId;
    }

    public long getSubDomainId() {
        return subDomainId;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    @Override
    public String toString() {
        return "ACDeviceBind{subDomainId=" + subDomainId + ", physicalDeviceId=" + physicalDeviceId + "}";
    }
}
