/*
 * Operations on the current user's bound devices, gateways and their sub-devices. All but four
 * members report through a callback. isDeviceLocalOnline answers directly. The two marshaller
 * accessors and addDeviceStub only configure. The marshaller set here is the one
 * ACDeviceNoNetManager reads, through AC.bindMgr(), for any message whose content is not an
 * ACKLVObject.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

import java.util.List;

/**
 * The calls of ACBindManager, as the SDK implements them.
 */
public interface ACBindMgr {
    void listDevices(PayloadCallback<List<ACUserDevice>> callback);

    void listDevicesWithStatus(PayloadCallback<List<ACUserDevice>> callback);

    /**
     * Answered synchronously, without a callback, from a device id and a physical id together.
     */
    boolean isDeviceLocalOnline(long deviceId, String physicalDeviceId);

    void listUsers(String subDomain, long deviceId, PayloadCallback<List<ACDeviceUser>> callback);

    void bindDevice(String subDomain, String physicalDeviceId, String name, PayloadCallback<ACUserDevice> callback);

    void bindDeviceWithShareCode(String shareCode, PayloadCallback<ACUserDevice> callback);

    void bindDeviceWithUser(String subDomain, long deviceId, String account, VoidCallback callback);

    void unbindDevice(String subDomain, long deviceId, VoidCallback callback);

    void unbindDeviceWithUser(String subDomain, long userId, long deviceId, VoidCallback callback);

    /**
     * Same as the overload below, but without a timeout argument.
     */
    void getShareCode(String subDomain, long deviceId, PayloadCallback<String> callback);

    void getShareCode(String subDomain, long deviceId, int timeout, PayloadCallback<String> callback);

    void changeOwner(String subDomain, long deviceId, long userId, VoidCallback callback);

    void changeDevice(String subDomain, String physicalDeviceId, long deviceId, VoidCallback callback);

    void changeName(String subDomain, long deviceId, String name, VoidCallback callback);

    void isDeviceOnline(String subDomain, long deviceId, String physicalDeviceId, PayloadCallback<Boolean> callback);

    void isDeviceBound(String subDomain, String physicalDeviceId, PayloadCallback<Boolean> callback);

    /**
     * The gateway calls from here to evictSubDevice take a subDomain and, where a gateway is
     * involved, its deviceId as gatewayDeviceId.
     */
    void bindGateway(String subDomain, String physicalDeviceId, String name, PayloadCallback<ACUserDevice> callback);

    void unbindGateway(String subDomain, long deviceId, VoidCallback callback);

    void addSubDevice(String subDomain, long gatewayDeviceId, String physicalDeviceId, String name, PayloadCallback<ACUserDevice> callback);

    void deleteSubDevice(String subDomain, long deviceId, VoidCallback callback);

    void listGateways(String subDomain, PayloadCallback<List<ACUserDevice>> callback);

    void listSubDevices(String subDomain, long gatewayDeviceId, PayloadCallback<List<ACUserDevice>> callback);

    /**
     * Devices that announced themselves appear as ACDeviceBind, holding only a sub-domain id and a
     * physical id.
     */
    void listNewDevices(String subDomain, long gatewayDeviceId, PayloadCallback<List<ACDeviceBind>> callback);

    void openGatewayMatch(String subDomain, long gatewayDeviceId, int time, VoidCallback callback);

    void closeGatewayMatch(String subDomain, long gatewayDeviceId, VoidCallback callback);

    void evictSubDevice(String subDomain, long gatewayDeviceId, String physicalDeviceId, VoidCallback callback);

    void setDeviceProfile(String subDomain, long deviceId, ACObject deviceProfile, VoidCallback callback);

    void getDeviceProfile(String subDomain, long deviceId, PayloadCallback<ACObject> callback);

    /**
     * Needed before local control of any content other than ACKLVObject. Without it,
     * ACDeviceNoNetManager.controlDevice fails with MARSHALLER_EMPTY.
     */
    void setDeviceMsgMarshaller(ACDeviceMsgMarshaller marshaller);

    /**
     * Read twice per non-KLV local control call, once to encode the request and once to decode the
     * reply.
     */
    ACDeviceMsgMarshaller getDeviceMsgMarshaller();

    void addDeviceStub(String subDomain, ACDeviceStub stub);

    /**
     * Like sendToDevice in ACDeviceMgr, plus an int option passed as given.
     */
    void sendToDeviceWithOption(String subDomain, long deviceId, ACDeviceMsg msg, int option, PayloadCallback<ACDeviceMsg> callback);
}
