/*
 * Checks that the daemon service posts a notification once the app goes to the background and
 * removes it when the app comes back. The service and the main activity run side by side. The
 * shadow activity manager is given a process list whose importance decides foreground or
 * background, and the activity's lifecycle is driven through stop and resume.
 */
package com.teltetec.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;

import com.teltetec.activity.MainActivity;
import com.teltetec.activity.ShellTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DamonServiceTest extends ShellTestBase {

    @Test
    public void notificationIsShownWhileTheAppIsInTheBackground() throws Exception {
        signedIn();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ServiceController<DamonService> damon = Robolectric.buildService(DamonService.class).create();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, shadowOf(nm).size());

        // The process entry is matched by package name and this process's pid. With cached
        // importance, the app no longer counts as foreground when the activity stops.
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        proc.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(proc));
        main.pause().stop();
        assertEquals(1, shadowOf(nm).size());
        assertEquals("正在后台运行，点击返回", shadowOf(shadowOf(nm).getNotification(DamonService.NOTIFY_ID)).getContentText());

        // Resuming brings the app to the front again, so the service must cancel its notification.
        main.restart().start().resume();
        assertEquals(0, shadowOf(nm).size());
        damon.destroy();
    }
}
