package com.bradalin.cloudservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bradalin.service.ACException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstub.CloudStandIn;

/** The SDK tests' common part: the cloud stand-in on loopback, the SDK pointed at it, waiting for callbacks. */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestBase {
    protected static CloudStandIn cloud;
    private static int accounts = 0;

    @BeforeClass
    public static void startCloud() {
        cloud = CloudStandIn.start(0);
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    @Before
    public void pointAtCloud() {
        AC.init(RuntimeEnvironment.getApplication(), "aswear", 1L);
        AC.setRouterAddress(cloud.address());
        AC.accountMgr().logout();
    }

    /** A callback's outcome: the value, or the error. */
    protected static class Outcome<T> {
        volatile boolean done;
        volatile T value;
        volatile ACException error;

        PayloadCallback<T> payload() {
            return new PayloadCallback<T>() {
                @Override
                public void success(T result) {
                    value = result;
                    done = true;
                }

                @Override
                public void error(ACException e) {
                    error = e;
                    done = true;
                }
            };
        }

        VoidCallback plain() {
            return new VoidCallback() {
                @Override
                public void success() {
                    done = true;
                }

                @Override
                public void error(ACException e) {
                    error = e;
                    done = true;
                }
            };
        }

        /** Runs the main looper until the callback came (10 s at most); the value, failing on an error. */
        T await() throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertTrue("no callback", done);
            if (error != null) {
                throw new AssertionError("error " + error.getErrorCode() + ": " + error.getMessage());
            }
            return value;
        }

        /** Runs the main looper until the callback came; the error's code, failing on success. */
        int awaitError() throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertTrue("no callback", done);
            assertTrue("succeeded", error != null);
            return error.getErrorCode();
        }
    }

    protected static String newEmail() {
        return "user" + (++accounts) + "_" + System.nanoTime() + "@sdk.test";
    }

    /** Registers account with password through the verify code the stand-in "texted"; signed in afterwards. */
    protected static long register(String account, String password) throws Exception {
        Outcome<Void> sent = new Outcome<>();
        AC.accountMgr().sendVerifyCode(account, 1, sent.plain());
        sent.await();
        Outcome<com.bradalin.service.ACUserInfo> reg = new Outcome<>();
        AC.accountMgr().register(account, null, password, "小明", cloud.verifyCode(account), reg.payload());
        return reg.await().getUserId();
    }
}
