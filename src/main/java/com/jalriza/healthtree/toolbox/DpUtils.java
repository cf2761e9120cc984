/*
 * Converts dp to pixels using the display density.
 */
package com.jalriza.healthtree.toolbox;

import android.content.Context;

/**
 * dp 与像素换算
 */
public class DpUtils {

	/**
	 * dp 转像素, 四舍五入
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// 3 dp at density 1.5 is 4.5, and adding 0.5 before truncation gives 5.
		return (int) (dpValue * scale + 0.5f);
	}
}
