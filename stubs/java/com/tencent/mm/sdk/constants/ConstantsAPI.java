/*
 * Stand-in for the WeChat SDK request/response type numbers.
 */
package com.tencent.mm.sdk.constants;

public final class ConstantsAPI {

	/** Type of a payment request and its response. */
	public static final int COMMAND_PAY_BY_WX = 5;

	private ConstantsAPI() {
	}
}
