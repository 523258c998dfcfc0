/*
 * Implements ACDeviceMgr as a client of a remote "zc-device" service, covering groups, group
 * members, bound devices and messages sent to a device. Every operation follows one path: check
 * arguments, check login, build an ACMsg named after the operation, and run an ACServiceClient on
 * AsyncTask's thread pool; a listener then turns an error reply into an ACException or pulls reply
 * fields into the callback's result. Failed checks call the callback at once on the caller's
 * thread and send nothing. Two static fields, the device message marshaller and the per-subdomain
 * stubs, are read only by sendToDevice, so they must be set before it is called. listGroups also
 * writes each group it receives into preferences through PreferencesUtils.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACDevice;
import com.bradalin.service.ACDeviceMgr;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACDeviceMsgMarshaller;
import com.bradalin.service.ACDeviceStub;
import com.bradalin.service.ACException;
import com.bradalin.service.ACGroup;
import com.bradalin.service.ACKLVDeviceMsgMarshaller;
import com.bradalin.service.ACKLVObject;
import com.bradalin.service.ACMember;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.utils.PreferencesUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no per-instance state: its only fields are static, so every instance shares the same
 * marshaller and stub table.
 */
public class ACDeviceManager implements ACDeviceMgr {

    /**
     * Converts non-KLV ACDeviceMsg content to and from bytes in sendToDevice; static, so setting
     * it through any instance changes it for all.
     */
    protected static ACDeviceMsgMarshaller deviceMsgMarshaller;
    /**
     * Maps a subdomain to the stub that answers sendToDevice locally in test mode; one stub per
     * subdomain, with a later add replacing an earlier one.
     */
    private static HashMap<String, ACDeviceStub> deviceStubs = new HashMap<>();

