/*
 * Tests AVP's cloud calls against the CloudStandIn: registration and login bringing back the
 * profile, logout, profile update, password change, a version query sent from a background thread,
 * and source-file records with their error codes. It also covers RawFile header writing and
 * device-ID checks. Each asynchronous call takes a Reply, whose await drives the main looper until
 * a callback arrives and records whether it ran on the main thread. freshStart clears the stored
 * user before AVP is initialised again, so a later login must fetch the profile from the cloud.
 */
package com.teltetec.aswear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bradalin.cloudservice.AC;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.utils.PreferencesUtils;
import com.teltetec.activity.ShellTestBase;
import com.teltetec.utils.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * AVP against the cloud stand-in: accounts and profile, the common service's messages, raw files.
 */
@RunWith(RobolectricTestRunner.class)
public class AVPTest extends ShellTestBase {
    private static int users = 0;

    /** Collects a CloudCallback's answer; await() runs the main looper until it comes. */
    private static class Reply implements AVP.CloudCallback {
        ACMsg msg;
        ACException error;
        boolean done;
        /**
         * Set to true when the callback ran on the main looper's thread.
         */
        boolean onMain;

        @Override
        public void success(ACMsg m) {
            msg = m;
            end();
        }

        @Override
        public void error(ACException e) {
            error = e;
            end();
        }

        private void end() {
            // Compares the current thread's looper with the main one, so a callback run directly
            // on a cloud thread gives false.
            onMain = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }

        Reply await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            // The same wait loop as ShellTestBase.await, but on the done flag; it idles the main
            // looper every 5 ms for up to 10 s.
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertTrue("no answer", done);
            return this;
        }

