/*
 * Checks the file manager's upload and download paths against the test cloud. A small and a large
 * random payload each go up from a cache file and come back as bytes through a download URL. Two
 * calls that must be refused report their error codes. Each test registers a fresh account first,
 * so every call runs signed in.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bradalin.service.ACACL;
import com.bradalin.service.ACException;
import com.bradalin.service.ACFileInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

public class ACFileManagerTest extends CloudTestBase {

    /** Uploads size random bytes as RAW/name from a file, then downloads them through a download URL. */
    private static void roundTrip(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with size makes the bytes repeatable for each size, while the two round trips
        // still get different data.
        new Random(size).nextBytes(data);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".data");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        ACACL acl = new ACACL();
        // The ACL is set explicitly before upload. The URL request below uses a new ACFileInfo
        // with only bucket and name, so the lookup goes by those two.
        acl.setPublicReadAccess(false);
        acl.setPublicWriteAccess(false);
        ACFileInfo info = new ACFileInfo("RAW", name);
        info.setACL(acl);
        info.setFile(f);

        Outcome<Void> up = new Outcome<>();
        AC.fileMgr().uploadFile(info, null, up.plain());
        up.await();

        Outcome<String> url = new Outcome<>();
        AC.fileMgr().getDownloadUrl(new ACFileInfo("RAW", name), 60, url.payload());
        Outcome<byte[]> down = new Outcome<>();
        // The URL is awaited inline. This overload hands the downloaded bytes to the payload
        // callback, which is compared with what was written to the file.
        AC.fileMgr().downloadFile(url.await(), null, down.payload());
        assertArrayEquals(data, down.await());
    }

    @Test
    public void uploadThenDownload() throws Exception {
        register(newEmail(), "pw");
        roundTrip("42_night", 6000);
    }

    @Test
    public void largeFileGoesUpInChunks() throws Exception {
        register(newEmail(), "pw");
        // above the Qiniu SDK's put threshold (512 KB): mkblk, bput, mkfile
        roundTrip("42_week", 600 * 1024);
    }

    @Test
    public void refusals() throws Exception {
        register(newEmail(), "pw");
        Outcome<Void> nothing = new Outcome<>();
        // An ACFileInfo with neither data nor a file set has nothing to upload, and it is refused
        // with INVALID_PARAMETERS.
        AC.fileMgr().uploadFile(new ACFileInfo("RAW", "empty"), null, nothing.plain());
        assertEquals(ACException.INVALID_PARAMETERS, nothing.awaitError());

        Outcome<String> missing = new Outcome<>();
        AC.fileMgr().getDownloadUrl(new ACFileInfo("RAW", "never_uploaded"), 60, missing.payload());
        // A name that was never uploaded makes the URL request fail with error code 3508 instead
        // of returning a URL.
        assertEquals(3508, missing.awaitError());
    }
}
