/*
 * Stand-in for the Rong IM kit resource lookup: finds the app's resources by name.
 */
package io.rong.imkit;

import android.content.Context;

public class Res {

	private final Context context;

	private Res(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static Res getInstance(Context context) {
		return new Res(context);
	}

	/** The id resource of that name in the app package, or 0. */
	public int id(String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}
}
