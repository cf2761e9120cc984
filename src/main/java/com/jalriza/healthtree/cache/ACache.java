/*
 * Instances are shared per absolute directory path through a static map, so every get for the same
 * name returns one object. put and getAsString are synchronized on that object, so its reads and
 * writes never overlap within the process. put creates the directory on its first write.
 * getAsString returns null both for a missing key and for an I/O error.
 */
package com.jalriza.healthtree.cache;

import android.content.Context;

import com.jalriza.healthtree.toolbox.DeviceUniqueUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 简单的磁盘字符串缓存。每个缓存是应用 cache 目录下的一个子目录, 每个 key 存成一个 UTF-8 文本文件,
 * 文件名为 key 的 MD5(小写十六进制)。
 */
public class ACache {
	private static final Map<String, ACache> instances = new HashMap<String, ACache>();
	private final File cacheDir;

	private ACache(File cacheDir) {
		this.cacheDir = cacheDir;
	}

	/**
	 * 取名为 cacheName 的缓存(应用 cache 目录/cacheName), 同一目录返回同一实例
	 */
	public static synchronized ACache get(Context context, String cacheName) {
		File dir = new File(context.getCacheDir(), cacheName);
		String dirPath = dir.getAbsolutePath();
		ACache cache = instances.get(dirPath);
		if (cache == null) {
			cache = new ACache(dir);
			instances.put(dirPath, cache);
		}
		return cache;
	}

	/**
	 * 保存字符串, 覆盖该 key 原有的值
	 */
	public synchronized void put(String key, String value) {
		File file = fileFor(key);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(value.getBytes("UTF-8"));
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// Removes a partly written file so a later read does not return a truncated value.
			file.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * 读取字符串; 没有缓存或读取失败时返回 null
	 */
	public synchronized String getAsString(String key) {
		File file = fileFor(key);
		if (!file.exists()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// The buffer is sized from the file length, and the loop is needed because read may
			// return fewer bytes than asked. offset counts the bytes read, so the string is built
			// from only those bytes.
			byte[] data = new byte[(int) file.length()];
			int offset = 0;
			int len;
			while (offset < data.length && (len = in.read(data, offset, data.length - offset)) != -1) {
				offset += len;
			}
			return new String(data, 0, offset, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	private File fileFor(String key) {
		// Lowercasing makes one key always map to the same file name.
		return new File(cacheDir, DeviceUniqueUtil.strToMD5(key).toLowerCase());
	}
}
