/*
 * Reads the device's ANDROID_ID and computes the MD5 of a string as 32 uppercase hex characters.
 */
package com.jalriza.healthtree.toolbox;

import android.content.Context;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 设备标识与 MD5
 */
public class DeviceUniqueUtil {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * 设备的 ANDROID_ID, 取不到时返回 ""。
	 */
	public static String getDeviceUniqueInfo(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return androidId == null ? "" : androidId;
	}

	/**
	 * 字符串(UTF-8)的 MD5, 32 位大写十六进制。
	 */
	public static String strToMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			char[] out = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// The high nibble comes first, then the low one; masking with 0x0F undoes sign
				// extension, e.g. byte 0xAB (-85) gives 'A' then 'B'.
				out[i * 2] = HEX[(digest[i] >> 4) & 0x0F];
				out[i * 2 + 1] = HEX[digest[i] & 0x0F];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			// Java platforms are required to provide MD5 and UTF-8, so these exceptions are not
			// expected.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
