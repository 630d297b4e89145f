/*
 * Writes messages to logcat at info level under one shared tag.
 */
package com.belvazo.msdk;

import android.util.Log;

/**
 * msdk入口的基类：日志
 */
public class BaseBelvaZoCore {
	private static final String TAG = "msdk";

	public static void sendLog(String msg) {
		Log.i(TAG, msg);
	}
}
