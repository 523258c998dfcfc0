/*
 * Polls the server once a minute for the latest published app version, on a thread started in
 * onCreate and interrupted in onDestroy. When the reported version string differs from the
 * installed version name, the static updateInfo is filled with that version, its download URL and
 * its description.
 */
package com.teltetec.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.teltetec.aswear.AVP;
import com.teltetec.utils.Util;

public class UpgradeService extends Service {


    /**
     * Stays null until a differing version is reported, and is then replaced on each poll that
     * reports one. Other code can read it through the class without binding.
     */
    public static UpdateInfo updateInfo;
    public static final String TAG = "UpgradeService";
    public UpgradeService() {}

    static public class UpdateInfo {
        public String version = "";
        public String apk = "";
        public String description = "";
    }

    private Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                while (!thread.isInterrupted()) {
                    ACMsg req = new ACMsg();
                    req.setName("VersionGet");
                    req.put("Company", "AVP");
                    req.put("Product", "ASWear");
                    req.put("System", "android");
                    req.put("Type", "app");

                    AVP.sendACMsg(AVP.commonService, req, new AVP.CloudCallback() {
                        @Override
                        public void success(ACMsg msg) {
                            String version = msg.getString("Version");
                            // Any difference counts, not only a newer version, because the two
                            // version strings are compared with equals.
                            if (!version.equals(Util.getVersionName(UpgradeService.this))) {
                                updateInfo = new UpdateInfo();
                                updateInfo.version = msg.getString("Version");
                                updateInfo.apk = msg.getString("Url");
                                updateInfo.description = msg.getString("Descript");
                            }
                        }

                        @Override
                        public void error(ACException e) {

                        }
                    });

                    Thread.sleep(60 * 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();

        thread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }
    @Override
    public void onDestroy() {
        // The interrupt ends the sleep, and the exception it raises is caught by the outer
        // handler, which exits the polling loop.
        thread.interrupt();
        super.onDestroy();
    }
}
