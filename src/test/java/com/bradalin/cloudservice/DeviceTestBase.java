package com.bradalin.cloudservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACKLVObject;
import com.bradalin.service.ACUserDevice;
import com.bradalin.service.ACUserInfo;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import lanstub.LanDevice;

/** The device tests' common part: devices the cloud stand-in knows, binding, KLV messages, Wi-Fi. */
public abstract class DeviceTestBase extends CloudTestBase {
    protected static final String LAMP = "aswear-lamp";
    private static int made = 0;

    @After
    public void noMarshaller() {
        AC.bindMgr().setDeviceMsgMarshaller(null);
    }

    /** The bind manager with its calls outside ACBindMgr (sendToDevice, sendToLocalDevice). */
    protected static ACBindManager bindMgr() {
        return (ACBindManager) AC.bindMgr();
    }

    /** A new device of subDomain (sub-domain id 7) that the cloud knows. */
    protected static LanDevice device(String subDomain) {
        LanDevice d = new LanDevice(subDomain, 7, String.format("%04X%012d", ++made, System.nanoTime() % 1000000000000L));
        cloud.bind.add(d);
        return d;
    }

    protected static ACUserDevice bind(LanDevice d, String name) throws Exception {
        Outcome<ACUserDevice> bound = new Outcome<>();
        AC.bindMgr().bindDevice(d.subDomain, d.physicalDeviceId, name, bound.payload());
        return bound.await();
    }

    protected static void login(String account, String password) throws Exception {
        Outcome<ACUserInfo> in = new Outcome<>();
        AC.accountMgr().login(account, password, in.payload());
        in.await();
    }

    /** A device message with KLV content from key, value pairs. */
    protected static ACDeviceMsg klv(int code, Object... kv) {
        ACKLVObject o = new ACKLVObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((Integer) kv[i], kv[i + 1]);
        }
        return new ACDeviceMsg(code, o);
    }

    protected static void wifi(boolean on) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs the main looper until done says so (10 s at most). */
    protected static void until(java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A callback that counts its calls, to catch one answered twice. */
    protected static class Count<T> extends PayloadCallback<T> {
        volatile int successes;
        volatile int errors;
        volatile T value;
        volatile ACException error;

        @Override
        public void success(T result) {
            value = result;
            successes++;
        }

        @Override
        public void error(ACException e) {
            error = e;
            errors++;
        }
    }
}
