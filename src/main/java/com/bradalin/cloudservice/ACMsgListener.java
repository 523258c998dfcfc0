package com.bradalin.cloudservice;

import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;

/**
 * Outcome of one ACServiceClient request: the parsed reply (which may be an error reply), or a
 * failure of the request itself.
 */
public interface ACMsgListener {
    void finish(ACMsg resp);

    void error(ACException e);
}
