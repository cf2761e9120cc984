package com.jalriza.healthtree.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root layout that reports its size changes. When the soft keyboard opens in an adjustResize
 * window the layout gets shorter, so the listener can tell the keyboard is up.
 */
public class CustomKeybordLis extends LinearLayout {

	private OnSizeChangedListener onSizeChangedListener;

	public interface OnSizeChangedListener {
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	public CustomKeybordLis(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setonSizeChangedListener(OnSizeChangedListener listener) {
		this.onSizeChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (onSizeChangedListener != null) {
			onSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
		}
	}
}
