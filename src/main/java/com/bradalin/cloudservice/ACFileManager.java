/*
 * Moves files between the app and the blob storage service. Download URLs and upload tokens both
 * come from a "zc-blobstore" request run on the AsyncTask thread pool. Downloads then go through a
 * lazily built AsyncHttpClient, whose request handles are kept per URL so cancelDownload can stop
 * them. Uploads go through a lazily built Qiniu UploadManager and are keyed by "bucket/filename";
 * cancelUpload only flips a flag under that key, which the upload's cancellation signal polls.
 * Upload progress and completion are posted through the Handler created with the manager, so they
 * run on the thread whose Looper it bound to.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;
import android.os.Handler;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACException;
import com.bradalin.service.ACFileInfo;
import com.bradalin.service.ACFileMgr;
import com.bradalin.service.ACMsg;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class ACFileManager implements ACFileMgr {
    /**
     * Created on the first successful token reply and reused for every later upload.
     */
    UploadManager uploadManager;

    /**
     * Created by whichever downloadFile call comes first and shared by both overloads.
     */
    AsyncHttpClient client;

    /**
     * Keyed by URL, so a second download of the same URL replaces the stored handle and
     * cancelDownload then reaches only the newer request.
     */
    Map<String, RequestHandle> downloadCancelMap = new HashMap<String, RequestHandle>();
    /**
     * Maps "bucket/filename" to a cancel flag; concurrent because isCancelled may run on the
     * uploader's threads while cancelUpload writes from the caller.
     */
    Map<String, Boolean> uploadCancelledMap = new ConcurrentHashMap<String, Boolean>();

    /**
     * Built with no Looper argument, so it binds to the thread that constructs this manager; that
     * thread needs a Looper and receives every upload progress and result callback.
     */
    Handler handler = new Handler();

    @Override
    public void getDownloadUrl(ACFileInfo file, long expireTime, final PayloadCallback<String> callback) {
        // The blobstore request uses an empty subdomain; the reply's "downloadUrl" goes to the
        // callback, and a reply error code becomes an ACException carrying the reply's "error"
        // text.
        ACMsg req = ACMsg.getACMsg("");
        req.setName("getDownloadUrl");
        req.put("bucket", file.getBucket());
        req.put("name", file.getFilename());
        // Passed through unchanged; its unit is whatever the blobstore service expects.
        req.put("expireTime", expireTime);
        new ACServiceClient("zc-blobstore", 1, ACConfiguration.getRouterAddr(),
                req, new ACMsgListener() {

            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                } else {
                    String url = resp.getString("downloadUrl");
                    callback.success(url);
                }

            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void downloadFile(String url, final ProgressCallback progressCallback, final PayloadCallback<byte[]> callback) {

        if (client == null) {
            client = new AsyncHttpClient();
        }
        RequestHandle rh = client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                callback.success(responseBody);

            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (progressCallback != null) {
                    // Locale.US forces "." as the separator so the formatted text parses back into
                    // a Double in any device locale; e.g. 512 of 2048 bytes gives 25.0, formatted
                    // "25.00".
                    DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                    progressCallback.progress(new Double(df.format(bytesWritten * 100f / totalSize)));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                callback.error(new ACException(statusCode, error));
            }
        });
        // Stored only after the request is started, so cancelDownload can reach this request only
        // once this call has returned.
        downloadCancelMap.put(url, rh);

    }

    @Override
    public void downloadFile(File file, String url, final ProgressCallback progressCallback, final VoidCallback callback) {
        if (client == null) {
            client = new AsyncHttpClient();
        }
        // The range handler writes the body into the given file instead of memory, so on success
        // the callback gets no data, only completion.
        RequestHandle rh = client.get(url, new RangeFileAsyncHttpResponseHandler(file) {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File errorResponse) {
                callback.error(new ACException(statusCode, throwable));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                callback.success();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (progressCallback != null) {
                    DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                    progressCallback.progress(new Double(df.format(bytesWritten * 100f / totalSize)));
                }
            }
        });
        // Shares the URL-keyed map with the in-memory download, so the two overloads on one URL
        // overwrite each other's handle.
        downloadCancelMap.put(url, rh);

    }

    @Override
    public void cancelDownload(String url) {
        // Unknown URLs are ignored, and a cancelled entry stays in the map.
        if (downloadCancelMap.containsKey(url)) {
            downloadCancelMap.get(url).cancel(true);
        }

    }

    @Override
    public void uploadFile(final ACFileInfo file, final ProgressCallback progressCallback, final VoidCallback callback) {
        // Either bytes or a file must be set; with neither, the error is reported at once and no
        // request is sent.
        if (file.getData() == null && file.getFile() == null) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "no input data"));
            return;
        }
        String key = getUploadKey(file);
        // A leftover true flag from an earlier cancel of the same key is reset, so the new upload
        // does not start out cancelled; a key never cancelled stays absent, which isCancelled
        // treats as false.
        if (uploadCancelledMap.containsKey(key)) {
            uploadCancelledMap.put(key, false);
        }

        // Step one asks the blobstore for an upload token, sending the file's ACL; only a
        // successful reply starts the actual transfer.
        ACMsg req = ACMsg.getACMsg("");
        req.setName("uploadFileInfo");
        req.put("bucket", file.getBucket());
        req.put("name", file.getFilename());
        req.put("acl", file.getACL().toObject());
        new ACServiceClient("zc-blobstore", 1, ACConfiguration.getRouterAddr(),
                req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                } else {
                    String token = resp.getString("uptoken");
                    uploadManager = uploadManager == null ? new UploadManager(ACConfiguration.getUploadConfiguration()) : uploadManager;
                    // Percent arrives as a fraction and is scaled by 100 and rounded to two
                    // places, e.g. 0.4567 becomes 45.67.
                    UploadOptions options = new UploadOptions(null, null, true, new UpProgressHandler() {
                        @Override
                        public void progress(String key, final double percent) {
                            if (progressCallback != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                                        progressCallback.progress(new Double(df.format(percent * 100)));
                                    }
                                });
                            }
                        }
                    }, new UpCancellationSignal() {
                        @Override
                        public boolean isCancelled() {
                            // Looks the flag up again on every poll, so it sees a cancelUpload
                            // made at any point during the transfer.
                            String key = getUploadKey(file);
                            return uploadCancelledMap.containsKey(key) && uploadCancelledMap.get(key);
                        }
                    });

                    UpCompletionHandler upCompletionHandler = new UpCompletionHandler() {
                        @Override
                        public void complete(String key, final ResponseInfo info, JSONObject response) {
                            // A failure is reported as INTERNAL_ERROR with the ResponseInfo error
                            // text, not with an HTTP status code.
                            if (info.isOK()) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.success();
                                    }
                                });
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.error(new ACException(ACException.INTERNAL_ERROR, info.error));
                                    }
                                });
                            }
                        }
                    };
                    // In-memory data wins when both bytes and a file are set; the object key in
                    // storage is the same "bucket/filename" used for cancelling.
                    if (file.getData() != null) {
                        uploadManager.put(file.getData(), getUploadKey(file), token, upCompletionHandler, options);
                    } else if(file.getFile() != null) {
                        uploadManager.put(file.getFile(), getUploadKey(file), token, upCompletionHandler, options);
                    }
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void cancelUpload(ACFileInfo file) {
        // Only sets the flag; the transfer stops when the uploader next polls isCancelled, and a
        // flag set before uploadFile starts is cleared by that call.
        uploadCancelledMap.put(getUploadKey(file), true);
    }

    private String getUploadKey(ACFileInfo file) {
        return file.getBucket() + "/" + file.getFilename();
    }
}
