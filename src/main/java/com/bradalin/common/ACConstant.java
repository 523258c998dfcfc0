package com.bradalin.common;

import com.bradalin.service.ACDeviceFind;

import java.util.List;

/**
 * Shared SDK state: the devices the last local discovery found (null until one has run).
 */
public class ACConstant {
    public static List<ACDeviceFind> deviceFinds;
}
