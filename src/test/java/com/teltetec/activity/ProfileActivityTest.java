/*
 * Covers ProfileActivity: an avatar is picked, cropped, saved per user and shown again; the
 * profile is edited through its pickers; the password is changed through a dialog; and logout must
 * also finish a MainActivity opened before it. Robolectric records the pick and crop intents, and
 * the test answers them itself with receiveResult, so no gallery or cropper runs. The second test
 * ends with a new login showing that the edits and the new password were kept.
 */
package com.teltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.view.PickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest extends ShellTestBase {

    @Test
    public void avatarIsPickedCroppedAndSaved() throws Exception {
        AVP.UserInfo user = signedIn();
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        a.findViewById(R.id.user_image).performClick();
        // Item 0 of the chooser must lead to a gallery pick, whose ACTION_GET_CONTENT is checked
        // next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The pick is answered with a content URI, and the screen must follow it with a crop
        // request.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop is asked at 64 px wide, matching the 64x64 bitmap returned below.
        assertEquals(64, crop.getIntExtra("outputX", 0));
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // One blue pixel at (3,5) on red makes the picture asymmetric, so sameAs later fails if
        // the saved avatar was flipped, scaled or changed by lossy compression.
        photo.setPixel(3, 5, Color.BLUE);
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The avatar is saved as a file named after the user id in AVP.getFaceImageDir().
        File face = new File(AVP.getFaceImageDir(), user.UserID);
        assertTrue(face.length() > 0);

        // the screen opens again with the saved avatar, and logs out from there
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A freshly built screen must load the avatar from that file.
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) again.findViewById(R.id.user_image)).getDrawable()).getBitmap();
        assertTrue(shown.sameAs(photo));
        again.findViewById(R.id.logout).performClick();
        // Logout from the profile screen also finishes the MainActivity built before it.
        assertTrue(main.isFinishing());
        assertFalse(AVP.isLogin());
    }

    @Test
    public void profileIsEditedPasswordChangedAndUserLoggedOut() throws Exception {
        AVP.UserInfo user = signedIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TextView edit = (TextView) a.findViewById(R.id.changeUserInfo);
        EditText name = (EditText) a.findViewById(R.id.register_edit_name);
        assertFalse(name.isEnabled());
        edit.performClick();
        assertEquals("完成", edit.getText().toString());
        name.setText("小刚");
        // Pickers are set by index, not value: age counts from the year 150 years back, height
        // from 50 and weight from 3, so 1985 - (year - 150), 130 and 72 select birth year 1985,
        // 180 and 75.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        ((PickerView) a.findViewById(R.id.register_edit_age)).setSelected(1985 - (year - 150));
        ((PickerView) a.findViewById(R.id.register_edit_height)).setSelected(180 - 50);
        ((PickerView) a.findViewById(R.id.register_edit_weight)).setSelected(75 - 3);
        // The second tap on the edit label saves, and the label returns to its edit text.
        edit.performClick();
        assertEquals("资料修改成功", awaitToast());
        assertEquals("编辑资料", edit.getText().toString());
        assertEquals("小刚", AVP.userInfo.UserName);
        assertEquals(1985, AVP.userInfo.BirthYear);
        assertEquals(180, AVP.userInfo.High);
        assertEquals(75, AVP.userInfo.Weight);

        a.findViewById(R.id.changePassword).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.register_edit_pwd)).setText(user.Pass);
        ((EditText) d.findViewById(R.id.register_edit_newpwd)).setText("pw-changed");
        ((EditText) d.findViewById(R.id.register_edit_repwd)).setText("pw-typo");
        // The new password and its repeat differ, so the dialog must refuse with a toast and stay
        // open for the corrected repeat.
        d.findViewById(R.id.ok).performClick();
        assertEquals("两次新密码输入不一致", awaitToast());
        ((EditText) d.findViewById(R.id.register_edit_repwd)).setText("pw-changed");
        // With matching new passwords the change succeeds and the dialog closes.
        d.findViewById(R.id.ok).performClick();
        assertEquals("密码修改成功", awaitToast());
        assertFalse(d.isShowing());

        a.findViewById(R.id.logout).performClick();
        assertTrue(a.isFinishing());
        assertTrue(main.isFinishing());
        // The login intent is recorded on main, so it is started through that screen.
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // a new task without the screens below
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Only these two bits are compared; any other flags on the intent are allowed.
        assertEquals(flags, toLogin.getFlags() & flags);
        assertFalse(AVP.isLogin());

        // the next login brings back the edited profile, with the new password
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Only the password is typed, so the login relies on the screen filling the id field
        // itself.
        type(login, R.id.login_edit_pwd, "pw-changed");
        login.findViewById(R.id.login).performClick();
        await(login::isFinishing);
        assertEquals("小刚", AVP.userInfo.UserName);
        assertEquals(180, AVP.userInfo.High);
    }
}
