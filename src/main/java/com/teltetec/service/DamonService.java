/*
 * A started service that shows or cancels one ongoing notification, and publishes its live
 * instance in a static field so other code can call showNotify and hideNotify on it. Creating it
 * registers a low-importance channel where the platform needs one. The notification always uses
 * NOTIFY_ID, so repeated shows replace each other, and both hideNotify and onDestroy remove it. A
 * tap on it opens MainActivity through a pending intent.
 */
package com.teltetec.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.teltetec.activity.MainActivity;
import com.teltetec.aswear.R;

/**
 * Keeps the app's notification while the app is in the background: MainActivity calls showNotify
 * when it stops out of the foreground and hideNotify when it resumes. A tap on the notification
 * brings the main screen back.
 */
public class DamonService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy, so it is null before the service is first created
     * and after it is destroyed; callers must check for null before use.
     */
    public static DamonService damonService = null;
    public static final int NOTIFY_ID = 1;
    private static final String CHANNEL_ID = "damon";

    private NotificationManager notificationManager;

    public DamonService() {}

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8 (API 26); showNotify picks the channel-id builder on
        // the same condition, so the channel is always there when it is named.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.damon_channel), NotificationManager.IMPORTANCE_LOW));
        }
        damonService = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service if it is killed, so the static
        // reference can come back without a new start call.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        hideNotify();
        // Clears the reference only while it still points here, so a destroyed older instance
        // cannot wipe out a newer one.
        if (damonService == this) {
            damonService = null;
        }
        super.onDestroy();
    }

    /** 应用转入后台：显示通知 */
    public void showNotify() {
        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent that each call
        // refreshes; FLAG_IMMUTABLE is required for pending intents from Android 12.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.damon_notify))
                .setContentIntent(pi)
                .setOngoing(true);
        notificationManager.notify(NOTIFY_ID, builder.build());
    }

    /** 应用回到前台：取消通知 */
    public void hideNotify() {
        notificationManager.cancel(NOTIFY_ID);
    }
}
