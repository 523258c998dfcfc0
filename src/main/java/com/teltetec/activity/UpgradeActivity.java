/*
 * Shows an available app update, using the version and description passed in the launching intent.
 * Tapping the button hands the apk URL to the system DownloadManager, which saves it as ASWear
 * plus the version plus .apk in the app's external files directory. The screen then closes while
 * the download continues in the system service.
 */
package com.teltetec.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltetec.aswear.R;
import com.teltetec.utils.UiUtils;

public class UpgradeActivity extends Activity implements View.OnClickListener {
    private String version;
    private String apk;
    private String description;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the launching intent to carry extras, as SettingActivity provides. Missing keys
        // default to empty strings.
        Bundle extras = getIntent().getExtras();
        version = extras.getString("version","");
        apk     = extras.getString("apk","");
        description = extras.getString("description","");

        UiUtils.initActivityContent(this,R.layout.activity_upgrade,R.color.slide_back);

        findViewById(R.id.button).setOnClickListener(this);

        TextView txtUpgradeVersion = (TextView)findViewById(R.id.upgradeVersion);
        TextView txtUpgradeDescript = (TextView)findViewById(R.id.upgradeDescript);
        txtUpgradeVersion.setText(version);
        txtUpgradeDescript.setText(description);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button:
                DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                Uri uri = Uri.parse(apk);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // The download may use either mobile data or Wi-Fi.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                request.setVisibleInDownloadsUi(true);
                request.setTitle("ASWear"+version+".apk");
                request.setDescription(version);
                // The notification stays visible while downloading and after completion. The MIME
                // type set next marks the file as an installable package.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setMimeType("application/vnd.android.package-archive");
                request.setDestinationInExternalFilesDir(this, null, "ASWear"+version+".apk");
                downloadManager.enqueue(request);
                // Closing right after enqueue does not cancel anything, because the download
                // belongs to DownloadManager.
                this.finish();
                break;
        }
    }
}
