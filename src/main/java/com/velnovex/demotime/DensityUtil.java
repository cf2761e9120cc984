package com.velnovex.demotime;

import android.content.Context;

/**
 * Converts between dp and px with the display density of the given context.
 */
public class DensityUtil {

	/**
	 * dp to px, rounded to the nearest pixel. Example: 20dp at density 3 gives 60px.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
