/*
 * Drives the forgotten-password flow from end to end against the CloudStandIn. The forget-password
 * link of LoginActivity must start ResetPasswordActivity. That screen rejects input that is
 * neither a phone number nor an e-mail address, sends a code for valid input, and refuses two
 * passwords that differ. Given the cloud's code, it resets the password and signs the user in. A
 * second LoginActivity then checks that the new password signs in.
 */
package com.teltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest extends ShellTestBase {

    @Test
    public void forgottenPasswordIsResetWithTheVerifyCode() throws Exception {
        AVP.UserInfo user = newAccount("pw-old");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgetPwd).performClick();
        // getNextStartedActivity returns the intent LoginActivity fired, and passing it to
        // buildActivity gives ResetPasswordActivity the same extras.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ResetPasswordActivity.class.getName(), next.getComponent().getClassName());
        ResetPasswordActivity a = Robolectric.buildActivity(ResetPasswordActivity.class, next).setup().get();

        // neither a phone number nor an e-mail address
        type(a, R.id.editText, "12345");
        // button1 asks for a verification code, and the input is checked before any request, so
        // this value gets the error toast.
        a.findViewById(R.id.button1).performClick();
        assertEquals("请输入正确的邮箱/电话", awaitToast());
        // an 11-digit 145 number is a phone number
        type(a, R.id.editText, "14512345678");
        a.findViewById(R.id.button1).performClick();
        assertEquals("验证码已发送", awaitToast());

        // newAccount makes every UserID an e-mail address, so this request is for the account
        // whose password is reset below.
        type(a, R.id.editText, user.UserID);
        a.findViewById(R.id.button1).performClick();
        assertEquals("验证码已发送", awaitToast());
        type(a, R.id.editText2, "pw-new");
        type(a, R.id.editText4, "pw-other");
        a.findViewById(R.id.button2).performClick();
        // The mismatch toast appears while the code field is still empty.
        assertEquals("两次输入的密码不一致", awaitToast());

        type(a, R.id.editText4, "pw-new");
        // verifyCode reads the code the CloudStandIn holds for this UserID.
        type(a, R.id.editText3, cloud.verifyCode(user.UserID));
        a.findViewById(R.id.button2).performClick();
        // isFinishing becomes true once the reset is accepted, and await keeps the main looper
        // running until then.
        await(a::isFinishing);
        assertTrue(AVP.isLogin());
        assertEquals(user.UserID, AVP.userInfo.UserID);

        // the new password is the one that signs in now
        AVP.UserLogout();
        // The session is ended here, so the isLogin check at the end can pass only through the
        // login with the new password.
        assertFalse(AVP.isLogin());
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_edit_tel, user.UserID);
        type(login, R.id.login_edit_pwd, "pw-new");
        login.findViewById(R.id.login).performClick();
        await(login::isFinishing);
        assertTrue(AVP.isLogin());
    }
}
