package com.jalriza.healthtree.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.jalriza.healthtree.adapter.WheelViewAdapter;
import com.velnovex.hom.woa.widgets.wheelview.AbstractWheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel whose rows are views made by a {@link WheelViewAdapter}. The middle row is the
 * current item; the wheel can be dragged and flung and always settles on a whole item.
 */
public class DatePickerWheelView extends AbstractWheelView {
	/** Rows shown when setVisibleItems is not called. */
	private static final int DEF_VISIBLE_ITEMS = 5;

	/**
	 * Scrolling listener.
	 */
	public interface OnWheelScrollListener {
		/**
		 * 开始滚动
		 */
		void onScrollingStarted(DatePickerWheelView wheel);

		/**
		 * 结束滚动
		 */
		void onScrollingFinished(DatePickerWheelView wheel);
	}

	private WheelViewAdapter viewAdapter;
	private int visibleItems = DEF_VISIBLE_ITEMS;

	/**
	 * Holds the row views from firstItem on. It is never attached to a window; it is measured,
	 * laid out and drawn by this view.
	 */
	private LinearLayout itemsLayout;
	private int firstItem;
	private boolean itemsDirty = true;
	private int itemHeight;
	/** Row views taken off itemsLayout, handed back to the adapter for reuse. */
	private List<View> recycledItems = new ArrayList<View>();
	private List<View> recycledEmptyItems = new ArrayList<View>();
	/** For each child of itemsLayout, whether it is an empty row. */
	private List<Boolean> itemEmptyFlags = new ArrayList<Boolean>();

	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			invalidateItems();
		}

		@Override
		public void onInvalidated() {
			invalidateItems();
		}
	};

	public DatePickerWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initData(context);
	}

	public DatePickerWheelView(Context context) {
		super(context);
		initData(context);
	}

	private void initData(Context context) {
		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		setCenterLineWidth(Math.max(1, context.getResources().getDisplayMetrics().density));
	}

	/**
	 * Sets the row views. The current item is kept when the new adapter still has it, otherwise it
	 * moves to the last item, without a notification.
	 */
	public void setViewAdapter(WheelViewAdapter adapter) {
		if (viewAdapter != null) {
			viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		viewAdapter = adapter;
		if (viewAdapter != null) {
			viewAdapter.registerDataSetObserver(dataObserver);
		}
		resetCurrentItem();
		recycledItems.clear();
		recycledEmptyItems.clear();
		itemsLayout.removeAllViews();
		itemEmptyFlags.clear();
		invalidateItems();
	}

	/**
	 * A cyclic wheel wraps from the last item to the first and back.
	 */
	@Override
	public void setCyclic(boolean isCyclic) {
		super.setCyclic(isCyclic);
		invalidateItems();
	}

	/**
	 * Number of rows shown at once.
	 */
	public void setVisibleItems(int count) {
		visibleItems = count;
		invalidateItems();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	@Override
	protected int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	@Override
	protected int getItemHeight() {
		return itemHeight;
	}

	/**
	 * The rows around the new current item are built again before the next measure or draw.
	 */
	@Override
	protected void onCurrentItemChanged(int oldItem, int newItem) {
		itemsDirty = true;
	}

	@Override
	protected void onScrollingStarted() {
		// A copy, since a listener may add listeners while being told.
		for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
			listener.onScrollingStarted(this);
		}
	}

	@Override
	protected void onScrollingFinished() {
		// A copy, since a listener may add listeners while being told.
		for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
			listener.onScrollingFinished(this);
		}
	}

	private void invalidateItems() {
		itemsDirty = true;
		requestLayout();
		invalidate();
	}

	// ---------------------------------------------------------------- row views

	/**
	 * Refills itemsLayout with the rows around the current item, one extra on each side for
	 * scrolling, reusing the views it held before.
	 */
	private void buildItems() {
		for (int i = itemsLayout.getChildCount() - 1; i >= 0; i--) {
			View child = itemsLayout.getChildAt(i);
			if (itemEmptyFlags.get(i)) {
				recycledEmptyItems.add(child);
			} else {
				recycledItems.add(child);
			}
		}
		itemsLayout.removeAllViews();
		itemEmptyFlags.clear();
		itemsDirty = false;
		if (viewAdapter == null) {
			return;
		}
		int half = visibleItems / 2 + 1;
		int currentItem = getCurrentItem();
		firstItem = currentItem - half;
		for (int index = firstItem; index <= currentItem + half; index++) {
			int real = itemIndex(index);
			View view;
			boolean empty = real < 0;
			if (!empty) {
				view = viewAdapter.getItem(real, take(recycledItems), itemsLayout);
			} else {
				view = viewAdapter.getEmptyItem(take(recycledEmptyItems), itemsLayout);
				if (view == null) {
					// A blank row; measureItems gives it the row height.
					view = new View(getContext());
				}
			}
			itemsLayout.addView(view, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			itemEmptyFlags.add(empty);
		}
	}

	private View take(List<View> views) {
		return views.isEmpty() ? null : views.remove(views.size() - 1);
	}

	/**
	 * Measures the rows for the given width spec and records the row height.
	 */
	private void measureItems(int widthSpec) {
		itemsLayout.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// The row height comes from a real item; empty rows may be smaller.
		for (int i = 0; i < itemsLayout.getChildCount(); i++) {
			if (!itemEmptyFlags.get(i)) {
				itemHeight = itemsLayout.getChildAt(i).getMeasuredHeight();
				break;
			}
		}
		if (itemHeight <= 0) {
			itemHeight = 1;
		}
		// Shorter empty rows are stretched to the row height so every row takes the same space.
		boolean grown = false;
		for (int i = 0; i < itemsLayout.getChildCount(); i++) {
			View child = itemsLayout.getChildAt(i);
			if (itemEmptyFlags.get(i) && child.getMeasuredHeight() < itemHeight) {
				child.setMinimumHeight(itemHeight);
				grown = true;
			}
		}
		if (grown) {
			itemsLayout.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (itemsDirty) {
			buildItems();
		}
		int paddingH = getPaddingLeft() + getPaddingRight();
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int childSpec = widthMode == MeasureSpec.UNSPECIFIED
				? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(Math.max(MeasureSpec.getSize(widthMeasureSpec) - paddingH, 0), MeasureSpec.AT_MOST);
		measureItems(childSpec);
		setWheelMeasuredDimension(itemsLayout.getMeasuredWidth(), visibleItems, widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Lays the rows out across the inner width of this view.
	 */
	private void layoutItems() {
		int width = Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
		measureItems(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
		itemsLayout.layout(0, 0, width, itemsLayout.getMeasuredHeight());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		layoutItems();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (itemsDirty) {
			buildItems();
			layoutItems();
		}
		int left = getPaddingLeft();
		int right = getWidth() - getPaddingRight();
		int centerY = getCenterY();

		if (itemsLayout.getChildCount() > 0) {
			canvas.save();
			canvas.clipRect(left, getPaddingTop(), right, getHeight() - getPaddingBottom());
			// Puts the middle of the current item's row on centerY.
			int top = centerY - (getCurrentItem() - firstItem) * itemHeight - itemHeight / 2 + getScrollingOffset();
			canvas.translate(left, top);
			itemsLayout.draw(canvas);
			canvas.restore();
		}

		drawCenterLines(canvas, left, right, centerY);
	}
}
