/*
 * Stand-in for the WeChat SDK API. There is no WeChat app on this device: nothing can be sent to
 * it and no payment is ever made through it.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	boolean registerApp(String appId);

	/** Hands a request (e.g. a PayReq) to WeChat; false when it could not be handed over. */
	boolean sendReq(BaseReq req);

	/** Passes WeChat's answer carried by intent to handler; false when intent carries none. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	/** API level of the installed WeChat, 0 when there is none. */
	int getWXAppSupportAPI();
}
