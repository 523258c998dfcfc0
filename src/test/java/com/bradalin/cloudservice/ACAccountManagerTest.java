/*
 * Drives account sign-up, sign-in, password and profile calls through AC.accountMgr() against the
 * cloud test double set up by CloudTestBase. Each test registers a fresh address with register,
 * which signs that user in, then passes an Outcome's callback to one call and awaits its value or
 * error code before making the next. Sign-in state carries over from one call to the next, so
 * tests log out before exercising login. Verify codes are read back from the cloud field after
 * sendVerifyCode has been awaited.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradalin.service.ACException;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACUserInfo;

import org.junit.Test;

public class ACAccountManagerTest extends CloudTestBase {

    @Test
    public void registerThenLogin() throws Exception {
        String email = newEmail();
        // register returns the new user id and leaves that user signed in, as the next assertion
        // checks.
        long userId = register(email, "pw1");
        assertTrue(AC.accountMgr().isLogin());
        // Logging out first means the following login starts from a signed-out session.
        AC.accountMgr().logout();

        Outcome<ACUserInfo> login = new Outcome<>();
        AC.accountMgr().login(email, "pw1", login.payload());
        ACUserInfo info = login.await();
        assertEquals(userId, info.getUserId());
        assertEquals("小明", info.getNickName());
        assertTrue(AC.accountMgr().isLogin());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        register(newEmail(), "pw1");
        AC.accountMgr().logout();
        assertFalse(AC.accountMgr().isLogin());
        Outcome<ACObject> profile = new Outcome<>();
        AC.accountMgr().getUserProfile(profile.payload());
        // After logout, a call that needs a session fails with NO_LOGIN instead of returning a
        // profile.
        assertEquals(ACException.NO_LOGIN, profile.awaitError());
    }

    @Test
    public void resetPasswordWithVerifyCode() throws Exception {
        String email = newEmail();
        long userId = register(email, "old");
        AC.accountMgr().logout();

        Outcome<Void> sent = new Outcome<>();
        // The type argument is 2 here, before a reset, and 1 in refusals, before a register.
        AC.accountMgr().sendVerifyCode(email, 2, sent.plain());
        sent.await();
        Outcome<ACUserInfo> reset = new Outcome<>();
        // The code is only readable from the cloud double once the send above has been awaited.
        AC.accountMgr().resetPassword(email, "new", cloud.verifyCode(email), reset.payload());
        assertEquals(userId, reset.await().getUserId());
        // A successful reset also signs the user in.
        assertTrue(AC.accountMgr().isLogin());

        AC.accountMgr().logout();
        Outcome<ACUserInfo> login = new Outcome<>();
        AC.accountMgr().login(email, "new", login.payload());
        assertEquals(userId, login.await().getUserId());
    }

    @Test
    public void changePassword() throws Exception {
        String email = newEmail();
        register(email, "old");
        Outcome<Void> change = new Outcome<>();
        AC.accountMgr().changePassword("old", "new", change.plain());
        change.await();
        // the token the change brought signs the next call
        Outcome<ACObject> profile = new Outcome<>();
        AC.accountMgr().getUserProfile(profile.payload());
        // Succeeding here shows that the session still works after the password change.
        profile.await();

        AC.accountMgr().logout();
        Outcome<ACUserInfo> login = new Outcome<>();
        AC.accountMgr().login(email, "new", login.payload());
        login.await();
    }

    @Test
    public void profileIsKeptForTheUser() throws Exception {
        register(newEmail(), "pw");
        ACObject p = new ACObject();
        p.put("City", "杭州");
        p.put("High", 172.5);
        Outcome<Void> set = new Outcome<>();
        AC.accountMgr().setUserProfile(p, set.plain());
        set.await();
        Outcome<ACObject> get = new Outcome<>();
        AC.accountMgr().getUserProfile(get.payload());
        ACObject back = get.await();
        assertEquals("杭州", back.getString("City"));
        // A zero delta demands that the double come back exactly, and the cast requires it to come
        // back as a Double.
        assertEquals(172.5, (Double) back.get("High"), 0.0);
    }

    @Test
    public void refusals() throws Exception {
        String email = newEmail();
        register(email, "pw");
        AC.accountMgr().logout();

        Outcome<ACUserInfo> wrongPassword = new Outcome<>();
        AC.accountMgr().login(email, "nope", wrongPassword.payload());
        // Server refusals are compared as raw error codes.
        assertEquals(3502, wrongPassword.awaitError());

        Outcome<Void> sent = new Outcome<>();
        AC.accountMgr().sendVerifyCode(email, 1, sent.plain());
        sent.await();
        Outcome<ACUserInfo> exists = new Outcome<>();
        // An address that is already registered is refused even when the verify code is valid.
        AC.accountMgr().register(email, null, "pw2", null, cloud.verifyCode(email), exists.payload());
        assertEquals(3924, exists.awaitError());

        String other = newEmail();
        Outcome<Void> sent2 = new Outcome<>();
        AC.accountMgr().sendVerifyCode(other, 1, sent2.plain());
        sent2.await();
        // Chooses a code that is certain to differ from the issued one: if "000000" was issued,
        // "000001" is used.
        String wrong = cloud.verifyCode(other).equals("000000") ? "000001" : "000000";
        Outcome<Boolean> check = new Outcome<>();
        AC.accountMgr().checkVerifyCode(other, wrong, check.payload());
        // A wrong code is reported as a false result, while register below reports the same wrong
        // code as an error.
        assertFalse(check.await());
        Outcome<ACUserInfo> wrongCode = new Outcome<>();
        AC.accountMgr().register(other, null, "pw", null, wrong, wrongCode.payload());
        assertEquals(3504, wrongCode.awaitError());
        // A refused register leaves nobody signed in.
        assertFalse(AC.accountMgr().isLogin());

        Outcome<Void> notSignedIn = new Outcome<>();
        AC.accountMgr().changeNickName("x", notSignedIn.plain());
        assertEquals(ACException.NO_LOGIN, notSignedIn.awaitError());
    }
}
