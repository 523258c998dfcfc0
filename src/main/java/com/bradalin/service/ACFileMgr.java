/*
 * Declares the blob-store file calls: a time-limited download URL for an ACFileInfo, downloading
 * by URL into memory or into a local File, uploading, and cancelling a transfer. Every method
 * returns void, so results come back only through the callbacks.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.cloudservice.ProgressCallback;

import java.io.File;

/**
 * The calls of ACFileManager, as the SDK implements them.
 */
public interface ACFileMgr {
    void getDownloadUrl(ACFileInfo file, long expireTime, PayloadCallback<String> callback);

    void downloadFile(String url, ProgressCallback progressCallback, PayloadCallback<byte[]> callback);

    void downloadFile(File file, String url, ProgressCallback progressCallback, VoidCallback callback);

    void cancelDownload(String url);

    void uploadFile(ACFileInfo file, ProgressCallback progressCallback, VoidCallback callback);

    void cancelUpload(ACFileInfo file);
}
