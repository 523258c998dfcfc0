/*
 * Application entry point that stores process-wide handles in static fields: the instance, a
 * Handler and the main thread ID. It then initializes the AVP cloud layer followed by the Shealth
 * health SDK.
 */
package com.teltetec.application;

import android.app.Application;
import android.os.Handler;
import android.util.Log;

import com.teltetec.aswear.AVP;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.shealth.Shealth;

public class MainApplication extends Application {
    private static final String TAG = "ASWearApplication";
    private static Handler mHandler;
    private static MainApplication mInstance;
    private static int mMainId;

    public static MainApplication getInstance() {
        return mInstance;
    }

    public static Handler getHandler() {
        return mHandler;
    }

    public static int getMainTid() {
        return mMainId;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mInstance = this;
        // Created in onCreate, which runs on the main thread, so this Handler posts work to the
        // main looper.
        mHandler = new Handler();

        // Recorded here so other code can compare against the main thread ID.
        mMainId = android.os.Process.myTid();

        // 初始化云
        AVP.init(this);


        Shealth mShealth = new Shealth();
        // Any failure is only logged and startup continues. For the unsupported case, the error
        // type is included in the log.
        try {
            mShealth.initialize(this);
        } catch (SsdkUnsupportedException e) {
            // Error handling
            int errType = e.getType();
            Log.d(TAG, "Samsung Digital Health Initialization failed. Error type : " + errType);
        } catch (Exception e) {
            Log.d(TAG, "Samsung Digital Health Initialization failed.");
        }


    }
}
