/*
 * Stand-in for the WeChat SDK version numbers.
 */
package com.tencent.mm.sdk.constants;

public final class Build {

	/** Lowest WeChat API level that can pay (compare with IWXAPI.getWXAppSupportAPI()). */
	public static final int PAY_SUPPORTED_SDK_INT = 0x22000001;

	private Build() {
	}
}
