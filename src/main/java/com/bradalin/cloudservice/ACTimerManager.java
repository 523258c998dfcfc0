/*
 * Implements timer-task operations for devices. Each call becomes a request message for the
 * "zc-timer-task" service, version 1, sent through ACServiceClient at the configured router
 * address. Every method first checks its ids, required strings and the login state, and reports a
 * failed check straight to the callback without any network work. Add and modify also encode the
 * device message into bytes and attach them as a stream payload. Error replies and transport
 * failures go to callback.error and anything else to success; listTasks converts the returned task
 * objects before calling success.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACKLVDeviceMsgMarshaller;
import com.bradalin.service.ACKLVObject;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACTimerMgr;
import com.bradalin.service.ACTimerTask;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * 定时任务 实现类
 */
public class ACTimerManager implements ACTimerMgr {
    /**
     * Zone whose ID is sent with every add and modify request; fixed once the manager is built.
     */
    private TimeZone timeZone;

    public ACTimerManager() {
        // Captures the default zone at construction; later changes to the default do not affect
        // this manager.
        this.timeZone = TimeZone.getDefault();
    }

    public ACTimerManager(TimeZone zone) {
        this.timeZone = zone;
    }

    @Override
    public void addTask(long deviceId, String name, String timePoint, String timeCycle, String description, final ACDeviceMsg msg, final VoidCallback callback) {
        // Rejects a non-positive device id and an empty time point, time cycle or description
        // before any other check; name is sent as given without a check.
        if (deviceId <= 0 || timePoint.length() <= 0 || timeCycle.length() <= 0 || description.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        // Login is checked before building the request, so a logged-out caller gets NO_LOGIN
        // without network work.
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        // Content that is not a KLV object needs the marshaller registered on the bind manager;
        // this check fails early, before the request is built.
        if (!(msg.getContent() instanceof ACKLVObject) && AC.bindMgr().getDeviceMsgMarshaller() == null) {
            callback.error(new ACException(ACException.MARSHALLER_EMPTY, "marshaller should not be null in production mode"));
            return;
        }
        // The request name becomes the last path segment of the URL, giving
        // ".../zc-timer-task/v1/addTask"; the fields below are its key-values.
        ACMsg req = ACMsg.getACMsg("");
        req.setName("addTask");
        req.put("deviceId", deviceId);
        req.put("timeZone", timeZone.getID());
        req.put("timePoint", timePoint);
        req.put("timeCycle", timeCycle);
        req.put("name", name);
        req.put("description", description);
        // The message code is sent as a key-value beside the payload, so the encoded bytes carry
        // only the content.
        req.put("messageCode", msg.getCode());
        byte[] payload = null;
        try {
            // KLV content uses its own marshaller and any other content goes through the
            // registered one; an exception from either is reported as MARSHAL_ERROR.
            if (msg.getContent() instanceof ACKLVObject) {
                payload = ACKLVDeviceMsgMarshaller.marshal((ACKLVObject) msg.getContent());
            } else {
                if (AC.bindMgr().getDeviceMsgMarshaller() == null) {
                    callback.error(new ACException(ACException.MARSHALLER_EMPTY, "call AC.bindMgr().setDeviceMsgMarshaller() first"));
                    return;
                }
                payload = AC.bindMgr().getDeviceMsgMarshaller().marshal(msg);
            }
        } catch (Exception e) {
            callback.error(new ACException(ACException.MARSHAL_ERROR, e.getMessage()));
            return;
        }
        // The bytes are wrapped as a stream together with their length; a null result still sets
        // an empty stream of length 0.
        if (payload != null)
            req.setStreamPayload(new ByteArrayInputStream(payload), payload.length);
        else
            req.setStreamPayload(null, 0);
        // THREAD_POOL_EXECUTOR lets requests run at the same time instead of queuing on
        // AsyncTask's serial default. The listener methods run on the main thread after the post
        // completes.
        new ACServiceClient("zc-timer-task", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                // A reply flagged as an error carries its own code and "error" text, which are
                // turned into an ACException for the caller.
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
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
    public void modifyTask(long deviceId, long taskId, String name, String timePoint, String timeCycle, String description, final ACDeviceMsg msg, final VoidCallback callback) {
        // Also requires a positive task id, but description, like name, is sent without a length
        // check.
        if (deviceId <= 0 || taskId <= 0 || timePoint.length() <= 0 || timeCycle.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        if (!(msg.getContent() instanceof ACKLVObject) && AC.bindMgr().getDeviceMsgMarshaller() == null) {
            callback.error(new ACException(ACException.MARSHALLER_EMPTY, "marshaller should not be null in production mode"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("modifyTask");
        req.put("deviceId", deviceId);
        // Same fields as addTask plus taskId, which identifies the task to change.
        req.put("taskId", taskId);
        req.put("timeZone", timeZone.getID());
        req.put("timePoint", timePoint);
        req.put("timeCycle", timeCycle);
        req.put("name", name);
        req.put("description", description);
        req.put("messageCode", msg.getCode());
        byte[] payload = null;
        try {
            if (msg.getContent() instanceof ACKLVObject) {
                payload = ACKLVDeviceMsgMarshaller.marshal((ACKLVObject) msg.getContent());
            } else {
                if (AC.bindMgr().getDeviceMsgMarshaller() == null) {
                    callback.error(new ACException(ACException.MARSHALLER_EMPTY, "call AC.bindMgr().setDeviceMsgMarshaller() first"));
                    return;
                }
                payload = AC.bindMgr().getDeviceMsgMarshaller().marshal(msg);
            }
        } catch (Exception e) {
            callback.error(new ACException(ACException.MARSHAL_ERROR, e.getMessage()));
            return;
        }
        if (payload != null)
            req.setStreamPayload(new ByteArrayInputStream(payload), payload.length);
        else
            req.setStreamPayload(null, 0);
        new ACServiceClient("zc-timer-task", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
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
    public void openTask(long deviceId, long taskId, final VoidCallback callback) {
        if (deviceId <= 0 || taskId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        // openTask is sent as the service's "startTask" operation and carries only the two ids.
        req.setName("startTask");
        req.put("deviceId", deviceId);
        req.put("taskId", taskId);
        new ACServiceClient("zc-timer-task", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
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
    public void closeTask(long deviceId, long taskId, final VoidCallback callback) {
        if (deviceId <= 0 || taskId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        // closeTask is sent as the service's "stopTask" operation and carries only the two ids.
        req.setName("stopTask");
        req.put("deviceId", deviceId);
        req.put("taskId", taskId);
        new ACServiceClient("zc-timer-task", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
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
    public void deleteTask(long deviceId, long taskId, final VoidCallback callback) {
        if (deviceId <= 0 || taskId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        // Deletion needs only the device and task ids; no payload is attached.
        req.setName("deleteTask");
        req.put("deviceId", deviceId);
        req.put("taskId", taskId);
        new ACServiceClient("zc-timer-task", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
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
    public void listTasks(long deviceId, final PayloadCallback<List<ACTimerTask>> callback) {
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("listTasks");
        // Only the device id is sent; the reply lists that device's tasks under "tasks".
        req.put("deviceId", deviceId);
        new ACServiceClient("zc-timer-task", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                } else {
                    // A missing tasks list yields an empty list rather than null, so success
                    // always receives a list.
                    List<ACObject> tasks = resp.get("tasks");
                    List<ACTimerTask> timerTasks = new ArrayList<>();
                    if (tasks != null) {
                        for (ACObject timerTask : tasks) {
                            // Each entry's fields are read by name and passed to ACTimerTask in
                            // its constructor order.
                            long taskId = timerTask.getLong("taskId");
                            String taskType = timerTask.getString("taskType");
                            long userId = timerTask.getLong("userId");
                            String nickName = timerTask.getString("nickName");
                            String name = timerTask.getString("name");
                            String description = timerTask.getString("description");
                            String timeZone = timerTask.getString("timeZone");
                            String timePoint = timerTask.getString("timePoint");
                            String timeCycle = timerTask.getString("timeCycle");
                            String createTime = timerTask.getString("createTime");
                            String modifyTime = timerTask.getString("modifyTime");
                            // Status arrives as a long and is narrowed to int for ACTimerTask.
                            long status = timerTask.getLong("status");
                            ACTimerTask task = new ACTimerTask(taskId, taskType, userId, nickName, name, description, timeZone,
                                    timePoint, timeCycle, createTime, modifyTime, (int)status);
                            timerTasks.add(task);
                        }
                    }
                    // Called with the converted tasks, or an empty list, only when the reply is
                    // not an error.
                    callback.success(timerTasks);
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


}
