/*
 * Typed async outcome; ACDeviceNoNetManager calls exactly one of success or error, on the main
 * thread.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACException;

public abstract class PayloadCallback<T> {
    public abstract void success(T result);

    public abstract void error(ACException e);
}
