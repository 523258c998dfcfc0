/*
 * At process start, runs AppInitializer, then AppState with the API base address, then
 * AppServices, in that order.
 */
package com.teltetec.activity;

import android.app.Application;

import com.teltetec.net.AppState;
import com.teltetec.aswear.AppInitializer;
import com.teltetec.service.AppServices;

public class MainApplication extends Application {
	
	/**
	 * 启动
	 */
	@Override
	public void onCreate() {
    	super.onCreate();
    	AppInitializer.init(this, false);
		AppState.init(this, "http://api.wearable.example");
		AppServices.init(this);
	}
}
