package com.bradalin.service;

/**
 * A local stand-in for a device, answering control messages in TEST_MODE.
 */
public abstract class ACDeviceStub {
    public abstract void handleControlMsg(String subDomain, ACDeviceMsg req, ACDeviceMsg resp);
}
