/*
 * Static entry point for the cloud SDK. init stores the application context and major domain, sets
 * test or production mode, and starts a local device search whose result it discards.
 * sendToService checks its parameters and the stored login user id, then sends the message through
 * ACServiceClient on the AsyncTask thread pool and turns error responses into ACException. Most
 * manager accessors create their manager on first use and reuse it later. timerMgr and
 * deviceActivator instead return a new object on each call. In test mode, stubs registered with
 * addServiceStub also get the request before it is sent remotely.
 */
package com.bradalin.cloudservice;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACAccountMgr;
import com.bradalin.service.ACBindMgr;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACException;
import com.bradalin.service.ACFileMgr;
import com.bradalin.service.ACGroupMgr;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACNotificationMgr;
import com.bradalin.service.ACOTAMgr;
import com.bradalin.service.ACPushMgr;
import com.bradalin.service.ACService;
import com.bradalin.service.ACTimerMgr;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.PreferencesUtils;

import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class AC {

    /**
     * Passed to ACConfiguration.setMode. sendToService compares the stored mode with TEST_MODE to
     * decide whether to call stubs.
     */
    public static final int TEST_MODE = 0;
    public static final int PRODUCTION_MODE = 1;

    public static final int ONLY_LOCAL = 1;
    public static final int ONLY_CLOUD = 2;
    public static final int LOCAL_FIRST = 3;
    public static final int CLOUD_FIRST = 4;
    /**
     * Device type codes that deviceActivator passes to ACDeviceActivator.
     */
    public static final int DEVICE_MTK = 0;
    public static final int DEVICE_HF = 1;
    public static final int DEVICE_MX = 2;
    public static final int DEVICE_MARVELL = 3;
    public static final int DEVICE_QCA4004 = 4;
    public static final int DEVICE_QUAROTRA = 5;
    public static final int DEVICE_WM = 6;
    public static final int DEVICE_RAK = 7;
    public static final int DEVICE_TI = 8;

    /**
     * Set by init. sendToService and findLocalDevice read preferences through it, so init has to
     * run before either of them.
     */
    public static Context context;
    public static String majorDomain;
    public static long majorDomainId;
    /**
     * These timeouts are public and non-final, so callers can change them. init passes
     * FIND_DEVICE_DEFAULT_TIMEOUT to its device search.
     */
    public static int DEVICE_ACTIVATOR_DEFAULT_TIMEOUT = 60000;


    public static int FIND_DEVICE_DEFAULT_TIMEOUT = 1000;
    public static int SEND_TO_LOCAL_DEVICE_DEFAULT_TIMEOUT = 500;
    /**
     * Stays null until addServiceStub first stores a non-null stub.
     */
    private static HashMap<String, ACService> serviceStubs;
    private static ACAccountMgr accountMgr;
    private static ACBindMgr bindMgr;
    private static ACGroupMgr groupMgr;
    private static ACNotificationMgr notificationMgr;
    private static ACPushMgr pushMgr;
    private static ACOTAMgr otaMgr;
    private static ACFileMgr fileMgr;

    /**
     * Uses PRODUCTION_MODE as the default mode.
     */
    public static void init(Application app, String MajorDomain, long MajorDomainId) {
        init(app, MajorDomain, MajorDomainId, AC.PRODUCTION_MODE);
    }

    public static void init(Application app, String MajorDomain, final long MajorDomainId, int mode) {
        context = app.getApplicationContext();
        majorDomain = MajorDomain;
        majorDomainId = MajorDomainId;
        ACConfiguration.setMode(mode);
        // Both callbacks are empty, so the result is dropped. Without Wi-Fi, this call still
        // clears the stored device addresses and statuses.
        AC.findLocalDevice(AC.FIND_DEVICE_DEFAULT_TIMEOUT, new PayloadCallback<List<ACDeviceFind>>() {
            @Override
            public void success(List<ACDeviceFind> deviceFinds) {

            }

            @Override
            public void error(ACException e) {

            }

        });


    }

    public static void setRouterAddress(String routerAddr) {
        ACConfiguration.setRouterAddr(routerAddr);
    }

    public static void sendToService(String subDomain, String name, int version, ACMsg req, final PayloadCallback<ACMsg> callback) {
        // An empty name, a version of 0 or below, or a null request fails at once through
        // callback.error, with no network call.
        if (name.length() <= 0 || version <= 0 || req == null) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        // A missing user id reads as -1, so the request is reported as NO_LOGIN.
        long userId = PreferencesUtils.getLong(context, "ablecloud_private_userId", -1); //如果用户没有登录，不允许发送请求
        if (userId <= 0) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            // The stub fills a local response that is never passed to the callback. The remote
            // request below is sent either way.
            if (ACConfiguration.getMode() == TEST_MODE && serviceStubs != null) { //测试模式下调用本地服务桩
                ACService stub = serviceStubs.get(name);
                if (stub != null) {
                    ACMsg resp = new ACMsg();
                    stub.handleMsg(req, resp);
                }
            }
            req.setContext(subDomain);
            new ACServiceClient(name, version, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {

                @Override
                public void finish(ACMsg resp) {
                    // A response marked as an error becomes an ACException built from its error
                    // code and its "error" string.
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        callback.success(resp);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }

            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * 找到能够网络配置的设备
     *
     * @param timeout  找设备的超时时间
     * @param callback 找设备完成回调函数
     */
    public static void findLocalDevice(int timeout, PayloadCallback<List<ACDeviceFind>> callback) {
        if (ACUtils.isWifiConnected()) {
            ACDeviceNoNetManager.findDevice(timeout, callback);
        } else {//没有连接Wi-Fi,直接返回
            // The stored device count is read again on every pass. A count of 3 resets the entries
            // for indices 0, 1 and 2, setting each ip to "" and each status to 0.
            for (int i = 0; i < PreferencesUtils.getInt(context, "ablecloud_privatedevices_num", 0); i++) {
                PreferencesUtils.putString(context, "ablecloud_privatedevice" + i + "_ip", "");
                PreferencesUtils.putInt(context, "ablecloud_privatedevice" + i + "_status", 0);
            }
            callback.error(new ACException(ACException.NO_NETWORK_AVAILABLE, "no wifi connect"));
        }
    }

    /**
     * 用户账号servie
     */
    public static ACAccountMgr accountMgr() {
        // Created on first call and shared afterwards. There is no locking, so simultaneous first
        // calls can each build a manager.
        if (accountMgr == null) {
            accountMgr = new ACAccountManager();
        }
        return accountMgr;
    }

    /**
     * 给定设备类型，创建设备激活器
     */

    public static ACDeviceActivator deviceActivator(int deviceType) {
        // A new activator for each call, set up for the given device type code.
        return new ACDeviceActivator(deviceType);
    }


    /**
     * 用户绑定service
     */
    public static ACBindMgr bindMgr() {
        if (bindMgr == null) {
            bindMgr = new ACBindManager();
        }
        return bindMgr;
    }

    /**
     * 用户组管理service
     */
    public static ACGroupMgr groupMgr() {
        if (groupMgr == null) {
            groupMgr = new ACGroupManager();
        }
        return groupMgr;
    }

    /**
     * 用户通知管理service
     */
    public static ACNotificationMgr notificationMgr() {
        if (notificationMgr == null) {
            notificationMgr = new ACNotificationManager();
        }
        return notificationMgr;
    }

    /**
     * 用户消息退送管理service
     */
    public static ACPushMgr pushMgr() {
        if (pushMgr == null) {
            pushMgr = new ACPushManager();
        }
        return pushMgr;
    }


    /**
     * @return ACTimerMgr
     */
    public static ACTimerMgr timerMgr() {
        return new ACTimerManager();
    }

    /**
     * 按指定时区创建定时管理对象
     */
    public static ACTimerMgr timerMgr(TimeZone timeZone) {
        return new ACTimerManager(timeZone);
    }

    /**
     * 设备固件升级service
     */
    public static ACOTAMgr otaMgr() {
        if (otaMgr == null) {
            otaMgr = new ACOTAManager();
        }
        return otaMgr;
    }

    /**
     * @return 资源管理对象
     */
    public static ACFileMgr fileMgr() {
        if (fileMgr == null) {
            fileMgr = new ACFileManager();
        }
        return fileMgr;
    }

    /**
     * 添加服务，仅测试模式下可使用，在sendToService之前调用
     */
    public static void addServiceStub(String name, ACService stub) {
        // A null stub is ignored, and a second stub with the same name replaces the first.
        if (stub != null) {
            if (serviceStubs == null) {
                serviceStubs = new HashMap<String, ACService>();
            }
            serviceStubs.put(name, stub);
        }
    }
}
