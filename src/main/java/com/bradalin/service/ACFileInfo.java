package com.bradalin.service;

import java.io.File;

/**
 * A file in the cloud blob store: its bucket and name, the bytes or local file to upload, and its
 * access rules.
 */
public class ACFileInfo {
    private String bucket;
    private String filename;
    private byte[] data;
    private File file;
    private ACACL acl;

    public ACFileInfo(String bucket, String filename) {
        this.bucket = bucket;
        this.filename = filename;
        this.acl = new ACACL();
    }

    public String getBucket() {
        return bucket;
    }

    public String getFilename() {
        return filename;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public ACACL getACL() {
        return acl;
    }

    public void setACL(ACACL acl) {
        this.acl = acl;
    }
}
