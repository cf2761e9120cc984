/*
 * Writes info-level Android log messages under a default or caller-given tag; a null message logs
 * as "null".
 */
package com.jalriza.healthtree.toolbox;

import android.util.Log;

/**
 * 日志输出, 可指定 tag
 */
public class LogUtil {
	private static final String TAG = "LogUtil";

	public static void showLog(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void showLog(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}
}
