/*
 * Stand-in for the Rong IM image message ("RC:ImgMsg"): a thumbnail and the full image.
 */
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.RongIMClient;

public class ImageMessage extends RongIMClient.MessageContent {

	private final Uri thumUri;
	private final Uri remoteUri;

	private ImageMessage(Uri thumUri, Uri remoteUri) {
		this.thumUri = thumUri;
		this.remoteUri = remoteUri;
	}

	/** thumUri is the local thumbnail; imageUri is where the full image is kept. */
	public static ImageMessage obtain(Uri thumUri, Uri imageUri) {
		return new ImageMessage(thumUri, imageUri);
	}

	public Uri getThumUri() {
		return thumUri;
	}

	public Uri getRemoteUri() {
		return remoteUri;
	}

	@Override
	public String getPushContent() {
		return "[图片]";
	}

	@Override
	public String getObjectName() {
		return "RC:ImgMsg";
	}
}
