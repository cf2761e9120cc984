/*
 * Helpers for the external storage root, file existence and creating directory trees.
 */
package com.jalriza.healthtree.toolbox;

import android.os.Environment;

import java.io.File;

/**
 * SD 卡路径与目录工具
 */
public class FileUtilsShs {

	/**
	 * SD 卡根目录; 未挂载时返回 null。
	 */
	public static String getSDPath() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getPath();
		}
		return null;
	}

	public static boolean isFileExists(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * 创建目录(含上级目录), 成功或已存在时返回 true。
	 */
	public static boolean createDirFile(String path) {
		File dir = new File(path);
		// mkdirs returns false when the directory already exists, so isDirectory makes that case
		// count as success; an ordinary file at the path still gives false.
		return dir.mkdirs() || dir.isDirectory();
	}
}