        Reply ok() throws InterruptedException {
            await();
            // The assertion message is built only when there is an error, and then shows its code
            // and text.
            assertNull(error == null ? null : error.getErrorCode() + " " + error.getMessage(), error);
            return this;
        }
    }

    private static AVP.UserInfo newUser() {
        AVP.UserInfo info = new AVP.UserInfo();
        info.UserID = "user" + (++users) + "@avp.test";
        info.UserName = "小明";
        // The password is "secret" plus the counter, so the first user's is "secret1".
        info.Pass = "secret" + users;
        info.Gender = "F";
        info.BirthYear = 1990;
        info.High = 165;
        info.Weight = 52;
        info.Province = "浙江省";
        info.Country = "CN";
        info.City = "杭州市";
        return info;
    }

    private static AVP.UserInfo registerAndLogin() throws Exception {
        AVP.UserInfo info = newUser();
        Reply r = new Reply();
        AVP.UserRegister(info, r);
        r.ok();
        r = new Reply();
        AVP.UserLogin(info.UserID, info.Pass, r);
        r.ok();
        return info;
    }

    /** A new start of the app on a phone that has never seen the user. */
    private static void freshStart() {
        Application app = RuntimeEnvironment.getApplication();
        // Logging out and removing the "AVP_UserInfo" preference leave init nothing to restore.
        AVP.UserLogout();
        PreferencesUtils.removeKey(app, "AVP_UserInfo");
        AVP.init(app);
        // The cloud address is written again after init, so it is the last value set.
        AC.setRouterAddress(cloud.address());
    }

    @Test
    public void loginOnFreshStartBringsBackTheRegisteredProfile() throws Exception {
        AVP.UserInfo info = newUser();
        Reply r = new Reply();
        AVP.UserRegister(info, r);
        r.ok();
        freshStart();
        // With nothing stored, init leaves an empty UserID and no session.
        assertEquals("", AVP.userInfo.UserID);
        assertFalse(AVP.isLogin());

        r = new Reply();
        AVP.UserLogin(info.UserID, info.Pass, r);
        r.ok();
        // The login answer must be delivered on the main thread.
        assertTrue(r.onMain);
        assertTrue(AVP.isLogin());
        AVP.UserInfo u = AVP.userInfo;
        assertEquals(info.UserID, u.UserID);
        assertEquals("小明", u.UserName);
        assertEquals("F", u.Gender);
        assertEquals(1990, u.BirthYear);
        assertEquals(165, u.High);
        assertEquals(52, u.Weight);
        assertEquals("浙江省", u.Province);
        assertEquals("杭州市", u.City);

        // the next start restores the user from the preferences
        AVP.userInfo = new AVP.UserInfo();
        // userInfo was just replaced by an empty object, so the ID and height checked next can
        // come only from what the login stored in the preferences.
        AVP.init(RuntimeEnvironment.getApplication());
        assertEquals(info.UserID, AVP.userInfo.UserID);
        assertEquals(165, AVP.userInfo.High);
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        AVP.UserInfo info = registerAndLogin();
        AVP.UserLogout();
        assertFalse(AVP.isLogin());
        // Logout keeps the UserID but empties the password.
        assertEquals(info.UserID, AVP.userInfo.UserID);
        assertEquals("", AVP.userInfo.Pass);
        ACMsg req = new ACMsg();
        req.setName("VersionGet");
        // After logout, sendMsgNoACException returns null for a commonService message instead of
        // throwing.
        assertNull(AVP.sendMsgNoACException(AVP.commonService, req));
    }

    @Test
    public void profileUpdateIsWhatTheNextLoginBringsBack() throws Exception {
        AVP.UserInfo info = registerAndLogin();
        ACMsg req = new ACMsg();
        req.setName("UserUpdate");
        req.put("UserID", info.UserID);
        req.put("UserName", "小红");
        // "Age" carries the birth year and comes back as BirthYear 1985; High and Weight are sent
        // as doubles and come back as the ints 170 and 60.
        req.put("Age", 1985L);
        req.put("High", 170.0);
        req.put("Weight", 60.0);
        Reply r = new Reply();
        AVP.sendMsg(AVP.commonService, req, r);
        r.ok();

        freshStart();
        r = new Reply();
        AVP.UserLogin(info.UserID, info.Pass, r);
        r.ok();
        assertEquals("小红", AVP.userInfo.UserName);
        assertEquals(1985, AVP.userInfo.BirthYear);
        assertEquals(170, AVP.userInfo.High);
        assertEquals(60, AVP.userInfo.Weight);
        // Fields that UserUpdate did not send keep their registered values.
        assertEquals("浙江省", AVP.userInfo.Province);
    }

    private static Reply changePassword(String user, String oldPwd, String newPwd) throws Exception {
        ACMsg req = new ACMsg();
        req.setName("ChangePassWord");
        req.put("UserID", user);
        // Both the old and the new password are sent as digests made by Util.MakeMd5.
        req.put("Pass", Util.MakeMd5(oldPwd));
        req.put("NewPass", Util.MakeMd5(newPwd));
        Reply r = new Reply();
        AVP.sendMsg(AVP.commonService, req, r);
        // Returns once an answer has arrived, without checking it, so each caller inspects error
        // itself.
        return r.await();
    }

    @Test
    public void changedPasswordReplacesTheOldOne() throws Exception {
        AVP.UserInfo info = registerAndLogin();
        // A wrong old password is refused with an error; the real one then changes the password.
        assertNotNull(changePassword(info.UserID, "wrong", "new-secret").error);
        assertNull(changePassword(info.UserID, info.Pass, "new-secret").error);

        AVP.UserLogout();
        Reply r = new Reply();
        AVP.UserLogin(info.UserID, info.Pass, r);
        // The old password is refused after the change and leaves the user signed out.
        assertNotNull(r.await().error);
        assertFalse(AVP.isLogin());
        r = new Reply();
        AVP.UserLogin(info.UserID, "new-secret", r);
        r.ok();
        assertTrue(AVP.isLogin());
    }

    @Test
    public void newestVersionComesFromTheCloudOnTheMainThread() throws Exception {
        registerAndLogin();
        // Sets the version, download address and description the cloud returns for VersionGet.
        cloud.setAppVersion("2.3.4", "http://127.0.0.1/ASWear2.3.4.apk", "修复问题");
        ACMsg req = new ACMsg();
        req.setName("VersionGet");
        req.put("Company", "AVP");
        req.put("Product", "ASWear");
        req.put("System", "android");
        req.put("Type", "app");
        final Reply r = new Reply();
        // as UpgradeService does it: from a background thread
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                AVP.sendACMsg(AVP.commonService, req, r);
            }
        });
        // join waits until the send has been made on the other thread; r.ok() then runs the main
        // looper so the answer can be delivered.
        t.start();
        t.join();
        r.ok();
        assertTrue(r.onMain);
        assertEquals("2.3.4", r.msg.getString("Version"));
        assertEquals("http://127.0.0.1/ASWear2.3.4.apk", r.msg.getString("Url"));
        assertEquals("修复问题", r.msg.getString("Descript"));
    }

    @Test
    public void sourceFileRecordsAnswer2009Then2005() throws Exception {
        AVP.UserInfo info = registerAndLogin();
        ACMsg query = new ACMsg();
        query.setName("QuerySourceDataFile");
        query.put("UserID", info.UserID);
        query.put("DeviceID", "BLT0001");
        query.put("StartTime", 1700000000000L);
        try {
            // The synchronous sendMsg reports refusals by throwing ACException; a query made
            // before any save gives 2009.
            AVP.sendMsg(AVP.commonService, query);
            fail("record found before it was saved");
        } catch (ACException e) {
            assertEquals(2009, e.getErrorCode());
        }

        ACMsg save = new ACMsg();
        save.setName("SaveSourceDataFile");
        save.put("UserID", info.UserID);
        save.put("DeviceID", "BLT0001");
        save.put("StartTime", 1700000000000L);
        save.put("EndTime", 1700000600000L);
        save.put("FileName", info.UserID + "_BLT20231114221320");
        // The synchronous save returns a non-null ACMsg, after which the same query succeeds.
        assertNotNull(AVP.sendMsg(AVP.commonService, save));
        assertNotNull(AVP.sendMsgNoACException(AVP.commonService, query));
        try {
            // Saving the same record a second time gives 2005.
            AVP.sendMsg(AVP.commonService, save);
            fail("record saved twice");
        } catch (ACException e) {
            assertEquals(2005, e.getErrorCode());
        }
    }

    @Test
    public void rawFileGetsItsHeaderWithTheUserOnSave() throws Exception {
        // save takes the UserID for the header from AVP.userInfo, so it is set first.
        AVP.userInfo.UserID = "rawuser@avp.test";
        AVP.RawFile raw = new AVP.RawFile("BLT20240102030405");
        // The file goes under the RAW folder of AppSoreDir and is named after the RawFile with
        // ".data" added.
        File file = new File(AVP.AppSoreDir + "/RAW/BLT20240102030405.data");
        assertFalse(raw.exists());
        raw.create();
        raw.putContent("number\ttime\tSensor\tACCX\tACCY\tACCZ\n");
        raw.putContent("1\t2024-01-02 03:04:05\t1.50\t0.1000\t0.2000\t0.9000\n");
        assertTrue(file.exists());
        // Content written without a header gives null from readHeader.
        assertNull(AVP.RawFile.readHeader(file));

        raw.putHeader("DeviceID", "BLT0001");
        raw.putHeader("StartTime", "2024-01-02 03:04:05");
        raw.save();
        JSONObject header = AVP.RawFile.readHeader(file);
        assertEquals("rawuser@avp.test", header.getString("UserID"));
        assertEquals("BLT0001", header.getString("DeviceID"));
        assertEquals("2024-01-02 03:04:05", header.getString("StartTime"));
        BufferedReader in = new BufferedReader(new FileReader(file));
        // Skips the header line, which save places before the content lines.
        in.readLine();
        assertEquals("number\ttime\tSensor\tACCX\tACCY\tACCZ", in.readLine());
        assertEquals("1\t2024-01-02 03:04:05\t1.50\t0.1000\t0.2000\t0.9000", in.readLine());
        in.close();
    }

    @Test
    public void wrongPasswordAndTakenAccountAreRefused() throws Exception {
        AVP.UserInfo info = newUser();
        Reply r = new Reply();
        AVP.UserRegister(info, r);
        r.ok();
        r = new Reply();
        AVP.UserRegister(info, r);
        // Registering the same account a second time gives error 3924.
        assertEquals(3924, r.await().error.getErrorCode());

        r = new Reply();
        AVP.UserLogin(info.UserID, info.Pass + "x", r);
        assertNotNull(r.await().error);
        assertFalse(AVP.isLogin());
    }

    @Test
    public void deviceIdMustBePrintableAndNotEmpty() {
        assertTrue(AVP.isValideDeviceID("BLT-0001"));
        assertFalse(AVP.isValideDeviceID(""));
        assertFalse(AVP.isValideDeviceID(null));
        // An ID padded with zero characters is rejected.
        assertFalse(AVP.isValideDeviceID("BLT\0\0"));
    }
}
