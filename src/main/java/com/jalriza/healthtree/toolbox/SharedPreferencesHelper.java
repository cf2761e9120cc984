/*
 * Wraps one private SharedPreferences file behind a shared instance. Reads pick the typed getter
 * from a Class or from the default value's runtime type, and writes pick the putter from the
 * value's runtime type, so a key should be read with the type it was stored with. Each put call
 * gathers its changes in one editor and commits them in the background with apply.
 */
package com.jalriza.healthtree.toolbox;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 应用的 SharedPreferences(文件名 "healthtree")读写。
 */
public class SharedPreferencesHelper {
	private static final String PREFS_NAME = "healthtree";
	/** 健康资讯的搜索历史, 各次搜索词以 "&" 连接 */
	private static final String KEY_SEARCH_RECORD = "search_record";
	private static SharedPreferencesHelper instance;
	private final Context appContext;
	private final SharedPreferences preferences;

	private SharedPreferencesHelper(Context appContext) {
		this.appContext = appContext;
		preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 同一个 Application 共用一个实例
	 */
	public static synchronized SharedPreferencesHelper getInstance(Context context) {
		// Falls back to the passed context when no application context is available.
		Context appContext = context.getApplicationContext();
		if (appContext == null) {
			appContext = context;
		}
		// The comparison is by reference: a different context replaces the cached instance, so it
		// stays bound to the latest context passed.
		if (instance == null || instance.appContext != appContext) {
			instance = new SharedPreferencesHelper(appContext);
		}
		return instance;
	}

	/**
	 * 按默认值的类型读取(String、Integer、Boolean、Long、Float), 没有该 key 时返回默认值。
	 * 默认值为 null 时按 String 读取。
	 */
	public Object get(String key, Object defaultValue) {
		if (defaultValue == null) {
			return get(key, String.class, null);
		}
		return get(key, defaultValue.getClass(), defaultValue);
	}

	/**
	 * 按 type 读取 key 的值, 没有该 key 时返回 defaultValue。
	 */
	public Object get(String key, Class<?> type, Object defaultValue) {
		// This check is what makes defaultValue reachable; the typed getters below only see
		// existing keys, and reading with a type other than the stored one throws
		// ClassCastException.
		if (!preferences.contains(key)) {
			return defaultValue;
		}
		if (type == Integer.class) {
			return preferences.getInt(key, 0);
		} else if (type == Boolean.class) {
			return preferences.getBoolean(key, false);
		} else if (type == Long.class) {
			return preferences.getLong(key, 0L);
		} else if (type == Float.class) {
			return preferences.getFloat(key, 0f);
		}
		// Any other type, String included, falls through to getString.
		return preferences.getString(key, null);
	}

	/**
	 * 按值的类型保存; 其他类型保存其字符串形式, null 删除该 key。
	 */
	public void put(String key, Object value) {
		SharedPreferences.Editor editor = preferences.edit();
		putValue(editor, key, value);
		editor.apply();
	}

	/**
	 * 一次保存多个键值
	 */
	public void put(Map<String, ?> values) {
		SharedPreferences.Editor editor = preferences.edit();
		for (Map.Entry<String, ?> entry : values.entrySet()) {
			putValue(editor, entry.getKey(), entry.getValue());
		}
		editor.apply();
	}

	/**
	 * 清空用户自己可以删除的全部记录, 即健康资讯的搜索历史("search_record")。
	 * 登录信息和设置不在其内: 清除搜索历史不会让用户退出登录。
	 */
	public void deleteAll() {
		preferences.edit().remove(KEY_SEARCH_RECORD).apply();
	}

	private static void putValue(SharedPreferences.Editor editor, String key, Object value) {
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			// Other objects, such as a Double, are stored as their String.valueOf text and can
			// only be read back as a String.
			editor.putString(key, String.valueOf(value));
		}
	}
}
