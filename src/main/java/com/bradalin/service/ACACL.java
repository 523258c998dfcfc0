package com.bradalin.service;

/**
 * Access rules of a blob-store file, sent as "acl" with the upload: whether users other than the
 * owner may read or overwrite it.
 */
public class ACACL {
    private boolean publicRead = false;
    private boolean publicWrite = false;

    public void setPublicReadAccess(boolean allow) {
        publicRead = allow;
    }

    public void setPublicWriteAccess(boolean allow) {
        publicWrite = allow;
    }

    public ACObject toObject() {
        ACObject o = new ACObject();
        o.put("publicRead", publicRead);
        o.put("publicWrite", publicWrite);
        return o;
    }
}
