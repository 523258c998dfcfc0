/*
 * A single hook, onNetChange, that takes no arguments and returns nothing.
 */
package com.bradalin.cloudservice;

public interface NetEventHandler {
    void onNetChange();
}
