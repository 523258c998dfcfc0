/*
 * Static logging helpers that write each message to the Android log and also append it to log.txt
 * in the AVP.AppSoreDir directory, one line per message, prefixed with a yyyy-MM-dd HH:mm:ss
 * timestamp and a tab; file errors are printed and never reach the caller.
 */
package com.teltetec.utils;

import android.util.Log;

import com.teltetec.aswear.AVP;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class ALog {

	/**
	 * 输出INFO信息
	 * @param TAG 标签
	 * @param message 信息
	 */
	public static void i(String TAG, String message) {
		Log.i(TAG, message);
		// Only the message goes to the file; the tag appears only in the Android log.
		appendLog(message);
	}
	
	/**
	 * 输出ERROR信息
	 * @param TAG 标签
	 * @param message 信息
	 */
	public static void e(String TAG, String message) {
		Log.e(TAG, message);
		appendLog(message);
	}
	
	/**
	 * 追加到日志文件
	 * @param text 文本信息
	 */
	public static void appendLog(String text) {
		// The file is created on first use; if creation fails, the exists check below skips the
		// write and the message reaches only the Android log.
		File file = new File(AVP.AppSoreDir, "log.txt");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (file.exists()) {
			try (BufferedWriter bufferWritter = new BufferedWriter(new FileWriter(file, true))) {
				text = new String(text.getBytes("UTF-8"));
				
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				bufferWritter.write(sDateFormat.format(System.currentTimeMillis()) + "\t" + text + "\n");
				
				bufferWritter.flush();
				bufferWritter.close();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	

}
