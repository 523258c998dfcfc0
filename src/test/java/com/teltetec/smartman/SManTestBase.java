package com.teltetec.smartman;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.bradalin.service.ACMsg;
import com.teltetec.activity.MainActivity;
import com.teltetec.activity.ShellTestBase;
import com.teltetec.aswear.AVP;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import devicestub.ManStandIn;

/**
 * The posture monitor tests' start: a signed-in user, the main screen, the monitor stand-in found
 * by a scan and bound. HardTime is in seconds (the pages show sum/60 as minutes, sum/3600 as hours).
 */
public abstract class SManTestBase extends ShellTestBase {
	protected ManStandIn man;
	protected SManMain main;
	protected MainActivity activity;
	protected AVP.UserInfo user;

	/** Signs in and starts the main screen; bind() then binds the monitor. */
	protected void start() throws Exception {
		user = signedIn();
		man = new ManStandIn("C4:56:99:F4:3C:C8");
		man.attach();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	protected SManMain bind() throws Exception {
		main = (SManMain) bindByScan(man);
		return main;
	}

	/** A column of the rows the app stored, in start order. */
	protected static List<String> stored(String column) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AVP.AppSoreDir + "/SmartMan/SmartMan.stat", null, SQLiteDatabase.OPEN_READONLY);
		List<String> values = new ArrayList<String>();
		try (Cursor c = db.rawQuery("select " + column + " from SmanMonitorData order by StartTime", null)) {
			while (c.moveToNext()) {
				values.add(c.getString(0));
			}
		} finally {
			db.close();
		}
		return values;
	}

	/** A record of the user, as the app stores it (HardTime: the seconds of the period). */
	protected SManDatabase.SmanMonitorData record(long start, long seconds) {
		SManDatabase.SmanMonitorData d = new SManDatabase.SmanMonitorData();
		d.UserID = user.UserID;
		d.DeviceID = man.deviceId();
		d.VV = "1.0";
		d.StartTime = start;
		d.EndTime = start + seconds * 1000;
		d.HardTime = seconds;
		d.Province = "广东省";
		d.City = "深圳市";
		d.Age = 30;
		d.CreateTime = start;
		return d;
	}

	/** The same record sent to the cloud, as the app's upload sends it. */
	protected void upload(SManDatabase.SmanMonitorData d) throws Exception {
		ACMsg req = new ACMsg();
		req.setName("SmanMonitorDataUpdate");
		req.put("UserID", d.UserID);
		req.put("DeviceID", d.DeviceID);
		req.put("StartTime", d.StartTime);
		req.put("EndTime", d.EndTime);
		req.put("HardTime", d.HardTime);
		req.put("Province", d.Province);
		req.put("City", d.City);
		req.put("Age", d.Age);
		req.put("CreateTime", d.CreateTime);
		req.put("VV", d.VV);
		req.put("SYNC", 0L);
		AVP.sendMsg(AVP.smartmanService, req);
	}

	/** Today (days = 0) or another day, at the given hour and minute. */
	protected static long at(int days, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** The tab's page (SManMain keeps them in a private list, in tab order). */
	@SuppressWarnings("unchecked")
	protected static <T> T page(Object owner, int i) throws Exception {
		Field f = owner.getClass().getDeclaredField("pages");
		f.setAccessible(true);
		return (T) ((List<Object>) f.get(owner)).get(i);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
