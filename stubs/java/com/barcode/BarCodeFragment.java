/*
 * Stand-in for the barcode scanner library fragment. There is no camera scanner or image decoder
 * here, so it decodes nothing by itself: a code reaches the ScanCallBack only through
 * {@link #deliverScanResult}, which tests call.
 */
package com.barcode;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BarCodeFragment extends Fragment {

	private ScanCallBack scanCallBack;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// where the camera preview would be
		FrameLayout preview = new FrameLayout(inflater.getContext());
		preview.setBackgroundColor(Color.BLACK);
		return preview;
	}

	public void setScanCallBack(ScanCallBack scanCallBack) {
		this.scanCallBack = scanCallBack;
	}

	/** Scans again after a result; the stand-in has no scan running, so there is nothing to restart. */
	public void reScan() {
	}

	/**
	 * Decodes a code from a picture file. There is no decoder, so a picture is reported as failed;
	 * no picture (null or empty path, e.g. the pick was cancelled) reports nothing.
	 */
	public void scanningImage(String imagePath) {
		if (!TextUtils.isEmpty(imagePath) && scanCallBack != null) {
			scanCallBack.onFail("no code found in " + imagePath);
		}
	}

	/** Test hook: hands content to the ScanCallBack as a successful scan. */
	public void deliverScanResult(String content) {
		if (scanCallBack != null) {
			scanCallBack.onSuccess(new ScanResult(content));
		}
	}
}
