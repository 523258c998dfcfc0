/*
 * Implements ACPushMgr with no fields or methods beyond a no-argument constructor.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACPushMgr;

public class ACPushManager implements ACPushMgr {
    public ACPushManager() {
    }
}
