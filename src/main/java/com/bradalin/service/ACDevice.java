/*
 * An immutable record of a group's device: the constructor sets all eight fields once, and there
 * are only getters. toString prints every field, aesKey included.
 */
package com.bradalin.service;

/**
 * A device of a group (zc-device).
 */
public class ACDevice {
    private String aesKey;
    private long subDomainId;
    /**
     * The group the device belongs to, as used by ACDeviceMgr's group-scoped calls.
     */
    private long groupId;
    private long deviceId;
    private String physicalDeviceId;
    private String name;
    private long status;
    /**
     * Kept as given; ACDeviceMgr.bindDevice takes a value of the same name.
     */
    private long masterDeviceId;

    public ACDevice(String aesKey, long subDomainId, long groupId, long deviceId, String physicalDeviceId, String name, long status, long masterDeviceId) {
        this.aesKey = aesKey;
        this.subDomainId = subDomainId;
        this.groupId = groupId;
        this.deviceId = deviceId;
        this.physicalDeviceId = physicalDeviceId;
        this.name = name;
        this.status = status;
        this.masterDeviceId = masterDeviceId;
    }

    public String getAesKey() {
        return aesKey;
    }

    public long getSubDomainId() {
        return subDomainId;
    }

    public long getGroupId() {
        return groupId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    public String getName() {
        return name;
    }

    public long getStatus() {
        return status;
    }

    public long getMasterDeviceId() {
        return masterDeviceId;
    }

    @Override
    public String toString() {
        return "ACDevice{aesKey=" + aesKey + ", subDomainId=" + subDomainId + ", groupId=" + groupId + ", deviceId=" + deviceId + ", physicalDeviceId=" + physicalDeviceId + ", name=" + name + ", status=" + status + ", masterDeviceId=" + masterDeviceId + "}";
    }
}
