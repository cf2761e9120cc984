package com.jalriza.healthtree.widget.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView content for PullToRefreshLayout. It tells the layout when it may be pulled: down only
 * while its top is showing, up only while its bottom is showing, and each only while allowed by
 * setCanPullDown / setCanPullUp (both allowed at first). It also reports its scrolling to
 * Callbacks.
 */
public class PullableListView extends ListView {

	/**
	 * Told on every scroll of the list.
	 */
	public interface Callbacks {
		/**
		 * @param scrollY how far the list is scrolled from its top, estimated from the first
		 *            visible row's height
		 */
		void onScrollChanged(int scrollY);
	}

	private boolean canPullDown = true;

	private boolean canPullUp = true;

	private Callbacks callbacks;

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCanPullDown(boolean canPullDown) {
		this.canPullDown = canPullDown;
	}

	public void setCanPullUp(boolean canPullUp) {
		this.canPullUp = canPullUp;
	}

	public void setCallbacks(Callbacks callbacks) {
		this.callbacks = callbacks;
	}

	/**
	 * True when pulling down is allowed and the list is empty or shows its first row in full.
	 */
	public boolean canPullDown() {
		if (!canPullDown) {
			return false;
		}
		if (getCount() == 0) {
			return true;
		}
		View first = getChildAt(0);
		return getFirstVisiblePosition() == 0 && first != null && first.getTop() >= 0;
	}

	/**
	 * True when pulling up is allowed and the list is empty or shows its last row in full.
	 */
	public boolean canPullUp() {
		if (!canPullUp) {
			return false;
		}
		if (getCount() == 0) {
			return true;
		}
		View last = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());
		return getLastVisiblePosition() == getCount() - 1 && last != null
				&& last.getBottom() <= getMeasuredHeight();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// AbsListView calls this on each scroll of its rows, with dummy values.
		super.onScrollChanged(l, t, oldl, oldt);
		if (callbacks != null) {
			View first = getChildAt(0);
			int scrollY = first == null ? 0
					: getFirstVisiblePosition() * first.getHeight() - first.getTop();
			callbacks.onScrollChanged(scrollY);
		}
	}
}
