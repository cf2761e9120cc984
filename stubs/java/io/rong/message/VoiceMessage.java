/*
 * Stand-in for the Rong IM voice message ("RC:VcMsg"): a local audio file and its length in
 * seconds.
 */
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.RongIMClient;

public class VoiceMessage extends RongIMClient.MessageContent {

	private final Uri uri;
	private final int duration;

	private VoiceMessage(Uri uri, int duration) {
		this.uri = uri;
		this.duration = duration;
	}

	public static VoiceMessage obtain(Uri uri, int duration) {
		return new VoiceMessage(uri, duration);
	}

	public Uri getUri() {
		return uri;
	}

	public int getDuration() {
		return duration;
	}

	@Override
	public String getPushContent() {
		return "[语音]";
	}

	@Override
	public String getObjectName() {
		return "RC:VcMsg";
	}
}
