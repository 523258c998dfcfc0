/*
 * Runs the settings screen. It shows the signed-in user ID, the name of the currently bound belt,
 * and the app version along with any available upgrade. Rows open the profile, device manager and
 * about screens. The version row opens the upgrade screen only when UpgradeService has found an
 * update. updateView reads this static state both on creation and on every resume, so changes made
 * on child screens appear when the user comes back.
 */
package com.teltetec.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.service.UpgradeService;
import com.teltetec.utils.Pop;
import com.teltetec.utils.UiUtils;
import com.teltetec.utils.Util;
import com.teltetec.view.DeviceViewMgr;

public class SettingActivity extends Activity implements View.OnClickListener {

    /**
     * The night mode flag lives only in this activity instance. It starts off each time the screen
     * is created, and nothing else reads it.
     */
    private boolean bNightMode = false;
    private TextView userName;
    private TextView beltName;
    private ImageView nightModeRadio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiUtils.initActivityContent(this,R.layout.activity_setting,R.color.caption_back);

        findViewById(R.id.nav_btn_back).setOnClickListener(this);
        findViewById(R.id.nightMode).setOnClickListener(this);
        findViewById(R.id.respiration_belt).setOnClickListener(this);
        findViewById(R.id.user_profile).setOnClickListener(this);
        findViewById(R.id.about).setOnClickListener(this);
        findViewById(R.id.version).setOnClickListener(this);

        userName = (TextView)findViewById(R.id.userName);
        beltName = (TextView)findViewById(R.id.beltName);


        nightModeRadio = (ImageView)findViewById(R.id.nightModeRadio);


        updateView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_btn_back:
                finish();
                break;
            case R.id.version:
                // A non-null updateInfo means an update is available. Its version, apk and
                // description are passed under the extra keys that UpgradeActivity reads. When it
                // is null, a toast says the app is already the latest version.
                if (UpgradeService.updateInfo != null) {
                    Intent intent = new Intent(this,UpgradeActivity.class);
                    intent.putExtra("version",UpgradeService.updateInfo.version);
                    intent.putExtra("apk",UpgradeService.updateInfo.apk);
                    intent.putExtra("description",UpgradeService.updateInfo.description);
                    startActivity(intent);
                } else {
                    Pop.popToast(this,"已是最新版，无需升级");
                }


                break;
            case R.id.user_profile:
                startActivity(new Intent(this,ProfileActivity.class));
                break;
            case R.id.respiration_belt:
                startActivity(new Intent(this,DevMgrActivity.class));
                break;
            case R.id.nightMode:
                // Each tap flips the flag and swaps the switch image to match. Nothing else is
                // affected.
                if (bNightMode) {
                    nightModeRadio.setImageResource(R.drawable.setting_btn_off);
                    bNightMode = false;
                } else {
                    nightModeRadio.setImageResource(R.drawable.setting_btn_on);
                    bNightMode = true;
                }
                break;
            case R.id.about:
                startActivity(new Intent(this,AboutActivity.class));
                break;
        }
    }


    public void updateView() {
        userName.setText(AVP.userInfo.UserID);
        // The bound device is looked up again after the null check. When no device is bound, the
        // label is cleared instead of keeping an old name.
        if (DeviceViewMgr.getCurrentBindDev() != null) {
            beltName.setText(DeviceViewMgr.getCurrentBindDev().devInfo.getBluetoothDeviceName());
        } else {
            beltName.setText("");
        }

        // These views are looked up on each refresh instead of being cached in fields like
        // userName.
        TextView txtCurrentVersion = (TextView)findViewById(R.id.currentVersion);
        TextView txtUpgradeVersion = (TextView)findViewById(R.id.upgradeVersion);

        txtCurrentVersion.setText("版本" + Util.getVersionName(this));
        // This mirrors the check in onClick, so the label and the version row agree about whether
        // an upgrade exists.
        if (UpgradeService.updateInfo != null) {
            txtUpgradeVersion.setText(UpgradeService.updateInfo.version);
        } else {
            txtUpgradeVersion.setText("已是最新版");
        }

    }

}
