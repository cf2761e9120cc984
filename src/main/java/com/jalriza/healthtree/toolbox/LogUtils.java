/*
 * Writes info-level Android log messages under one fixed tag; null logs as "null".
 */
package com.jalriza.healthtree.toolbox;

import android.util.Log;

/**
 * 日志输出
 */
public class LogUtils {
	private static final String TAG = "healthtree";

	public static void showLog(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}
}
