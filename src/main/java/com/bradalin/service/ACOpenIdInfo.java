/*
 * Pairs a third-party platform with the account id the user holds there; both are fixed at
 * construction, and toString prints the platform followed by the open id.
 */
package com.bradalin.service;

/**
 * A third-party account bound to the user.
 */
public class ACOpenIdInfo {
    private ACThirdPlatform thirdPlatform;
    private String openId;

    public ACOpenIdInfo(ACThirdPlatform thirdPlatform, String openId) {
        this.thirdPlatform = thirdPlatform;
        this.openId = openId;
    }

    public ACThirdPlatform getThirdPlatform() {
        return thirdPlatform;
    }

    public String getOpenId() {
        return openId;
    }

    @Override
    public String toString() {
        return "ACOpenIdInfo{thirdPlatform=" + thirdPlatform + ", openId=" + openId + "}";
    }
}
