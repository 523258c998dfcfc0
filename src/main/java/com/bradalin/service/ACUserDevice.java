/*
 * Holds one device bound to a user: ids, name, sub-domain, an AES key string and a connection
 * status. The fields are public, so the getters and setters are not the only way to reach them.
 * setStatus alone is synchronized on the instance.
 */
package com.bradalin.service;

public class ACUserDevice {
    /**
     * Values for status; they are plain ints, and setStatus does not check that a value is one of
     * them.
     */
    public static final int OFFLINE = 0;
    public static final int NETWORK_ONLINE = 1;
    public static final int LOCAL_ONLINE = 2;
    public static final int BOTH_ONLINE = 3;

    public long deviceId;
    public long owner;
    public String name;
    public long subDomainId;
    public String aesKey;
    public String physicalDeviceId;
    public long gatewayDeviceId;
    public long rootId;
    /**
     * Neither constructor sets status, so every new instance starts OFFLINE.
     */
    public int status = OFFLINE;

    public ACUserDevice() {
    }

    /**
     * The userId argument is stored as owner.
     */
    public ACUserDevice(long deviceId, long userId, String name, long subDomainId, String aesKey, String physicalDeviceId, long gatewayDeviceId, long rootId) {
        this.deviceId = deviceId;
        this.owner = userId;
        this.subDomainId = subDomainId;
        this.name = name;
        this.aesKey = aesKey;
        this.physicalDeviceId = physicalDeviceId;
        this.gatewayDeviceId = gatewayDeviceId;
        this.rootId = rootId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public long getOwner() {
        return owner;
    }

    public void setOwner(long owner) {
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSubDomainId() {
        return subDomainId;
    }

    public void setSubDomainId(long subDomainId) {
        this.subDomainId = subDomainId;
    }

    public String getAesKey() {
        return aesKey;
    }

    public void setAesKey(String aesKey) {
        this.aesKey = aesKey;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    public void setPhysicalDeviceId(String physicalDeviceId) {
        this.physicalDeviceId = physicalDeviceId;
    }

    public long getGatewayDeviceId() {
        return gatewayDeviceId;
    }

    public void setGatewayDeviceId(long gatewayDeviceId) {
        this.gatewayDeviceId = gatewayDeviceId;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Only this accessor takes the instance lock; getStatus and direct field access do not.
     */
    public synchronized void setStatus(int status) {
        this.status = status;
    }

    public long getRootId() {
        return rootId;
    }

    public void setRootId(long rootId) {
        this.rootId = rootId;
    }

    @Override
    public String toString() {
        // Lists every field except rootId, and prints aesKey in full.
        return "ACUserDevice{" +
                "deviceId=" + deviceId +
                ", owner=" + owner +
                ", name='" + name + '\'' +
                ", subDomainId=" + subDomainId +
                ", aesKey='" + aesKey + '\'' +
                ", physicalDeviceId='" + physicalDeviceId + '\'' +
                ", gatewayDeviceId=" + gatewayDeviceId +
                ", status=" + status +
                '}';
    }
}
