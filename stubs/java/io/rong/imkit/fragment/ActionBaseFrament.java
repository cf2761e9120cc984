/*
 * Stand-in for the Rong IM kit base fragment: user lookups through the app's user info
 * provider.
 */
package io.rong.imkit.fragment;

import android.support.v4.app.Fragment;

import io.rong.imkit.RCloudContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIUserInfo;
import io.rong.imlib.RongIMClient;

public abstract class ActionBaseFrament extends Fragment {

	/**
	 * Looks the user up through the provider set with RongIM.setGetUserInfoProvider and reports
	 * onSuccess with the user, or onError when there is no provider or no such user.
	 */
	public void getUserInfo(String userId, GetUserInfoCallback callback) {
		RongIM.GetUserInfoProvider provider = RCloudContext.getInstance().getGetUserInfoProvider();
		RongIMClient.UserInfo info = provider == null ? null : provider.getUserInfo(userId);
		if (info != null) {
			callback.onSuccess(new UIUserInfo(info));
		} else {
			callback.onError();
		}
	}

	public interface GetUserInfoCallback {
		void onSuccess(UIUserInfo user);

		/** The user is already known; object is what was found. */
		void onExist(Object object);

		void onError();
	}
}
