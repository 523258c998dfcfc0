/*
 * Queries and confirms over-the-air firmware updates through the "zc-ota" service. Each method
 * checks its arguments and that the account is logged in, reporting failure through the callback
 * and returning early, then sends one named ACMsg scoped to the subdomain on the AsyncTask thread
 * pool. A reply with an error code becomes an ACException with the reply's "error" text; otherwise
 * the reply fields become the result type. The type, checksum and version that listFiles returns
 * per file match the fields bluetoothFile sends to fetch a file's bytes.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACOTAFileMeta;
import com.bradalin.service.ACOTAMgr;
import com.bradalin.service.ACOTAUpgradeInfo;
import com.bradalin.service.ACObject;

import java.util.ArrayList;
import java.util.List;

public class ACOTAManager implements ACOTAMgr {

    @Override
    public void checkUpdate(final String subDomain, final long deviceId, final PayloadCallback<ACOTAUpgradeInfo> callback) {
        // A device id of zero or less, or an empty subdomain, fails before any login check or
        // network call.
        if (deviceId <= 0 || subDomain.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        // Login is checked after the arguments, so bad arguments report INVALID_PARAMETERS even
        // when logged out.
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("checkUpdate");
        req.put("deviceId", deviceId);
        new ACServiceClient("zc-ota", 1, ACConfiguration.getRouterAddr(), req
                , new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode().intValue(),
                            resp.getString("error")));
                } else {
                    // The reply carries the current and available versions plus the upgrade notes,
                    // passed as they are into ACOTAUpgradeInfo.
                    String oldVersion = resp.get("oldVersion");
                    String newVersion = resp.get("newVersion");
                    String upgradeLog = resp.get("upgradeLog");
                    callback.success(new ACOTAUpgradeInfo(oldVersion, newVersion, upgradeLog));
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void confirmUpdate(final String subDomain, final long deviceId, final String newVersion, final VoidCallback callback) {
        // Here deviceId is not range-checked; only newVersion and subDomain must be non-empty.
        if (newVersion.length() <= 0 || subDomain.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("confirmUpdate");
        req.put("deviceId", deviceId);
        // The version to confirm is sent with the device id, and success carries no data back.
        req.put("newVersion", newVersion);
        new ACServiceClient("zc-ota", 1, ACConfiguration.getRouterAddr(), req
                , new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode().intValue(),
                            resp.getString("error")));
                } else {
                    callback.success();
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void bluetoothVersion(String subDomain, final PayloadCallback<ACOTAUpgradeInfo> callback) {
        if (subDomain.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        // The request names only the subdomain, and the reply's single version and notes fill the
        // two-argument ACOTAUpgradeInfo.
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("bluetoothVersion");
        new ACServiceClient("zc-ota", 1, ACConfiguration.getRouterAddr(), req
                , new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode().intValue(),
                            resp.getString("error")));
                } else {
                    String version = resp.get("version");
                    String upgradeLog = resp.get("upgradeLog");
                    callback.success(new ACOTAUpgradeInfo(version, upgradeLog));
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void listFiles(String subDomain, final String version, final PayloadCallback<List<ACOTAFileMeta>> callback) {
        if (subDomain.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("listFiles");
        req.put("version",version);
        // otaType is always 1 here, while version selects which release's files are listed.
        req.put("otaType",1);
        new ACServiceClient("zc-ota", 1, ACConfiguration.getRouterAddr(), req
                , new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode().intValue(),
                            resp.getString("error")));
                } else {
                    List<ACOTAFileMeta> otaFileMetas = new ArrayList<ACOTAFileMeta>();
                    // A reply without "files" yields an empty list rather than an error.
                    List<ACObject> objects = resp.get("files");
                    if (objects != null) {
                        for (ACObject object : objects) {
                            // type and checksum arrive as long and are cast to int for
                            // ACOTAFileMeta, which keeps only their low 32 bits.
                            long type = object.getLong("type");
                            long checksum = object.getLong("checksum");
                            // This version is the file entry's own and shadows the requested one
                            // inside the loop.
                            String version = object.getString("version");
                            String description = object.getString("description");
                            ACOTAFileMeta otaFileMeta = new ACOTAFileMeta((int) type, (int) checksum, version, description);
                            otaFileMetas.add(otaFileMeta);
                        }
                    }
                    callback.success(otaFileMetas);
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void bluetoothFile(String subDomain, int type, int checksum, String version, final PayloadCallback<byte[]> callback) {
        if (subDomain.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("bluetoothFile");
        req.put("type",type);
        req.put("checksum",checksum);
        req.put("version",version);
        new ACServiceClient("zc-ota", 1, ACConfiguration.getRouterAddr(), req
                , new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode().intValue(),
                            resp.getString("error")));
                } else {
                    // The raw reply payload is the file content, handed over without parsing.
                    callback.success(resp.getPayload());
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


}
