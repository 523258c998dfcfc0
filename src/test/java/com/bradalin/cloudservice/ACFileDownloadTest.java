/*
 * Uploads a 20000-byte patterned buffer as RAW/7_firmware, gets a download URL for it, and streams
 * that URL into a cache file while collecting progress reports. It then checks that the file
 * matches the buffer byte for byte and that the last progress report is 100. The test waits on
 * each Outcome before the next call, so the URL is requested only after the upload has finished.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bradalin.service.ACACL;
import com.bradalin.service.ACFileInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ACFileDownloadTest extends CloudTestBase {

    @Test
    public void downloadIntoAFileWithProgress() throws Exception {
        register(newEmail(), "pw");
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) {
            // Values cycle through 0..250, so i = 251 starts over at 0 and a shifted or dropped
            // byte breaks the comparison.
            data[i] = (byte) (i % 251);
        }
        ACFileInfo info = new ACFileInfo("RAW", "7_firmware");
        info.setACL(new ACACL());
        info.setData(data);
        Outcome<Void> up = new Outcome<>();
        AC.fileMgr().uploadFile(info, null, up.plain());
        up.await();
        Outcome<String> url = new Outcome<>();
        AC.fileMgr().getDownloadUrl(info, 60, url.payload());

        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "firmware.bin");
        final List<Double> progress = new ArrayList<>();
        Outcome<Void> down = new Outcome<>();
        // url.await() waits for the URL before downloadFile starts. The progress list is read only
        // after down.await().
        AC.fileMgr().downloadFile(target, url.await(), new ProgressCallback() {
            @Override
            public void progress(double value) {
                progress.add(value);
            }
        }, down.plain());
        down.await();
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // Only the final report is checked, so a list that never reaches 100 fails. An empty list
        // throws on get(-1).
        assertEquals(100.0, progress.get(progress.size() - 1), 0.001);
    }
}
