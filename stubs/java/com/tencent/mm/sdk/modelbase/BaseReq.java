/*
 * Stand-in for the WeChat SDK request base.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	public String transaction;
	public String openId;

	/** One of the ConstantsAPI.COMMAND_* numbers. */
	public abstract int getType();

	/** Whether the required fields are filled in. */
	public abstract boolean checkArgs();
}
