package com.bradalin.service;

/**
 * Manager type returned by AC; the SDK calls none of its members.
 */
public interface ACPushMgr {
}
