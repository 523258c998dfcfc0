/*
 * Implements the account operations of ACAccountMgr as asynchronous requests to the zc-account
 * service. Each method except isLogin and logout first checks its arguments, its login state or
 * both, and reports a failed check straight to the caller's callback without sending anything.
 * Otherwise it builds an ACMsg named after the operation, fills in the request fields and hands it
 * to an ACServiceClient run on AsyncTask's thread pool. An anonymous ACMsgListener turns an error
 * response into an ACException built from its code and "error" text, and otherwise reads the
 * result fields and calls success. Session state lives only in shared preferences: register,
 * login, loginWithOpenId, resetPassword and changePassword write the user id and token there,
 * isLogin reads the id, and logout removes both.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACAccountMgr;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACOpenIdInfo;
import com.bradalin.service.ACThirdPlatform;
import com.bradalin.service.ACUserInfo;
import com.bradalin.utils.LogUtil;
import com.bradalin.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no field besides TAG; the stored user id and token in shared preferences are the only state
 * the methods share, and each request builds its own message and listener.
 */
public class ACAccountManager implements ACAccountMgr {
    /**
     * Log tag set to the simple class name and used by the debug output in loginWithOpenId and
     * resetPassword.
     */
    private static final String TAG = ACAccountManager.class.getSimpleName();

