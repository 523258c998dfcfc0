/*
 * Static SQLite helpers. A single-value query runner underlies the table-existence check. Typed
 * column readers map each cursor field type to a boxed Java value, and a record copier and a
 * replace-into writer move rows between cursors, HashMaps and tables. A GZIP byte compressor is
 * also included. Cursors passed in are neither moved nor closed here, while execScale opens and
 * closes its own.
 */
package com.teltetec.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public class DBUtil {
	/**
	 * 执行返回单值的查询,如：select count(*) from table
	 * @param strSql 查询表达式
	 * @return　返回单值查詢結果
	 */
	public static long execScale(SQLiteDatabase db, String strSql) {
		return execScale(db, strSql, null);
	}
	public static long execScale(SQLiteDatabase db, String strSql, String[] selectionArgs) {
		// Stays 0 when the query returns no rows, so an empty result and a count of zero look the
		// same to callers.
		long result = 0;

		Cursor cursor = db.rawQuery(strSql, selectionArgs);
		// 处理cursor
		if (cursor.moveToNext()) {
			// Only the first column of the first row is read.
			result = cursor.getLong(0);
		}
		cursor.close();

		return result;
	}

	/**
	 * 判断数据库表是否存在
	 * @param tableName 表名
	 * @return 若存在，返回true，否则返回false
	 */
	public static boolean tableIsExist(SQLiteDatabase db, String tableName) {
		boolean result = false;

		// The name is trimmed and bound as a parameter, so " users " matches a table named users;
		// the count is then compared with zero.
		String strSql = "select count(*) as c from sqlite_master where type ='table' and name = ?";
		if (execScale(db, strSql, new String[] { tableName.trim() }) > 0)
			result = true;
		return result;
	}
	
	/**
	 * 获取记录中某一列的数据
	 * 
	 * @param cursor
	 *            数据库游标
	 * @param strID
	 *            字段名称
	 * @return 字段值
	 */
	public static <T> T getColumn(Cursor cursor, String strID) {
		Object value = null;

		// getColumnIndex gives -1 for an unknown column, which takes the else branch and returns
		// null.
		int i = cursor.getColumnIndex(strID);
		if (i >= 0) {
			switch (cursor.getType(i)) {
			case Cursor.FIELD_TYPE_NULL: {
				value = null;
				break;
			}
			case Cursor.FIELD_TYPE_INTEGER: {
				// INTEGER columns come back as Long and FLOAT columns as Double, so callers must
				// use those types; asking for Integer compiles but fails with ClassCastException
				// where the caller uses the value.
				value = new Long(cursor.getLong(i));
				break;
			}
			case Cursor.FIELD_TYPE_FLOAT: {
				value = new Double(cursor.getDouble(i));
				break;
			}
			case Cursor.FIELD_TYPE_STRING: {
				value = new String(cursor.getString(i));
				break;
			}
			case Cursor.FIELD_TYPE_BLOB: {
				value = cursor.getBlob(i);
				break;
			}
			default:
				Log.e("SmartBeltDatabase::getColumn", "不能识别的数据类型");
			}
		} else {
			Log.e("SmartBeltDatabase::getColumn", "数据列不存在");
		}

		return (T)value;
	}
	
	/**
	 * 获取记录中某一列的数据
	 * @param cursor 数据库游标
	 * @param strID 字段名称
	 * @param tDefault 默认值
	 * @return 字段值
	 */
	public static <T> T getColumn(Cursor cursor, String strID, T tDefault) {
		try {
			// A SQL NULL, a missing column and an exception while reading all yield tDefault; a
			// wrong T is not caught here, because the cast is erased and fails only in the caller.
			Object obj = getColumn(cursor, strID);
			if (obj != null)
				return (T)obj;
		} catch( Exception e) {
			e.printStackTrace();
		}
		return tDefault;
	}

	/**
	 * 填充cursor中一条记录到record中
	 * @param cursor 数据库游标
	 * @param record 数据缓存表
	 */
	public static void getRecord(Cursor cursor, HashMap<String, Object> record) {

		// NULL columns are skipped rather than stored, so a missing key means NULL, and a value
		// already in record under that key is left unchanged.
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			switch (cursor.getType(i)) {
			case Cursor.FIELD_TYPE_NULL: {
				break;
			}
			case Cursor.FIELD_TYPE_INTEGER: {
				record.put(cursor.getColumnName(i), cursor.getLong(i));
				break;
			}
			case Cursor.FIELD_TYPE_FLOAT: {
				record.put(cursor.getColumnName(i), cursor.getDouble(i));
				break;
			}
			case Cursor.FIELD_TYPE_STRING: {
				record.put(cursor.getColumnName(i), cursor.getString(i));
				break;
			}
			case Cursor.FIELD_TYPE_BLOB: {
				record.put(cursor.getColumnName(i), cursor.getBlob(i));
				break;
			}
			default:
				Log.e("SmartBeltDatabase::getRecord", "不能识别的数据类型");
			}
		}

	}

	/**
	 * 添加（或替换）一条记录record到表table中
	 * @param table 表名称
	 * @param record 数据缓冲
	 */
	public static void addRecord(SQLiteDatabase db, String table, HashMap<String, Object> record) {
		// An empty map writes nothing; table and column names are concatenated into the SQL text
		// and only the values are bound as ? parameters.
		Set<String> keys = record.keySet();

		if (keys.size() > 0) {
			Iterator<String> i = keys.iterator();
			String key = new String();
			String strColumn = new String();
			String strArg = new String();
			Object[] vals = new Object[keys.size()];
			// Columns, placeholders and vals are filled in the same iteration, so they stay
			// aligned: {a=1, b=x} gives replace into t(a,b) values (?,?) with vals [1, x], in
			// HashMap order.
			for (int n = 0; i.hasNext(); n++) {
				key = i.next().toString();
				strColumn += key;
				strArg += "?";
				vals[n] = record.get(key);
				if (i.hasNext()) {
					strColumn += ",";
					strArg += ",";
				}
			}
			String strSql;
			// REPLACE deletes any row that conflicts on a unique key before inserting, so columns
			// absent from record take their defaults in the new row.
			strSql = "replace into " + table + "(" + strColumn + ") values ("
					+ strArg + ")";
			db.execSQL(strSql, vals);
		}
		
	}
	
	/**
	 * byte数组GZIP压缩
	 * @param data
	 * @return
	 */
	public static byte[] compress(byte[] data){
		System.out.println("before:" + data.length);
		GZIPOutputStream gzip = null;
		ByteArrayOutputStream baos = null;
		byte[] newData = null;
		try {
			baos =  new ByteArrayOutputStream();
			gzip =  new GZIPOutputStream(baos);
			gzip.write(data);
			// finish writes the GZIP trailer before the bytes are taken; without it the output
			// would be an incomplete stream.
			gzip.finish();
			gzip.flush();
			newData = baos.toByteArray();
		} catch(IOException e){
			e.printStackTrace();
		} finally{
			try {
				gzip.close();
				baos.close();
			} catch(IOException e){
				e.printStackTrace();
			}
		}
		System.out.println("after:"+newData.length);
		return newData;
	}
}
