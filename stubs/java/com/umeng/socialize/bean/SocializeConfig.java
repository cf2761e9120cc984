/*
 * Stand-in for the Umeng share SDK configuration: the sign-in handlers added to the SDK, found
 * again by their activity request code.
 */
package com.umeng.socialize.bean;

import android.util.SparseArray;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

	private static final SocializeConfig INSTANCE = new SocializeConfig();

	private final SparseArray<UMSsoHandler> ssoHandlers = new SparseArray<UMSsoHandler>();

	private SocializeConfig() {
	}

	/** The one configuration shared by all share services. */
	public static SocializeConfig getConfig() {
		return INSTANCE;
	}

	/** Takes platforms off the share board. This stand-in shows no board, so there is nothing to edit. */
	public void removePlatform(SHARE_MEDIA... platforms) {
	}

	public synchronized void setSsoHandler(UMSsoHandler handler) {
		ssoHandlers.put(handler.getRequestCode(), handler);
	}

	/** The handler added for that request code, or null. */
	public synchronized UMSsoHandler getSsoHandler(int requestCode) {
		return ssoHandlers.get(requestCode);
	}
}
