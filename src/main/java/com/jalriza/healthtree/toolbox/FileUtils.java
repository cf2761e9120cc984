/*
 * Hands out app directories, creating each one on request through getDir, and offers copy, delete
 * and stream helpers. Directories with a fixed AppEngine path use that path. The others go under
 * AppEngine.SAVE_PATH, or under the app's internal files directory while SAVE_PATH is null.
 * Callers such as copyFile and ImageResizeUtils depend on inputStream2OutputStream closing both
 * streams it is given.
 */
package com.jalriza.healthtree.toolbox;

import android.content.Context;

import com.jalriza.healthtree.controller.AppEngine;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 应用文件目录与文件读写。目录在 AppEngine 建立的保存目录(AppEngine.SAVE_PATH)下;
 * 保存目录尚未建立时用应用内部 files 目录。除 getWelcomeFilePath 外, 返回的目录都以分隔符结尾,
 * 可直接拼接文件名。
 */
public class FileUtils {
	private static final int BUFFER_SIZE = 8 * 1024;

	/**
	 * 启动页图片目录 (AppEngine.WELCOME_PATH), 不以分隔符结尾
	 */
	public static String getWelcomeFilePath(Context context) {
		// No separator is appended here, unlike the other directory getters, so callers must add
		// one before a file name.
		return getDir(context, AppEngine.WELCOME_PATH, "welcome");
	}

	/**
	 * 图片目录 (AppEngine.IMAG_PATH)
	 */
	public static String getImageFilesPath(Context context) {
		return getDir(context, AppEngine.IMAG_PATH, "image") + File.separator;
	}

	/**
	 * 新版本安装包下载目录
	 */
	public static String getAppDownloadPath(Context context) {
		return getDir(context, null, "download") + File.separator;
	}

	/**
	 * 语音文件目录
	 */
	public static String getVoiceFilesPath(Context context) {
		return getDir(context, null, "voice") + File.separator;
	}

	/**
	 * 解码后的 pcm 语音目录
	 */
	public static String getVoicePCMFilePath(Context context) {
		return getDir(context, null, "voice" + File.separator + "pcm") + File.separator;
	}

	/**
	 * speex 编码的 spx 语音目录
	 */
	public static String getVoiceSPXFilePath(Context context) {
		return getDir(context, null, "voice" + File.separator + "spx") + File.separator;
	}

	/**
	 * spx 文件名对应的 pcm 文件名, 如 a_b.spx 得 a_b.pcm
	 */
	public static String spx2pcm(String spxName) {
		if (spxName.endsWith(".spx")) {
			// Only a final lowercase ".spx" is replaced; other names get ".pcm" appended, e.g. "a"
			// gives "a.pcm" and "a.SPX" gives "a.SPX.pcm".
			return spxName.substring(0, spxName.length() - ".spx".length()) + ".pcm";
		}
		return spxName + ".pcm";
	}

	/**
	 * 复制文件, 成功返回 true
	 */
	public static boolean copyFile(String srcPath, String destPath) {
		InputStream in = null;
		try {
			in = new FileInputStream(srcPath);
			// The output stream is created inline and closed by inputStream2OutputStream; if it
			// cannot be opened, the catch below closes the input stream.
			inputStream2OutputStream(in, new FileOutputStream(destPath));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// in is still null when the source file could not be opened.
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
			return false;
		}
	}

	/**
	 * 删除文件; 路径为空或文件不存在时什么也不做
	 */
	public static boolean delFile(String path) {
		if (path == null || path.length() == 0) {
			return false;
		}
		File file = new File(path);
		// Also false when the file exists but cannot be deleted.
		return file.exists() && file.delete();
	}

	/**
	 * 关闭流或文件; 为 null 时什么也不做, 关闭失败只打印异常
	 */
	public static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 把输入流全部写到输出流, 结束后关闭两个流
	 */
	public static void inputStream2OutputStream(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
		} finally {
			// The nested finally closes out even when closing in throws.
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}

	/**
	 * 目录 path 为 null 时取 保存目录/sub; 不存在时创建。
	 */
	private static String getDir(Context context, String path, String sub) {
		if (path == null) {
			String base = AppEngine.SAVE_PATH;
			// Before SAVE_PATH is set, e.g. sub "voice" resolves to <internal files dir>/voice.
			if (base == null) {
				base = context.getFilesDir().getPath();
			}
			path = base + File.separator + sub;
		}
		// The path is returned whether or not the directory could be created.
		FileUtilsShs.createDirFile(path);
		return path;
	}
}
