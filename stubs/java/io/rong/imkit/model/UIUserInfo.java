/*
 * Stand-in for the Rong IM kit user shown next to a message: id, name and portrait address.
 */
package io.rong.imkit.model;

import io.rong.imlib.RongIMClient;

public class UIUserInfo {

	private String userId;
	private String name;
	private String portraitUri;

	public UIUserInfo(RongIMClient.UserInfo info) {
		this.userId = info.getUserId();
		this.name = info.getName();
		this.portraitUri = info.getPortraitUri();
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPortraitUri() {
		return portraitUri;
	}

	public void setPortraitUri(String portraitUri) {
		this.portraitUri = portraitUri;
	}
}
