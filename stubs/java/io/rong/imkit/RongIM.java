/*
 * Stand-in for the Rong IM kit entry point: init, connect with a token from the app's back end,
 * unread counts and disconnect, all served by the local client in {@link RCloudContext}.
 */
package io.rong.imkit;

import android.content.Context;

import io.rong.imkit.data.DBHelper;
import io.rong.imlib.RongIMClient;

import java.util.List;

public class RongIM {

	private static RongIM instance;

	private RongIM() {
	}

	/**
	 * Makes the kit available at the app's start: opens the app's message store and starts with
	 * a new, unconnected client. The app key and the notification icon are not used: there is no
	 * IM server to register with and no push notifications.
	 */
	public static synchronized void init(Context context, String appKey, int notificationIcon) {
		if (instance == null) {
			instance = new RongIM();
		}
		DBHelper.getInstance().init(context);
		RCloudContext.getInstance().reset();
	}

	/** Null until init has been called. */
	public static synchronized RongIM getInstance() {
		return instance;
	}

	/** Connects with the token; the callback is told on the main thread. */
	public static void connect(String token, RongIMClient.ConnectCallback callback) {
		RCloudContext.getInstance().getRongIMClient().connect(token, callback);
	}

	/**
	 * The friend list for picking contacts. This kit has no contact picker, so the list is never
	 * asked for.
	 */
	public static void setGetFriendsProvider(GetFriendsProvider provider) {
	}

	/**
	 * Where the kit looks up names and portraits. The provider is asked on every lookup, so the
	 * cache flag changes nothing.
	 */
	public static void setGetUserInfoProvider(GetUserInfoProvider provider, boolean isCacheUserInfo) {
		RCloudContext.getInstance().setGetUserInfoProvider(provider);
	}

	/** Received messages of this conversation type not yet read by the connected user. */
	public int getUnreadCount(RongIMClient.ConversationType type) {
		return RCloudContext.getInstance().getRongIMClient().getUnreadCount(type);
	}

	/** Ends the connection; there is no push service, so the flag changes nothing. */
	public void disconnect(boolean isReceivePush) {
		RCloudContext.getInstance().getRongIMClient().disconnect();
	}

	public interface GetFriendsProvider {
		List<RongIMClient.UserInfo> getFriends();
	}

	public interface GetUserInfoProvider {
		RongIMClient.UserInfo getUserInfo(String userId);
	}
}