    /**
     * 发送邮箱或者手机验证码
     *
     * @param account      邮箱或手机号
     * @param template     验证码种类
     * @param voidCallback
     */
    @Override
    public void sendVerifyCode(String account, int template, final VoidCallback voidCallback) {
        // An empty account fails at once with INVALID_PARAMETERS and no request is sent; a null
        // account throws NullPointerException from length() instead of reaching the callback.
        if (account.length() <= 0) {
            voidCallback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg(null);
        acMsg.setName("sendVerifyCode");
        // The template value is forwarded unchanged as an int; this code does not check its range.
        acMsg.put("account", account);
        acMsg.put("template", template);
        ACMsgListener listener = new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                // The error check must come before success, because a response with isErr set
                // carries an error code and an "error" message instead of a result, and both are
                // passed on to the caller.
                if (resp.isErr()) {
                    voidCallback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    return;
                }
                voidCallback.success();
            }

            @Override
            public void error(ACException e) {
                // This path carries exceptions raised by ACServiceClient itself rather than an
                // error response; they reach the caller without wrapping.
                voidCallback.error(e);
            }
        };
        // Running on AsyncTask's shared thread pool rather than the default serial executor means
        // this request does not queue behind other AsyncTasks; the service name, version 1 and
        // router address are the same for every request in this class.
        new ACServiceClient("zc-account", 1, ACConfiguration.getRouterAddr(), acMsg, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 检查验证码是否有效
     *
     * @param account       邮箱或手机号
     * @param verifyCode    验证码
     * @param payloadCallback
     */
    @Override
    public void checkVerifyCode(String account, String verifyCode, final PayloadCallback<Boolean> payloadCallback) {
        // Both the account and the code must be non-empty; neither is trimmed, so a string of
        // spaces passes this check.
        if (account.length() <= 0 || verifyCode.length() <= 0) {
            payloadCallback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg(null);
        acMsg.setName("checkVerifyCode");
        acMsg.put("account", account);
        acMsg.put("verifyCode", verifyCode);
        ACMsgListener listener = new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    payloadCallback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    return;
                }
                // Validity comes back in the "valid" field, so a wrong code arrives as
                // success(false), not through error.
                boolean ret = resp.getBoolean("valid");
                payloadCallback.success(ret);
            }

            @Override
            public void error(ACException e) {
                payloadCallback.error(e);
            }
        };
        new ACServiceClient("zc-account", 1, ACConfiguration.getRouterAddr(), acMsg, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 用户注册
     *
     * @param email        用户邮箱
     * @param phone        用户手机号
     * @param password     密码
     * @param name         昵称
     * @param verifyCode   验证码
     * @param payloadCallback
     */
    @Override
    public void register(String email, String phone, String password, String name, String verifyCode, final PayloadCallback<ACUserInfo> payloadCallback) {
        // At least one of email or phone must be non-null and non-empty, and password and
        // verifyCode must be non-empty. For example, email null with phone "" fails, while email
        // set with phone null passes. A null password or verifyCode throws NullPointerException
        // here.
        if (((email == null || email.length() <= 0) && (phone == null || phone.length() <= 0)) || password.length() <= 0 || verifyCode.length() <= 0) {
            payloadCallback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg(null);
        acMsg.setName("register");

        // Each contact field is added only when non-null, so a missing one is left out of the
        // message.
        if (email != null) {
            acMsg.put("email", email);
        }
        if (phone != null) {
            acMsg.put("phone", phone);
        }
        // The nickname is optional and is sent only when non-empty.
        if (name != null && name.length() > 0) {
            acMsg.put("nickName", name);
        }
        acMsg.put("verifyCode", verifyCode);
        acMsg.put("password", password);
        ACMsgListener listener = new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    payloadCallback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    return;
                }
                // A successful registration also starts a session: the returned id and token are
                // stored under the same keys login uses, so isLogin becomes true once the stored
                // id is above zero.
                long uid = resp.getLong("userId");
                String token = resp.getString("token");
                String nickName = resp.getString("nickName");
                PreferencesUtils.putLong(AC.context, "ablecloud_private_userId", uid);
                PreferencesUtils.putString(AC.context, "ablecloud_private_token", token);
                // The caller gets the id and nickname returned by the service, not the name that
                // was passed in.
                payloadCallback.success(new ACUserInfo(uid, nickName));
            }

            @Override
            public void error(ACException e) {
                payloadCallback.error(e);
            }
        };
        new ACServiceClient("zc-account", 1, ACConfiguration.getRouterAddr(), acMsg, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 检查用户是否存在
     *
     * @param account 用户账号(邮箱或电话号)
     * @param payloadCallback
     */
    @Override
    public void checkExist(String account, final PayloadCallback<Boolean> payloadCallback) {
        // An empty account is rejected locally; a null one throws NullPointerException before any
        // callback.
        if (account.length() <= 0) {
            payloadCallback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        final ACMsg acMsg = ACMsg.getACMsg(null);
        acMsg.setName("checkExist");
        acMsg.put("account", account);
        ACMsgListener listener = new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    payloadCallback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    return;
                }
                // Existence is delivered as success(true) or success(false); only service or
                // client failures take the error path.
                boolean isExist = resp.getBoolean("exist");
                payloadCallback.success(isExist);
            }

            @Override
            public void error(ACException e) {
                payloadCallback.error(e);
            }
        };
        new ACServiceClient("zc-account", 1, ACConfiguration.getRouterAddr(), acMsg, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * 用户登录
     *
     * @param account  账号
     * @param password 密码
     * @param payloadCallback
     */
    @Override
    public void login(String account, String password, final PayloadCallback<ACUserInfo> payloadCallback) {
        // Both fields must be non-empty; a failure here leaves any previously stored id and token
        // untouched.
        if (account.length() <= 0 || password.length() <= 0) {
            payloadCallback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        final ACMsg acMsg = ACMsg.getACMsg(null);
        acMsg.setName("login");
        acMsg.put("account", account);
        acMsg.put("password", password);
        ACMsgListener listener = new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    payloadCallback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    return;
                }
                // The stored id and token are overwritten, replacing any earlier session, and this
                // happens before success is called, so isLogin already returns true inside the
                // callback when the returned id is positive.
                long uid = resp.getLong("userId");
                String token = resp.getString("token");
                String nickName = resp.getString("nickName");
                PreferencesUtils.putLong(AC.context, "ablecloud_private_userId", uid);
                PreferencesUtils.putString(AC.context, "ablecloud_private_token", token);
                payloadCallback.success(new ACUserInfo(uid, nickName));
            }

            @Override
            public void error(ACException e) {
                payloadCallback.error(e);
            }
        };
        new ACServiceClient("zc-account", 1, ACConfiguration.getRouterAddr(), acMsg, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 使用第三方账号登录
     *
     * @param thirdPlatform 第三方账户类型
     * @param openId        第三方账户ID
     * @param accessToken   对应这个第三方账户的令牌
     * @param payloadCallback
     */
    @Override
    public void loginWithOpenId(ACThirdPlatform thirdPlatform, final String openId, final String accessToken, final PayloadCallback<ACUserInfo> payloadCallback) {
        // Only openId and accessToken are checked; thirdPlatform is dereferenced below, and its
        // provider string is what the service receives.
        if (openId.length() <= 0 || accessToken.length() <= 0) {
            payloadCallback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        final ACMsg acMsg = ACMsg.getACMsg(null);
        acMsg.setName("loginWithOpenId");
        // The platform travels as its provider string, the same string listAllOpenIds compares
        // responses against.
        acMsg.put("provider", thirdPlatform.provider);
        acMsg.put("openId", openId);
        acMsg.put("accessToken", accessToken);
        ACMsgListener listener = new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    payloadCallback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    return;
                }
                // The response is read and stored exactly as in login, so a third-party login
                // replaces any earlier session.
                long uid = resp.getLong("userId");
                String token = resp.getString("token");
                String name = resp.getString("nickName");
                // Logs the returned id and nickname at debug level under TAG.
                LogUtil.d(TAG, "uid:" + uid + "  name:" + name);
                PreferencesUtils.putLong(AC.context, "ablecloud_private_userId", uid);
                PreferencesUtils.putString(AC.context, "ablecloud_private_token", token);
                payloadCallback.success(new ACUserInfo(uid, name));
            }

            @Override
            public void error(ACException e) {
                payloadCallback.error(e);
            }
        };
        new ACServiceClient("zc-account", 1, ACConfiguration.getRouterAddr(), acMsg, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 使用第三方账号绑定
     *
     * @param thirdPlatform 第三方账户类型
     * @param openId        第三方账户ID
     * @param accessToken   对应这个第三方账户的令牌
     * @param voidCallback
     */
    @Override
    public void bindWithOpenId(ACThirdPlatform thirdPlatform, String openId, String accessToken, final VoidCallback voidCallback) {
        if (openId.length() <= 0 || accessToken.length() <= 0) {
            voidCallback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        // Argument checks run first, so bad arguments report INVALID_PARAMETERS even when logged
        // out; after that, a missing session, meaning no stored id above zero, reports NO_LOGIN.
        if (!isLogin()) {
            voidCallback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("bindWithOpenId");
        acMsg.put("provider", thirdPlatform.provider);
        acMsg.put("openId", openId);
        acMsg.put("accessToken", accessToken);
        ACMsgListener listener = new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    voidCallback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    return;
                }
                voidCallback.success();
            }

            @Override
            public void error(ACException e) {
                voidCallback.error(e);
            }
        };
        new ACServiceClient("zc-account", 1, ACConfiguration.getRouterAddr(), acMsg, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    /**
     * 使用邮箱或者手机绑定账户
     *
     * @param email        绑定的邮箱
     * @param phone        绑定的手机号
     * @param password     密码
     * @param nickName     昵称
     * @param verifyCode   验证码
     * @param voidCallback
     */
    @Override
    public void bindWithAccount(String email, String phone, String password, String nickName, String verifyCode, final VoidCallback voidCallback) {
        // Same contact rule as register: email or phone must be non-empty, and password and
        // verifyCode must be non-empty; then a stored session is required.
        if (((email == null || email.length() <= 0) && (phone == null || phone.length() <= 0)) || password.length() <= 0 || verifyCode.length() <= 0) {
            voidCallback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!isLogin()) {
            voidCallback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("bindWithAccount");
        if (email != null) {
            acMsg.put("email", email);
        }
        if (phone != null) {
            acMsg.put("phone", phone);
        }
        acMsg.put("password", password);
        // Unlike register, the nickname is put unconditionally, whatever its value.
        acMsg.put("nickName", nickName);
        acMsg.put("verifyCode", verifyCode);
        ACMsgListener listener = new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    voidCallback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    return;
                }
                voidCallback.success();
            }

            @Override
            public void error(ACException e) {
                voidCallback.error(e);
            }
        };
        new ACServiceClient("zc-account", 1, ACConfiguration.getRouterAddr(), acMsg, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * 列举该用户所有绑定的第三方登录账户
     *
     * @param payloadCallback
     */
    @Override
    public void listAllOpenIds(final PayloadCallback<List<ACOpenIdInfo>> payloadCallback) {
        // Only the login check applies, since the request carries no fields beyond its name.
        if (!isLogin()) {
            payloadCallback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("listAllOpenIds");
        ACMsgListener listener = new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    payloadCallback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    return;
                }
                // Each entry of the "openIds" list becomes one ACOpenIdInfo in the same order; an
                // empty list gives an empty result passed to success.
                List<ACObject> objectList = resp.getList("openIds");
                List<ACOpenIdInfo> openIdInfos = new ArrayList<>();
                for (ACObject object : objectList) {
                    String openId = object.getString("openId");
                    String provider = object.getString("provider");
                    // The provider string is compared with each known platform's provider in turn,
                    // and the first match picks that platform constant.
                    if (provider.equals(ACThirdPlatform.QQ.provider)) {
                        openIdInfos.add(new ACOpenIdInfo(ACThirdPlatform.QQ, openId));
                    } else if (provider.equals(ACThirdPlatform.SINA.provider)) {
                        openIdInfos.add(new ACOpenIdInfo(ACThirdPlatform.SINA, openId));

                    } else if (provider.equals(ACThirdPlatform.WEIXIN.provider)) {
                        openIdInfos.add(new ACOpenIdInfo(ACThirdPlatform.WEIXIN, openId));

                    } else if (provider.equals(ACThirdPlatform.JINDONG.provider)) {
                        openIdInfos.add(new ACOpenIdInfo(ACThirdPlatform.JINDONG, openId));

                    } else {
                        // An unrecognised provider is written onto the shared OTHER constant
                        // through setProvider before it is wrapped, so that constant's provider
                        // changes with each unknown entry the loop meets.
                        ACThirdPlatform.OTHER.setProvider(provider);
                        openIdInfos.add(new ACOpenIdInfo(ACThirdPlatform.OTHER, openId));
                    }

                }
                // Success is called only after every entry has been converted; a failure inside
                // the loop never reaches the callback.
                payloadCallback.success(openIdInfos);
            }

            @Override
            public void error(ACException e) {
                payloadCallback.error(e);
            }
        };
        new ACServiceClient("zc-account", 1, ACConfiguration.getRouterAddr(), acMsg, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 更换绑定手机
     *
     * @param phone        手机号
     * @param password     密码
     * @param verifyCode   验证码
     * @param voidCallback
     */
    @Override
    public void changePhone(String phone, String password, String verifyCode, final VoidCallback voidCallback) {
        // All three fields must be non-empty; unlike bindWithAccount, there is no email
        // alternative to the phone.
        if (phone.length() <= 0 || password.length() <= 0 || verifyCode.length() <= 0) {
            voidCallback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!isLogin()) {
            voidCallback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("changePhone");
        acMsg.put("phone", phone);
        acMsg.put("password", password);
        acMsg.put("verifyCode", verifyCode);
        ACMsgListener listener = new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    voidCallback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    return;
                }
                voidCallback.success();
            }

            @Override
            public void error(ACException e) {
                voidCallback.error(e);
            }
        };
        new ACServiceClient("zc-account", 1, ACConfiguration.getRouterAddr(), acMsg, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    /**
     * 修改昵称
     *
     * @param nickName
     * @param voidCallback
     */
    @Override
    public void changeNickName(String nickName, final VoidCallback voidCallback) {
        // An empty nickname is rejected before the login check, so it reports INVALID_PARAMETERS
        // even without a session.
        if (nickName.length() <= 0) {
            voidCallback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!isLogin()) {
            voidCallback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("changeNickName");
        acMsg.put("nickName", nickName);
        ACMsgListener listener = new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    voidCallback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    return;
                }
                // No local state changes on success; only the service-side nickname is updated.
                voidCallback.success();
            }

            @Override
            public void error(ACException e) {
                voidCallback.error(e);
            }
        };
        new ACServiceClient("zc-account", 1, ACConfiguration.getRouterAddr(), acMsg, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 用户修改密码
     *
     * @param oldPassword 原来的密码
     * @param newPassword 新的密码
     * @param voidCallback
     */
    @Override
    public void changePassword(final String oldPassword, final String newPassword, final VoidCallback voidCallback) {
        // Both passwords must be non-empty; this code does not compare them, so equal values still
        // reach the service.
        if (oldPassword.length() <= 0 || newPassword.length() <= 0) {
            voidCallback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!isLogin()) {
            voidCallback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("changePassword");
        // The passwords are sent under the short keys "old" and "new".
        acMsg.put("old", oldPassword);
        acMsg.put("new", newPassword);
        ACMsgListener listener = new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    voidCallback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    return;
                }
                //更新userid和token
                long userId = resp.getLong("userId");
                // The returned id and token overwrite the stored pair before success is called, so
                // the session the caller sees afterwards holds the token issued with the new
                // password.
                String token = resp.getString("token");
                PreferencesUtils.putLong(AC.context, "ablecloud_private_userId", userId);
                PreferencesUtils.putString(AC.context, "ablecloud_private_token", token);
                voidCallback.success();
            }

            @Override
            public void error(ACException e) {
                voidCallback.error(e);
            }
        };
        new ACServiceClient("zc-account", 1, ACConfiguration.getRouterAddr(), acMsg, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    /**
     * 用户重置密码
     *
     * @param account      邮箱或者手机号
     * @param pwd          新的密码
     * @param verifyCode   验证码
     * @param payloadCallback
     */
    @Override
    public void resetPassword(String account, String pwd, String verifyCode, final PayloadCallback<ACUserInfo> payloadCallback) {
        // Only account and pwd are checked; verifyCode is sent as given, even when empty, and no
        // session is required.
        if (account.length() <= 0 || pwd.length() <= 0) {
            payloadCallback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        final ACMsg acMsg = ACMsg.getACMsg(null);
        acMsg.setName("resetPassword");
        acMsg.put("account", account);
        acMsg.put("password", pwd);
        acMsg.put("verifyCode", verifyCode);
        ACMsgListener listener = new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    payloadCallback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    return;
                }
                // A reset also starts a session: the returned id and token replace the stored
                // pair, and only the id is logged.
                long uid = resp.getLong("userId");
                String token = resp.getString("token");
                String name = resp.getString("nickName");
                LogUtil.d(TAG, "uid:" + uid);
                PreferencesUtils.putLong(AC.context, "ablecloud_private_userId", uid);
                PreferencesUtils.putString(AC.context, "ablecloud_private_token", token);
                payloadCallback.success(new ACUserInfo(uid, name));
            }

            @Override
            public void error(ACException e) {
                payloadCallback.error(e);
            }
        };
        new ACServiceClient("zc-account", 1, ACConfiguration.getRouterAddr(), acMsg, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 设置用户信息
     *
     * @param userProfile  用户信息
     * @param voidCallback
     */
    @Override
    public void setUserProfile(ACObject userProfile, final VoidCallback voidCallback) {
        // Only the login state is checked; the profile object is sent as given under
        // "userProfile".
        if (!isLogin()) {
            voidCallback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("setUserProfile");
        acMsg.put("userProfile", userProfile);
        ACMsgListener listener = new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    voidCallback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    return;
                }
                voidCallback.success();
            }

            @Override
            public void error(ACException e) {
                voidCallback.error(e);
            }
        };
        new ACServiceClient("zc-account", 1, ACConfiguration.getRouterAddr(), acMsg, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * 获取用户信息
     *
     * @param payloadCallback
     */
    @Override
    public void getUserProfile(final PayloadCallback<ACObject> payloadCallback) {
        if (!isLogin()) {
            payloadCallback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("getUserProfile");
        ACMsgListener listener = new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    payloadCallback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    return;
                }
                // The profile comes back as an ACObject under "userProfile" and is passed to
                // success without conversion.
                ACObject userProfile = resp.getACObject("userProfile");
                payloadCallback.success(userProfile);
            }

            @Override
            public void error(ACException e) {
                payloadCallback.error(e);
            }
        };
        new ACServiceClient("zc-account", 1, ACConfiguration.getRouterAddr(), acMsg, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * 判断用户是否登录
     */
    @Override
    public boolean isLogin() {
        // A user counts as logged in only when the stored id is greater than zero. With no stored
        // id the default -1 is returned, so a fresh install or a logout gives false, and a stored
        // 0 gives false as well.
        return PreferencesUtils.getLong(AC.context, "ablecloud_private_userId", -1L) > 0L;
    }

    /**
     * 用户登出
     */
    @Override
    public void logout() {
        // Logout is local only: no request is sent, both keys are removed, and isLogin then
        // returns false because the id falls back to -1.
        PreferencesUtils.removeKey(AC.context, "ablecloud_private_userId");
        PreferencesUtils.removeKey(AC.context, "ablecloud_private_token");
    }

}
