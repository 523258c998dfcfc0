package com.bradalin.service;

/**
 * A local stand-in for an app service, run by AC.sendToService in TEST_MODE.
 */
public abstract class ACService {
    public abstract void handleMsg(ACMsg req, ACMsg resp);
}
