/*
 * Java binding to the native speex library. Constructing it with true loads the library and opens
 * the codec at compression 8. The native methods then encode, decode and close.
 */
package com.jalriza.sdk.speex;

import android.util.Log;

public class Speex {
	private static final int DEFAULT_COMPRESSION = 8;

	public Speex(boolean isOpen) {
		if (isOpen)
			init();
	}

	public void init() {

		load();
		open(DEFAULT_COMPRESSION);
		Log.i("Speex", "speex opened");
	}

	// 加载speex本地库
	private void load() {
		// Any load failure, including UnsatisfiedLinkError, is caught and printed, so construction
		// does not throw.
		try {
			System.loadLibrary("speex");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public native int open(int compression);

	public native int getFrameSize();

	public native int decode(String fileName, String lin);

	public native int encode(String lin, String fileName, int offset, int mode);
	
	public native void close();

}
