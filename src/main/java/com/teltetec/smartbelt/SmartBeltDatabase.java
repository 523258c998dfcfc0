/*
 * Keeps a local SQLite store of smart belt records (training sessions with breath rates, sleep
 * sessions with posture and depth samples, stepping sessions with sections, and heart rate
 * samples) and keeps it in step with a remote service. The put overloads write one parent row plus
 * its child rows inside a transaction, each marked SYNC=0. scan and the aggregate getters read
 * back one user's rows over a half-open StartTime range. open() creates any missing tables and
 * starts a background thread that, once a minute, downloads newer server rows (stored with SYNC=1)
 * and uploads rows still at SYNC=0. All state is static and shared: one database handle, the sync
 * thread, and per-user sync progress kept in the Status table.
 */
package com.teltetec.smartbelt;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.teltetec.aswear.AVP;
import com.teltetec.utils.ALog;
import com.teltetec.utils.DBUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SmartBeltDatabase {

    /**
     * The single handle used by every method here. It is null before open() succeeds and after
     * close(), so each public read or write method calls open() before touching it.
     */
    static private SQLiteDatabase db = null;
    /**
     * 86400000 ms is one day, so this is 60 days, or 5,184,000,000 ms. download() uses it as the
     * look-back window when a user has no saved sync time, so a first sync fetches roughly the
     * last two months.
     */
    static private long timeSpan = 86400000L * 60;       // 默认SQLite缓存的数据时长

    static public void open() {
        // The file name is fixed, so all users share one database file and rows are told apart by
        // their UserID column.
        String fName = AVP.AppSoreDir + "/SmartBelt/SmartBelt1.6.stat";
        File f = new File(fName);
        // Reopens only when no handle exists yet or the file has vanished from disk. If both the
        // handle and the file are present, the call does nothing, which keeps the frequent open()
        // calls cheap.
        if (!f.exists() || db == null) {
            // Releases any earlier handle and stops any earlier sync thread before reopening, so a
            // deleted file never leaves a stale handle or two sync threads running.
            close();
            try {
                // 打开数据库文件
                db = SQLiteDatabase.openOrCreateDatabase(fName, null);
                // Every record table is keyed by (UserID, DeviceID, StartTime), and child tables
                // add SN or SectionNumber to that key. The SYNC column is 0 for rows written
                // locally and not yet accepted by the server, and 1 for rows uploaded or
                // downloaded. Status holds one sync timestamp per (UserID, ID).
                if (db != null) {
                    // 如果用户的状态表（存储网络数据的最后同步的时间）不存在，则创建表
                    if (!DBUtil.tableIsExist(db, "Status"))
                        db.execSQL("create table Status (UserID TEXT, ID TEXT, Value INTEGER, PRIMARY KEY (UserID,ID))");
                    // 如果训练数据表不存在，则创建表
                    if (!DBUtil.tableIsExist(db, "Training"))
                        db.execSQL("create table Training (UserID TEXT, DeviceID TEXT, StartTime INTEGER, StanderRate INTEGER, Duration INTEGER, AveRate REAL, PassPercent REAL, TimeToPass INTEGER, LongestInhale INTEGER, LongestExhale INTEGER, VV TEXT, SYNC INTEGER, PRIMARY KEY (UserID,DeviceID,StartTime))");
                    // 如果训练呼吸率表不存在，则创建表
                    if (!DBUtil.tableIsExist(db, "BreathRate"))
                        db.execSQL("create table BreathRate (UserID TEXT, DeviceID TEXT, StartTime INTEGER, SN INTEGER, Rate REAL, VV TEXT, SYNC INTEGER, PRIMARY KEY (UserID,DeviceID,StartTime,SN))");
                    // 如果睡眠表不存在，则创建表
                    if (!DBUtil.tableIsExist(db, "Sleeping"))
                        db.execSQL("create table Sleeping (UserID TEXT, DeviceID TEXT, StartTime INTEGER, SleepHelp INTEGER, Duration INTEGER, TimeToSleep INTEGER, AveRate REAL, TurnOver INTEGER, GetUp INTEGER, Score REAL, Feel INTEGER, LongBreath INTEGER, ShortBreathTime INTEGER, Over10 INTEGER, Low2 INTEGER, VV TEXT, SYNC INTEGER, PRIMARY KEY (UserID,DeviceID,StartTime))");
                    // 如果睡眠体位表不存在，则创建表
                    if (!DBUtil.tableIsExist(db, "SleepPosture"))
                        db.execSQL("create table SleepPosture (UserID TEXT, DeviceID TEXT, StartTime INTEGER, SN INTEGER, Posture INTEGER, Time INTEGER, Duration INTEGER, VV TEXT, SYNC INTEGER, PRIMARY KEY (UserID,DeviceID,StartTime,SN))");
                    // 如果睡眠状态表不存在，则创建表
                    if (!DBUtil.tableIsExist(db, "SleepStatus"))
                        db.execSQL("create table SleepStatus (UserID TEXT, DeviceID TEXT, StartTime INTEGER, SN INTEGER, SleepDepth DOUBLE, Time INTEGER, VV TEXT, SYNC INTEGER, PRIMARY KEY (UserID,DeviceID,StartTime,SN))");
                    // 如果计步表不存在，则创建表
                    if (!DBUtil.tableIsExist(db, "Stepping"))
                        db.execSQL("create table Stepping (UserID TEXT, DeviceID TEXT, StartTime INTEGER, TotalTime INTEGER, TotalDistance REAL, AveRate REAL, WalkSteps INTEGER, WalkTime INTEGER, WalkDistance REAL, WalkCalorie REAL, RunningSteps INTEGER, RunningTime INTEGER, RunningDistance REAL, RunningCalorie REAL, VV TEXT, SYNC INTEGER, PRIMARY KEY (UserID,DeviceID,StartTime))");
                    // 如果计步分段表不存在，则创建表
                    if (!DBUtil.tableIsExist(db, "StepSection"))
                        db.execSQL("create table StepSection (UserID TEXT, DeviceID TEXT, StartTime INTEGER, SectionNumber INTEGER, Calorie REAL, VV TEXT, SYNC INTEGER, PRIMARY KEY (UserID,DeviceID,StartTime,SectionNumber))");
                    // 如果心率表不存在，则创建表
                    if (!DBUtil.tableIsExist(db, "HeartRate"))
                        db.execSQL("create table HeartRate (UserID TEXT, DeviceID TEXT, StartTime INTEGER, Rate REAL, VV TEXT, SYNC INTEGER, PRIMARY KEY (UserID,DeviceID,StartTime))");
                }
                // 启动同步线程
                threadUpload = new Thread(uploadRunnable);
                // Started only after the tables exist, because the sync loop queries them right
                // away. Each successful reopen starts a new thread; close() cleared the previous
                // one.
                threadUpload.start();
            } catch (Exception e) {
                // A failure here is only printed, so db may still be null when open() returns.
                e.printStackTrace();
            }
        }
    }

    /**
     * Interrupting first asks the sync loop to stop. Clearing the field lets the next open() start
     * a fresh thread, and nulling db makes the next open() reopen the file.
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
     * These are the key fields shared by every record type; UserID, DeviceID and StartTime also
     * key the child rows. VV is written to every row by put, but scan never fills it back in.
     */
    static public class DataModel {

        public String UserID;
        public String DeviceID;

        /**
         * The session start time, compared against BeginTime/EndTime in scan and the getters. It
         * is also the value sent to the server when downloading child rows.
         */
        public long StartTime;

        public String VV;

    }

    /**
     * A training session. Rates are the breath-rate samples, stored in list order as BreathRate
     * rows numbered from 1.
     */
    static public class Training extends DataModel {

        public long StanderRate;

        public long Duration;

        public double AveRate;

        public double PassPercent;

        public long TimeToPass;

        public long LongestInhale, LongestExhale;

        public ArrayList<Double> Rates = new ArrayList<>();

        public Training() {
            // A newly made Training starts with StanderRate 12 unless the caller changes it. scan
            // overwrites it from the stored row.
            StanderRate = 12;
            Rates.clear();
        }

    }

    /**
     * 存储训练数据
     *
     * @param data 要存储的训练记录
     */
    static public void put(Training data) {
        // The Training row and all of its BreathRate rows are committed together or not at all. If
        // any addRecord throws, setTransactionSuccessful is skipped and endTransaction rolls every
        // row back.
        open();
        db.beginTransaction();
        try {
            // 存储训练的基本数据
            HashMap<String, Object> record = new HashMap<>();
            record.put("UserID", data.UserID);
            record.put("DeviceID", data.DeviceID);
            record.put("StartTime", data.StartTime);
            record.put("VV", data.VV);

            record.put("StanderRate", data.StanderRate);
            record.put("Duration", data.Duration);
            record.put("AveRate", data.AveRate);
            record.put("PassPercent", data.PassPercent);
            record.put("TimeToPass", data.TimeToPass);
            record.put("LongestInhale", data.LongestInhale);
            record.put("LongestExhale", data.LongestExhale);
            // A value of 0 puts the row in the upload queue that the sync thread scans.
            record.put("SYNC", 0);
            DBUtil.addRecord(db, "Training", record);
            // 存储训练的呼吸率数据
            for (int i = 0; i < data.Rates.size(); i++) {
                double rate = data.Rates.get(i);
                record = new HashMap<>();
                record.put("UserID", data.UserID);
                record.put("DeviceID", data.DeviceID);
                record.put("StartTime", data.StartTime);
                record.put("VV", data.VV);
                record.put("SN", i + 1);
                record.put("Rate", rate);
                record.put("SYNC", 0);
                DBUtil.addRecord(db, "BreathRate", record);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs outside the try block, so the transaction is always ended. It commits only if
        // setTransactionSuccessful was reached.
        db.endTransaction();
    }

    /**
     * A sleep session. Posture and Status are ordered sample lists whose indexes become the SN of
     * their child rows.
     */
    static public class Sleeping extends DataModel {

        public long SleepHelp;

        public long Duration;

        public double Score;

        public long Feel;

        public long TimeToSleep;

        public double AveRate;

        public long TurnOver;

        public long GetUp;

        public long LongBreath;

        public long ShortBreathTime;

        public long Over10;

        public long Low2;

        public ArrayList<SleepPosture> Posture = new ArrayList<>();

        public ArrayList<SleepStatus> Status = new ArrayList<>();

        public Sleeping() {
            Posture.clear();
            Status.clear();
        }

    }

    /**
     * One posture interval inside a sleep session. It has no key fields of its own; put(Sleeping)
     * supplies them from the parent.
     */
    static public class SleepPosture {

        public long Duration;

        public long Posture;

        public long Time;

    }

    /**
     * One sleep-depth sample. Like SleepPosture, it takes its key from the parent Sleeping record.
     */
    static public class SleepStatus {

        public double SleepDepth;

        public long Time;

    }

    /**
     * The base row, the postures and the depth samples are written in one transaction, with the
     * same all-or-nothing rule as put(Training).
     */
    static public void put(Sleeping data) {
        open();
        db.beginTransaction();
        try {
            // 存储睡眠的基础数据
            HashMap<String, Object> record = new HashMap<>();
            record.put("UserID", data.UserID);
            record.put("DeviceID", data.DeviceID);
            record.put("StartTime", data.StartTime);
            record.put("VV", data.VV);

            record.put("SleepHelp", data.SleepHelp);
            record.put("Duration", data.Duration);
            record.put("Score", data.Score);
            record.put("Feel", data.Feel);
            record.put("TimeToSleep", data.TimeToSleep);
            record.put("AveRate", data.AveRate);
            record.put("TurnOver", data.TurnOver);
            record.put("GetUp", data.GetUp);
            record.put("LongBreath", data.LongBreath);
            record.put("ShortBreathTime", data.ShortBreathTime);
            record.put("Over10", data.Over10);
            record.put("Low2", data.Low2);
            record.put("SYNC", 0);
            DBUtil.addRecord(db, "Sleeping", record);
            // 存储睡眠体位的数据
            for (int i = 0; i < data.Posture.size(); i++) {
                SmartBeltDatabase.SleepPosture posture = data.Posture.get(i);
                record = new HashMap<>();
                record.put("UserID", data.UserID);
                record.put("DeviceID", data.DeviceID);
                record.put("StartTime", data.StartTime);
                record.put("VV", data.VV);

                record.put("SN", i + 1);
                record.put("Posture", posture.Posture);
                record.put("Time", posture.Time);
                record.put("Duration", posture.Duration);
                record.put("SYNC", 0);
                DBUtil.addRecord(db, "SleepPosture", record);
            }
            // 存储睡眠深度的数据
            for (int i = 0; i < data.Status.size(); i++) {
                SmartBeltDatabase.SleepStatus status = data.Status.get(i);
                record = new HashMap<>();
                record.put("UserID", data.UserID);
                record.put("DeviceID", data.DeviceID);
                record.put("StartTime", data.StartTime);
                record.put("VV", data.VV);

                record.put("SN", i + 1);
                record.put("SleepDepth", status.SleepDepth);
                record.put("Time", status.Time);
                record.put("SYNC", 0);
                DBUtil.addRecord(db, "SleepStatus", record);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.endTransaction();
    }

    /**
     * A stepping session, with totals split into walking and running parts. Sections hold
     * per-section calorie values.
     */
    static public class Stepping extends DataModel {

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

        public ArrayList<SmartBeltDatabase.StepSection> Sections = new ArrayList<>();

        public Stepping() {
            Sections.clear();
        }

    }

    /**
     * Unlike the other child types, its key part comes from the caller's SectionNumber rather than
     * from the list index. Two sections with the same number in one session would share a primary
     * key.
     */
    static public class StepSection {

        public long SectionNumber;

        public double Calorie;

    }

    /**
     * The base row and its sections are written in one transaction, with the same rollback rule as
     * the other put overloads.
     */
    static public void put(Stepping data) {
        open();
        db.beginTransaction();
        try {
            // 存储计步基础数据
            HashMap<String, Object> record = new HashMap<>();
            record.put("UserID", data.UserID);
            record.put("DeviceID", data.DeviceID);
            record.put("StartTime", data.StartTime);
            record.put("VV", data.VV);

            record.put("TotalTime", data.TotalTime);
            record.put("TotalDistance", data.TotalDistance);
            record.put("AveRate", data.AveRate);

            record.put("WalkSteps", data.WalkSteps);
            record.put("WalkTime", data.WalkTime);
            record.put("WalkDistance", data.WalkDistance);
            record.put("WalkCalorie", data.WalkCalorie);

            record.put("RunningSteps", data.RunningSteps);
            record.put("RunningTime", data.RunningTime);
            record.put("RunningDistance", data.RunningDistance);
            record.put("RunningCalorie", data.RunningCalorie);

            record.put("SYNC", 0);
            DBUtil.addRecord(db, "Stepping", record);
            // 存储计步分段数据
            for (int i = 0; i < data.Sections.size(); i++) {
                SmartBeltDatabase.StepSection section = data.Sections.get(i);
                record = new HashMap<>();
                record.put("UserID", data.UserID);
                record.put("DeviceID", data.DeviceID);
                record.put("StartTime", data.StartTime);
                record.put("VV", data.VV);

                // The caller's SectionNumber is stored as given, so numbering may start anywhere
                // and have gaps. scan orders sections by this value.
                record.put("SectionNumber", section.SectionNumber);
                record.put("Calorie", section.Calorie);
                record.put("SYNC", 0);
                DBUtil.addRecord(db, "StepSection", record);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.endTransaction();
    }

    /**
     * A single heart-rate sample. It has no child rows, so each sample is one HeartRate row keyed
     * by its StartTime.
     */
    static public class HeartRate extends DataModel {

        public double Rate;

    }

    /**
     * A transaction around a single insert still gives the same commit-or-rollback handling as the
     * other put overloads.
     */
    static public void put(HeartRate data) {
        open();
        db.beginTransaction();
        try {
            HashMap<String, Object> record = new HashMap<>();
            record.put("UserID", data.UserID);
            record.put("DeviceID", data.DeviceID);
            record.put("StartTime", data.StartTime);
            record.put("VV", data.VV);

            record.put("Rate", data.Rate);
            record.put("SYNC", 0);
            DBUtil.addRecord(db, "HeartRate", record);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.endTransaction();
    }

    /**
     * 存储数据查找的回调
     */
    static public interface RecordCallback {

        /**
         * 查找到一条数据后会调用这个方法
         *
         * @param data 数据模型
         */
        public void onModelData(DataModel data);

    }

    /**
     * The table argument picks the record type: "Training", "Sleeping", "Stepping" or "HeartRate".
     * Any other name matches no case, so no callback runs. cb is called on the calling thread,
     * once per parent row and in StartTime order, with that table's subclass, and the caller must
     * downcast it.
     */
    static public void scan(String table, String User, long BeginTime, long EndTime, SmartBeltDatabase.RecordCallback cb) {
        Cursor cursor = null;
        try {
            open();
            switch (table) {
                // 查找训练的数据
                case "Training":
                    // The range is half-open. With BeginTime=1000 and EndTime=2000, a row at 1000
                    // is included and a row at 2000 is not, so adjacent ranges never return a
                    // record twice.
                    cursor = db.rawQuery("select * from Training where UserID=? and StartTime>=? and StartTime<? order by StartTime ASC",
                            new String[]{User, String.valueOf(BeginTime), String.valueOf(EndTime)});
                    while (cursor != null && cursor.moveToNext()) {
                        SmartBeltDatabase.Training training = new SmartBeltDatabase.Training();

                        training.UserID = (String) DBUtil.getColumn(cursor, "UserID");
                        training.DeviceID = (String) DBUtil.getColumn(cursor, "DeviceID");
                        training.StartTime = (long) DBUtil.getColumn(cursor, "StartTime");

                        training.StanderRate = (long) DBUtil.getColumn(cursor, "StanderRate");
                        training.Duration = (long) DBUtil.getColumn(cursor, "Duration");
                        training.AveRate = (double) DBUtil.getColumn(cursor, "AveRate");
                        training.PassPercent = (double) DBUtil.getColumn(cursor, "PassPercent");
                        training.TimeToPass = (long) DBUtil.getColumn(cursor, "TimeToPass");
                        training.LongestInhale = (long) DBUtil.getColumn(cursor, "LongestInhale");
                        training.LongestExhale = (long) DBUtil.getColumn(cursor, "LongestExhale");

                        // Children are fetched by the full parent key (user, device, start time)
                        // and ordered by SN, so Rates comes back in the order put() stored it.
                        Cursor cc = db.rawQuery("select * from BreathRate where UserID=? and DeviceID=? and StartTime=? order by SN ASC",
                                new String[]{User, training.DeviceID, String.valueOf(training.StartTime)});
                        for (int i = 0; cc != null && cc.moveToNext(); i++) {
                            double rate = (double) DBUtil.getColumn(cc, "Rate");
                            training.Rates.add(rate);
                        }
                        cc.close();
                        // The callback gets the record only after all of its child rows are
                        // attached.
                        cb.onModelData(training);
                    }
                    cursor.close();
                    break;
                // 查找睡眠的数据
                case "Sleeping":
                    cursor = db.rawQuery("select * from Sleeping where UserID=? and StartTime>=? and StartTime<? order by StartTime ASC",
                            new String[]{User, String.valueOf(BeginTime), String.valueOf(EndTime)});
                    while (cursor != null && cursor.moveToNext()) {
                        SmartBeltDatabase.Sleeping sleeping = new SmartBeltDatabase.Sleeping();

                        sleeping.UserID = (String) DBUtil.getColumn(cursor, "UserID");
                        sleeping.DeviceID = (String) DBUtil.getColumn(cursor, "DeviceID");
                        sleeping.StartTime = (long) DBUtil.getColumn(cursor, "StartTime");

                        sleeping.SleepHelp = (long) DBUtil.getColumn(cursor, "SleepHelp");
                        sleeping.Duration = (long) DBUtil.getColumn(cursor, "Duration");
                        sleeping.Score = (double) DBUtil.getColumn(cursor, "Score");
                        // Only this column, and AveRate in the stepping branch, passes a fallback
                        // of 0 to getColumn; the other columns are cast directly.
                        sleeping.Feel = (long) DBUtil.getColumn(cursor, "Feel", (long) 0);
                        sleeping.TimeToSleep = (long) DBUtil.getColumn(cursor, "TimeToSleep");
                        sleeping.AveRate = (double) DBUtil.getColumn(cursor, "AveRate");
                        sleeping.TurnOver = (long) DBUtil.getColumn(cursor, "TurnOver");
                        sleeping.GetUp = (long) DBUtil.getColumn(cursor, "GetUp");
                        sleeping.LongBreath = (long) DBUtil.getColumn(cursor, "LongBreath");
                        sleeping.ShortBreathTime = (long) DBUtil.getColumn(cursor, "ShortBreathTime");
                        sleeping.Over10 = (long) DBUtil.getColumn(cursor, "Over10");
                        sleeping.Low2 = (long) DBUtil.getColumn(cursor, "Low2");

                        // The posture and depth queries reuse cc one after the other, and the
                        // first cursor is closed before the second is assigned.
                        Cursor cc = db.rawQuery("select * from SleepPosture where UserID=? and DeviceID=? and StartTime=? order by SN ASC",
                                new String[]{User, sleeping.DeviceID, String.valueOf(sleeping.StartTime)});

                        for (int i = 0; cc != null && cc.moveToNext(); i++) {
                            SmartBeltDatabase.SleepPosture posture = new SmartBeltDatabase.SleepPosture();
                            posture.Duration = (long) DBUtil.getColumn(cc, "Duration");
                            posture.Time = (long) DBUtil.getColumn(cc, "Time");
                            posture.Posture = (long) DBUtil.getColumn(cc, "Posture");
                            sleeping.Posture.add(posture);
                        }
                        cc.close();
                        cc = db.rawQuery("select * from SleepStatus where UserID=? and DeviceID=? and StartTime=? order by SN ASC",
                                new String[]{User, sleeping.DeviceID, String.valueOf(sleeping.StartTime)});
                        for (int i = 0; cc != null && cc.moveToNext(); i++) {
                            SmartBeltDatabase.SleepStatus status = new SmartBeltDatabase.SleepStatus();
                            status.SleepDepth = (double) DBUtil.getColumn(cc, "SleepDepth");
                            status.Time = (long) DBUtil.getColumn(cc, "Time");
                            sleeping.Status.add(status);
                        }
                        cc.close();
                        cb.onModelData(sleeping);
                    }
                    cursor.close();
                    break;
                // 查找计步的数据
                case "Stepping":
                    cursor = db.rawQuery("select * from Stepping where UserID=? and StartTime>=? and StartTime<? order by StartTime ASC",
                            new String[]{User, String.valueOf(BeginTime), String.valueOf(EndTime)});
                    while (cursor != null && cursor.moveToNext()) {
                        SmartBeltDatabase.Stepping stepping = new SmartBeltDatabase.Stepping();

                        stepping.UserID = (String) DBUtil.getColumn(cursor, "UserID");
                        stepping.DeviceID = (String) DBUtil.getColumn(cursor, "DeviceID");
                        stepping.StartTime = (long) DBUtil.getColumn(cursor, "StartTime");

                        stepping.TotalTime = (long) DBUtil.getColumn(cursor, "TotalTime");
                        stepping.TotalDistance = (double) DBUtil.getColumn(cursor, "TotalDistance");
                        stepping.AveRate = (double) DBUtil.getColumn(cursor, "AveRate", (double) 0);

                        stepping.WalkSteps = (long) DBUtil.getColumn(cursor, "WalkSteps");
                        stepping.WalkTime = (long) DBUtil.getColumn(cursor, "WalkTime");
                        stepping.WalkDistance = (double) DBUtil.getColumn(cursor, "WalkDistance");
                        stepping.WalkCalorie = (double) DBUtil.getColumn(cursor, "WalkCalorie");

                        stepping.RunningSteps = (long) DBUtil.getColumn(cursor, "RunningSteps");
                        stepping.RunningTime = (long) DBUtil.getColumn(cursor, "RunningTime");
                        stepping.RunningDistance = (double) DBUtil.getColumn(cursor, "RunningDistance");
                        stepping.RunningCalorie = (double) DBUtil.getColumn(cursor, "RunningCalorie");

                        // Sections are ordered by SectionNumber, because that column, not an SN,
                        // is their key part here.
                        Cursor cc = db.rawQuery("select * from StepSection where UserID=? and DeviceID=? and StartTime=? order by SectionNumber ASC",
                                new String[]{User, stepping.DeviceID, String.valueOf(stepping.StartTime)});
                        for (int i = 0; cc != null && cc.moveToNext(); i++) {
                            SmartBeltDatabase.StepSection section = new SmartBeltDatabase.StepSection();
                            section.SectionNumber = (long) DBUtil.getColumn(cc, "SectionNumber");
                            section.Calorie = (double) DBUtil.getColumn(cc, "Calorie");
                            stepping.Sections.add(section);
                        }
                        cc.close();
                        cb.onModelData(stepping);
                    }
                    cursor.close();
                    break;
                // 查找心率的数据
                case "HeartRate":
                    cursor = db.rawQuery("select * from HeartRate where UserID=? and StartTime>=? and StartTime<? order by StartTime ASC",
                            new String[]{User, String.valueOf(BeginTime), String.valueOf(EndTime)});
                    // Heart-rate rows have no children, so each row maps straight to one callback.
                    while (cursor != null && cursor.moveToNext()) {
                        SmartBeltDatabase.HeartRate heartRate = new SmartBeltDatabase.HeartRate();
                        heartRate.UserID = (String) DBUtil.getColumn(cursor, "UserID");
                        heartRate.DeviceID = (String) DBUtil.getColumn(cursor, "DeviceID");
                        heartRate.StartTime = (long) DBUtil.getColumn(cursor, "StartTime");
                        heartRate.Rate = (double) DBUtil.getColumn(cursor, "Rate");
                        cb.onModelData(heartRate);
                    }
                    cursor.close();
                    break;
            }
        } catch (Exception e) {
            // On any failure the scan stops at that row and the outer cursor is closed here.
            // Callbacks already made for earlier rows are not undone, so the caller may have
            // received only part of the range.
            e.printStackTrace();
            if (cursor != null) cursor.close();
        }
    }

    /**
     * 在指定的时间段，查询平均合格率
     *
     * @param User      查询的用户
     * @param BeginTime 查找的开始时间
     * @param EndTime   时间数据的截止时间
     *
     * @return 返回该时间段平均训练的合格率
     */
    static public double getTrainPassPercent(String User, long BeginTime, long EndTime) {
        // This stays 0 if the query throws. Each session counts equally in the average; for
        // example, pass rates 0.8 and 0.6 give 0.7, whatever the session lengths.
        double dPassPercent = 0;
        try {
            open();
            Cursor cursor = db.rawQuery("select avg(PassPercent) from Training where UserID=? and StartTime>=? and StartTime<?",
                    new String[]{User, String.valueOf(BeginTime), String.valueOf(EndTime)});
            if (cursor != null && cursor.moveToNext()) {
                dPassPercent = cursor.getDouble(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dPassPercent;
    }

    /**
     * 在指定的时间段，查询总睡眠时长
     *
     * @param User      用户
     * @param BeginTime 查找的开始点
     * @param EndTime   查找的截止时间
     *
     * @return 返回该时间段内总的睡眠时长
     */
    static public double getSleepTime(String User, long BeginTime, long EndTime) {
        // This is the plain sum of the stored Duration values over the range, returned as a
        // double, in whatever unit put() was given.
        double dTotalTime = 0;
        try {
            open();
            // In SQL, sum over zero matching rows yields NULL rather than 0.
            Cursor cursor = db.rawQuery("select sum(Duration) from Sleeping where UserID=? and StartTime>=? and StartTime<?",
                    new String[]{User, String.valueOf(BeginTime), String.valueOf(EndTime)});
            if (cursor != null && cursor.moveToNext()) {
                dTotalTime = cursor.getDouble(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dTotalTime;
    }

    /**
     * 总共运动的距离
     *
     * @param User      用户
     * @param BeginTime 查找的时间段的起始时间
     * @param EndTime   查找的时间段的截止时间
     *
     * @return 返回这么长时间的计步数据里，总共运动的距离
     */
    static public double getStepDistance(String User, long BeginTime, long EndTime) {
        // This adds TotalDistance across all stepping sessions in the half-open range for this
        // user.
        double dDistance = 0;
        try {
            open();
            Cursor cursor = db.rawQuery("select sum(TotalDistance) from Stepping where UserID=? and StartTime>=? and StartTime<?",
                    new String[]{User, String.valueOf(BeginTime), String.valueOf(EndTime)});
            if (cursor != null && cursor.moveToNext()) {
                dDistance = cursor.getDouble(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dDistance;
    }

    /**
     * 统计一下在一段时间内做了多少次运动
     *
     * @param User      用户
     * @param BeginTime 查找的时间段的起始时间
     * @param EndTime   查找的时间段的截止时间
     *
     * @return 返回这段时间进行过多少次运动记录
     */
    static public long getSteppingCount(String User, long BeginTime, long EndTime) {
        // count(*) yields 0 when no session matches, so 0 means none and is also the result when
        // the query throws.
        long lCount = 0;
        try {
            open();
            Cursor cursor = db.rawQuery("select count(*) from Stepping where UserID=? and StartTime>=? and StartTime<?",
                    new String[]{User, String.valueOf(BeginTime), String.valueOf(EndTime)});
            if (cursor != null && cursor.moveToNext()) {
                lCount = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lCount;
    }

    /**
     * 统计这段时间消耗的总卡路里
     *
     * @param User      用户
     * @param BeginTime 查找的时间段的起始时间
     * @param EndTime   查找的时间段的截止时间
     *
     * @return 返回这段时间走路和跑步消耗的卡路里之和
     */
    static public double getStepCalorie(String User, long BeginTime, long EndTime) {
        double dCalorie = 0;
        try {
            open();
            // Walking and running calories are added per row before summing. For example, rows
            // (100, 50) and (20, 0) give 170. Under SQL rules, a row where either column is NULL
            // adds nothing.
            Cursor cursor = db.rawQuery("select sum(WalkCalorie+RunningCalorie) from Stepping where UserID=? and StartTime>=? and StartTime<?",
                    new String[]{User, String.valueOf(BeginTime), String.valueOf(EndTime)});
            if (cursor != null && cursor.moveToNext()) {
                dCalorie = cursor.getDouble(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dCalorie;
    }

    /**
     * 统计这段时间总的步数
     *
     * @param User      用户
     * @param BeginTime 查找的时间段的起始时间
     * @param EndTime   查找的时间段的截止时间
     *
     * @return 返回这段时间走路的步数和跑步的步数之和
     */
    static public long getStepsTotal(String User, long BeginTime, long EndTime) {
        long lSteps = 0;
        try {
            open();
            // Steps are added per row, then summed over the range. For example, (3000 walk, 500
            // run) and (1000, 0) give 4500.
            Cursor cursor = db.rawQuery("select sum(WalkSteps+RunningSteps) from Stepping where UserID=? and StartTime>=? and StartTime<?",
                    new String[]{User, String.valueOf(BeginTime), String.valueOf(EndTime)});
            if (cursor != null && cursor.moveToNext()) {
                lSteps = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lSteps;
    }

    /**
     * 统计一下这段时间累计运动了多少时间
     *
     * @param User      用户
     * @param BeginTime 查找的时间段的起始时间
     * @param EndTime   查找的时间段的截止时间
     *
     * @return 返回这么长时间累积运动的时间
     */
    static public long getStepTimeTotal(String User, long BeginTime, long EndTime) {
        long lTime = 0;
        try {
            open();
            // This is the sum of per-session TotalTime, read as a long through getLong.
            Cursor cursor = db.rawQuery("select sum(TotalTime) from Stepping where UserID=? and StartTime>=? and StartTime<?",
                    new String[]{User, String.valueOf(BeginTime), String.valueOf(EndTime)});
            if (cursor != null && cursor.moveToNext()) {
                lTime = cursor.getLong(0);
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lTime;
    }

    /**
     * 平均步频
     *
     * @param User      用户
     * @param BeginTime 查找的时间段的起始时间
     * @param EndTime   查找的时间段的截止时间
     *
     * @return 这段时间累计的平均步频
     */
    static public double getStepAveRate(String User, long BeginTime, long EndTime) {
        // This averages the per-session averages with no weighting by time. A session at 100
        // lasting 10 min and one at 120 lasting 50 min give 110, not the time-weighted 116.7.
        double dAveRate = 0;
        try {
            open();
            Cursor cursor = db.rawQuery("select avg(AveRate) from Stepping where UserID=? and StartTime>=? and StartTime<?",
                    new String[]{User, String.valueOf(BeginTime), String.valueOf(EndTime)});
            if (cursor != null && cursor.moveToNext()) {
                dAveRate = cursor.getDouble(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dAveRate;
    }

    /**
     * 统计一下 平均的心率
     *
     * @param User      用户
     * @param BeginTime 查找的时间段的起始时间
     * @param EndTime   查找的时间段的截止时间
     *
     * @return 返回统计到的平均的心率
     */
    static public double getHeartRateAve(String User, long BeginTime, long EndTime) {
        double dAveRate = 0;
        try {
            open();
            // Each HeartRate row counts once, so the result is the mean of all samples whose
            // StartTime is in the range.
            Cursor cursor = db.rawQuery("select avg(Rate) from HeartRate where UserID=? and StartTime>=? and StartTime<?",
                    new String[]{User, String.valueOf(BeginTime), String.valueOf(EndTime)});
            if (cursor != null && cursor.moveToNext()) {
                dAveRate = cursor.getDouble(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dAveRate;
    }

    /**
     * 统计一下 最高的心率
     *
     * @param User      用户
     * @param BeginTime 查找的时间段的起始时间
     * @param EndTime   查找的时间段的截止时间
     *
     * @return 返回这段期间统计到的最高心率
     */
    static public double getHeartRateMax(String User, long BeginTime, long EndTime) {
        double dRate = 0;
        try {
            open();
            // max and min run over the sample values in the range. The result stays 0 if the query
            // throws.
            Cursor cursor = db.rawQuery("select max(Rate) from HeartRate where UserID=? and StartTime>=? and StartTime<?",
                    new String[]{User, String.valueOf(BeginTime), String.valueOf(EndTime)});
            if (cursor != null && cursor.moveToNext()) {
                dRate = cursor.getDouble(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dRate;
    }

    /**
     * 统计一下 最低的心率
     *
     * @param User      用户
     * @param BeginTime 查找的时间段的起始时间
     * @param EndTime   查找的时间段的截止时间
     *
     * @return 返回这段期间统计到的最低心率
     */
    static public double getHeartRateMin(String User, long BeginTime, long EndTime) {
        double dRate = 0;
        try {
            open();
            Cursor cursor = db.rawQuery("select min(Rate) from HeartRate where UserID=? and StartTime>=? and StartTime<?",
                    new String[]{User, String.valueOf(BeginTime), String.valueOf(EndTime)});
            if (cursor != null && cursor.moveToNext()) {
                dRate = cursor.getDouble(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dRate;
    }

    /**
     * 数据同步的结果回调
     */
    static public interface SyncRecordCallback {

        /**
         * 当同步数据完成了以后，会调用这个回调方法
         *
         * @param nErrors 0表示同步正常完成，1表示同步过程中出现了异常
         */
        public void OnSyncEnd(int nErrors);

    }

    /**
     * 从云端下载数据
     * 此接口会在后台执行下载任务，不会锁住UI线程。
     * 下载任务执行完毕时，会在UI线程中回调方法SyncRecordCallback
     *
     * @param cb 回调方法
     */
    static public void download(final String User, final SyncRecordCallback cb) {
        // open() runs on the caller's thread so the handle exists before the background work
        // starts. With one argument, the call inside doInBackground resolves to the private
        // download(String) below, not to this method.
        open();
        new AsyncTask<Integer, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Integer... params) {
                return download(User);
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (cb != null) cb.OnSyncEnd(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads one saved sync timestamp. A result of 0 is replaced by defaultVal, so a stored 0
     * cannot be told apart from having no value.
     */
    static private long getStatus(String User, String id, long defaultVal) {
        long value = DBUtil.execScale(db, "select Value from Status where UserID=? and ID=?", new String[]{User, id});
        if (value == 0) value = defaultVal;
        return value;
    }

    /**
     * The key is (UserID, ID), so each user has one entry per progress name, such as
     * "TrainSyncTime".
     */
    static private void putStatus(String User, String id, long value) {
        HashMap<String, Object> record = new HashMap<>();
        record.put("UserID", User);
        record.put("ID", id);
        record.put("Value", value);
        DBUtil.addRecord(db, "Status", record);
    }

    /**
     * 下载所有数据表的新增数据
     *
     * @param User 用户
     *
     * @return 执行过程中是否出现了异常，正常为0，出现异常为1
     */
    static private int download(String User) {
        // The upper bound is fixed once at the start, so all three tables are synced up to the
        // same moment even if the run takes a while.
        int nError = 0;
        long timeEnd = System.currentTimeMillis();
        try {
            // 下载训练数据以及呼吸率数据
            long timeBegin = getStatus(User, "TrainSyncTime", timeEnd - timeSpan);
            // The loop stops once there is no millisecond left between the last stored start time
            // and the fixed end.
            while (timeBegin + 1 < timeEnd) {
                ACMsg req = new ACMsg();
                req.setName("TrainingDownload");
                req.put("UserID", User);
                // The +1 skips the record at timeBegin, which the previous page already stored.
                req.put("BeginTime", timeBegin + 1);
                req.put("EndTime", timeEnd);

                ACMsg resp = AVP.sendMsgNoACException(AVP.smartbeltService, req);
                // A failed or empty response ends this table's loop only. The saved progress stays
                // at the last finished page, so the next run resumes from there, and the sleep and
                // step tables are still tried.
                if (resp == null) break; // 中途发生了错误
                List<ACObject> list = resp.get("Datas");
                if (list == null) break;
                for (ACObject training : list) {
                    // Downloaded rows are marked SYNC=1 before storing, so upload() never sends
                    // back data that came from the server.
                    training.put("SYNC", 1);
                    DBUtil.addRecord(db, "Training", training.getObjectData());
                    long StartTime = (long) training.get("StartTime");
                    // timeBegin moves forward to the newest StartTime seen on this page. The next
                    // page request starts just after it.
                    if (StartTime > timeBegin) timeBegin = StartTime;

                    ACMsg reqBreath = new ACMsg();
                    reqBreath.setName("BreathRateDownload");
                    reqBreath.put("UserID", User);
                    // Breath rates are requested by user and session start time only; DeviceID is
                    // not sent.
                    reqBreath.put("StartTime", StartTime);

                    ACMsg respBreath = AVP.sendMsgNoACException(AVP.smartbeltService, reqBreath);
                    // If a breath-rate fetch fails, only that session's child rows are skipped.
                    // Its Training row is already stored and timeBegin has already moved past it,
                    // so later runs will not request those breath rates again.
                    if (respBreath == null) continue; // 中途发生了错误
                    List<ACObject> listBreath = respBreath.get("Datas");
                    if (listBreath == null) continue;
                    for (ACObject breathRate : listBreath) {
                        breathRate.put("SYNC", 1);
                        DBUtil.addRecord(db, "BreathRate", breathRate.getObjectData());
                    }
                }
                // Progress is saved after every page, so an exception on a later page keeps the
                // pages already stored.
                putStatus(User, "TrainSyncTime", timeBegin);
                // A page of fewer than 1000 records is taken as the last one. A full page of 1000
                // loops again from the advanced timeBegin. For example, 1000 records with newest
                // StartTime S lead to a second request starting at S+1.
                if (list.size() < 1000) break;
            }
            // 下载睡眠数据
            timeBegin = getStatus(User, "SleepSyncTime", timeEnd - timeSpan);
            while (timeBegin + 1 < timeEnd) {
                ACMsg req = new ACMsg();
                req.setName("SleepingDownload");
                req.put("UserID", User);
                req.put("BeginTime", timeBegin + 1);
                req.put("EndTime", timeEnd);

                ACMsg resp = AVP.sendMsgNoACException(AVP.smartbeltService, req);
                if (resp == null) break; // 中途发生了错误
                List<ACObject> list = resp.get("Datas");
                if (list == null) break;
                for (ACObject sleeping : list) {
                    sleeping.put("SYNC", 1);
                    DBUtil.addRecord(db, "Sleeping", sleeping.getObjectData());
                    long StartTime = (long) sleeping.get("StartTime");
                    if (StartTime > timeBegin) timeBegin = StartTime;

                    ACMsg reqPosture = new ACMsg();
                    reqPosture.setName("SleepPostureDownload");
                    reqPosture.put("UserID", User);
                    reqPosture.put("StartTime", StartTime);

                    ACMsg respPosture = AVP.sendMsgNoACException(AVP.smartbeltService, reqPosture);
                    // Unlike the breath-rate case, a failed posture fetch does not skip the depth
                    // fetch below for the same session.
                    if (respPosture != null) {
                        List<ACObject> listPosture = respPosture.get("Datas");
                        if (listPosture != null) {
                            for (ACObject posture : listPosture) {
                                posture.put("SYNC", 1);
                                DBUtil.addRecord(db, "SleepPosture", posture.getObjectData());
                            }
                        }
                    }
                    ACMsg reqStatus = new ACMsg();
                    reqStatus.setName("SleepStatusDownload");
                    reqStatus.put("UserID", User);
                    // This is the same StartTime value as the posture request, passed as the raw
                    // object from the response.
                    reqStatus.put("StartTime", sleeping.get("StartTime"));

                    ACMsg respStatus = AVP.sendMsgNoACException(AVP.smartbeltService, reqStatus);
                    if (respStatus != null) {
                        List<ACObject> listStatus = respStatus.get("Datas");
                        if (listStatus != null) {
                            for (ACObject status : listStatus) {
                                status.put("SYNC", 1);
                                DBUtil.addRecord(db, "SleepStatus", status.getObjectData());
                            }
                        }
                    }
                }
                putStatus(User, "SleepSyncTime", timeBegin);
                if (list.size() < 1000) break;
            }
            // 下载计步数据
            timeBegin = getStatus(User, "StepSyncTime", timeEnd - timeSpan);
            while (timeBegin + 1 < timeEnd) {
                ACMsg req = new ACMsg();
                req.setName("SteppingDownload");
                req.put("UserID", User);
                req.put("BeginTime", timeBegin + 1);
                req.put("EndTime", timeEnd);

                ACMsg resp = AVP.sendMsgNoACException(AVP.smartbeltService, req);
                if (resp == null) break; // 中途发生了错误
                List<ACObject> list = resp.get("Datas");
                if (list == null) break;
                for (ACObject stepping : list) {
                    stepping.put("SYNC", 1);
                    DBUtil.addRecord(db, "Stepping", stepping.getObjectData());
                    long StartTime = (long) stepping.get("StartTime");
                    if (StartTime > timeBegin) timeBegin = StartTime;

                    ACMsg reqSection = new ACMsg();
                    reqSection.setName("StepSectionDownload");
                    reqSection.put("UserID", User);
                    reqSection.put("StartTime", StartTime);

                    ACMsg respSection = AVP.sendMsgNoACException(AVP.smartbeltService, reqSection);
                    if (respSection != null) {
                        List<ACObject> listSection = respSection.get("Datas");
                        if (listSection != null) {
                            for (ACObject section : listSection) {
                                section.put("SYNC", 1);
                                DBUtil.addRecord(db, "StepSection", section.getObjectData());
                            }
                        }
                    }
                }
                // This saves the step table's own progress, with the same per-page rule as the
                // training and sleep loops.
                putStatus(User, "StepSyncTime", timeBegin);
                if (list.size() < 1000) break;
            }
        } catch (Exception e) {
            // An exception stops the whole run, including any tables not reached yet, and reports
            // 1. Progress saved for finished pages is kept.
            e.printStackTrace();
            nError = 1;
        }
        return nError;
    }

    /**
     * Sends every row still at SYNC=0, one request per row, across the Training, BreathRate,
     * Sleeping, SleepPosture, SleepStatus, Stepping and StepSection tables in that order. A row is
     * marked SYNC=1 only when the server replies. Rows that fail to send, or fail checkDeviceID,
     * stay at 0 and are tried again on the next cycle.
     */
    static private void upload() {
        try {
            Cursor cursor = db.rawQuery("select * from Training where SYNC=0", null);
            while (cursor != null && cursor.moveToNext()) {
                // Rows whose DeviceID does not pass the check are neither sent nor marked, so they
                // stay in the queue.
                if (checkDeviceID(cursor)) {
                    ACMsg req = new ACMsg();
                    req.setName("TrainingUpdate");
                    // Every column of the row, including SYNC and VV, is copied into the request
                    // body under its column name.
                    DBUtil.getRecord(cursor, req.getObjectData());
                    ACMsg resp = AVP.sendMsgNoACException(AVP.smartbeltService, req);
                    if (resp != null) {
                        // The primary key is read back from the request built from this row, so
                        // exactly the row that was sent is marked.
                        db.execSQL("update Training set SYNC=1 where UserID=? and DeviceID=? and StartTime=?",
                                new Object[]{req.get("UserID"), req.get("DeviceID"), req.get("StartTime")});
                    }
                }
            }
            cursor.close();

            // Child tables are sent after their parent table. Failures are handled per row, so a
            // child row can still be sent even when its parent row failed.
            cursor = db.rawQuery("select * from BreathRate where SYNC=0", null);
            while (cursor != null && cursor.moveToNext()) {
                if (checkDeviceID(cursor)) {
                    ACMsg req = new ACMsg();
                    req.setName("BreathRateUpdate");
                    DBUtil.getRecord(cursor, req.getObjectData());
                    ACMsg resp = AVP.sendMsgNoACException(AVP.smartbeltService, req);
                    if (resp != null) {
                        // BreathRate, SleepPosture and SleepStatus rows are keyed with SN, so SN
                        // must be part of this match.
                        db.execSQL("update BreathRate set SYNC=1 where UserID=? and DeviceID=? and StartTime=? and SN=?",
                                new Object[]{req.get("UserID"), req.get("DeviceID"), req.get("StartTime"), req.get("SN")});
                    }
                }
            }
            cursor.close();

            cursor = db.rawQuery("select * from Sleeping where SYNC=0", null);
            while (cursor != null && cursor.moveToNext()) {
                if (checkDeviceID(cursor)) {
                    ACMsg req = new ACMsg();
                    req.setName("SleepingUpdate");
                    DBUtil.getRecord(cursor, req.getObjectData());
                    ACMsg resp = AVP.sendMsgNoACException(AVP.smartbeltService, req);
                    if (resp != null) {
                        db.execSQL("update Sleeping set SYNC=1 where UserID=? and DeviceID=? and StartTime=?",
                                new Object[]{req.get("UserID"), req.get("DeviceID"), req.get("StartTime")});
                    }
                }
            }
            cursor.close();

            cursor = db.rawQuery("select * from SleepPosture where SYNC=0", null);
            while (cursor != null && cursor.moveToNext()) {
                if (checkDeviceID(cursor)) {
                    ACMsg req = new ACMsg();
                    req.setName("SleepPostureUpdate");
                    DBUtil.getRecord(cursor, req.getObjectData());
                    ACMsg resp = AVP.sendMsgNoACException(AVP.smartbeltService, req);
                    if (resp != null) {
                        db.execSQL("update SleepPosture set SYNC=1 where UserID=? and DeviceID=? and StartTime=? and SN=?",
                                new Object[]{req.get("UserID"), req.get("DeviceID"), req.get("StartTime"), req.get("SN")});
                    }
                }
            }
            cursor.close();

            cursor = db.rawQuery("select * from SleepStatus where SYNC=0", null);
            while (cursor != null && cursor.moveToNext()) {
                if (checkDeviceID(cursor)) {
                    ACMsg req = new ACMsg();
                    req.setName("SleepStatusUpdate");
                    DBUtil.getRecord(cursor, req.getObjectData());
                    ACMsg resp = AVP.sendMsgNoACException(AVP.smartbeltService, req);
                    if (resp != null) {
                        db.execSQL("update SleepStatus set SYNC=1 where UserID=? and DeviceID=? and StartTime=? and SN=?",
                                new Object[]{req.get("UserID"), req.get("DeviceID"), req.get("StartTime"), req.get("SN")});
                    }
                }
            }
            cursor.close();

            cursor = db.rawQuery("select * from Stepping where SYNC=0", null);
            while (cursor != null && cursor.moveToNext()) {
                if (checkDeviceID(cursor)) {
                    ACMsg req = new ACMsg();
                    req.setName("SteppingUpdate");
                    DBUtil.getRecord(cursor, req.getObjectData());
                    ACMsg resp = AVP.sendMsgNoACException(AVP.smartbeltService, req);
                    if (resp != null) {
                        db.execSQL("update Stepping set SYNC=1 where UserID=? and DeviceID=? and StartTime=?",
                                new Object[]{req.get("UserID"), req.get("DeviceID"), req.get("StartTime")});
                    }
                }
            }
            cursor.close();

            cursor = db.rawQuery("select * from StepSection where SYNC=0", null);
            while (cursor != null && cursor.moveToNext()) {
                if (checkDeviceID(cursor)) {
                    ACMsg req = new ACMsg();
                    req.setName("StepSectionUpdate");
                    DBUtil.getRecord(cursor, req.getObjectData());
                    ACMsg resp = AVP.sendMsgNoACException(AVP.smartbeltService, req);
                    if (resp != null) {
                        // StepSection uses SectionNumber in its key where the other child tables
                        // use SN.
                        db.execSQL("update StepSection set SYNC=1 where UserID=? and DeviceID=? and StartTime=? and SectionNumber=?",
                                new Object[]{req.get("UserID"), req.get("DeviceID"), req.get("StartTime"), req.get("SectionNumber")});
                    }
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static private boolean checkDeviceID(Cursor cursor) {
        // A missing DeviceID column reads as an empty string. Whether an ID is accepted is decided
        // by AVP.isValideDeviceID.
        String deviceID = (String) DBUtil.getColumn(cursor, "DeviceID", "");
        return AVP.isValideDeviceID(deviceID);
    }

    /**
     * Set by open() and cleared by close(). The running loop reads this field to check for
     * interruption.
     */
    static private Thread threadUpload = null;
    static private Runnable uploadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Each cycle downloads first and then uploads, for whichever user AVP.userInfo
                // holds at that moment. The user can therefore change between cycles, and the
                // Status keys keep each user's progress separate.
                while (!threadUpload.isInterrupted()) {
                    download(AVP.userInfo.UserID);
                    upload();
                    // An interrupt during this sleep throws InterruptedException, which ends the
                    // loop through the catch below. An interrupt during download or upload is seen
                    // by the isInterrupted check at the start of the next cycle.
                    Thread.sleep(60000); // 每分钟同步一次
                }
            } catch (Exception e) {
                // Any exception, including one from download or upload escaping the loop, ends the
                // thread for good until the next open() starts a new one.
                e.printStackTrace();
            }
            ALog.i("SmartBeltDatabase", "StatDB SyncThread closed");
        }
    };

}
