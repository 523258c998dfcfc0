/*
 * Walks the upgrade path from polling to download. The service polls the cloud stub for a newer
 * version and keeps it in the static updateInfo. The settings screen shows that version and offers
 * the upgrade screen, whose button hands the package URL to the download manager and closes the
 * screen.
 */
package com.teltetec.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.teltetec.activity.SettingActivity;
import com.teltetec.activity.ShellTestBase;
import com.teltetec.activity.UpgradeActivity;
import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class UpgradeServiceTest extends ShellTestBase {

    @Test
    public void polledNewerVersionIsOfferedAndDownloaded() throws Exception {
        signedIn();
        cloud.setAppVersion("9.0.1", "http://127.0.0.1:9/ASWear9.0.1.apk", "新功能");
        ServiceController<UpgradeService> poll = Robolectric.buildService(UpgradeService.class).create();
        // Later screens read the version only from the static updateInfo, so it is awaited before
        // the poller is destroyed.
        await(() -> UpgradeService.updateInfo != null);
        poll.destroy();

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("9.0.1", ((TextView) setting.findViewById(R.id.upgradeVersion)).getText().toString());
        setting.findViewById(R.id.version).performClick();
        Intent offer = shadowOf(setting).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), offer.getComponent().getClassName());

        // The offered intent is replayed so the upgrade screen is built with the same extras.
        UpgradeActivity up = Robolectric.buildActivity(UpgradeActivity.class, offer).setup().get();
        assertEquals("新功能", ((TextView) up.findViewById(R.id.upgradeDescript)).getText().toString());
        up.findViewById(R.id.button).performClick();
        ShadowDownloadManager dm = shadowOf((DownloadManager) up.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest req = shadowOf(dm.getRequest(0));
        assertEquals("http://127.0.0.1:9/ASWear9.0.1.apk", req.getUri().toString());
        // The request title is the file name at the end of the URL.
        assertEquals("ASWear9.0.1.apk", req.getTitle().toString());
        assertEquals("application/vnd.android.package-archive", req.getMimeType().toString());
        // Starting the download finishes the upgrade screen.
        assertTrue(up.isFinishing());
    }
}
