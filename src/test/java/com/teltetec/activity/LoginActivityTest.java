/*
 * Drives LoginActivity with accounts made through newAccount. With the right password the screen
 * finishes, starts MainActivity and fills AVP.userInfo. A missing or wrong password leaves the
 * screen open, shows only a toast and starts nothing.
 */
package com.teltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ShellTestBase {

    @Test
    public void loginOpensTheMainScreen() throws Exception {
        AVP.UserInfo user = newAccount("pw-login");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.login_edit_tel, user.UserID);
        type(a, R.id.login_edit_pwd, "pw-login");
        a.findViewById(R.id.login).performClick();
        // The screen finishes only once login has succeeded, so the started intent and
        // AVP.userInfo are read after this wait.
        await(a::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AVP.isLogin());
        assertEquals(user.UserID, AVP.userInfo.UserID);
        assertEquals("小明", AVP.userInfo.UserName);
    }

    @Test
    public void wrongPasswordIsRefusedWithItsMessage() throws Exception {
        AVP.UserInfo user = newAccount("pw-right");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.login_edit_tel, user.UserID);
        // The password field is still empty here, so the screen must ask for it with a toast.
        a.findViewById(R.id.login).performClick();
        assertEquals("请输入密码", awaitToast());

        type(a, R.id.login_edit_pwd, "pw-wrong");
        a.findViewById(R.id.login).performClick();
        // Only the end of the toast is checked; whatever comes before the arrow may change without
        // failing the test.
        assertTrue(awaitToast().endsWith("-->wrong password"));
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        // After a refused login the button must be enabled again so the user can retry.
        assertTrue(a.findViewById(R.id.login).isEnabled());
        assertFalse(AVP.isLogin());
    }
}
