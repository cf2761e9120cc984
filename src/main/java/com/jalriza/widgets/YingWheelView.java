package com.jalriza.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.velnovex.hom.woa.widgets.wheelview.TextWheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel that shows the text items of a {@link WheelAdapter}. The middle row is the
 * current item; it can be dragged and flung, and always comes to rest on a whole item.
 */
public class YingWheelView extends TextWheelView {
	/** Text size before a caller sets TEXT_SIZE, in sp. */
	private static final float DEF_TEXT_SIZE_SP = 18;

	private WheelAdapter adapter;

	/**
	 * Text size in px. Callers may change it until the wheel is measured; rows are twice this
	 * tall.
	 */
	public int TEXT_SIZE;

	private List<OnYingWheelChangedListener> changingListeners = new ArrayList<OnYingWheelChangedListener>();
	private List<OnYingWheelScrollListener> scrollingListeners = new ArrayList<OnYingWheelScrollListener>();

	public YingWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initData(context);
	}

	public YingWheelView(Context context) {
		super(context);
		initData(context);
	}

	private void initData(Context context) {
		TEXT_SIZE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEF_TEXT_SIZE_SP,
				context.getResources().getDisplayMetrics());
		applyTextSize();
	}

	/**
	 * Sets the items. The current item is kept when the new adapter still has it, otherwise it
	 * moves to the last item, without a change notification.
	 */
	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		resetCurrentItem();
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnYingWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnYingWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	@Override
	protected int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	@Override
	protected String getItemText(int index) {
		return adapter.getItem(index);
	}

	@Override
	protected int getTextSizePx() {
		return TEXT_SIZE;
	}

	@Override
	protected void onCurrentItemChanged(int oldItem, int newItem) {
		for (OnYingWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, oldItem, newItem);
		}
	}

	@Override
	protected void onScrollingStarted() {
		for (OnYingWheelScrollListener listener : scrollingListeners) {
			listener.onScrollingStarted(this);
		}
	}

	@Override
	protected void onScrollingFinished() {
		for (OnYingWheelScrollListener listener : scrollingListeners) {
			listener.onScrollingFinished(this);
		}
	}
}
