/*
 * Account operations for the current user. Every call except isLogin and logout reports through a
 * VoidCallback or a PayloadCallback instead of returning a value, so the outcome arrives later
 * through success or error. isLogin is the only query answered directly.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

import java.util.List;

/**
 * The calls of ACAccountManager, as the SDK implements them.
 */
public interface ACAccountMgr {
    void sendVerifyCode(String account, int template, VoidCallback voidCallback);

    /**
     * The check's answer comes as a Boolean payload, not as an error.
     */
    void checkVerifyCode(String account, String verifyCode, PayloadCallback<Boolean> payloadCallback);

    /**
     * Takes email and phone together; the registered user comes back as ACUserInfo.
     */
    void register(String email, String phone, String password, String name, String verifyCode, PayloadCallback<ACUserInfo> payloadCallback);

    void checkExist(String account, PayloadCallback<Boolean> payloadCallback);

    void login(String account, String password, PayloadCallback<ACUserInfo> payloadCallback);

    void loginWithOpenId(ACThirdPlatform thirdPlatform, String openId, String accessToken, PayloadCallback<ACUserInfo> payloadCallback);

    void bindWithOpenId(ACThirdPlatform thirdPlatform, String openId, String accessToken, VoidCallback voidCallback);

    void bindWithAccount(String email, String phone, String password, String nickName, String verifyCode, VoidCallback voidCallback);

    void listAllOpenIds(PayloadCallback<List<ACOpenIdInfo>> payloadCallback);

    void changePhone(String phone, String password, String verifyCode, VoidCallback voidCallback);

    void changeNickName(String nickName, VoidCallback voidCallback);

    void changePassword(String oldPassword, String newPassword, VoidCallback voidCallback);

    /**
     * Unlike changePassword, this yields an ACUserInfo rather than nothing.
     */
    void resetPassword(String account, String pwd, String verifyCode, PayloadCallback<ACUserInfo> payloadCallback);

    void setUserProfile(ACObject userProfile, VoidCallback voidCallback);

    void getUserProfile(PayloadCallback<ACObject> payloadCallback);

    boolean isLogin();

    void logout();
}
