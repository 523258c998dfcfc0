/*
 * Binds and lists devices and routes messages to them through requests sent to a remote bind
 * service. Remote operations validate some arguments and the login state, and report a failure
 * through the callback at once. Otherwise they build a named ACMsg and run an ACServiceClient on
 * the shared thread pool, whose listener turns the reply into devices, users, codes or flags. On
 * success, listDevices and listDevicesWithStatus copy every listed device into numbered preference
 * slots plus a count, which listDevicesFromCacheWithStatus, isDeviceLocalOnline and
 * sendToLocalDevice read back. Binding calls that return a device queue it in the shared
 * ACConstant.deviceFinds list and start a LAN scan; listDevicesWithStatus consumes and clears that
 * list. sendToDeviceWithOption picks the cloud path, the LAN path keyed by the cached ip and key,
 * or a fallback between them, and sendToDevice can be answered by a test stub.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.common.ACConstant;
import com.bradalin.service.ACBindMgr;
import com.bradalin.service.ACDeviceBind;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACDeviceMsgMarshaller;
import com.bradalin.service.ACDeviceStub;
import com.bradalin.service.ACDeviceUser;
import com.bradalin.service.ACException;
import com.bradalin.service.ACKLVDeviceMsgMarshaller;
import com.bradalin.service.ACKLVObject;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACUserDevice;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.PreferencesUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ACBindManager implements ACBindMgr {
    /**
     * Test stubs keyed by subDomain, static so every instance shares them. sendToDevice looks here
     * only in test mode, and a stub found for the subDomain answers instead of the cloud.
     */
    private static HashMap<String, ACDeviceStub> deviceStubs = new HashMap<String, ACDeviceStub>();
    /**
     * Marshaller for message content that is not an ACKLVObject, static and shared by all
     * instances. sendToDevice reads it once when encoding the request and again when decoding the
     * reply; while it is null, such messages fail with MARSHALLER_EMPTY before any request is
     * sent.
     */
    protected static ACDeviceMsgMarshaller deviceMsgMarshaller;

    /**
     * Fetches the bound devices with the status flag set to false and, on success, refreshes the
     * preference cache slot by slot in reply order before handing the list to the callback. A
     * service error becomes an ACException with the reply's error code and error text, and a
     * transport error is passed on unchanged. Unlike listDevicesWithStatus there is no cache
     * fallback, so any failure reaches the caller.
     */
    @Override
    public void listDevices(final PayloadCallback<List<ACUserDevice>> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("listDevices");
            req.put("status", false);
            // executeOnExecutor with AsyncTask's thread pool lets this request run alongside other
            // tasks instead of waiting in the serial default queue.
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        // The reply's devices list fixes both the returned order and the slot
                        // numbers. An empty list writes a count of 0 and returns an empty list.
                        List<ACObject> userDevices = resp.getList("devices");
                        List<ACUserDevice> devices = new ArrayList<ACUserDevice>();
                        int deviceNum = userDevices.size();
                        // The count is written before the slots. Every reader loops from 0 to this
                        // count, so slots left from a longer earlier list stay stored but are no
                        // longer read. Example: a previous list of 5 and a reply of 3 leaves slots
                        // 3 and 4 in preferences, unreachable.
                        PreferencesUtils.putInt(AC.context, "ablecloud_privatedevices_num", deviceNum);
                        for (int i = 0; i < deviceNum; i++) {
                            ACObject userDevice = userDevices.get(i);
                            String aesKey = userDevice.getString("aesKey");
                            long deviceId = userDevice.getLong("deviceId");
                            long owner = userDevice.getLong("owner");
                            String physicalDeviceId = userDevice.getString("physicalDeviceId");
                            long subDomainId = userDevice.getLong("subDomainId");
                            String name = userDevice.getString("name");
                            long gatewayDeviceId = userDevice.getLong("gatewayDeviceId");
                            long rootId = userDevice.getLong("rootId");
                            // Slot i follows the order of the server reply, so the same device can
                            // move to another slot on the next call. Readers that need a
                            // particular device therefore match on deviceId, not on slot number.
                            // The slot's ip and local flag belong to the device that held it.
                            if (PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice" + i + "_deviceId", 0) != deviceId) {
                                PreferencesUtils.putString(AC.context, "ablecloud_privatedevice" + i + "_ip", "");
                                PreferencesUtils.putInt(AC.context, "ablecloud_privatedevice" + i + "_status", 0);
                            }
                            // The remaining fields are rewritten on every call, so a slot always
                            // carries the server's latest values for the device that now holds it.
                            // Only ip and status survive, and only when the same deviceId keeps
                            // the slot.
                            PreferencesUtils.putString(AC.context, "ablecloud_privatedevice" + i + "_aesKey", aesKey);
                            PreferencesUtils.putLong(AC.context, "ablecloud_privatedevice" + i + "_deviceId", deviceId);
                            PreferencesUtils.putLong(AC.context, "ablecloud_privatedevice" + i + "_owner", owner);
                            PreferencesUtils.putString(AC.context, "ablecloud_privatedevice" + i + "_physicalDeviceId", physicalDeviceId);
                            PreferencesUtils.putLong(AC.context, "ablecloud_privatedevice" + i + "_subDomainId", subDomainId);
                            PreferencesUtils.putString(AC.context, "ablecloud_privatedevice" + i + "_deviceName", name);
                            PreferencesUtils.putLong(AC.context, "ablecloud_privatedevice" + i + "_gatewayDeviceId", gatewayDeviceId);
                            PreferencesUtils.putLong(AC.context, "ablecloud_privatedevice" + i + "_rootId", rootId);
                            // setStatus is not called here, so each device keeps whatever status
                            // its constructor gives it.
                            devices.add(new ACUserDevice(deviceId, owner, name, subDomainId, aesKey, physicalDeviceId, gatewayDeviceId, rootId));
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
     * Sends the same request as listDevices but with the status flag set to true, so each reply
     * entry also carries a status. Any failure, service or transport, falls back to
     * listDevicesFromCacheWithStatus. The callback then still gets a list built from the cache and
     * a LAN scan, or ENTRY_EMPTY when that scan fails and nothing was cached. On success each
     * status may be raised to a local or combined state, and the queue of freshly bound devices is
     * cleared.
     */
    @Override
    public void listDevicesWithStatus(final PayloadCallback<List<ACUserDevice>> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("listDevices");
            req.put("status", true);
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        // A service error is not reported to the caller; the cache and scan path
                        // answers instead.
                        listDevicesFromCacheWithStatus(callback);
                    } else {
                        List<ACObject> userDevices = resp.getList("devices");
                        List<ACUserDevice> devices = new ArrayList<ACUserDevice>();
                        int deviceNum = userDevices.size();
                        PreferencesUtils.putInt(AC.context, "ablecloud_privatedevices_num", deviceNum);
                        for (int i = 0; i < deviceNum; i++) {
                            ACObject userDevice = userDevices.get(i);
                            String aesKey = userDevice.getString("aesKey");
                            long deviceId = userDevice.getLong("deviceId");
                            long owner = userDevice.getLong("owner");
                            String physicalDeviceId = userDevice.getString("physicalDeviceId");
                            long subDomainId = userDevice.getLong("subDomainId");
                            String name = userDevice.getString("name");
                            long gatewayDeviceId = userDevice.getLong("gatewayDeviceId");
                            // Read as a long from the reply; it is narrowed to int only when
                            // stored on the device, after local reachability has been folded in.
                            long status = userDevice.getLong("status");
                            long rootId = userDevice.getLong("rootId");
                            // The slot's ip and local flag belong to the device that held it: a new
                            // occupant, or a new scan, starts without them.
                            if (PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice" + i + "_deviceId", 0) != deviceId
                                    || (null != ACConstant.deviceFinds && ACConstant.deviceFinds.size() > 0)) {
                                PreferencesUtils.putString(AC.context, "ablecloud_privatedevice" + i + "_ip", "");
                                PreferencesUtils.putInt(AC.context, "ablecloud_privatedevice" + i + "_status", 0);
                            }
                            PreferencesUtils.putString(AC.context, "ablecloud_privatedevice" + i + "_aesKey", aesKey);
                            PreferencesUtils.putLong(AC.context, "ablecloud_privatedevice" + i + "_deviceId", deviceId);
                            PreferencesUtils.putLong(AC.context, "ablecloud_privatedevice" + i + "_owner", owner);
                            PreferencesUtils.putString(AC.context, "ablecloud_privatedevice" + i + "_physicalDeviceId", physicalDeviceId);
                            PreferencesUtils.putLong(AC.context, "ablecloud_privatedevice" + i + "_subDomainId", subDomainId);
                            PreferencesUtils.putString(AC.context, "ablecloud_privatedevice" + i + "_deviceName", name);
                            PreferencesUtils.putLong(AC.context, "ablecloud_privatedevice" + i + "_gatewayDeviceId", gatewayDeviceId);
                            PreferencesUtils.putLong(AC.context, "ablecloud_privatedevice" + i + "_rootId", rootId);
                            // A device also reachable on the local network gets status 2, or 3 when the server reports a non-zero status
                            if (null != ACConstant.deviceFinds && ACConstant.deviceFinds.size() > 0) {
                                // Only queued entries whose scan supplied an ip count. An entry
                                // whose scan failed or missed the device keeps an empty ip and
                                // leaves the server status unchanged. The loop does not stop at a
                                // match, so every queued entry with this physicalDeviceId is
                                // applied.
                                for (ACDeviceFind deviceFind : ACConstant.deviceFinds) {
                                    if (deviceFind.getPhysicalDeviceId().equals(physicalDeviceId)
                                            && deviceFind.getIp().length() > 0) {
                                        if (status == ACUserDevice.OFFLINE) {
                                            status = ACUserDevice.LOCAL_ONLINE;
                                        } else {
                                            status = ACUserDevice.BOTH_ONLINE;
                                        }
                                        // The ip is cached only when the device matched a queued
                                        // entry with an ip. sendToLocalDevice refuses a device that has no
                                        // cached ip.
                                        PreferencesUtils.putString(AC.context, "ablecloud_privatedevice" + i
                                                + "_ip", deviceFind.getIp());
                                        // The slot status records only local reachability, never
                                        // the combined value. isDeviceLocalOnline and
                                        // sendToLocalDevice compare it against LOCAL_ONLINE, so
                                        // storing BOTH_ONLINE here would hide the device from
                                        // them.
                                        PreferencesUtils.putInt(AC.context, "ablecloud_privatedevice" + i
                                                + "_status", ACUserDevice.LOCAL_ONLINE);
                                    }
                                }
                            } else {
                                // With nothing queued, local reachability comes from a flag cached
                                // by an earlier call. Slots before i already hold this reply's
                                // devices, while slots after i still hold the previous list, so
                                // the match is by deviceId wherever it sits. Example: device 42
                                // cached LOCAL_ONLINE in slot 2 now arrives first; slot 0 was
                                // reset above, but j = 2 still reads 42 with LOCAL_ONLINE, so its
                                // status is raised.
                                for (int j = 0; j < PreferencesUtils.getInt(AC.context,
                                        "ablecloud_privatedevices_num", 0); j++) {
                                    if (PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice"
                                            + j + "_deviceId", 0) == deviceId
                                            && PreferencesUtils.getInt(AC.context, "ablecloud_privatedevice"
                                            + j + "_status", 0) == ACUserDevice.LOCAL_ONLINE) {
                                        if (status == ACUserDevice.OFFLINE) {
                                            status = ACUserDevice.LOCAL_ONLINE;
                                        } else {
                                            status = ACUserDevice.BOTH_ONLINE;
                                        }
                                    }
                                }
                            }
                            ACUserDevice device = new ACUserDevice(deviceId, owner, name, subDomainId, aesKey, physicalDeviceId, gatewayDeviceId, rootId);
                            // The cast narrows the possibly raised status to the int that
                            // ACUserDevice stores.
                            device.setStatus((int) status);
                            devices.add(device);
                        }
                        // Emptied once every device in this reply has been matched.
                        if (null != ACConstant.deviceFinds) ACConstant.deviceFinds.clear();
                        // The callback runs after the queue is cleared, so a later call does not
                        // reapply the same queued ips.
                        callback.success(devices);
                    }
                }

                @Override
                public void error(ACException e) {
                    // A transport failure also falls back to the cache and LAN scan rather than
                    // reaching the caller.
                    listDevicesFromCacheWithStatus(callback);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Builds the device list from the preference slots alone, without contacting the bind service.
     * A fresh LAN scan with the default timeout marks each device found on the network as
     * LOCAL_ONLINE. If the scan fails, cached devices are returned with no status set, and an
     * empty cache is reported as ENTRY_EMPTY. Scan results are not written back to the slots, so
     * isDeviceLocalOnline and sendToLocalDevice do not see them.
     */
    public void listDevicesFromCacheWithStatus(final PayloadCallback<List<ACUserDevice>> callback) {
        AC.findLocalDevice(AC.FIND_DEVICE_DEFAULT_TIMEOUT, new PayloadCallback<List<ACDeviceFind>>() {
            @Override
            public void success(List<ACDeviceFind> acDeviceFinds) {
                List<ACUserDevice> devices = new ArrayList<ACUserDevice>();
                // The count is read again on every pass. The slots hold the layout left by the
                // last successful list call, in that call's reply order.
                for (int i = 0; i < PreferencesUtils.getInt(AC.context,
                        "ablecloud_privatedevices_num", 0); i++) {
                    long deviceId = PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice"
                            + i + "_deviceId", 0);
                    long owner = PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice"
                            + i + "_owner", 0);
                    String name = PreferencesUtils.getString(AC.context,
                            "ablecloud_privatedevice" + i + "_deviceName");
                    long subDomainId = PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice"
                            + i + "_subDomainId", 0);
                    String aesKey = PreferencesUtils.getString(AC.context,
                            "ablecloud_privatedevice" + i + "_aesKey");
                    String physicalDeviceId = PreferencesUtils.getString(AC.context,
                            "ablecloud_privatedevice" + i + "_physicalDeviceId");
                    long gatewayDeviceId = PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice"
                            + i + "_gatewayDeviceId", 0);
                    long rootId = PreferencesUtils.getLong(AC.context,
                            "ablecloud_privatedevice" + i + "_rootId", 0);
                    ACUserDevice userDevice = new ACUserDevice(deviceId, owner, name, subDomainId,
                            aesKey, physicalDeviceId, gatewayDeviceId, rootId);
                    // A device matched by any scan result becomes LOCAL_ONLINE. Unmatched devices
                    // keep the constructor's status, and their cloud state is unknown on this
                    // path.
                    for (ACDeviceFind deviceFind : acDeviceFinds) {
                        if (physicalDeviceId.equals(deviceFind.getPhysicalDeviceId())) {
                            userDevice.setStatus(ACUserDevice.LOCAL_ONLINE);
                        }
                    }
                    devices.add(userDevice);
                }
                // Success is reported even when nothing is cached or the scan found nothing; the
                // list may then be empty or wholly unmarked.
                callback.success(devices);
            }

            @Override
            public void error(ACException e) {
                List<ACUserDevice> devices = new ArrayList<ACUserDevice>();
                int deviceNum = PreferencesUtils.getInt(AC.context, "ablecloud_privatedevices_num", 0);
                // Only the error path treats an empty cache as a failure; the success path above
                // returns an empty list instead.
                if (deviceNum == 0) {
                    callback.error(new ACException(ACException.ENTRY_EMPTY, "entry empty"));
                    return;
                }
                for (int i = 0; i < deviceNum; i++) {
                    long deviceId = PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice" + i + "_deviceId", 0);
                    long owner = PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice" + i + "_owner", 0);
                    String name = PreferencesUtils.getString(AC.context, "ablecloud_privatedevice" + i + "_deviceName");
                    long subDomainId = PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice" + i + "_subDomainId", 0);
                    String aesKey = PreferencesUtils.getString(AC.context, "ablecloud_privatedevice" + i + "_aesKey");
                    String physicalDeviceId = PreferencesUtils.getString(AC.context, "ablecloud_privatedevice" + i + "_physicalDeviceId");
                    long gatewayDeviceId = PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice" + i + "_gatewayDeviceId", 0);
                    long rootId = PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice" + i + "_rootId", 0);
                    devices.add(new ACUserDevice(deviceId, owner, name, subDomainId, aesKey, physicalDeviceId, gatewayDeviceId, rootId));
                }
                callback.success(devices);
            }
        });
    }

    /**
     * Answers from the cached slots only, with no network call. A slot matches when either its
     * deviceId or its physicalDeviceId equals the argument, and the search stops at the first
     * match, so that slot's status alone decides. Example: deviceId 7 in slot 1 with LOCAL_ONLINE
     * gives true; with status 0 in slot 1 it gives false even if a later slot would also match.
     */
    @Override
    public boolean isDeviceLocalOnline(long deviceId, String physicalDeviceId) {
        boolean result = false;
        // At least one identifier must be usable; otherwise the answer is false without reading
        // the cache.
        if (deviceId > 0 || physicalDeviceId.length() > 0) {
            for (int i = 0; i < PreferencesUtils.getInt(AC.context, "ablecloud_privatedevices_num", 0); i++) {
                if (PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice" + i + "_deviceId", 0)
                        == deviceId || PreferencesUtils.getString(AC.context, "ablecloud_privatedevice" + i
                        + "_physicalDeviceId").equals(physicalDeviceId)) {
                    // Only LOCAL_ONLINE counts. In this class the slot status is written only as 0
                    // or LOCAL_ONLINE, by the two list methods.
                    if (PreferencesUtils.getInt(AC.context, "ablecloud_privatedevice" + i + "_status", 0) == ACUserDevice.LOCAL_ONLINE) {
                        result = true;
                    }
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Lists the users bound to a device, which needs a positive deviceId. Each entry of the
     * reply's users list becomes one ACDeviceUser in reply order, and an empty list is passed on
     * as is.
     */
    @Override
    public void listUsers(String subDomain, long deviceId, final PayloadCallback<List<ACDeviceUser>> callback) {
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("listUsers");
            req.put("deviceId", deviceId);
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        List<ACObject> acObjects = resp.getList("users");
                        List<ACDeviceUser> acDeviceUsers = new ArrayList<ACDeviceUser>();
                        for (ACObject binding : acObjects) {
                            long userId = binding.getLong("userId");
                            // Read from each entry; inside the loop it shadows the method's
                            // deviceId argument.
                            long deviceId = binding.getLong("deviceId");
                            long userType = binding.getLong("userType");
                            String phone = binding.getString("phone");
                            String email = binding.getString("email");
                            String nickName = binding.getString("nickName");
                            ACDeviceUser acDeviceUser = new ACDeviceUser(userId, deviceId, userType, phone, email, nickName);
                            acDeviceUsers.add(acDeviceUser);
                        }
                        callback.success(acDeviceUsers);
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
     * Binds the device named by physicalDeviceId to the logged-in account, sending the name only
     * when it is not null. A reply without a device object still counts as success and yields an
     * empty ACUserDevice, and then no LAN scan is queued. With a device object, callback.success
     * is called first and queueForLocalScan afterwards.
     */
    @Override
    public void bindDevice(String subDomain, String physicalDeviceId, String name, final PayloadCallback<ACUserDevice> callback) {
        if (physicalDeviceId.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("bindDevice");
            req.put("physicalDeviceId", physicalDeviceId);
            if (null != name) {
                req.put("name", name);
            }
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        ACObject object = resp.get("device");
                        if (null == object) {
                            callback.success(new ACUserDevice());
                        } else {
                            long deviceId = object.getLong("deviceId");
                            long owner = object.getLong("owner");
                            String name = object.getString("name");
                            long subDomainId = object.getLong("subDomainId");
                            String aesKey = object.getString("aesKey");
                            String physicalDeviceId = object.getString("physicalDeviceId");
                            long gatewayDeviceId = object.getLong("gatewayDeviceId");
                            long rootId = object.getLong("rootId");
                            callback.success(new ACUserDevice(deviceId, owner, name, subDomainId, aesKey, physicalDeviceId, gatewayDeviceId, rootId));
                            // Queued under the physicalDeviceId taken from the reply, which is the
                            // value listDevicesWithStatus compares against.
                            queueForLocalScan(physicalDeviceId);
                        }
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
     * Queues the bound device with an empty ip in ACConstant.deviceFinds, then scans the LAN.
     * listDevicesWithStatus later uses the queue to mark the device reachable and cache its ip,
     * once a scan has given it one.
     * The list is created on first use.
     */
    private void queueForLocalScan(String physicalDeviceId) {
        // Created on first use. listDevicesWithStatus checks for null before reading it, and its
        // clear keeps the same list object for later calls.
        if (null == ACConstant.deviceFinds) {
            ACConstant.deviceFinds = new ArrayList<ACDeviceFind>();
        }
        ACConstant.deviceFinds.add(new ACDeviceFind("", physicalDeviceId));
        // The scan's result only fills in the ip of a queued entry; it is not reported to anyone
        // and touches no preference slot.
        AC.findLocalDevice(3000, new PayloadCallback<List<ACDeviceFind>>() {
            @Override
            public void success(List<ACDeviceFind> deviceFinds) {
                if (null != ACConstant.deviceFinds && ACConstant.deviceFinds.size() > 0) {
                    // Every scan updates only get(0). With two devices queued, the second keeps
                    // its empty ip until listDevicesWithStatus clears the queue.
                    ACDeviceFind deviceFind = ACConstant.deviceFinds.get(0);
                    for (ACDeviceFind found : deviceFinds) {
                        if (found.getPhysicalDeviceId().equals(deviceFind.getPhysicalDeviceId())) {
                            deviceFind.setIp(found.getIp());
                        }
                    }
                }
            }

            // A failed scan is ignored; the queued entry keeps its empty ip, which
            // listDevicesWithStatus treats as not reachable locally.
            @Override
            public void error(ACException e) {
            }
        });
    }

    /**
     * Binds the device that a share code refers to. The request carries no subDomain or device
     * identifier, so the device is known only from the reply. The reply is handled as in
     * bindDevice, including the empty ACUserDevice when no device object returns and the LAN scan
     * queued after a success that has one.
     */
    @Override
    public void bindDeviceWithShareCode(String shareCode, final PayloadCallback<ACUserDevice> callback) {
        if (shareCode.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("bindDeviceWithShareCode");
            req.put("shareCode", shareCode);
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        ACObject object = resp.get("device");
                        if (null == object) {
                            callback.success(new ACUserDevice());
                        } else {
                            long deviceId = object.getLong("deviceId");
                            long owner = object.getLong("owner");
                            String name = object.getString("name");
                            long subDomainId = object.getLong("subDomainId");
                            String aesKey = object.getString("aesKey");
                            String physicalDeviceId = object.getString("physicalDeviceId");
                            long gatewayDeviceId = object.getLong("gatewayDeviceId");
                            long rootId = object.getLong("rootId");
                            callback.success(new ACUserDevice(deviceId, owner, name, subDomainId, aesKey, physicalDeviceId, gatewayDeviceId, rootId));
                            queueForLocalScan(physicalDeviceId);
                        }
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
     * Binds an existing device to the account named by the account string. It needs a positive
     * deviceId and a non-empty account, and its success carries no payload.
     */
    @Override
    public void bindDeviceWithUser(String subDomain, long deviceId, String account, final VoidCallback callback) {
        if (deviceId <= 0 || account.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("bindDeviceWithUser");
            req.put("deviceId", deviceId);
            req.put("account", account);
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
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
    }

    /**
     * Removes the logged-in account's binding to a device, which needs a positive deviceId. The
     * preference cache is left as it is until the next list call rewrites it.
     */
    @Override
    public void unbindDevice(String subDomain, long deviceId, final VoidCallback callback) {
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("unbindDevice");
            req.put("deviceId", deviceId);
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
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
    }

    /**
     * Removes one user's binding from a device; both identifiers must be positive.
     */
    @Override
    public void unbindDeviceWithUser(String subDomain, long userId, long deviceId, final VoidCallback callback) {
        if (deviceId <= 0 || userId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("unbindDeviceWithUser");
            req.put("deviceId", deviceId);
            req.put("userId", userId);
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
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
    }

    /**
     * Delegates with timeout 0, which the other overload treats as unset and leaves out of the
     * request.
     */
    @Override
    public void getShareCode(String subDomain, long deviceId, PayloadCallback<String> callback) {
        getShareCode(subDomain, deviceId, 0, callback);
    }

    /**
     * Requests a share code for a device, in the form bindDeviceWithShareCode accepts. The timeout
     * is put into the request only when positive, so zero or a negative value sends no timeout
     * field.
     */
    @Override
    public void getShareCode(String subDomain, long deviceId, int timeout, final PayloadCallback<String> callback) {
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("getShareCode");
            req.put("deviceId", deviceId);
            if (timeout > 0) {
                req.put("timeout", timeout);
            }
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        String shareCode = resp.getString("shareCode");
                        callback.success(shareCode);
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
     * Transfers a device to the given user; both identifiers must be positive, and success carries
     * no payload.
     */
    @Override
    public void changeOwner(String subDomain, long deviceId, long userId, final VoidCallback callback) {
        if (deviceId <= 0 || userId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("changeOwner");
            req.put("deviceId", deviceId);
            req.put("userId", userId);
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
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
    }

    /**
     * Sends the changeDevice request pairing a physicalDeviceId with a deviceId. Both are
     * required, and success carries no payload.
     */
    @Override
    public void changeDevice(String subDomain, String physicalDeviceId, long deviceId, final VoidCallback callback) {
        if (physicalDeviceId.length() <= 0 || deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("changeDevice");
            req.put("physicalDeviceId", physicalDeviceId);
            req.put("deviceId", deviceId);
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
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
    }

    /**
     * Renames a device through the modifyDevice request and needs a non-empty name. The cached
     * name in the preference slots changes only on the next list call.
     */
    @Override
    public void changeName(String subDomain, long deviceId, String name, final VoidCallback callback) {
        if (deviceId <= 0 || name.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("modifyDevice");
            req.put("deviceId", deviceId);
            req.put("name", name);
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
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
    }

    /**
     * Asks the service for the cloud online flag; either identifier suffices. Only a positive
     * deviceId and a non-empty physicalDeviceId go into the request, so deviceId 0 with a physical
     * id sends just the physical id.
     */
    @Override
    public void isDeviceOnline(String subDomain, long deviceId, String physicalDeviceId, final PayloadCallback<Boolean> callback) {
        if (deviceId <= 0 && physicalDeviceId.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("isDeviceOnline");
            if (deviceId > 0) {
                req.put("deviceId", deviceId);
            }
            if (physicalDeviceId.length() > 0) {
                req.put("physicalDeviceId", physicalDeviceId);
            }
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        boolean online = resp.getBoolean("online");
                        callback.success(online);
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
     * Fails only when both subDomain and physicalDeviceId are empty, so an empty physicalDeviceId
     * with a subDomain still reaches the service. physicalDeviceId always goes into the request.
     */
    @Override
    public void isDeviceBound(String subDomain, String physicalDeviceId, final PayloadCallback<Boolean> callback) {
        if (subDomain.length() <= 0 && physicalDeviceId.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("isDeviceBound");
            req.put("physicalDeviceId", physicalDeviceId);
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        boolean isBound = resp.getBoolean("bound");
                        callback.success(isBound);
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
     * Binds a gateway by physicalDeviceId. Unlike bindDevice, it puts the name into the request
     * without a null check. The reply is handled as in bindDevice, and a returned gateway is
     * queued for a LAN scan.
     */
    @Override
    public void bindGateway(String subDomain, String physicalDeviceId, String name, final PayloadCallback<ACUserDevice> callback) {
        if (physicalDeviceId.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("bindGateway");
            req.put("physicalDeviceId", physicalDeviceId);
            req.put("name", name);
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        ACObject device = resp.get("device");
                        if (null == device) {
                            callback.success(new ACUserDevice());
                        } else {
                            long deviceId = device.getLong("deviceId");
                            long owner = device.getLong("owner");
                            String name = device.getString("name");
                            long subDomainId = device.getLong("subDomainId");
                            String aesKey = device.getString("aesKey");
                            String physicalDeviceId = device.getString("physicalDeviceId");
                            long gatewayDeviceId = device.getLong("gatewayDeviceId");
                            long rootId = device.getLong("rootId");
                            callback.success(new ACUserDevice(deviceId, owner, name, subDomainId, aesKey,
                                    physicalDeviceId, gatewayDeviceId, rootId));
                            queueForLocalScan(physicalDeviceId);
                        }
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
     * Unbinds a gateway, which needs a positive deviceId; success carries no payload.
     */
    @Override
    public void unbindGateway(String subDomain, long deviceId, final VoidCallback callback) {
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("unbindGateway");
            req.put("deviceId", deviceId);
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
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
    }

    /**
     * Adds a sub-device under a gateway, which needs a positive gateway id and a non-empty
     * physicalDeviceId. A returned device is queued for a LAN scan just like a directly bound one.
     */
    @Override
    public void addSubDevice(String subDomain, long gatewayDeviceId, String physicalDeviceId, String name, final PayloadCallback<ACUserDevice> callback) {
        if (physicalDeviceId.length() <= 0 || gatewayDeviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("addSubDevice");
            req.put("gatewayDeviceId", gatewayDeviceId);
            req.put("physicalDeviceId", physicalDeviceId);
            req.put("name", name);
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        ACObject device = resp.get("device");
                        if (null == device) {
                            callback.success(new ACUserDevice());
                        } else {
                            long deviceId = device.getLong("deviceId");
                            long owner = device.getLong("owner");
                            String name = device.getString("name");
                            long subDomainId = device.getLong("subDomainId");
                            String aesKey = device.getString("aesKey");
                            String physicalDeviceId = device.getString("physicalDeviceId");
                            long gatewayDeviceId = device.getLong("gatewayDeviceId");
                            long rootId = device.getLong("rootId");
                            callback.success(new ACUserDevice(deviceId, owner, name, subDomainId,
                                    aesKey, physicalDeviceId, gatewayDeviceId, rootId));
                            queueForLocalScan(physicalDeviceId);
                        }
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
     * Deletes a sub-device by its positive deviceId; success carries no payload.
     */
    @Override
    public void deleteSubDevice(String subDomain, long deviceId, final VoidCallback callback) {
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("deleteSubDevice");
            req.put("deviceId", deviceId);
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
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
    }

    /**
     * Lists gateways for the subDomain, checking only login. Nothing is written to the preference
     * cache, so the local-reachability methods know these devices only if a device list call also
     * returns them.
     */
    @Override
    public void listGateways(String subDomain, final PayloadCallback<List<ACUserDevice>> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("listGateways");
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        List<ACObject> devices = resp.getList("devices");
                        List<ACUserDevice> gatewayDevices = new ArrayList<ACUserDevice>();
                        for (ACObject device : devices) {
                            long deviceId = device.getLong("deviceId");
                            long owner = device.getLong("owner");
                            String name = device.getString("name");
                            long subDomainId = device.getLong("subDomainId");
                            String aesKey = device.getString("aesKey");
                            String physicalDeviceId = device.getString("physicalDeviceId");
                            long gatewayDeviceId = device.getLong("gatewayDeviceId");
                            long rootId = device.getLong("rootId");
                            gatewayDevices.add(new ACUserDevice(deviceId, owner, name,
                                    subDomainId, aesKey, physicalDeviceId, gatewayDeviceId, rootId));
                        }
                        callback.success(gatewayDevices);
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
     * Lists the sub-devices under a gateway, which needs a positive gateway id. Each entry is
     * mapped with the same fields as listGateways, without touching the cache.
     */
    @Override
    public void listSubDevices(String subDomain, long gatewayDeviceId, final PayloadCallback<List<ACUserDevice>> callback) {
        if (gatewayDeviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("listSubDevices");
            req.put("gatewayDeviceId", gatewayDeviceId);
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        List<ACObject> devices = resp.getList("devices");
                        List<ACUserDevice> gatewayDevices = new ArrayList<ACUserDevice>();
                        for (ACObject device : devices) {
                            long deviceId = device.getLong("deviceId");
                            long owner = device.getLong("owner");
                            String name = device.getString("name");
                            long subDomainId = device.getLong("subDomainId");
                            String aesKey = device.getString("aesKey");
                            String physicalDeviceId = device.getString("physicalDeviceId");
                            long gatewayDeviceId = device.getLong("gatewayDeviceId");
                            long rootId = device.getLong("rootId");
                            gatewayDevices.add(new ACUserDevice(deviceId, owner, name,
                                    subDomainId, aesKey, physicalDeviceId, gatewayDeviceId, rootId));
                        }
                        callback.success(gatewayDevices);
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
     * Lists devices waiting under a gateway. Each entry's subDomainId arrives as a string and is
     * parsed to a long for ACDeviceBind.
     */
    @Override
    public void listNewDevices(String subDomain, long gatewayDeviceId, final PayloadCallback<List<ACDeviceBind>> callback) {
        if (gatewayDeviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("listNewDevices");
            req.put("gatewayDeviceId", gatewayDeviceId);
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        List<ACObject> devices = resp.getList("devices");
                        List<ACDeviceBind> deviceBinds = new ArrayList<ACDeviceBind>();
                        for (ACObject device : devices) {
                            String subDomainId = device.getString("subDomainId");
                            String physicalDeviceId = device.getString("physicalDeviceId");
                            // One unparseable subDomainId aborts the whole call with
                            // INTERNAL_ERROR and drops the entries already parsed. Example:
                            // entries 12 then abc give a single error and no list.
                            try {
                                deviceBinds.add(new ACDeviceBind(Long.parseLong(subDomainId), physicalDeviceId));
                            } catch (Exception e) {
                                callback.error(new ACException(ACException.INTERNAL_ERROR, e.getMessage()));
                                return;
                            }
                        }
                        callback.success(deviceBinds);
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
     * Opens the gateway's matching window; time is sent as given, with no range check.
     */
    @Override
    public void openGatewayMatch(String subDomain, long gatewayDeviceId, int time, final VoidCallback callback) {
        if (gatewayDeviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("openGatewayMatch");
            req.put("gatewayDeviceId", gatewayDeviceId);
            req.put("time", time);
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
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
    }

    /**
     * Closes the matching window opened by openGatewayMatch; it needs only a positive gateway id.
     */
    @Override
    public void closeGatewayMatch(String subDomain, long gatewayDeviceId, final VoidCallback callback) {
        if (gatewayDeviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("closeGatewayMatch");
            req.put("gatewayDeviceId", gatewayDeviceId);
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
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
    }

    /**
     * Only the gateway id is checked; physicalDeviceId is sent as given, even when empty.
     */
    @Override
    public void evictSubDevice(String subDomain, long gatewayDeviceId, String physicalDeviceId, final VoidCallback callback) {
        if (gatewayDeviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("evictSubDevice");
            req.put("gatewayDeviceId", gatewayDeviceId);
            req.put("physicalDeviceId", physicalDeviceId);
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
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
    }

    /**
     * Stores an ACObject profile for the device, putting it into the request without a null check;
     * success carries no payload.
     */
    @Override
    public void setDeviceProfile(String subDomain, long deviceId, ACObject deviceProfile, final VoidCallback callback) {
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("setDeviceProfile");
            req.put("deviceId", deviceId);
            req.put("deviceProfile", deviceProfile);
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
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
    }

    /**
     * Fetches the profile stored by setDeviceProfile as an ACObject read from the reply's
     * deviceProfile field.
     */
    @Override
    public void getDeviceProfile(String subDomain, long deviceId, final PayloadCallback<ACObject> callback) {
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("getDeviceProfile");
            req.put("deviceId", deviceId);
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        ACObject deviceProfile = resp.getACObject("deviceProfile");
                        callback.success(deviceProfile);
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
     * Replaces the static marshaller for every instance. A custom-encoded message already in
     * flight is decoded by whichever marshaller is set when its reply arrives.
     */
    @Override
    public void setDeviceMsgMarshaller(ACDeviceMsgMarshaller marshaller) {
        deviceMsgMarshaller = marshaller;
    }

    @Override
    public ACDeviceMsgMarshaller getDeviceMsgMarshaller() {
        return deviceMsgMarshaller;
    }

    /**
     * A null stub is ignored, and a second stub for the same subDomain replaces the first.
     * sendToDevice uses these stubs only in test mode.
     */
    @Override
    public void addDeviceStub(String subDomain, ACDeviceStub stub) {
        if (stub != null) {
            deviceStubs.put(subDomain, stub);
        }
    }

    // option 1: local only, 2: cloud only, 4: cloud with local fallback, otherwise local with cloud fallback
    @Override
    public void sendToDeviceWithOption(final String subDomain, final long deviceId, final ACDeviceMsg msg, int option, final PayloadCallback<ACDeviceMsg> callback) {
        if (option == AC.ONLY_LOCAL) {
            // The wrapper just forwards, so the caller sees the LAN error, such as ENTRY_EMPTY
            // when the device is not cached as LOCAL_ONLINE or NO_WIFI_CONNECTED without Wi-Fi.
            sendToLocalDevice(deviceId, msg, AC.SEND_TO_LOCAL_DEVICE_DEFAULT_TIMEOUT, new PayloadCallback<ACDeviceMsg>() {
                @Override
                public void success(ACDeviceMsg deviceMsg) {
                    callback.success(deviceMsg);
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            });
        } else if (option == AC.ONLY_CLOUD) {
            sendToDevice(subDomain, deviceId, msg, new PayloadCallback<ACDeviceMsg>() {
                @Override
                public void success(ACDeviceMsg deviceMsg) {
                    callback.success(deviceMsg);
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            });
        } else if (option == AC.CLOUD_FIRST) {
            // On a cloud failure the local retry uses a timeout of 1000 instead of the default,
            // and if it also fails the caller gets the cloud error ex, not the local one.
            sendToDevice(subDomain, deviceId, msg, new PayloadCallback<ACDeviceMsg>() {
                @Override
                public void success(ACDeviceMsg deviceMsg) {
                    callback.success(deviceMsg);
                }

                @Override
                public void error(final ACException ex) {
                    sendToLocalDevice(deviceId, msg, 1000, new PayloadCallback<ACDeviceMsg>() {
                        @Override
                        public void success(ACDeviceMsg deviceMsg) {
                            callback.success(deviceMsg);
                        }

                        @Override
                        public void error(ACException e) {
                            callback.error(ex);
                        }
                    });
                }
            });
        } else {
            // Default path: local first with the default timeout. The cloud is tried only when
            // ACUtils reports a network connection, and its own result then goes straight to the
            // caller.
            sendToLocalDevice(deviceId, msg, AC.SEND_TO_LOCAL_DEVICE_DEFAULT_TIMEOUT, new PayloadCallback<ACDeviceMsg>() {
                @Override
                public void success(ACDeviceMsg deviceMsg) {
                    callback.success(deviceMsg);
                }

                @Override
                public void error(ACException e) {
                    if (ACUtils.isNetworkConnected()) {
                        sendToDevice(subDomain, deviceId, msg, callback);
                    } else {
                        // With no network connection, the local error is passed on and no cloud
                        // request is made.
                        callback.error(e);
                    }
                }
            });
        }
    }

    /**
     * Sends a device message through the bind service and decodes the reply with the same kind of
     * marshaller that encoded the request. Argument checks return at once, and login is checked
     * next. In test mode a stub registered for the subDomain answers locally, with no request
     * sent.
     */
    public void sendToDevice(final String subDomain, long deviceId, final ACDeviceMsg msg, final PayloadCallback<ACDeviceMsg> callback) {
        if (subDomain.length() <= 0 || deviceId <= 0 || msg == null) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            // The stub fills an empty ACDeviceMsg and success is reported at once. Without a stub
            // for this subDomain, test mode still sends the request to the cloud.
            if (ACConfiguration.getMode() == AC.TEST_MODE && deviceStubs != null) {
                ACDeviceStub stub = deviceStubs.get(subDomain);
                if (stub != null) {
                    ACDeviceMsg resp = new ACDeviceMsg();
                    stub.handleControlMsg(subDomain, msg, resp);
                    callback.success(resp);
                    return;
                }
            }
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("sendToDevice");
            req.put("subDomain", subDomain);
            req.put("deviceId", deviceId);
            req.put("messageCode", msg.getCode());
            byte[] payload;
            // 0: KLV payload, 1: payload of the custom marshaller
            final int type;
            // type is final and assigned in each branch that goes on to send, so the reply
            // listener can capture it. The branches that return leave it unassigned, which Java
            // allows because they never reach the listener.
            try {
                // KLV content takes precedence; the custom marshaller is used, and required, only
                // for other content.
                if (msg.getContent() instanceof ACKLVObject) {
                    type = 0;
                    payload = ACKLVDeviceMsgMarshaller.marshal((ACKLVObject) msg.getContent());
                } else if (deviceMsgMarshaller == null) {
                    callback.error(new ACException(ACException.MARSHALLER_EMPTY, "marshaller should not be null when use binary or json."));
                    return;
                } else {
                    type = 1;
                    payload = deviceMsgMarshaller.marshal(msg);
                }
            } catch (Exception e) {
                callback.error(new ACException(ACException.MARSHAL_ERROR, e.getMessage()));
                return;
            }
            // A null payload is sent as an empty stream of length 0 rather than failing.
            if (payload != null) {
                req.setStreamPayload(new ByteArrayInputStream(payload), payload.length);
            } else {
                req.setStreamPayload(null, 0);
            }
            new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        ACDeviceMsg deviceMsg = null;
                        try {
                            // The reply's code arrives as a string and is parsed before decoding;
                            // a non-numeric code is reported as INTERNAL_ERROR.
                            int msgCode = Integer.parseInt(resp.getString("code"));
                            if (type == 0) {
                                deviceMsg = ACKLVDeviceMsgMarshaller.unmarshal(msgCode, resp.getPayload());
                            } else {
                                deviceMsg = deviceMsgMarshaller.unmarshal(msgCode, resp.getPayload());
                            }
                        } catch (NumberFormatException e) {
                            callback.error(new ACException(ACException.INTERNAL_ERROR, e.toString()));
                            return;
                        } catch (Exception e) {
                            callback.error(new ACException(ACException.UNMARSHAL_ERROR, e));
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

    /**
     * Sends over the LAN with the key and ip cached in the preference slots, and needs Wi-Fi. The
     * device must sit in a slot whose deviceId matches and whose status is LOCAL_ONLINE; the first
     * such slot supplies both values and ends the search. ACDeviceNoNetManager.controlDevice
     * carries out the exchange with the given timeout and reports to the callback.
     */
    public void sendToLocalDevice(final long deviceId, ACDeviceMsg deviceMsg, int timeout, final PayloadCallback<ACDeviceMsg> callback) {
        // Only Wi-Fi counts here; another network connection still yields NO_WIFI_CONNECTED.
        if (ACUtils.isWifiConnected()) {
            String aesKey = null;
            String ip = null;
            for (int i = 0; i < PreferencesUtils.getInt(AC.context, "ablecloud_privatedevices_num"); i++) {
                if (deviceId == PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice"
                        + i + "_deviceId") && PreferencesUtils.getInt(AC.context,
                        "ablecloud_privatedevice" + i + "_status", 0)
                        == ACUserDevice.LOCAL_ONLINE) {
                    aesKey = PreferencesUtils.getString(AC.context,
                            "ablecloud_privatedevice" + i + "_aesKey");
                    ip = PreferencesUtils.getString(AC.context,
                            "ablecloud_privatedevice" + i + "_ip");
                    break;
                }
            }
            // Both stay null when no slot matched, and that case is reported as ENTRY_EMPTY
            // without any network attempt.
            if (null == aesKey || null == ip) {
                callback.error(new ACException(ACException.ENTRY_EMPTY, "local device empty"));
            } else {
                ACDeviceNoNetManager.controlDevice(aesKey, ip, deviceMsg, timeout, callback);
            }
        } else {
            callback.error(new ACException(ACException.NO_WIFI_CONNECTED, "no wifi connected"));
        }
    }
}
