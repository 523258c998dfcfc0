package com.bradalin.service;

/**
 * Manager type returned by AC.groupMgr(): ACDeviceMgr's calls under the group name.
 */
public interface ACGroupMgr extends ACDeviceMgr {
}
