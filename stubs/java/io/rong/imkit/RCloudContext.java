/*
 * Stand-in for the Rong IM kit context: holds the one local IM client and the user info
 * provider the app registers.
 */
package io.rong.imkit;

import io.rong.imlib.RongIMClient;

public class RCloudContext {

	private static final RCloudContext INSTANCE = new RCloudContext();

	private volatile RongIMClient client = new RongIMClient();
	private volatile RongIM.GetUserInfoProvider getUserInfoProvider;

	private RCloudContext() {
	}

	public static RCloudContext getInstance() {
		return INSTANCE;
	}

	public RongIMClient getRongIMClient() {
		return client;
	}

	/** 0 while connected, -1 otherwise. */
	public int getCurrentConnStatus() {
		return client.getConnectionStatus();
	}

	/** The provider set through RongIM.setGetUserInfoProvider, or null. */
	public RongIM.GetUserInfoProvider getGetUserInfoProvider() {
		return getUserInfoProvider;
	}

	void setGetUserInfoProvider(RongIM.GetUserInfoProvider provider) {
		this.getUserInfoProvider = provider;
	}

	/** A new client and no provider, as a newly started app has them. */
	void reset() {
		client.disconnect();
		client = new RongIMClient();
		getUserInfoProvider = null;
	}
}
