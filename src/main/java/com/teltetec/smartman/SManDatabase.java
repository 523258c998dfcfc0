/*
 * Stores SmartMan monitoring records in a local SQLite file and keeps them in step with a remote
 * service. open() opens the file on demand, recreating it if it is missing, creates the
 * SmanMonitorData table, and restarts a background thread that periodically sends rows with SYNC=0
 * through AVP and flags them SYNC=1 when the service replies. put() adds local rows as unsynced,
 * and the query methods read rows back filtered by user and a half-open StartTime range.
 * syncServerData() pulls server rows into the same table year by year and marks them as already
 * synced. The static db handle is shared by everything here, and put() and each query call open()
 * first.
 */
package com.teltetec.smartman;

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

public class SManDatabase
{
    /**
     * Fields shared by stored records; UserID, DeviceID and StartTime together form the table's
     * primary key.
     */
    public static class DataModel
    {
        public String UserID;
        public String DeviceID;
        public long StartTime;
        public String VV;
    }

    /**
     * One row of SmanMonitorData; the SYNC flag lives only in the table, not in this object.
     */
    public static class SmanMonitorData extends DataModel
    {
        public final static String NAME = "SmanMonitorData";
        public long EndTime;
        public long HardTime;
        public String Province;
        public String City;
        public long Age;
        public long CreateTime;
    }

    private static final String TAG = SManDatabase.class.getSimpleName();
    /**
     * Upload thread started by open() and stopped by close(); its loop checks this field's
     * interrupt flag.
     */
    private static Thread threadUpload = null;
    /**
     * Handle shared by the static methods here; null until open() succeeds and again after
     * close().
     */
    private static SQLiteDatabase db = null;

    /**
     * Stays true until a pass sees AVP.isLogin(); until then the upload loop waits 5 s instead of
     * 60 s. It is static, so reopening does not bring the short wait back.
     */
    private static boolean firstTime = true;

    /**
     * Returns early only when the file exists and a handle is already open. A missing file drops
     * any old handle and falls through, so openOrCreateDatabase makes a new empty file; an
     * existing file with no handle is simply opened. Example: if the file is deleted while db is
     * open, the next put() closes the stale handle, creates the file and table, and starts a new
     * upload thread.
     */
    public static void open()
    {
        String fName = AVP.AppSoreDir + "/SmartMan/SmartMan.stat";
        File f = new File(fName);
        if (!f.exists())
        {
            if (db != null)
                db.close();
            db = null;
        }
        else if (db != null)
        {
            return;
        }

        try
        {
            db = SQLiteDatabase.openOrCreateDatabase(fName, null);

            // The table is created only when absent; put() writes the same column names as record
            // keys.
            if (!DBUtil.tableIsExist(db, "SmanMonitorData"))
            {
                String sql = "create table SmanMonitorData(";
                sql += "UserID TEXT,";
                sql += "DeviceID TEXT,";
                sql += "StartTime INTEGER,";
                sql += "EndTime INTEGER,";
                sql += "HardTime INTEGER,";
                sql += "Province TEXT,";
                sql += "City TEXT,";
                sql += "Age INTEGER,";
                sql += "CreateTime INTEGER,";
                sql += "VV TEXT,";
                sql += "SYNC INTEGER,";
                // A second record with the same user, device and start time conflicts with this
                // key.
                sql += "PRIMARY KEY(UserID, DeviceID, StartTime)";
                sql += ")";
                db.execSQL(sql);
            }

            // Started on every open that actually opens the database; the one before is ended.
            if (threadUpload != null)
                threadUpload.interrupt();
            threadUpload = new Thread(uploadRunnable);
            threadUpload.start();
        }
        catch (Exception e)
        {
            // Failures are only printed, which can leave db null; the query methods then throw on
            // db and return their defaults.
            e.printStackTrace();
        }
    }

    /**
     * Interrupts the upload thread, which ends at its next sleep or loop check, then closes and
     * clears the handle.
     */
    public static void close()
    {
        if (threadUpload != null)
        {
            threadUpload.interrupt();
            threadUpload = null;
        }

        if (db != null)
        {
            db.close();
            db = null;
        }
    }

