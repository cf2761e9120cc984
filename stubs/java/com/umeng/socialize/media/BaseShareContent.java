/*
 * Stand-in for the Umeng share SDK content of one platform: title, text, link and image.
 */
package com.umeng.socialize.media;

public abstract class BaseShareContent {

	private String title;
	private String shareContent;
	private String targetUrl;
	private String appWebSite;
	private UMImage shareImage;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public void setAppWebSite(String appWebSite) {
		this.appWebSite = appWebSite;
	}

	public void setShareImage(UMImage shareImage) {
		this.shareImage = shareImage;
	}
}
