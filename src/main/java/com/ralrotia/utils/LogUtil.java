/*
 * Writes info-level messages to the Android log under one fixed tag.
 */
package com.ralrotia.utils;

import android.util.Log;

/**
 * The core's log.
 */
public class LogUtil {
	private static final String TAG = "sqcore";

	public static void log(String msg) {
		Log.i(TAG, msg);
	}
}
