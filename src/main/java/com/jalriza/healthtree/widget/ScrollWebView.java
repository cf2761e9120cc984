package com.jalriza.healthtree.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that reports its vertical scroll position to a listener.
 */
public class ScrollWebView extends WebView {

	private OnScrollChangeListener scrollChangeListener;

	public interface OnScrollChangeListener {
		void onScrollChange(WebView webView, int scrollY, int oldScrollY);
	}

	public ScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollChangeListener(OnScrollChangeListener listener) {
		this.scrollChangeListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollChangeListener != null) {
			scrollChangeListener.onScrollChange(this, t, oldt);
		}
	}
}
