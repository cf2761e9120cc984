/*
 * Stand-in for the Umeng share SDK sign-in handler of one platform, known by the request code of
 * the platform's sign-in screen.
 */
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.bean.SocializeConfig;

public abstract class UMSsoHandler {

	private final int requestCode;

	protected UMSsoHandler(int requestCode) {
		this.requestCode = requestCode;
	}

	public int getRequestCode() {
		return requestCode;
	}

	/** Makes the handler available through SocializeConfig.getSsoHandler. */
	public void addToSocialSDK() {
		SocializeConfig.getConfig().setSsoHandler(this);
	}

	/**
	 * Result of the platform's sign-in screen. Sign-in fails before any screen opens, so no
	 * result is ever pending and nothing happens.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
