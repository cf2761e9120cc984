/*
 * Gallery that advances itself one item every five seconds and turns a fling into a one-item move.
 * A java.util.Timer task posts message 0 to a handler, which steps the selection forward while
 * AppEngine.hasLogIn() returns true and cancels the task otherwise. stopTimer and startTimer only
 * pause and resume the posting, and stop cancels the task. cancelTimer and detaching from the
 * window also cancel the Timer, and attaching with no Timer runs init again.
 */
package com.jalriza.healthtree.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Gallery;

import com.jalriza.healthtree.controller.AppEngine;

import java.util.Timer;
import java.util.TimerTask;

public class TipGallery extends Gallery {
	private Timer mTimer = new Timer();
	private TimerTask mTimerTask;
	private boolean isTimerStop = false;
	private float mLastMotionX;
	private float mLastMotionY;
	private ViewPager viewPager;
	private int mTouchSlop;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs on the thread that created the view, not on the timer thread. With one item or
			// none the index stays 0, and past 100000 it wraps back to 0.
			if (msg.what == 0) {
				if (AppEngine.hasLogIn()) {
					int selectIndex = 0;
					if (getCount() > 1) {
						selectIndex = getSelectedItemPosition() + 1;
					}
					if (selectIndex > 100000) {
						selectIndex = 0;
					}
					setSelection(selectIndex, true);
					Log.d("TipGallery", " gallery selection");
				} else {
					stop();
				}
			}
		}
	};
	private Context context;

	public TipGallery(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public TipGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public TipGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	public void stop() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	/**
	 * Cancels any earlier task before scheduling a new one, so repeated init calls leave one task
	 * running; the first run comes after 5000 ms, then every 5000 ms.
	 */
	public synchronized void init() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		requestFocusFromTouch();

		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		// 每5秒自动切换到下一张
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				if (!isTimerStop) {
					handler.sendEmptyMessage(0);
				}
			}
		};
		// A cancelled Timer cannot schedule again, so cancelTimer and onDetachedFromWindow set it
		// to null and this creates a fresh one.
		if (mTimer == null) {
			mTimer = new Timer();
		}
		mTimer.schedule(mTimerTask, 5000, 5000);
	}

	public void cancelTimer() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	public void stopTimer() {
		isTimerStop = true;
	}

	public void startTimer() {
		isTimerStop = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		Log.d("View", "onDetachedFromWindowonDetachedFromWindowonDetachedFromWindow" + mTimer);
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		Log.d("View", "onAttachedToWindowonAttachedToWindowonAttachedToWindow" + mTimer);
		if (mTimer == null) {
			init();
		}
		super.onAttachedToWindow();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		int kEvent;
		if (isScrollingLeft(e1, e2)) { // Check if scrolling left
			kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
		} else { // Otherwise scrolling right
			kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		// Passing a D-pad key makes the gallery move by one item instead of scrolling by the fling
		// velocity; returning true consumes the fling.
		onKeyDown(kEvent, null);
		return true;
	}// end method onFling

	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		// True when the finger ended to the right of where it started, which onFling maps to
		// DPAD_LEFT.
		return e2.getX() > e1.getX();
	}// end method isScrollingLeft

}
