/*
 * Keeps smart-band records (breath-rate base values, mood and waist sections, mood summaries, step
 * summaries and step sections) in a local SQLite file, answers range queries over them, and keeps
 * them in step with a remote service in both directions. open() creates any missing tables and
 * starts a background thread that, every round, sends rows whose SYNC is 0 and marks them 1 once
 * the service replies. syncServerData works the other way: it pulls older years from the service
 * into the same file as rows with SYNC set to 1. Every put, get and scan method calls open()
 * first, so the shared static db and threadUpload are set up lazily, and close() stops the thread
 * and drops the handle. Most methods catch and print every exception, so callers get a default
 * value instead of an error.
 */
package com.teltetec.smartband;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.utils.LogUtil;
import com.teltetec.aswear.AVP;
import com.teltetec.utils.DBUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class SmartBandDatabase {
	private static final String TAG = SmartBandDatabase.class.getSimpleName();
	/**
	 * Upload thread started by open(). Its loop checks this field's interrupt flag, and an
	 * interrupt during a sleep throws out of the loop, so interrupting it ends the thread either
	 * way.
	 */
	private static Thread threadUpload = null;
	/**
	 * Shared handle for the readers, writers and upload(). Null means not open, and open() relies
	 * on that to decide whether it must reopen.
	 */
	private static SQLiteDatabase db = null;
	/**
	 * While true, the upload loop waits 5 seconds per round; it is cleared once AVP.isLogin()
	 * passes, and rounds are then 60 seconds apart.
	 */
	private static boolean firstTime = true;

	/**
	 * Receives each model that scan() builds: one call per summary row, in ascending StartTime
	 * order, after that row's sections are loaded.
	 */
	public interface RecordCallback {
		void onModelData(DataModel dm);
	}

	/**
	 * Fields shared by the stored records; they map to table columns of the same name. SYNC has no
	 * field here because every put writes it as 0.
	 */
	static public class DataModel {
		public String UserID;
		public String DeviceID;
		public long StartTime;
		public String VV;
	}

	/**
	 * One row per UserID and BreathRateDate, its primary key. Its table has no StartTime column,
	 * so put() does not store the inherited StartTime.
	 */
	public static class BreathRateBaseValue extends DataModel {
		public static final String NAME = "BandBreathRateBaseValue";
		public long BreathRateDate;
		public long BaseValue;
	}

	/**
	 * Key is UserID, DeviceID, StartTime, RateIndex. GetDate links a section to the
	 * MoodAnalysResult whose StartTime equals it: put(MoodAnalysResult) writes it that way, and
	 * scan() and the download read it back that way.
	 */
	public static class MoodSection extends DataModel {
		public static final String NAME = "MoodSection";
		public long GetDate;

		public long EndTime;
		public long RateIndex;
		public long RateValue;
		public long MoodStatus;
	}

	/**
	 * Summary row keyed by UserID, DeviceID, StartTime. Its moodSections are written with it in
	 * one transaction and refilled by scan().
	 */
	public static class MoodAnalysResult extends DataModel {
		public static final String NAME = "MoodAnalysResult";
		public long TotalTime;
		public long HappyMoodTime;
		public long TrainTimes;

		public List<MoodSection> moodSections;

		/**
		 * The list starts empty rather than null, so put() can loop over it and scan() can add to
		 * it without null checks.
		 */
		public MoodAnalysResult() {
			moodSections = new ArrayList<MoodSection>();
		}
	}

	/**
	 * Keyed by UserID, DeviceID, StartTime and VariationIndex, but the readers below select by
	 * UserID and GetDate and then order or filter by VariationIndex.
	 */
	public static class WaistSection extends DataModel {
		public static final String NAME = "WaistSection";
		public long GetDate;
		public long EndTime;
		public long VariationIndex;
		public double Variation;
		public double Y;
	}

	/**
	 * Step summary row keyed by UserID, DeviceID, StartTime. The range readers sum its columns
	 * over StartTime windows, and its Sections are tied to it only through those three key
	 * columns.
	 */
	public static class Stepping extends DataModel {
		public static final String NAME = "BandStepping";

		public long TotalTime;
		public double TotalDistance;
		public double AveRate;
		public long WalkSteps;
		public long WalkTime;
		public double WalkDistance;
		public double WalkCalorie;
		public long RunningSteps;
		public long RunningTime;
		public double RunningDistance;
		public double RunningCalorie;
		public ArrayList<StepSection> Sections;

		public Stepping() {
			Sections = new ArrayList<StepSection>();
		}
	}

	/**
	 * Does not extend DataModel. When a section is written, put(Stepping) fills its UserID,
	 * DeviceID, StartTime and VV from the owning Stepping.
	 */
	public static class StepSection {
		public static final String NAME = "BandStepSection";

		public long SectionNumber;
		public double Calorie;
	}

	/**
	 * Three cases. If the file is missing, the old thread and handle are dropped and the file is
	 * created again. If the file exists and db is set, the method returns at once. If the file
	 * exists and db is null, it is reopened. For example, the first call creates the file and
	 * tables and starts the thread, and a second call returns immediately. If the file is deleted
	 * while open, the next call replaces the handle and the thread.
	 */
	static public void open() {
		// AVP.AppSoreDir is used as it stands. syncServerData opens this same path through its own
		// handle.
		String fName = AVP.AppSoreDir + "/SmartBand/SmartBand.stat";
		File f = new File(fName);
		if (!f.exists()) {
			if (threadUpload != null)
				threadUpload.interrupt();
			if (db != null)
				db.close();
			// Nulled even when it was already null, so the code below always opens a fresh handle
			// for a recreated file.
			db = null;
		} else {
			if (db != null)
				return;
		}
		try {
			// Creates the file when it is absent, so the next call takes the early-return branch
			// above.
			db = SQLiteDatabase.openOrCreateDatabase(fName, null);
			// Each table is created only when absent, so existing rows survive, and a changed
			// column list here does not alter a table that already exists. SYNC is 0 for rows
			// written locally and 1 for rows uploaded or downloaded.
			if (!DBUtil.tableIsExist(db, BreathRateBaseValue.NAME)) {
				db.execSQL("create table BandBreathRateBaseValue("
						+ "UserID TEXT,"
						+ "DeviceID TEXT,"
						+ "BreathRateDate INTEGER,"
						+ "BaseValue INTEGER,"
						+ "VV TEXT,"
						+ "SYNC INTEGER,"
						+ "PRIMARY KEY(UserID,BreathRateDate)"
						+ ")");
			}
			if (!DBUtil.tableIsExist(db, MoodSection.NAME)) {
				db.execSQL("create table MoodSection("
						+ "UserID TEXT,"
						+ "DeviceID TEXT,"
						+ "GetDate INTEGER,"
						+ "StartTime INTEGER,"
						+ "EndTime INTEGER,"
						+ "RateIndex INTEGER,"
						+ "RateValue INTEGER,"
						+ "MoodStatus INTEGER,"
						+ "VV TEXT,"
						+ "SYNC INTEGER,"
						+ "PRIMARY KEY(UserID,DeviceID,StartTime,RateIndex)"
						+ ")");
			}
			if (!DBUtil.tableIsExist(db, MoodAnalysResult.NAME)) {
				db.execSQL("create table " + MoodAnalysResult.NAME + "("
						+ "UserID TEXT,"
						+ "DeviceID TEXT,"
						+ "StartTime INTEGER,"
						+ "TotalTime INTEGER,"
						+ "HappyMoodTime INTEGER,"
						+ "TrainTimes INTEGER,"
						+ "VV TEXT,"
						+ "SYNC INTEGER,"
						+ " PRIMARY KEY (UserID,DeviceID,StartTime)"
						+ ")");
			}
			if (!DBUtil.tableIsExist(db, WaistSection.NAME)) {
				db.execSQL("create table WaistSection("
						+ "UserID TEXT,"
						+ "DeviceID TEXT,"
						+ "GetDate INTEGER,"
						+ "StartTime INTEGER,"
						+ "EndTime INTEGER,"
						+ "VariationIndex INTEGER,"
						+ "Variation REAL,"
						+ "Y REAL,"
						+ "VV TEXT,"
						+ "SYNC INTEGER,"
						+ "PRIMARY KEY(UserID,DeviceID,StartTime,VariationIndex)"
						+ ")");
			}
			if (!DBUtil.tableIsExist(db, Stepping.NAME)) {
				db.execSQL("create table "
						+ Stepping.NAME
						+ "("
						+ "UserID TEXT, "
						+ "DeviceID TEXT, "
						+ "StartTime INTEGER, "
						+ "TotalTime INTEGER, "
						+ "TotalDistance REAL, "
						+ "AveRate REAL, "
						+ "WalkSteps INTEGER, "
						+ "WalkTime INTEGER, "
						+ "WalkDistance REAL, "
						+ "WalkCalorie REAL, "
						+ "RunningSteps INTEGER, "
						+ "RunningTime INTEGER, "
						+ "RunningDistance REAL, "
						+ "RunningCalorie REAL, "
						+ "VV TEXT, "
						+ "SYNC INTEGER, "
						+ "PRIMARY KEY (UserID,DeviceID,StartTime)"
						+ ")");
			}
			if (!DBUtil.tableIsExist(db, StepSection.NAME)) {
				db.execSQL(
						"create table " + StepSection.NAME + "("
								+ "UserID TEXT, "
								+ "DeviceID TEXT, "
								+ "StartTime INTEGER, "
								+ "SectionNumber INTEGER, "
								+ "Calorie REAL, "
								+ "VV TEXT, "
								+ "SYNC INTEGER, "
								+ "PRIMARY KEY (UserID,DeviceID,StartTime,SectionNumber)" + ")");
			}
			// Started only after every table exists, because upload() queries each of them. An
			// exception above skips this, so no thread runs for a failed open.
			threadUpload = new Thread(uploadRunnable);
			threadUpload.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After this, the next put, get or scan call reopens the file and starts a new upload thread
	 * through open().
	 */
	static public void close() {
		if (threadUpload != null) {
			threadUpload.interrupt();
			threadUpload = null;
		}
		if (db != null) {
			db.close();
			db = null;
		}
	}

	/**
	 * Inserts one row with SYNC 0, so the upload loop sends it on a later round. What a clash on
	 * UserID and BreathRateDate does is left to DBUtil.addRecord.
	 */
	static public void put(BreathRateBaseValue breathRateBaseValue) {
		try {
			open();
			HashMap<String, Object> map = new HashMap<>();
			map.put("UserID", breathRateBaseValue.UserID);
			map.put("DeviceID", breathRateBaseValue.DeviceID);
			map.put("BreathRateDate", breathRateBaseValue.BreathRateDate);
			map.put("BaseValue", breathRateBaseValue.BaseValue);
			map.put("VV", breathRateBaseValue.VV);
			map.put("SYNC", 0);
			DBUtil.addRecord(db, BreathRateBaseValue.NAME, map);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores one section with the GetDate the caller set. To tie it to a summary, GetDate must
	 * equal that summary's StartTime.
	 */
	static public void put(MoodSection moodSection) {
		try {
			open();
			HashMap<String, Object> map = new HashMap<>();
			map.put("UserID", moodSection.UserID);
			map.put("DeviceID", moodSection.DeviceID);
			map.put("StartTime", moodSection.StartTime);
			map.put("EndTime", moodSection.EndTime);
			map.put("GetDate", moodSection.GetDate);
			map.put("RateIndex", moodSection.RateIndex);
			map.put("RateValue", moodSection.RateValue);
			map.put("MoodStatus", moodSection.MoodStatus);
			map.put("VV", moodSection.VV);
			map.put("SYNC", 0);
			DBUtil.addRecord(db, MoodSection.NAME, map);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the summary and all its sections in one transaction. If any addRecord throws, the
	 * catch skips setTransactionSuccessful and endTransaction rolls everything back. For example,
	 * a summary with StartTime 1000 and two sections gives three rows, and both sections get
	 * GetDate 1000.
	 */
	static public void put(MoodAnalysResult moodAnalysResult) {
		try {
			open();
			db.beginTransaction();

			HashMap<String, Object> map = new HashMap<>();
			map.put("UserID", moodAnalysResult.UserID);
			map.put("DeviceID", moodAnalysResult.DeviceID);
			map.put("StartTime", moodAnalysResult.StartTime);
			map.put("TotalTime", moodAnalysResult.TotalTime);
			map.put("HappyMoodTime", moodAnalysResult.HappyMoodTime);
			map.put("TrainTimes", moodAnalysResult.TrainTimes);
			map.put("VV", moodAnalysResult.VV);
			map.put("SYNC", 0);
			DBUtil.addRecord(db, MoodAnalysResult.NAME, map);

			for (int i = 0; i < moodAnalysResult.moodSections.size(); i++) {
				// The map is reused. Clearing it drops the summary-only keys (TotalTime,
				// HappyMoodTime, TrainTimes), which have no columns in MoodSection.
				map.clear();
				// UserID, DeviceID and VV come from the summary, so any values set on the section
				// objects themselves are ignored.
				map.put("UserID", moodAnalysResult.UserID);
				map.put("DeviceID", moodAnalysResult.DeviceID);
				map.put("StartTime", moodAnalysResult.moodSections.get(i).StartTime);
				map.put("EndTime", moodAnalysResult.moodSections.get(i).EndTime);
				map.put("GetDate", moodAnalysResult.StartTime);
				map.put("RateIndex", moodAnalysResult.moodSections.get(i).RateIndex);
				map.put("RateValue", moodAnalysResult.moodSections.get(i).RateValue);
				map.put("MoodStatus", moodAnalysResult.moodSections.get(i).MoodStatus);
				map.put("VV", moodAnalysResult.VV);
				map.put("SYNC", 0);
				DBUtil.addRecord(db, MoodSection.NAME, map);
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Commits only if setTransactionSuccessful was reached. Otherwise every row from this
			// call is discarded.
			db.endTransaction();
		}
	}

	static public void put(WaistSection waistSection) {
		try {
			open();
			HashMap<String, Object> map = new HashMap<>();
			map.put("UserID", waistSection.UserID);
			map.put("DeviceID", waistSection.DeviceID);
			map.put("StartTime", waistSection.StartTime);
			map.put("EndTime", waistSection.EndTime);
			map.put("GetDate", waistSection.GetDate);
			map.put("VariationIndex", waistSection.VariationIndex);
			map.put("Variation", waistSection.Variation);
			map.put("Y", waistSection.Y);
			map.put("VV", waistSection.VV);
			map.put("SYNC", 0);
			DBUtil.addRecord(db, WaistSection.NAME, map);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as the mood summary: one transaction for the summary and its sections. A
	 * section contributes only SectionNumber and Calorie, and its key and VV come from the
	 * summary, which is the same key scan() later uses to find it.
	 */
	static public void put(Stepping stepping) {
		try {
			open();
			db.beginTransaction();

			HashMap<String, Object> map = new HashMap<>();
			map.put("UserID", stepping.UserID);
			map.put("DeviceID", stepping.DeviceID);
			map.put("StartTime", stepping.StartTime);
			map.put("VV", stepping.VV);
			map.put("TotalTime", stepping.TotalTime);
			map.put("TotalDistance", stepping.TotalDistance);
			map.put("AveRate", stepping.AveRate);
			map.put("WalkSteps", stepping.WalkSteps);
			map.put("WalkTime", stepping.WalkTime);
			map.put("WalkDistance", stepping.WalkDistance);
			map.put("WalkCalorie", stepping.WalkCalorie);
			map.put("RunningSteps", stepping.RunningSteps);
			map.put("RunningTime", stepping.RunningTime);
			map.put("RunningDistance", stepping.RunningDistance);
			map.put("RunningCalorie", stepping.RunningCalorie);
			map.put("SYNC", 0);
			DBUtil.addRecord(db, Stepping.NAME, map);

			for (int i = 0; i < stepping.Sections.size(); ++i) {
				StepSection ss = stepping.Sections.get(i);

				// A fresh map per section keeps the summary's walk and run columns out of the
				// section row.
				HashMap<String, Object> sMap = new HashMap<>();
				sMap.put("UserID", stepping.UserID);
				sMap.put("DeviceID", stepping.DeviceID);
				sMap.put("StartTime", stepping.StartTime);
				sMap.put("VV", stepping.VV);
				sMap.put("SectionNumber", ss.SectionNumber);
				sMap.put("Calorie", ss.Calorie);
				sMap.put("SYNC", 0);
				DBUtil.addRecord(db, StepSection.NAME, sMap);
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns the user's rows whose GetDate equals startTime, in ascending VariationIndex. Only
	 * StartTime, VariationIndex, Variation and Y are filled, and the other fields keep their
	 * defaults. The list is empty when nothing matches or the query throws.
	 */
	static public List<WaistSection> getWaistSectionList(String User, long startTime) {
		List<WaistSection> ret = new ArrayList<>();
		try {
			open();

			// The parameters are bound as strings, but the columns have INTEGER affinity, so
			// SQLite compares them as numbers.
			Cursor cursor = db.rawQuery(
					"select * from WaistSection where UserID=? and GetDate=? order by VariationIndex ASC",
					new String[] { User, String.valueOf(startTime) });
			while (cursor.moveToNext()) {
				WaistSection waistSection = new WaistSection();
				waistSection.StartTime = (Long) DBUtil.getColumn(cursor, "StartTime");
				waistSection.VariationIndex = (Long) DBUtil.getColumn(cursor, "VariationIndex");
				waistSection.Variation = (Double) DBUtil.getColumn(cursor, "Variation");
				waistSection.Y = (Double) DBUtil.getColumn(cursor, "Y");
				ret.add(waistSection);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Highest VariationIndex for the user and date. An aggregate query returns one row even with
	 * no matches. 0 is also returned when the query throws.
	 */
	static public int getWaistLastIndex(String User, long GetDate) {
		int ret = 0;
		try {
			open();
			Cursor cursor =
					db.rawQuery("select max(VariationIndex) from WaistSection where UserID=? and GetDate=?",
							new String[] { User, String.valueOf(GetDate) });
			if (cursor.moveToNext())
				ret = cursor.getInt(0);
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * The index range is half-open: begin 0 and end 10 return the Variation values for indices 0
	 * to 9. There is no ORDER BY, so the order is whatever SQLite produces.
	 */
	static public List<Double> getWaistVariations(String User, long GetDate, int beginIndex,
			int endIndex) {
		List<Double> ret = new ArrayList<>();
		try {
			open();

			Cursor cursor =
					db.rawQuery(
							"select Variation from WaistSection where UserID=? and GetDate=? and VariationIndex>=? and VariationIndex<?",
							new String[] { User, String.valueOf(GetDate), String.valueOf(beginIndex),
									String.valueOf(endIndex) });
			while (cursor.moveToNext()) {
				ret.add(cursor.getDouble(0));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Counts the user's sections with MoodStatus at most 3 whose StartTime lies in the inclusive
	 * range, and each counted row adds 10. For example, 6 matching rows give 60.
	 */
	static public long getHappyMoodTime(String User, long BeginTime, long EndTime) {
		long ret = 0;
		try {
			open();
			Cursor cursor =
					db.rawQuery(
							"select count(*) from MoodSection where UserID=? and StartTime>=? and StartTime<=? and MoodStatus<=?",
							new String[] { User, "" + BeginTime, "" + EndTime, "" + 3 });
			if (cursor.moveToNext()) {
				ret = cursor.getLong(0) * 10;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Same count as getHappyMoodTime without the MoodStatus filter, so for equal arguments it is
	 * never smaller. Both methods include EndTime, whereas the other range readers exclude it.
	 */
	static public long getMoodTotalTime(String User, long BeginTime, long EndTime) {
		long ret = 0;
		try {
			open();
			Cursor cursor =
					db.rawQuery(
							"select count(*) from MoodSection where UserID=? and StartTime>=? and StartTime<=?",
							new String[] { User, String.valueOf(BeginTime), String.valueOf(EndTime) });
			if (cursor.moveToNext())
				ret = cursor.getLong(0) * 10;
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Reads TrainTimes from the first row the half-open range yields; the query has no ORDER BY.
	 * Returns 0 when nothing matches.
	 */
	static public long getTrainTimes(String User, long BeginTime, long EndTime) {
		long ret = 0;
		try {
			open();
			Cursor cursor =
					db.rawQuery(
							"select TrainTimes from MoodAnalysResult where UserID=? and StartTime>=? and StartTime<?",
							new String[] { User, String.valueOf(BeginTime), String.valueOf(EndTime) });
			if (cursor.moveToNext())
				ret = cursor.getLong(0);
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Descending order makes the first row the newest date in [BeginTime, EndTime). For example,
	 * rows dated 100 and 200 with range [0, 300) return the value at 200. Returns -1 when no row
	 * matches or the query throws.
	 */
	static public long getBreathRateBaseValue(String User, long BeginTime, long EndTime) {
		long ret = -1;
		try {
			open();

			Cursor cursor =
					db.rawQuery(
							"select BaseValue from BandBreathRateBaseValue where UserID=? and BreathRateDate>=? and BreathRateDate<? order by BreathRateDate DESC",
							new String[] { User, String.valueOf(BeginTime), String.valueOf(EndTime) });
			if (cursor.moveToNext())
				ret = cursor.getLong(0);
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Sum of walk and run steps over summaries whose StartTime is in [BeginTime, EndTime). The sum
	 * adds each row's two columns before totalling them.
	 */
	public static long getStepsTotal(String User, long BeginTime, long EndTime) {
		long lSteps = 0;
		try {
			open();
			Cursor cursor =
					db.rawQuery(
							"select sum(WalkSteps+RunningSteps) from BandStepping where UserID=? and StartTime>=? and StartTime<?",
							new String[] { User, String.valueOf(BeginTime), String.valueOf(EndTime) });
			if (cursor.moveToNext())
				lSteps = cursor.getLong(0);
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lSteps;
	}

	/**
	 * Walk plus run calories, summed over the same half-open StartTime range as getStepsTotal.
	 */
	static public double getStepCalorie(String User, long BeginTime, long EndTime) {
		double dCalorie = 0.0;
		try {
			open();
			Cursor cursor =
					db.rawQuery(
							"select sum(WalkCalorie+RunningCalorie) from BandStepping where UserID=? and StartTime>=? and StartTime<?",
							new String[] { User, String.valueOf(BeginTime), String.valueOf(EndTime) });
			if (cursor.moveToNext())
				dCalorie = cursor.getDouble(0);
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dCalorie;
	}

	/**
	 * The aggregate always yields one row, so -1 survives only when an exception occurs before
	 * that row is read.
	 */
	static public double getStepDistance(String User, long BeginTime, long EndTime) {
		double dDistance = -1;
		try {
			open();
			Cursor cursor =
					db.rawQuery(
							"select sum(TotalDistance) from BandStepping where UserID=? and StartTime>=? and StartTime<?",
							new String[] { User, String.valueOf(BeginTime), String.valueOf(EndTime) });
			if (cursor.moveToNext())
				dDistance = cursor.getDouble(0);
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dDistance;
	}

	/**
	 * Sum of TotalTime over the same half-open StartTime range.
	 */
	static public long getStepTimeTotal(String User, long BeginTime, long EndTime) {
		long lTime = 0;
		try {
			open();
			Cursor cursor =
					db.rawQuery(
							"select sum(TotalTime) from BandStepping where UserID=? and StartTime>=? and StartTime<?",
							new String[] { User, String.valueOf(BeginTime), String.valueOf(EndTime) });
			if (cursor.moveToNext())
				lTime = cursor.getLong(0);
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lTime;
	}

	/**
	 * Handles only the mood-summary and step-summary table names; any other name matches no case
	 * and the callback is never called. For each summary in [BeginTime, EndTime), in StartTime
	 * order, a second query loads its sections, and only then is cb called.
	 */
	static public void scan(String table, String User, long BeginTime, long EndTime,
			RecordCallback cb) {
		try {
			open();
			switch (table) {
				case MoodAnalysResult.NAME: {
					Cursor cursor =
							db.rawQuery(
									"select * from MoodAnalysResult where UserID = ? and StartTime>=? and StartTime<? order by StartTime ASC",
									new String[] { User, String.valueOf(BeginTime), String.valueOf(EndTime) });
					while (cursor.moveToNext()) {
						MoodAnalysResult moodAnalysResult = new MoodAnalysResult();
						moodAnalysResult.UserID = (String) DBUtil.getColumn(cursor, "UserID");
						moodAnalysResult.DeviceID = (String) DBUtil.getColumn(cursor, "DeviceID");
						moodAnalysResult.StartTime = (Long) DBUtil.getColumn(cursor, "StartTime");
						moodAnalysResult.TotalTime = (Long) DBUtil.getColumn(cursor, "TotalTime");
						moodAnalysResult.HappyMoodTime = (Long) DBUtil.getColumn(cursor, "HappyMoodTime");
						moodAnalysResult.TrainTimes = (Long) DBUtil.getColumn(cursor, "TrainTimes");
						// Fills only StartTime, RateIndex, RateValue and MoodStatus of each
						// section; its sections are those whose GetDate is its StartTime.
						Cursor c =
								db.rawQuery(
										"select * from MoodSection where UserID = ? and GetDate=? order by RateIndex ASC",
										new String[] { User, String.valueOf(moodAnalysResult.StartTime) });
						while (c.moveToNext()) {
							MoodSection msc = new MoodSection();
							msc.StartTime = (Long) DBUtil.getColumn(c, "StartTime");
							msc.RateIndex = (Long) DBUtil.getColumn(c, "RateIndex");
							msc.RateValue = (Long) DBUtil.getColumn(c, "RateValue");
							msc.MoodStatus = (Long) DBUtil.getColumn(c, "MoodStatus");
							moodAnalysResult.moodSections.add(msc);
						}
						c.close();
						// Called while the outer cursor is still open, with the sections list
						// already complete.
						cb.onModelData(moodAnalysResult);
					}
					cursor.close();
				}
					break;
				// Sections are matched on the row's UserID, DeviceID and StartTime, which mirrors
				// how put(Stepping) writes them. The mood case above matches only on UserID and
				// GetDate.
				case Stepping.NAME: {
					Cursor cursor =
							db.rawQuery(
									"select * from " + Stepping.NAME
											+ " where UserID=? and StartTime>=? and StartTime<? order by StartTime ASC",
									new String[] { User, String.valueOf(BeginTime), String.valueOf(EndTime) });
					while (cursor.moveToNext()) {
						Stepping t = new Stepping();
						t.UserID = (String) DBUtil.getColumn(cursor, "UserID");
						t.DeviceID = (String) DBUtil.getColumn(cursor, "DeviceID");
						t.StartTime = (Long) DBUtil.getColumn(cursor, "StartTime");
						t.TotalTime = (Long) DBUtil.getColumn(cursor, "TotalTime");
						t.TotalDistance = (Double) DBUtil.getColumn(cursor, "TotalDistance");
						t.AveRate = (Double) DBUtil.getColumn(cursor, "AveRate");
						t.WalkSteps = (Long) DBUtil.getColumn(cursor, "WalkSteps");
						t.WalkTime = (Long) DBUtil.getColumn(cursor, "WalkTime");
						t.WalkDistance = (Double) DBUtil.getColumn(cursor, "WalkDistance");
						t.WalkCalorie = (Double) DBUtil.getColumn(cursor, "WalkCalorie");
						t.RunningSteps = (Long) DBUtil.getColumn(cursor, "RunningSteps");
						t.RunningTime = (Long) DBUtil.getColumn(cursor, "RunningTime");
						t.RunningDistance = (Double) DBUtil.getColumn(cursor, "RunningDistance");
						t.RunningCalorie = (Double) DBUtil.getColumn(cursor, "RunningCalorie");
						Cursor cc =
								db.rawQuery(
										"select * from " + StepSection.NAME
												+ " where UserID=? and DeviceID=? and StartTime=? order by SectionNumber ASC",
										new String[] { User, t.DeviceID, String.valueOf(t.StartTime) });
						while (cc.moveToNext()) {
							StepSection s = new StepSection();
							s.SectionNumber = (Long) DBUtil.getColumn(cc, "SectionNumber");
							s.Calorie = (Double) DBUtil.getColumn(cc, "Calorie");
							t.Sections.add(s);
						}
						cc.close();
						cb.onModelData(t);
					}
					cursor.close();
				}
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives syncServerData's result: 0 on completion, -1 after a service error other than 2009,
	 * -2 after any other exception.
	 */
	static public interface SyncRecordCallback {
		void OnSyncEnd(int result);
	}

	/**
	 * Runs the download on AsyncTask's thread pool so the caller is not blocked. onPostExecute
	 * delivers the result on the main thread, and a null cb is allowed.
	 */
	static public void syncServerData(final String userId, final SyncRecordCallback cb) {
		AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Integer... params) {
				return syncServerData(userId);
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (cb != null)
					cb.OnSyncEnd(result);
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Uses its own handle to the same file, not the shared db. Each table is fetched backwards in
	 * one-year windows that start just below its oldest local row. With an oldest StartTime T, the
	 * first window is [T - oneYear, T - 1], the next ends one year lower, and so on until a
	 * window's end is not above firstBaseTime. Downloaded rows are stored with SYNC set to 1.
	 */
	static private int syncServerData(String userId) {
		int ret = 0;
		try {
			SQLiteDatabase syncDb =
					SQLiteDatabase.openDatabase(AVP.AppSoreDir + "/SmartBand/SmartBand.stat", null,
							SQLiteDatabase.OPEN_READWRITE);
			String sql;
			// Casting before multiplying keeps the product in long: 365*24*3600*1000 is
			// 31,536,000,000, which is larger than the int maximum of 2,147,483,647.
			long oneYear = (long) 365 * 24 * 3600 * 1000;
			GregorianCalendar gc = new GregorianCalendar(2014, 1, 1);
			// Shared lower bound: each loop stops once its window end drops to this time or below.
			long firstBaseTime = gc.getTimeInMillis();
			long now = System.currentTimeMillis();
			// quoted SQL literal with embedded quotes doubled
			String quotedUserId = "'" + String.valueOf(userId).replace("'", "''") + "'";
			sql = "select min(BreathRateDate) from BandBreathRateBaseValue where UserID=" + quotedUserId;
			// DBUtil.execScale's result of 0 is treated below as meaning the user has no local
			// rows in that table.
			long dbDateRateEnd = DBUtil.execScale(syncDb, sql);
			sql = "select min(StartTime) from MoodAnalysResult where UserID=" + quotedUserId;
			long dbMoodEnd = DBUtil.execScale(syncDb, sql);
			sql = "select min(StartTime) from BandStepping where UserID=" + quotedUserId;
			long dbSteppingEnd = DBUtil.execScale(syncDb, sql);
			// With no local rows, the download starts with the year just before now.
			if (dbDateRateEnd == 0)
				dbDateRateEnd = now;
			if (dbMoodEnd == 0)
				dbMoodEnd = now;
			if (dbSteppingEnd == 0)
				dbSteppingEnd = now;
			// error code 2009 means the server has no data for the requested range
			while (dbDateRateEnd > firstBaseTime) {
				try {
					// A window with a 2009 reply is skipped and the loop moves on. Any other
					// service error sets -1 and leaves this loop, and then the mood loop is
					// skipped because its condition tests ret.
					ACMsg msg = new ACMsg();
					msg.setName("BandBreathRateBaseValueDownload");
					msg.put("UserID", userId);
					msg.put("BeginDate", dbDateRateEnd - oneYear);
					msg.put("EndDate", dbDateRateEnd - 1);
					ACMsg rep =
							AVP.sendMsg(AVP.smartbandService, msg);
					if (rep != null) {
						List<ACObject> obs = (List<ACObject>) rep.get("Datas");
						if (obs != null) {
							LogUtil.d(TAG, "&&baseValues: " + obs.toString());
							Collections.reverse(obs);
							for (ACObject ob : obs) {
								// SYNC 1 marks the row as already on the server, so upload(),
								// which selects SYNC=0, does not send it back.
								ob.put("SYNC", 1);
								DBUtil.addRecord(syncDb, "BandBreathRateBaseValue", ob.getObjectData());
							}
						}
					}
				} catch (ACException e) {
					e.printStackTrace();
					if (e.getErrorCode() != 2009) {
						ret = -1;
						LogUtil.d(TAG, "&&基准频率下载异常： " + e.getMessage() + ", code: "
								+ e.getErrorCode());
						break;
					}
					ret = 0;
				}
				// Steps one year back. The loop ends once the window end reaches firstBaseTime.
				dbDateRateEnd -= oneYear;
			}
			// For each summary in a window, this loop downloads the mood sections and the waist
			// sections whose GetDate equals the summary's StartTime, and then stores the summary
			// itself.
			while (ret != -1 && dbMoodEnd > firstBaseTime) {
				ACMsg msg = new ACMsg();
				msg.setName("MoodAnalysResultDownload");
				msg.put("UserID", userId);
				msg.put("BeginTime", dbMoodEnd - oneYear);
				msg.put("EndTime", dbMoodEnd - 1);
				// rep stays null after a 2009, so that window is skipped and the loop moves on to
				// the next year.
				ACMsg rep = null;
				try {
					rep =
							AVP.sendMsg(AVP.smartbandService, msg);
				} catch (ACException e) {
					e.printStackTrace();
					if (e.getErrorCode() != 2009) {
						ret = -1;
						LogUtil.d(TAG, "&&心情分析结果异常： " + e.getMessage() + ", code: "
								+ e.getErrorCode());
						break;
					}
					ret = 0;
				}
				if (rep != null) {
					List<ACObject> obs = (List<ACObject>) rep.get("Datas");
					if (obs != null) {
						LogUtil.d(TAG, "&&moodResults: " + obs.toString());
						Collections.reverse(obs);
						for (ACObject ob : obs) {
							try {
								ACMsg msg1 = new ACMsg();
								msg1.setName("MoodSectionDownload");
								msg1.put("UserID", userId);
								// Uses the summary's StartTime as GetDate, the same link the local
								// tables use between summaries and sections.
								msg1.put("GetDate", ob.get("StartTime"));
								ACMsg r = sections(msg1);
								if (r != null) {
									List<ACObject> rr = (List<ACObject>) r.get("Datas");
									if (rr != null) {
										LogUtil.d(TAG, "&&MoodSection: " + rr.toString());
										for (ACObject o : rr) {
											o.put("SYNC", 1);
											DBUtil.addRecord(syncDb, "MoodSection", o.getObjectData());
										}
									}
								}
								msg1 = new ACMsg();
								msg1.setName("WaistlineSectionDownload");
								msg1.put("UserID", userId);
								msg1.put("GetDate", ob.get("StartTime"));
								r = sections(msg1);
								if (r != null) {
									List<ACObject> rr = (List<ACObject>) r.get("Datas");
									if (rr != null) {
										LogUtil.d(TAG, "&&WaistSection: " + rr.toString());
										for (ACObject o : rr) {
											o.put("SYNC", 1);
											DBUtil.addRecord(syncDb, "WaistSection", o.getObjectData());
										}
									}
								}
								// A 2009 on a section download means no sections, and the summary is
								// stored; any other error skips it.
								ob.put("SYNC", 1);
								DBUtil.addRecord(syncDb, "MoodAnalysResult", ob.getObjectData());
							} catch (ACException e) {
								e.printStackTrace();
								// The break leaves only the loop over summaries. The enclosing
								// while then ends because its condition checks ret.
								if (e.getErrorCode() != 2009) {
									ret = -1;
									LogUtil.d(TAG, "&&心情分段或腰围分段下载异常： " + e.getMessage() + ", code: "
											+ e.getErrorCode());
									break;
								}
								ret = 0;
							}
						}
					}
				}
				dbMoodEnd -= oneYear;
			}
			// Unlike the mood loop, this loop does not test ret, so it runs even after an earlier
			// failure; a 2009 here keeps that failure's -1.
			while (dbSteppingEnd > firstBaseTime) {
				// A 2009 on the window request leaves rep null and only that window is skipped.
				// Any other error sets -1 and the break ends this loop.
				ACMsg rep = null;
				try {
					ACMsg msgData = new ACMsg();
					msgData.setName("BandSteppingDownload");
					msgData.put("UserID", userId);
					msgData.put("BeginTime", dbSteppingEnd - oneYear);
					msgData.put("EndTime", dbSteppingEnd - 1);
					rep = AVP.sendMsg(AVP.smartbandService, msgData);
				} catch (ACException e) {
					e.printStackTrace();
					if (e.getErrorCode() != 2009) {
						ret = -1;
						LogUtil.d(TAG, "&&计步结果异常： " + e.getMessage() + ", code: " + e.getErrorCode());
						break;
					}
				}
				if (rep != null) {
					List<ACObject> obs = (List<ACObject>) rep.get("Datas");
					if (obs != null) {
						LogUtil.d(TAG, "&&steppings: " + obs.toString());
						Collections.reverse(obs);
						for (ACObject ob : obs) {
							try {
								ACMsg msg1 = new ACMsg();
								msg1.setName("BandStepSectionDownload");
								msg1.put("UserID", userId);
								// Step sections are requested by the summary's StartTime, which is
								// the column that ties them to the summary locally.
								msg1.put("StartTime", ob.get("StartTime"));
								ACMsg r = sections(msg1);
								if (r != null) {
									List<ACObject> rr = (List<ACObject>) r.get("Datas");
									if (rr != null) {
										LogUtil.d(TAG, "&&stepSections: " + rr.toString());
										for (ACObject o : rr) {
											o.put("SYNC", 1);
											DBUtil.addRecord(syncDb, "BandStepSection", o.getObjectData());
										}
									}
								}
								ob.put("SYNC", 1);
								DBUtil.addRecord(syncDb, "BandStepping", ob.getObjectData());
							} catch (ACException e) {
								e.printStackTrace();
								// This break leaves only the loop over summaries, and since this
								// while does not test ret, the next window is still fetched.
								// Unlike the window-level catch, a 2009 here sets ret back to 0.
								if (e.getErrorCode() != 2009) {
									ret = -1;
									LogUtil.d(TAG, "&&计步分段下载异常： " + e.getMessage() + ", code: "
											+ e.getErrorCode());
									break;
								}
								ret = 0;
							}
						}
					}
				}
				dbSteppingEnd -= oneYear;
			}
			// The separate handle is closed once all three loops have finished.
			syncDb.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception that is not a service error, such as failing to open the file, gives
			// -2.
			ret = -2;
		}
		return ret;
	}

	/** A section download's reply; null for 2009 (the summary has no sections). */
	static private ACMsg sections(ACMsg msg) throws ACException {
		try {
			return AVP.sendMsg(AVP.smartbandService, msg);
		} catch (ACException e) {
			// Any other error code propagates to the caller's catch, which sets ret to -1 and
			// stops the loop over summaries.
			if (e.getErrorCode() != 2009)
				throw e;
			return null;
		}
	}

	/**
	 * upload() runs after every sleep, including the 5-second rounds before login. An interrupt
	 * during a sleep throws InterruptedException, which is caught outside the loop, so the thread
	 * logs its exit and ends.
	 */
	static private Runnable uploadRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				while (!threadUpload.isInterrupted()) {
					if (firstTime) {
						Thread.sleep(5000);
						if (AVP.isLogin())
							firstTime = false;
					} else {
						Thread.sleep(60 * 1000);
					}
					upload();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			LogUtil.d("SmartBandDatabase", "StatDB SyncThread closed");
		}
	};

	/**
	 * Goes through the six tables in a fixed order. For each row with SYNC 0 and a valid DeviceID,
	 * it sends the row as a message named after its table and, if a reply comes back, sets SYNC to
	 * 1 using that table's primary key. A null reply leaves the row at 0 for a later round. An
	 * exception stops the rest of the pass until the next round.
	 */
	static private void upload() {
		try {
			Cursor cursor = db.rawQuery("select * from BandBreathRateBaseValue where SYNC=0", null);
			while (cursor.moveToNext()) {
				if (!checkDeviceID(cursor))
					continue;
				ACMsg msg = new ACMsg();
				// DBUtil.getRecord copies the row's columns into the message, so the key values
				// read back by msg.get below come from the row itself.
				DBUtil.getRecord(cursor, msg.getObjectData());
				msg.setName("BandBreathRateBaseValueUpdate");
				ACMsg ret =
						AVP.sendMsgNoACException(AVP.smartbandService, msg);
				if (ret != null) {
					LogUtil.d(TAG, "&&呼吸基准频率上传成功");
					// Matches this table's primary key, UserID and BreathRateDate, so only the row
					// just sent is marked.
					db.execSQL(
							"update BandBreathRateBaseValue set SYNC=1 where UserID=? and BreathRateDate=?",
							new Object[] { msg.get("UserID"), msg.get("BreathRateDate") });
				}
			}
			cursor.close();
			cursor = db.rawQuery("select * from MoodSection where SYNC=0", null);
			while (cursor.moveToNext()) {
				if (!checkDeviceID(cursor))
					continue;
				ACMsg msg = new ACMsg();
				DBUtil.getRecord(cursor, msg.getObjectData());
				msg.setName("MoodSectionUpdate");
				ACMsg ret =
						AVP.sendMsgNoACException(AVP.smartbandService, msg);
				if (ret != null) {
					LogUtil.d(TAG, "&&心情分段信息上传成功");
					// Uses the full four-column MoodSection key, so each section is marked on its
					// own.
					db.execSQL(
							"update MoodSection set SYNC=1 where UserID=? and DeviceID=? and StartTime=? and RateIndex=?",
							new Object[] { msg.get("UserID"), msg.get("DeviceID"), msg.get("StartTime"),
									msg.get("RateIndex") });
				}
			}
			cursor.close();
			cursor = db.rawQuery("select * from MoodAnalysResult where SYNC=0", null);
			while (cursor.moveToNext()) {
				if (!checkDeviceID(cursor))
					continue;
				ACMsg msg = new ACMsg();
				DBUtil.getRecord(cursor, msg.getObjectData());
				msg.setName("MoodAnalysResultUpdate");
				ACMsg ret =
						AVP.sendMsgNoACException(AVP.smartbandService, msg);
				if (ret != null) {
					LogUtil.d(TAG, "&&心情分析结果上传成功");
					db.execSQL(
							"update MoodAnalysResult set SYNC=1 where UserID=? and DeviceID=? and StartTime=?",
							new Object[] { msg.get("UserID"), msg.get("DeviceID"), msg.get("StartTime") });
				}
			}
			cursor.close();
			cursor = db.rawQuery("select * from WaistSection where SYNC=0", null);
			while (cursor.moveToNext()) {
				if (!checkDeviceID(cursor))
					continue;
				ACMsg msg = new ACMsg();
				DBUtil.getRecord(cursor, msg.getObjectData());
				msg.setName("WaistlineSectionUpdate");
				ACMsg ret =
						AVP.sendMsgNoACException(AVP.smartbandService, msg);
				if (ret != null) {
					LogUtil.d(TAG, "&&腰围分段上传成功");
					// The WaistSection key includes VariationIndex, so each variation row is
					// marked separately.
					db.execSQL(
							"update WaistSection set SYNC=1 where UserID=? and DeviceID=? and StartTime=? and VariationIndex=?",
							new Object[] { msg.get("UserID"), msg.get("DeviceID"), msg.get("StartTime"),
									msg.get("VariationIndex") });
				}
			}
			cursor.close();

			cursor = db.rawQuery("select * from " + Stepping.NAME + " where SYNC=0", null);
			while (cursor.moveToNext()) {
				if (!checkDeviceID(cursor))
					continue;
				ACMsg msg = new ACMsg();
				DBUtil.getRecord(cursor, msg.getObjectData());
				msg.setName("BandSteppingUpdate");
				ACMsg ret =
						AVP.sendMsgNoACException(AVP.smartbandService, msg);
				if (ret != null) {
					LogUtil.d(TAG, "&&计步上传成功");
					db.execSQL(
							"update " + Stepping.NAME + " set SYNC=1 where UserID=? and DeviceID=? and StartTime=?",
							new Object[] { msg.get("UserID"), msg.get("DeviceID"), msg.get("StartTime") });
				}
			}
			cursor.close();

			cursor = db.rawQuery("select * from " + StepSection.NAME + " where SYNC=0", null);
			while (cursor.moveToNext()) {
				if (!checkDeviceID(cursor))
					continue;
				ACMsg msg = new ACMsg();
				DBUtil.getRecord(cursor, msg.getObjectData());
				msg.setName("BandStepSectionUpdate");
				ACMsg ret =
						AVP.sendMsgNoACException(AVP.smartbandService, msg);
				if (ret != null) {
					LogUtil.d(TAG, "&&计步分段上传成功");
					// SectionNumber completes the step-section key. Without it, every section of
					// the same summary would be marked together.
					db.execSQL(
							"update " + StepSection.NAME
									+ " set SYNC=1 where UserID=? and DeviceID=? and StartTime=? and SectionNumber=?",
							new Object[] { msg.get("UserID"), msg.get("DeviceID"), msg.get("StartTime"),
									msg.get("SectionNumber") });
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.d(TAG, "&&上传失败: " + e.toString());
		}
	}

	/**
	 * A missing DeviceID becomes an empty string before AVP.isValideDeviceID checks it. Rows that
	 * fail stay at SYNC 0 and are read again every round.
	 */
	private static boolean checkDeviceID(Cursor cursor) {
		String deviceID = DBUtil.getColumn(cursor, "DeviceID", "");
		return AVP.isValideDeviceID(deviceID);
	}
}
