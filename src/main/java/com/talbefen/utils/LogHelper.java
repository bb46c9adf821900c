package com.talbefen.utils;

import android.util.Log;

/**
 * Thin wrappers over android.util.Log with one shared tag, so all app output can be filtered by
 * "talbefen".
 */
public class LogHelper {
	
	private final static String TAG = "talbefen";
	
	public static void e(String msg) {
		Log.e(TAG, msg);
	}
	
	public static void e(String msg, Throwable tx) {
		Log.e(TAG, msg, tx);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
	
	public static void d(String msg, Throwable tx) {
		Log.d(TAG, msg, tx);
	}
	
	public static void i(String msg) {
		Log.i(TAG, msg);
	}
}
