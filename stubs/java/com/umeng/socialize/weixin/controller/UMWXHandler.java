/*
 * Stand-in for the Umeng share SDK WeChat handler (chat, or Moments with setToCircle(true)).
 */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

	private boolean toCircle;

	public UMWXHandler(Context context, String appId, String appSecret) {
		super(5660);
	}

	public void setToCircle(boolean toCircle) {
		this.toCircle = toCircle;
	}
}
