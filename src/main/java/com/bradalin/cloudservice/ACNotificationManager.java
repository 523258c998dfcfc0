/*
 * Implements ACNotificationMgr with no fields or methods beyond a no-argument constructor.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACNotificationMgr;

public class ACNotificationManager implements ACNotificationMgr {
    public ACNotificationManager() {
    }
}
