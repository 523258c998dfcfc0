/*
 * Scans a local RAW folder for recorded ".data" files and uploads them to cloud file storage, but
 * only while Wi-Fi is connected. A network receiver turns a shared volatile flag on and off, and a
 * background thread checks that flag every 30 seconds before starting a scan pass. For each file,
 * a FileUpload object queries the server, uploads the file, then saves a metadata record, moving
 * forward through asynchronous callbacks. The shared deque of in-flight uploads stops a new pass
 * until the current one drains, and it lets a Wi-Fi loss cancel every pending transfer. Files that
 * finish are renamed so later scans skip them.
 */
package com.teltetec.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.ProgressCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACACL;
import com.bradalin.service.ACException;
import com.bradalin.service.ACFileInfo;
import com.bradalin.service.ACFileMgr;
import com.bradalin.service.ACMsg;
import com.teltetec.aswear.AVP;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.json.JSONObject;

public class FileSyncService extends Service {

    private final String TAG = "FileSyncService";

    /**
     * Private access list (no public read or write) that tryUpload attaches to every uploaded
     * file.
     */
    private ACACL acacl = null;
    private ACFileMgr fileMgr = null;
    private Thread threadSync = null;

    /**
     * Holds each FileUpload from the moment its query is sent until it is recorded, fails or is
     * cancelled. The sync thread, the receiver and the cloud callbacks all reach it, hence the
     * concurrent deque.
     */
    private ConcurrentLinkedDeque<FileUpload> uploadingFiles = new ConcurrentLinkedDeque<>();
    /**
     * Written by the receiver and read by the sync thread. It starts false, so nothing uploads
     * until a connected-Wi-Fi broadcast arrives.
     */
    private volatile boolean bEnable = false;
    public FileSyncService() {}

    @Override
    public void onCreate() {
        super.onCreate();
        fileMgr = AC.fileMgr();
        acacl = new ACACL();
        acacl.setPublicReadAccess(false);
        acacl.setPublicWriteAccess(false);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(networkConnectChangedReceiver, filter);

        threadSync = new Thread(syncRunnable);
        threadSync.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // If the system kills the service, it recreates it, which runs onCreate again and restarts
        // the receiver and the sync thread.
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
        super.onDestroy();
        unregisterReceiver(networkConnectChangedReceiver);

        // Cancelling clears the deque, so any query callback that arrives later fails its contains
        // check and does not start an upload.
        cancelUpload();

        threadSync.interrupt();
    }

    private BroadcastReceiver networkConnectChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                Parcelable parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    boolean isConnected = state == NetworkInfo.State.CONNECTED;

