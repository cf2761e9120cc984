/*
 * Checks with a precompiled regex that a string is made only of characters in one range; null and
 * empty strings fail.
 */
package com.jalriza.healthtree.toolbox;

import java.util.regex.Pattern;

/**
 * 正则校验
 */
public class RegularUtils {
	private static final Pattern CHINESE = Pattern.compile("^[\\u4e00-\\u9fa5]+$");

	/**
	 * 全部为中文汉字时返回 true
	 */
	public static boolean checkStrIsChese(String str) {
		return str != null && CHINESE.matcher(str).matches();
	}
}
