package com.zenrorel;

import android.util.Log;

import com.zenrorel.data.DB;
import com.zenrorel.data.PersistentDataManager;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logging helper; exceptions are also stored so that the next sync sends them.
 */
public class LogMy {

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void w(String tag, String message) {
		Log.w(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}

	public static void exc(Exception e, DB db, PersistentDataManager persistentDataManager) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		Log.e("EXCEPTION", trace.toString());
		db.insertException(trace.toString());
		persistentDataManager.setHasDeviceExceptions(true);
	}
}
