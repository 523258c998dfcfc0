/*
 * Starts RegisterActivity from the login screen's register button and submits the form repeatedly.
 * Each time it fixes the one field the last toast complained about, in the order the screen checks
 * them: id, repeated password, gender, then age. A valid form finishes the screen with the new
 * user signed in, and resuming the login screen then moves straight on to MainActivity.
 */
package com.teltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest extends ShellTestBase {

    @Test
    public void checkedFormRegistersAndSignsIn() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().findViewById(R.id.register).performClick();
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();

        a.findViewById(R.id.register).performClick();
        assertEquals("请输入邮箱/电话", awaitToast());
        // System.nanoTime makes the id new on every run, even against a cloud that already holds
        // earlier accounts.
        String id = "reg" + System.nanoTime() + "@avp.test";
        type(a, R.id.register_edit_id, id);
        type(a, R.id.register_edit_name, "小红");
        type(a, R.id.register_edit_pwd, "pw-reg");
        type(a, R.id.register_edit_repwd, "pw-other");
        a.findViewById(R.id.register).performClick();
        assertEquals("重复密码错误", awaitToast());
        type(a, R.id.register_edit_repwd, "pw-reg");
        a.findViewById(R.id.register).performClick();
        assertEquals("请选择性别", awaitToast());
        ((RadioButton) a.findViewById(R.id.radioButtonF)).setChecked(true);
        // 200 is refused as an age while 30 is accepted later; nothing between them is checked,
        // and no one is signed in after the refusal.
        type(a, R.id.register_edit_age, "200");
        a.findViewById(R.id.register).performClick();
        assertEquals("请输入正确的年龄", awaitToast());
        assertFalse(AVP.isLogin());

        type(a, R.id.register_edit_age, "30");
        type(a, R.id.register_edit_height, "165");
        type(a, R.id.register_edit_weight, "50");
        a.findViewById(R.id.register).performClick();
        await(a::isFinishing);
        assertTrue(AVP.isLogin());
        assertEquals(id, AVP.userInfo.UserID);
        assertEquals("小红", AVP.userInfo.UserName);
        // The age is stored as a birth year: typing 30 in the current year gives that year minus
        // 30.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 30, AVP.userInfo.BirthYear);
        assertEquals(165, AVP.userInfo.High);

        // back on the login screen the new user goes on to the main screen
        login.pause().resume();
        assertEquals(MainActivity.class.getName(), shadowOf(login.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