    /**
     * Reports the new group's id. The name must be non-null, because length() is called on it; an
     * empty name fails with INVALID_PARAMETERS before login is checked, so a logged-out caller
     * with an empty name still gets INVALID_PARAMETERS.
     */
    @Override
    public void createGroup(String name, final PayloadCallback<Long> callback) {
        if (name.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            // The group operations build their request from an empty string, while the device
            // operations pass the caller's subDomain.
            ACMsg req = ACMsg.getACMsg("");
            req.setName("createGroup");
            req.put("name", name);
            // Sends the request to service "zc-device", version 1, at the configured router
            // address; executeOnExecutor with THREAD_POOL_EXECUTOR lets several requests run in
            // parallel instead of queueing on AsyncTask's serial executor.
            new ACServiceClient("zc-device", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    // A reply flagged as an error becomes an ACException that carries the server's
                    // error code and its "error" string; the same mapping is used by every
                    // listener here.
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        // Only the "groupId" field of a successful reply is read; it is handed to
                        // the callback as a long.
                        long groupId = resp.getLong("groupId");
                        callback.success(groupId);
                    }
                }

                // Transport or client failures reach the callback as the ACException that
                // ACServiceClient produced, without rewrapping.
                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Renames a group; of the arguments only the name is checked (non-null, non-empty), and
     * groupId is sent exactly as given.
     */
    @Override
    public void modifyGroup(long groupId, String name, final VoidCallback callback) {
        if (name.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("modifyGroup");
            req.put("groupId", groupId);
            req.put("name", name);
            new ACServiceClient("zc-device", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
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
    }

    /**
     * Needs a positive groupId, so 0 or -1 fails with INVALID_PARAMETERS; success carries no data.
     */
    @Override
    public void disableGroup(long groupId, final VoidCallback callback) {
        if (groupId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("disableGroup");
            req.put("groupId", groupId);
            new ACServiceClient("zc-device", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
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
    }

    /**
     * Same checks and reply handling as disableGroup; only the request name differs.
     */
    @Override
    public void enableGroup(long groupId, final VoidCallback callback) {
        if (groupId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("enableGroup");
            req.put("groupId", groupId);
            new ACServiceClient("zc-device", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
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
    }

    /**
     * Same checks as disableGroup; the request carries only the groupId.
     */
    @Override
    public void deleteGroup(long groupId, final VoidCallback callback) {
        if (groupId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("deleteGroup");
            req.put("groupId", groupId);
            new ACServiceClient("zc-device", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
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
    }

    /**
     * Returns the signed-in user's groups and also records each one in preferences under an
     * index-based key.
     */
    @Override
    public void listGroups(final PayloadCallback<List<ACGroup>> callback) {
        // Login is decided here from the stored user id, not from accountMgr().isLogin(): a
        // missing key gives the default -1, and any value of 0 or less counts as not logged in.
        long userId = PreferencesUtils.getLong(AC.context, "ablecloud_private_userId", -1);
        if (userId <= 0) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            // The request carries no arguments; the server picks the groups from the session's
            // user.
            ACMsg req = ACMsg.getACMsg("");
            req.setName("listGroups");
            new ACServiceClient("zc-device", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        // Each entry in the reply's "groups" list supplies groupId, name, owner
                        // and status for one ACGroup.
                        List<ACObject> objects = resp.getList("groups");
                        List<ACGroup> groups = new ArrayList<>();
                        int groups_num = objects.size();
                        // The count is written before the entries, and keys for indexes at or
                        // above it are left as they were, so a reader should bound its loop by
                        // groups_num.
                        PreferencesUtils.putInt(AC.context, "groups_num", groups_num);
                        for (int i = 0; i < groups_num; i++) {
                            ACObject object = objects.get(i);
                            long id = object.getLong("groupId");
                            String name = object.getString("name");
                            long owner = object.getLong("owner");
                            long status = object.getLong("status");
                            // Keys are built from the position in the reply; for two groups this
                            // writes group0_id through group0_status and group1_id through
                            // group1_status, with groups_num set to 2.
                            PreferencesUtils.putLong(AC.context, "group" + i + "_id", id);
                            PreferencesUtils.putString(AC.context, "group" + i + "_name", name);
                            PreferencesUtils.putLong(AC.context, "group" + i + "_owner", owner);
                            PreferencesUtils.putLong(AC.context, "group" + i + "_status", status);
                            groups.add(new ACGroup(id, name, owner, status));
                        }
                        // The callback receives the list in the reply's order, which is also the
                        // order of the indexed preference keys.
                        callback.success(groups);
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
     * Needs a positive groupId; the reply's "members" list becomes ACMember objects in reply
     * order.
     */
    @Override
    public void listMembers(long groupId, final PayloadCallback<List<ACMember>> callback) {
        if (groupId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("listMembers");
            req.put("groupId", groupId);
            new ACServiceClient("zc-device", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        List<ACObject> objects = resp.getList("members");
                        List<ACMember> members = new ArrayList<>();
                        for (int i = 0; i < objects.size(); i++) {
                            ACObject object = objects.get(i);
                            // These locals shadow the method's groupId parameter, so each member's
                            // groupId comes from its reply entry, not from the argument.
                            long groupId = object.getLong("groupId");
                            long userId = object.getLong("userId");
                            String name = object.getString("name");
                            long status = object.getLong("status");
                            long type = object.getLong("type");
                            members.add(new ACMember(groupId, userId, name, status, type));
                        }
                        callback.success(members);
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
     * Validates groupId and userName only; account is sent as given, and the userName is sent
     * under the key "name".
     */
    @Override
    public void addMember(long groupId, String account, String userName, final VoidCallback callback) {
        if (groupId <= 0 || userName.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("addMember");
            req.put("groupId", groupId);
            req.put("account", account);
            req.put("name", userName);
            new ACServiceClient("zc-device", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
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
    }

    /**
     * Both ids must be positive; the request names the group and the user to remove.
     */
    @Override
    public void deleteMember(long groupId, long userId, final VoidCallback callback) {
        if (groupId <= 0 || userId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("deleteMember");
            req.put("groupId", groupId);
            req.put("userId", userId);
            new ACServiceClient("zc-device", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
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
    }

    /**
     * Same checks and request fields as deleteMember, under the request name disableMember.
     */
    @Override
    public void disableMember(long groupId, long userId, final VoidCallback callback) {
        if (groupId <= 0 || userId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("disableMember");
            req.put("groupId", groupId);
            req.put("userId", userId);
            new ACServiceClient("zc-device", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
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
    }

    /**
     * Same checks and request fields as deleteMember, under the request name enableMember.
     */
    @Override
    public void enableMember(long groupId, long userId, final VoidCallback callback) {
        if (groupId <= 0 || userId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("enableMember");
            req.put("groupId", groupId);
            req.put("userId", userId);
            new ACServiceClient("zc-device", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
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
    }

    /**
     * Both ids must be positive and name non-null and non-empty; the new name is sent under
     * "name".
     */
    @Override
    public void modifyMember(long groupId, long userId, String name, final VoidCallback callback) {
        if (groupId <= 0 || userId <= 0 || name.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("modifyMember");
            req.put("groupId", groupId);
            req.put("userId", userId);
            req.put("name", name);
            new ACServiceClient("zc-device", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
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
    }

    /**
     * Needs a positive groupId; each entry of the reply's "devices" list is read field by field
     * into an ACDevice.
     */
    @Override
    public void listDevices(long groupId, final PayloadCallback<List<ACDevice>> callback) {
        if (groupId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("listDevices");
            req.put("groupId", groupId);
            new ACServiceClient("zc-device", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        List<ACObject> objects = resp.getList("devices");
                        int devices_num = objects.size();
                        List<ACDevice> devices = new ArrayList<>();
                        for (int i = 0; i < devices_num; i++) {
                            ACObject object = objects.get(i);
                            String aesKey = object.getString("aesKey");
                            long deviceId = object.getLong("deviceId");
                            String physicalDeviceId = object.getString("physicalDeviceId");
                            // Taken from the reply entry, shadowing the method's groupId
                            // parameter.
                            long groupId = object.getLong("groupId");
                            String deviceName = object.getString("name");
                            long status = object.getLong("status");
                            long masterDeviceId = object.getLong("masterDeviceId");
                            long subDomainId = object.getLong("subDomainId");
                            // The constructor's order is aesKey, subDomainId, groupId, deviceId,
                            // physicalDeviceId, name, status, masterDeviceId, which differs from
                            // the order the fields are read above; bindDevice uses the same order.
                            devices.add(new ACDevice(aesKey, subDomainId, groupId, deviceId,
                                    physicalDeviceId, deviceName, status, masterDeviceId));
                        }
                        callback.success(devices);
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
     * Binds a physical device into a group. subDomain, physicalDeviceId and name must be non-null
     * and non-empty and groupId positive; masterDeviceId and bindCode are sent without checks.
     */
    @Override
    public void bindDevice(String subDomain, final long groupId, final String physicalDeviceId, long masterDeviceId, final String name, String bindCode, final PayloadCallback<ACDevice> callback) {
        if ((subDomain.length() <= 0) || (groupId <= 0)
                || (physicalDeviceId.length() <= 0) || (name.length() <= 0)) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            // The subDomain passed here selects the request's subdomain for this and every later
            // device operation.
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("bindDevice");
            req.put("physicalDeviceId", physicalDeviceId);
            req.put("masterDeviceId", masterDeviceId);
            req.put("bindCode", bindCode);
            req.put("groupId", groupId);
            req.put("name", name);
            new ACServiceClient("zc-device", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        long deviceId = resp.getLong("deviceId");
                        // Only deviceId comes from the reply; groupId, physicalDeviceId and name
                        // are the caller's arguments, and aesKey, subDomainId, status and
                        // masterDeviceId are the fixed values "", 0, 1 and 0, not the
                        // masterDeviceId argument.
                        callback.success(new ACDevice("", 0, groupId, deviceId, physicalDeviceId, name, 1, 0));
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
     * Sends a new physicalDeviceId for an existing deviceId in a group; all four checked arguments
     * must be present and positive or non-empty.
     */
    @Override
    public void changeDevice(String subDomain, long groupId, long deviceId, final String physicalDeviceId, String randMsg, final VoidCallback callback) {
        if ((subDomain.length() <= 0) || (groupId <= 0)
                || (deviceId <= 0) || (physicalDeviceId.length() <= 0)) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("changeDevice");
            req.put("groupId", groupId);
            req.put("deviceId", deviceId);
            // randMsg is sent under the key "bindCode", the same key bindDevice uses.
            req.put("bindCode", randMsg);
            req.put("physicalDeviceId", physicalDeviceId);
            new ACServiceClient("zc-device", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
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
    }

    /**
     * Renames a bound device; subDomain and name must be non-empty and both ids positive, and the
     * new name goes under "name".
     */
    @Override
    public void modifyDevice(String subDomain, long groupId, long deviceId, final String name, final VoidCallback callback) {
        if (subDomain.length() <= 0 || groupId <= 0 || deviceId <= 0 || name.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("modifyDevice");
            req.put("groupId", groupId);
            req.put("deviceId", deviceId);
            req.put("name", name);
            new ACServiceClient("zc-device", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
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
    }

    /**
     * Same checks as disableDevice; the request carries groupId and deviceId.
     */
    @Override
    public void deleteDevice(String subDomain, long groupId, long deviceId, final VoidCallback callback) {
        if (subDomain.length() <= 0 || groupId <= 0 || deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("deleteDevice");
            req.put("groupId", groupId);
            req.put("deviceId", deviceId);
            new ACServiceClient("zc-device", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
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
    }

    /**
     * Same checks and request fields as deleteDevice, under the name disableDevice.
     */
    @Override
    public void disableDevice(String subDomain, long groupId, long deviceId, final VoidCallback callback) {
        if (subDomain.length() <= 0 || groupId <= 0 || deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("disableDevice");
            req.put("groupId", groupId);
            req.put("deviceId", deviceId);
            new ACServiceClient("zc-device", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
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
    }

    /**
     * Same checks as disableDevice, tested in a different order that gives the same result.
     */
    @Override
    public void enableDevice(String subDomain, long groupId, long deviceId, final VoidCallback callback) {
        if (subDomain.length() <= 0 || deviceId <= 0 || groupId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("enableDevice");
            req.put("deviceId", deviceId);
            req.put("groupId", groupId);
            new ACServiceClient("zc-device", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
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
    }

    /**
     * Asks the service whether a bound device is online; the checks match enableDevice.
     */
    @Override
    public void isDeviceOnline(String subDomain, long groupId, long deviceId, final PayloadCallback<Boolean> callback) {
        if (subDomain.length() <= 0 || deviceId <= 0 || groupId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("isDeviceOnline");
            req.put("deviceId", deviceId);
            req.put("groupId", groupId);
            new ACServiceClient("zc-device", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        // The result is the reply's "online" field, passed through as the
                        // callback's Boolean.
                        boolean status = resp.getBoolean("online");
                        callback.success(status);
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
     * Accepts null. sendToDevice then fails with MARSHALLER_EMPTY for content other than KLV unless a
     * stub answers.
     */
    @Override
    public void setDeviceMsgMarshaller(ACDeviceMsgMarshaller marshaller) {
        deviceMsgMarshaller = marshaller;
    }

    /**
     * A null stub is ignored, so this cannot clear an entry; a non-null stub replaces any earlier
     * one for the same subDomain key.
     */
    @Override
    public void addDeviceStub(String subDomain, ACDeviceStub stub) {
        if (stub != null) {
            deviceStubs.put(subDomain, stub);
        }
    }

    /**
     * Sends one message to a device and returns its reply, in three steps: argument and login
     * checks, a local stub in test mode, then a request whose payload is marshalled by content
     * type.
     */
    @Override
    public void sendToDevice(String subDomain, final long deviceId, final ACDeviceMsg msg, final PayloadCallback<ACDeviceMsg> callback) {
        // Unlike the other operations, this one returns early instead of using else branches; a
        // null msg is rejected here before getContent is reached.
        if (subDomain.length() <= 0 || deviceId <= 0 || msg == null) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }

        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            // mode 0: answer from a locally registered stub
            if (ACConfiguration.getMode() == AC.TEST_MODE && deviceStubs != null) {
                // Only a stub registered for this exact subDomain answers; without one, test mode
                // falls through to the network path below.
                ACDeviceStub stub = deviceStubs.get(subDomain);
                if (stub != null) {
                    ACDeviceMsg resp = new ACDeviceMsg();
                    // The stub fills an empty reply object that goes to the callback synchronously
                    // on the caller's thread, with no marshalling and no request sent.
                    stub.handleControlMsg(subDomain, msg, resp);
                    callback.success(resp);
                    return;
                }
            }

            // Content other than KLV fails with MARSHALLER_EMPTY when no marshaller is set and no
            // stub answered.
            if (!(msg.getContent() instanceof ACKLVObject) && deviceMsgMarshaller == null) {
                callback.error(new ACException(ACException.MARSHALLER_EMPTY, "marshaller should not be null in production mode"));
                return;
            }

            // The subdomain is set on the request and is also sent again as a "subDomain" field.
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("sendToDevice");
            req.put("subDomain", subDomain);
            req.put("deviceId", deviceId);
            // The message code travels as a request field, while the content travels as a stream
            // payload.
            req.put("messageCode", msg.getCode());
            int type;
            try {
                byte[] payload;
                // The content's class picks the marshaller and a type number, 0 for KLV and 1 for
                // any other, which the reply handler later uses to choose how to unmarshal.
                if (msg.getContent() instanceof ACKLVObject) {
                    type = 0;
                    payload = ACKLVDeviceMsgMarshaller.marshal((ACKLVObject) msg.getContent());
                } else {
                    type = 1;
                    if (deviceMsgMarshaller == null) {
                        // Thrown inside the try so the catch below reports it as MARSHAL_ERROR.
                        throw new IllegalArgumentException("marshaller should not be null in production mode when use binary or json.");
                    } else {
                        payload = deviceMsgMarshaller.marshal(msg);
                    }
                }
                // A null payload from a marshaller is sent as an empty stream of length 0 rather
                // than failing.
                if (payload != null) {
                    InputStream inputStream = new ByteArrayInputStream(payload);
                    req.setStreamPayload(inputStream, payload.length);
                } else {
                    req.setStreamPayload(null, 0);
                }
            } catch (Exception e) {
                // Any exception from either marshaller, including a null message returned by
                // getMessage, ends the call here with MARSHAL_ERROR and nothing is sent.
                callback.error(new ACException(ACException.MARSHAL_ERROR, e.getMessage()));
                return;
            }
            // The anonymous listener can use only effectively final locals, so the type chosen in
            // the try is copied here.
            final int payloadType = type;
            new ACServiceClient("zc-device", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        ACDeviceMsg deviceMsg;
                        try {
                            // The reply's "code" field arrives as a string; a value that is not a
                            // decimal int throws NumberFormatException, which the catch below
                            // reports as UNMARSHAL_ERROR.
                            int msgCode = Integer.parseInt(resp.getString("code"));
                            if (payloadType == 0) {
                                deviceMsg = ACKLVDeviceMsgMarshaller.unmarshal(msgCode, resp.getPayload());
                            } else {
                                // The static marshaller is read again when the reply arrives, so a
                                // marshaller set between sending and replying is the one that
                                // decodes the reply.
                                deviceMsg = deviceMsgMarshaller.unmarshal(msgCode, resp.getPayload());
                            }
                        } catch (Exception e) {
                            // Any decoding failure goes to the callback as UNMARSHAL_ERROR, and
                            // success is then skipped by the return.
                            callback.error(new ACException(ACException.UNMARSHAL_ERROR, e.getMessage()));
                            return;
                        }
                        callback.success(deviceMsg);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
