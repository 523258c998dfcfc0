/*
 * Checks SettingActivity for a freshly signed-in account that has no bound belt. It covers the
 * labels the activity fills in, the toast of the version row, the night-mode switch flipping its
 * drawable, and the activity each row starts. AboutActivity is then built directly to check its
 * version label.
 */
package com.teltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends ShellTestBase {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric's getNextStartedActivity removes the intent it returns, so a call after each
     * click sees only that click's intent.
     */
    private static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsShowUserVersionNightModeAndTheirPages() throws Exception {
        AVP.UserInfo user = signedIn();
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(user.UserID, text(a, R.id.userName));
        // signedIn binds no device, so the belt name is empty.
        assertEquals("", text(a, R.id.beltName));
        assertEquals("版本1.0", text(a, R.id.currentVersion));
        assertEquals("已是最新版", text(a, R.id.upgradeVersion));
        a.findViewById(R.id.version).performClick();
        assertEquals("已是最新版，无需升级", awaitToast());

        ImageView radio = (ImageView) a.findViewById(R.id.nightModeRadio);
        a.findViewById(R.id.nightMode).performClick();
        // getCreatedFromResId shows which drawable resource the ImageView now holds; the first
        // click must switch it on and the second back off.
        assertEquals(R.drawable.setting_btn_on, shadowOf(radio.getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.nightMode).performClick();
        assertEquals(R.drawable.setting_btn_off, shadowOf(radio.getDrawable()).getCreatedFromResId());

        a.findViewById(R.id.user_profile).performClick();
        assertEquals(ProfileActivity.class.getName(), next(a));
        a.findViewById(R.id.respiration_belt).performClick();
        assertEquals(DevMgrActivity.class.getName(), next(a));
        a.findViewById(R.id.about).performClick();
        assertEquals(AboutActivity.class.getName(), next(a));
        // The clicks only queue intents, so AboutActivity is built here to check its own screen.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("版本1.0", text(about, R.id.version));
    }
}
