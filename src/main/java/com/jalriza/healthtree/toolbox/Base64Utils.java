/*
 * Converts between bytes, bitmaps or files and Base64 text. The encoders use NO_WRAP, so the text
 * has no line breaks and fits in one header or form value. GenerateFile goes the other way and
 * writes decoded bytes to a file.
 */
package com.jalriza.healthtree.toolbox;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base64 编码/解码(不换行), 用于请求头和传送图片、语音文件
 */
public class Base64Utils {
	/**
	 * 100 is the highest JPEG quality setting; the output is still lossy and gives the largest
	 * text.
	 */
	private static final int JPEG_QUALITY = 100;

	public static byte[] encode(byte[] data) {
		return Base64.encode(data, Base64.NO_WRAP);
	}

	/**
	 * 图片按 JPEG 压缩后的 Base64 文本; bitmap 为 null 时返回 ""
	 */
	public static String GetBase64Str(Bitmap bitmap) {
		if (bitmap == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		// The JPEG bytes are held in memory and then copied again into the text.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * 文件内容的 Base64 文本; 读取失败时返回 ""
	 */
	public static String GetBase64Str(String filePath) {
		InputStream in = null;
		try {
			in = new FileInputStream(filePath);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8 * 1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// The whole file is read into memory before encoding, so large voice or image files
			// use memory twice over.
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * 把 Base64 文本解码写入文件 filePath, 成功返回 true; 文本为空时返回 false
	 */
	public static boolean GenerateFile(String base64, String filePath) {
		// Null and empty text return false before any file is created, so an existing file at
		// filePath is left untouched.
		if (base64 == null || base64.length() == 0) {
			return false;
		}
		OutputStream out = null;
		try {
			// DEFAULT decoding accepts text with or without line breaks; malformed text throws
			// IllegalArgumentException, caught below.
			byte[] data = Base64.decode(base64, Base64.DEFAULT);
			out = new FileOutputStream(filePath);
			out.write(data);
			out.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
