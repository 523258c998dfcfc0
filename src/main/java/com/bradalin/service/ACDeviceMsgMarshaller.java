/*
 * Converts device messages to payload bytes and back; unmarshal receives the reply's message code.
 */
package com.bradalin.service;

public interface ACDeviceMsgMarshaller {
    byte[] marshal(ACDeviceMsg msg) throws Exception;

    ACDeviceMsg unmarshal(int msgCode, byte[] payload) throws Exception;
}
