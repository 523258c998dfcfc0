/*
 * An immutable record of one user of a bound device: all six fields are set once in the
 * constructor and exposed only through getters. ACBindMgr.listUsers delivers a list of these.
 */
package com.bradalin.service;

/**
 * A user of a bound device.
 */
public class ACDeviceUser {
    private long userId;
    private long deviceId;
    /**
     * Kept as the raw long it was built with; nothing here interprets it.
     */
    private long userType;
    private String phone;
    private String email;
    private String nickName;

    public ACDeviceUser(long userId, long deviceId, long userType, String phone, String email, String nickName) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.userType = userType;
        this.phone = phone;
        this.email = email;
        this.nickName = nickName;
    }

    public long getUserId() {
        return userId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public long getUserType() {
        return userType;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getNickName() {
        return nickName;
    }

    @Override
    public String toString() {
        // Lists every field, phone and email included.
        return "ACDeviceUser{userId=" + userId + ", deviceId=" + deviceId + ", userType=" + userType + ", phone=" + phone + ", email=" + email + ", nickName=" + nickName + "}";
    }
}