                    // Only a connected Wi-Fi network enables syncing. Any other reported state
                    // disables it and aborts the transfers already running.
                    if (isConnected && networkInfo.getType()== ConnectivityManager.TYPE_WIFI) {
                        Log.e(TAG, "wifi connected");
                        bEnable = true;
                    } else {
                        Log.e(TAG, "wifi disconnect");
                        bEnable = false;
                        cancelUpload();
                    }
                }
            }
        }
    };

    private void uploadRawFiles(){
        try {
            // A new pass starts only after every upload from the previous pass has finished,
            // failed or been cancelled.
            if(uploadingFiles.isEmpty()) {
                File dir = new File(AVP.AppSoreDir + "/RAW");
                if (dir.exists()) {
                    File[] files = dir.listFiles();
                    for (File f : files) {
                        // Finished files are renamed to ".sync" or ".E<code>", so only files still
                        // pending match here.
                        if (f.isFile() && f.getName().endsWith(".data")) {
                            FileUpload upload = new FileUpload();
                            // Returns once the query is sent. The rest of the work for this file
                            // happens in callbacks.
                            upload.tryUpload(f);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelUpload(){
        for(FileUpload info : uploadingFiles){
            info.cancelUpload();
        }
        uploadingFiles.clear();
    }
    private class FileUpload {
        private ACFileInfo fileInfo;
        private JSONObject header;
        private String fileName;
        private File file;

        public void cancelUpload(){
            fileMgr.cancelUpload(fileInfo);
        }

        public void tryUpload(File f){
            file = f;
            header = AVP.RawFile.readHeader(file);
            // The header must parse and the file must exceed 5120 bytes. Otherwise the file is
            // skipped without being queued and is looked at again on the next pass.
            if(header != null && f.length() > 1024*5) {
                try {
                    final String deviceID = header.getString("DeviceID");
                    if (AVP.isValideDeviceID(deviceID)) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        final Date StartTime = sdf.parse(header.getString("StartTime"));

                        fileName = file.getName();
                        // Strips the extension, so "abc.data" becomes "abc" and is stored in
                        // bucket "RAW" as "<UserID>_abc".
                        fileName = fileName.substring(0, fileName.lastIndexOf("."));

                        fileInfo = new ACFileInfo("RAW", header.get("UserID") + "_" + fileName);
                        fileInfo.setACL(acacl);
                        fileInfo.setFile(file);

                        // The file is queued before the query is sent, so the pass counts as busy
                        // and cancelUpload can reach this upload.
                        uploadingFiles.addLast(this);
                        final ACMsg req = new ACMsg();
                        req.setName("QuerySourceDataFile");
                        req.put("UserID", header.getString("UserID"));
                        req.put("DeviceID", deviceID);
                        req.put("StartTime", StartTime.getTime());

                        AVP.sendMsg(AVP.commonService, req, new AVP.CloudCallback() {
                            @Override
                            public void success(ACMsg msg) {
                                // A successful query drops the file without renaming it. It keeps
                                // its ".data" name and is queried again on a later pass.
                                uploadError();
                            }

                            @Override
                            public void error(ACException e) {
                                // Only this error code leads to an upload, and only while the pass
                                // was not cancelled. Any other error drops the file for this pass.
                                if (e.getErrorCode() == 2009 && uploadingFiles.contains(FileUpload.this)) {
                                    //未找到同名记录
                                    uploadRawFile();
                                } else {
                                    uploadError();
                                }
                            }
                        });
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    uploadError();
                }
            }
        }

        private void uploadRawFile(){
            // Progress is only logged. Success moves on to the metadata record, and failure drops
            // the file for this pass.
            fileMgr.uploadFile(fileInfo, new ProgressCallback() {
                @Override
                public void progress(double v) {
                    Log.i(TAG, String.valueOf(v));
                }
            }, new VoidCallback() {
                @Override
                public void success() {
                    recordRawFile();
                }

                @Override
                public void error(ACException e) {
                    uploadError();
                }
            });
        }

        /**
         * Saves the upload's metadata on the server. The start and end times are converted from
         * the header's date strings to epoch milliseconds.
         */
        private void recordRawFile(){
            try {
                ACMsg req = new ACMsg();
                req.setName("SaveSourceDataFile");
                req.put("UserID", header.getString("UserID"));
                req.put("DeviceID", header.getString("DeviceID"));
                req.put("VV", header.getString("VV"));

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                req.put("StartTime", sdf.parse(header.getString("StartTime")).getTime());
                req.put("EndTime", sdf.parse(header.getString("EndTime")).getTime());

                req.put("Bucket", fileInfo.getBucket());
                req.put("FileName", fileInfo.getFilename());
                req.put("FileSize", file.length());
                req.put("FileType", "data");
                req.put("FileUrl", "");

                AVP.sendMsg(AVP.commonService, req, new AVP.CloudCallback() {
                    @Override
                    public void success(ACMsg msg) {
                        uploadOK(0);
                    }

                    @Override
                    public void error(ACException e) {
                        if(e.getErrorCode() == 2005){
                            //已经记录
                            uploadOK(e.getErrorCode());
                        }else {
                            uploadError();
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                uploadError();
            }
        }
        /**
         * A cause of 0 renames "abc.data" to "abc.sync", and cause 2005 renames it to "abc.E2005",
         * in the same directory.
         */
        private void uploadOK(int cause){
            String name = fileName;
            if(cause == 0){
                name += ".sync";
            }else{
                name += ".E" + String.valueOf(cause);
            }
            file.renameTo(new File(file.getParent(), name));

            uploadingFiles.remove(this);
        }
        /**
         * Removes the file from the queue only. The file keeps its ".data" name, so it is retried
         * on the next pass.
         */
        private void uploadError(){
            uploadingFiles.remove(this);
        }
    }

    private Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Interrupting the thread during sleep throws InterruptedException, which ends the
                // loop and the thread.
                while (!threadSync.isInterrupted()) {
                    if(bEnable){
                        uploadRawFiles();
                    }

                    // Thirty seconds between checks. The flag is polled, so a Wi-Fi connection
                    // waits up to one interval before a scan starts.
                    Thread.sleep(30*1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

}