    /**
     * SYNC=0 marks the row for the upload thread, which sends it on its next pass.
     */
    public static void put(SmanMonitorData data)
    {
        try
        {
            open();

            HashMap<String, Object> record = new HashMap<String, Object>();
            record.put("UserID", data.UserID);
            record.put("DeviceID", data.DeviceID);
            record.put("StartTime", data.StartTime);
            record.put("EndTime", data.EndTime);
            record.put("HardTime", data.HardTime);
            record.put("Province", data.Province);
            record.put("City", data.City);
            record.put("Age", data.Age);
            record.put("CreateTime", data.CreateTime);
            record.put("VV", data.VV);
            record.put("SYNC", 0);
            DBUtil.addRecord(db, "SmanMonitorData", record);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns rows with BeginTime <= StartTime < EndTime, with only StartTime and EndTime filled.
     * On a failure it returns whatever it read before the error, which may be nothing.
     */
    public static List<SmanMonitorData> getMonitorData(String User, long BeginTime, long EndTime)
    {
        List<SmanMonitorData> list = new ArrayList<SmanMonitorData>();
        try
        {
            open();
            String sql = "select * from SmanMonitorData where UserID=? and StartTime>=? and StartTime<?";
            // The times are bound as strings; the column's INTEGER affinity makes SQLite compare
            // them as numbers.
            Cursor cursor = db.rawQuery(sql, new String[]{User, String.valueOf(BeginTime), String.valueOf(EndTime)});
            while (cursor.moveToNext())
            {
                SmanMonitorData data = new SmanMonitorData();
                data.StartTime = cursor.getLong(cursor.getColumnIndex("StartTime"));
                data.EndTime = cursor.getLong(cursor.getColumnIndex("EndTime"));
                list.add(data);
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Counts the rows of every user; count(*) always yields one row, so 0 comes back only for an
     * empty table or a failure.
     */
    public static int getCount()
    {
        int count = 0;
        try
        {
            open();
            String sql = "select count(*) from SmanMonitorData";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToNext())
            {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return count;
    }

    public static int getCount(String User, long BeginTime, long EndTime)
    {
        int count = 0;
        try
        {
            open();
            String sql = "select count(*) from SmanMonitorData where UserID=? and StartTime>=? and StartTime<?";
            Cursor cursor = db.rawQuery(sql, new String[]{User, String.valueOf(BeginTime), String.valueOf(EndTime)});
            if (cursor.moveToNext())
            {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Mean HardTime over the same range as getMonitorData; with no matching rows, SQL avg yields
     * NULL rather than a number.
     */
    public static float getAvgDuration(String User, long BeginTime, long EndTime)
    {
        float avgDur = 0.0f;
        try
        {
            open();
            String sql = "select avg(HardTime) from SmanMonitorData where UserID=? and StartTime>=? and StartTime<?";
            Cursor cursor = db.rawQuery(sql, new String[]{User, String.valueOf(BeginTime), String.valueOf(EndTime)});
            if (cursor.moveToNext())
            {
                avgDur = cursor.getFloat(0);
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return avgDur;
    }

    /**
     * Sum of HardTime over the range, read as a long; SQL sum over no rows is NULL.
     */
    public static long getTotalDuration(String User, long BeginTime, long EndTime)
    {
        long totalDur = 0;
        try
        {
            open();
            String sql = "select sum(HardTime) from SmanMonitorData where UserID=? and StartTime>=? and StartTime<?";
            Cursor cursor = db.rawQuery(sql, new String[]{User, String.valueOf(BeginTime), String.valueOf(EndTime)});
            if (cursor.moveToNext())
            {
                totalDur = cursor.getLong(0);
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return totalDur;
    }

    /**
     * Receives 0 on success, -1 when a service error other than code 2009 stopped the download,
     * and -2 when anything else failed, such as opening the file.
     */
    public interface SyncRecordCallback
    {
        public void OnSyncEnd(int result);
    }

    /**
     * Runs on AsyncTask's thread pool with its own read-write handle; openDatabase without a
     * create flag needs the file to exist already. The result reaches cb on the main thread
     * through onPostExecute.
     */
    public static void syncServerData(final String userId, final SyncRecordCallback cb)
    {
        new AsyncTask<Integer, Integer, Integer>()
        {
            @Override
            protected Integer doInBackground(Integer... params)
            {
                int result = 0;
                try
                {
                    SQLiteDatabase db = SQLiteDatabase.openDatabase(AVP.AppSoreDir + "/SmartMan/SmartMan.stat", null, SQLiteDatabase.OPEN_READWRITE);
                    long earliestTime = new GregorianCalendar(2014, 1, 1).getTimeInMillis();
                    long smanMonitorEndTime = System.currentTimeMillis();
                    // Download the records year by year, going back in time
                    while (smanMonitorEndTime > earliestTime)
                    {
                        try
                        {
                            ACMsg monitorReq = new ACMsg();
                            monitorReq.setName("SmanMonitorDataDownload");
                            monitorReq.put("UserID", userId);
                            // Each request covers 365 days (31,536,000,000 ms, computed in long
                            // through the L suffix) ending 1 ms before smanMonitorEndTime.
                            // Example: with now = T, the first window runs from T-365d to T-1 ms
                            // and the second from T-730d to T-365d-1 ms; the loop stops once a
                            // window's end is at or before earliestTime, so the last window can
                            // reach past it.
                            monitorReq.put("BeginTime", smanMonitorEndTime - 365L * 24 * 3600 * 1000);
                            monitorReq.put("EndTime", smanMonitorEndTime - 1);
                            ACMsg monitorResp = AVP.sendMsg(AVP.smartmanService, monitorReq);
                            if (monitorResp != null)
                            {
                                List<ACObject> datas = monitorResp.get("Datas");
                                if (datas != null)
                                {
                                    LogUtil.d(TAG, "&&monitorData: " + datas.toString());
                                    // Rows are inserted in the reverse of the order the service
                                    // sent them.
                                    Collections.reverse(datas);
                                    for (ACObject data : datas)
                                    {
                                        // SYNC=1 keeps downloaded rows out of the upload loop.
                                        data.put("SYNC", 1);
                                        DBUtil.addRecord(db, "SmanMonitorData", data.getObjectData());
                                    }
                                }
                            }
                            // Stepping back after a reply or a null response means each window is
                            // requested once.
                            smanMonitorEndTime -= 365L * 24 * 3600 * 1000;
                        }
                        catch (ACException e)
                        {
                            e.printStackTrace();
                            // Code 2009 skips only this window and the loop goes on; any other
                            // code sets -1 and stops the loop.
                            if (e.getErrorCode() != 2009)
                            {
                                result = -1;
                                LogUtil.d(TAG, "&&实时监测数据下载异常： " + e.getMessage() + ", code: " + e.getErrorCode());
                                break;
                            }
                            smanMonitorEndTime -= 365L * 24 * 3600 * 1000;
                        }
                    }
                    db.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    result = -2;
                }
                return result;
            }

            protected void onPostExecute(Integer result)
            {
                if (cb != null)
                {
                    cb.OnSyncEnd(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uses db directly, so it relies on open() having set it. Rows are sent one at a time, and a
     * row is flagged SYNC=1 only when the service answers, so a null reply leaves it for the next
     * pass.
     */
    private static void upload()
    {
        try
        {
            // 上传实时监测数据
            String sql = "select * from SmanMonitorData where SYNC=0";
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext())
            {
                // Rows whose DeviceID fails AVP.isValideDeviceID are never sent and stay SYNC=0.
                if (!checkDeviceID(cursor)) continue;
                ACMsg req = new ACMsg();
                DBUtil.getRecord(cursor, req.getObjectData());
                req.setName("SmanMonitorDataUpdate");
                ACMsg resp = AVP.sendMsgNoACException(AVP.smartmanService, req);
                if (resp != null)
                {
                    LogUtil.d(TAG, "&&实时监测数据上传成功");
                    sql = "update SmanMonitorData set SYNC=1";
                    sql += " where UserID=? and DeviceID=? and StartTime=?";
                    // The row is found by its three primary-key columns as held in req.
                    db.execSQL(sql, new Object[]{req.get("UserID"), req.get("DeviceID"), req.get("StartTime")});
                }
            }
            cursor.close();
        }
        catch (Exception e)
        {
            // An exception ends the whole pass; the remaining rows wait for the next one.
            e.printStackTrace();
            LogUtil.d(TAG, "&&上传失败: " + e.toString());
        }
    }

    private static boolean checkDeviceID(Cursor cursor)
    {
        String deviceID = DBUtil.getColumn(cursor, "DeviceID", "");
        return AVP.isValideDeviceID(deviceID);
    }

    /**
     * Loops until the thread is interrupted. While firstTime is set it waits 5 s per pass, and
     * after the first pass that sees a login it waits 60 s; upload() runs after every wait, logged
     * in or not. Example: if login completes 12 s after start, passes run at about 5, 10 and 15 s,
     * the 15 s check clears firstTime, and later passes come about 60 s apart.
     */
    private static Runnable uploadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                while (!threadUpload.isInterrupted())
                {
                    if (firstTime)
                    {
                        Thread.sleep(5000);
                        if (AVP.isLogin())
                            firstTime = false;
                    }
                    else
                    {
                        Thread.sleep(60000);
                    }
                    upload();
                }
            }
            catch (Exception e)
            {
                // An interrupt during sleep throws InterruptedException and lands here, which ends
                // the thread.
                e.printStackTrace();
            }
        }
    };
}
