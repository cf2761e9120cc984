/*
 * Stand-in for the Umeng share service. No platform app or web page is opened: the share board is
 * not shown, a direct share reports failure, and third-party sign-in always fails.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.BaseShareContent;

public class UMSocialService {

	/** Result code of a share or profile request that did not happen (success would be 200). */
	private static final int NOT_DONE = -1;

	private final String descriptor;

	UMSocialService(String descriptor) {
		this.descriptor = descriptor;
	}

	public SocializeConfig getConfig() {
		return SocializeConfig.getConfig();
	}

	/** Listener for the share board; no board is shown, so it is never called. */
	public void setShareBoardListener(SocializeListeners.UMShareBoardListener listener) {
	}

	/** Content for a platform's share; nothing is shared, so it is not kept. */
	public void setShareMedia(BaseShareContent content) {
	}

	/** Would open the share board for the user to pick a platform; no board is shown. */
	public void openShare(Activity activity, SocializeListeners.SnsPostListener listener) {
	}

	/** Shares straight to one platform: no platform is reachable, so the listener gets a failure code. */
	public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
		if (listener != null) {
			listener.onStart();
			listener.onComplete(platform, NOT_DONE, new SocializeEntity(descriptor));
		}
	}

	/** Third-party sign-in: never succeeds; the listener is told it failed. */
	public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
		if (listener != null) {
			listener.onStart(platform);
			listener.onError(new SocializeException("sign-in with " + platform + " is not available"), platform);
		}
	}

	/** The signed-in user's profile: there is none, so the listener gets no info. */
	public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
		if (listener != null) {
			listener.onStart();
			listener.onComplete(NOT_DONE, null);
		}
	}
}
