/*
 * Inherits everything from ACDeviceManager and adds only the ACGroupMgr type.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACGroupMgr;

public class ACGroupManager extends ACDeviceManager implements ACGroupMgr {
    public ACGroupManager() {
    }
}
