/*
 * Opens LogInActivity from the given Context with a plain explicit Intent and no extras.
 */
package com.jalriza.healthtree.toolbox;

import android.content.Context;
import android.content.Intent;

import com.jalriza.healthtree.view.LogInActivity;

public class UIHelper {

	/** 显示登录页面 */
	public static void showLogin(Context context) {
		Intent intent = new Intent(context, LogInActivity.class);
		context.startActivity(intent);
	}

}
