/*
 * Group-scoped management of groups, their members and their devices. Every call except
 * setDeviceMsgMarshaller and addDeviceStub reports through a callback. Groups, members and devices
 * are addressed by long ids, and device calls also take a subDomain.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

import java.util.List;

/**
 * The calls of ACDeviceManager, as the SDK implements them.
 */
public interface ACDeviceMgr {
    /**
     * The new group's id comes back as a Long payload.
     */
    void createGroup(String name, PayloadCallback<Long> callback);

    void modifyGroup(long groupId, String name, VoidCallback callback);

    void disableGroup(long groupId, VoidCallback callback);

    void enableGroup(long groupId, VoidCallback callback);

    void deleteGroup(long groupId, VoidCallback callback);

    void listGroups(PayloadCallback<List<ACGroup>> callback);

    void listMembers(long groupId, PayloadCallback<List<ACMember>> callback);

    void addMember(long groupId, String account, String userName, VoidCallback callback);

    void deleteMember(long groupId, long userId, VoidCallback callback);

    void disableMember(long groupId, long userId, VoidCallback callback);

    void enableMember(long groupId, long userId, VoidCallback callback);

    void modifyMember(long groupId, long userId, String name, VoidCallback callback);

    void listDevices(long groupId, PayloadCallback<List<ACDevice>> callback);

    /**
     * Takes both a physical id and a masterDeviceId; the bound device comes back as an ACDevice
     * carrying both.
     */
    void bindDevice(String subDomain, long groupId, String physicalDeviceId, long masterDeviceId, String name, String bindCode, PayloadCallback<ACDevice> callback);

    /**
     * Swaps the physical id behind an existing deviceId; randMsg is passed as given.
     */
    void changeDevice(String subDomain, long groupId, long deviceId, String physicalDeviceId, String randMsg, VoidCallback callback);

    void modifyDevice(String subDomain, long groupId, long deviceId, String name, VoidCallback callback);

    void deleteDevice(String subDomain, long groupId, long deviceId, VoidCallback callback);

    void disableDevice(String subDomain, long groupId, long deviceId, VoidCallback callback);

    void enableDevice(String subDomain, long groupId, long deviceId, VoidCallback callback);

    void isDeviceOnline(String subDomain, long groupId, long deviceId, PayloadCallback<Boolean> callback);

    /**
     * Unlike ACBindMgr, this interface has no matching getter.
     */
    void setDeviceMsgMarshaller(ACDeviceMsgMarshaller marshaller);

    void addDeviceStub(String subDomain, ACDeviceStub stub);

    /**
     * Unlike ACBindMgr's sendToDeviceWithOption, this takes no option argument.
     */
    void sendToDevice(String subDomain, long deviceId, ACDeviceMsg msg, PayloadCallback<ACDeviceMsg> callback);
}
