/*
 * Shows an about screen with the app's version name, and closes when the back button in its
 * navigation bar is tapped.
 */
package com.teltetec.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltetec.aswear.R;
import com.teltetec.utils.UiUtils;
import com.teltetec.utils.Util;

public class AboutActivity extends Activity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.initActivityContent(this, R.layout.activity_about, R.color.caption_back);
        findViewById(R.id.nav_btn_back).setOnClickListener(this);

        TextView version = (TextView) findViewById(R.id.version);
        // The text is 版本 followed directly by whatever Util.getVersionName returns, with no space
        // between them.
        version.setText("版本" + Util.getVersionName(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_btn_back:
                finish();
                break;
        }
    }
}
