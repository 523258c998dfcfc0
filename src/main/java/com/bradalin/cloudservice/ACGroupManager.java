package com.bradalin.cloudservice;

import com.bradalin.service.ACGroupMgr;

public class ACGroupManager implements ACGroupMgr {
    public ACGroupManager() {
    }
}
