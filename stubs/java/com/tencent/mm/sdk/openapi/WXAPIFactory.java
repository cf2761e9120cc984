/*
 * Stand-in for the WeChat SDK factory. The API it makes answers as a device without WeChat:
 * registerApp and sendReq fail, isWXAppInstalled is false, and no payment ever completes. The
 * only way to a WeChat answer is {@link #attachTestResp}, which tests call; no app code does.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WXAPIFactory {

	private static final String EXTRA_TEST_RESP = "com.tencent.mm.sdk.test_resp";
	private static final Map<String, BaseResp> TEST_RESPS = new ConcurrentHashMap<String, BaseResp>();

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new NoWeChatApi();
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new NoWeChatApi();
	}

	/**
	 * Test hook: makes intent carry resp as if WeChat had sent it back, so that the next
	 * IWXAPI.handleIntent(intent, handler) hands resp to handler.onResp. Returns intent.
	 */
	public static Intent attachTestResp(Intent intent, BaseResp resp) {
		String key = UUID.randomUUID().toString();
		TEST_RESPS.put(key, resp);
		intent.putExtra(EXTRA_TEST_RESP, key);
		return intent;
	}

	private static class NoWeChatApi implements IWXAPI {

		@Override
		public boolean registerApp(String appId) {
			return false;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			return false;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			String key = intent == null ? null : intent.getStringExtra(EXTRA_TEST_RESP);
			BaseResp resp = key == null ? null : TEST_RESPS.remove(key);
			if (resp == null) {
				return false;
			}
			handler.onResp(resp);
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			return false;
		}

		@Override
		public boolean isWXAppSupportAPI() {
			return false;
		}

		@Override
		public int getWXAppSupportAPI() {
			return 0;
		}
	}
}
