package com.jalriza.healthtree.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.jalriza.healthtree.adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel whose rows are views made by a {@link WheelViewAdapter}. The middle row is the
 * current item; the wheel can be dragged and flung and always settles on a whole item.
 */
public class DatePickerWheelView extends View {
	/** Rows shown when setVisibleItems is not called. */
	private static final int DEF_VISIBLE_ITEMS = 5;
	/** Duration of the settle animation after a drag or fling, in ms. */
	private static final int JUSTIFY_DURATION = 300;
	private static final int CENTER_LINE_COLOR = 0xFFCCCCCC;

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
	private int currentItem;
	private int visibleItems = DEF_VISIBLE_ITEMS;
	private boolean isCyclic;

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

	/** Pixel offset of the rows from their rest position; positive moves them down. */
	private int scrollingOffset;
	private boolean isScrollingPerformed;
	private boolean isJustifying;
	private int lastScrollY;

	private GestureDetector gestureDetector;
	private Scroller scroller;
	private Paint linePaint;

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
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setIsLongpressEnabled(false);
		linePaint = new Paint();
		linePaint.setColor(CENTER_LINE_COLOR);
		linePaint.setStrokeWidth(Math.max(1, context.getResources().getDisplayMetrics().density));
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
		int count = getItemsCount();
		if (currentItem >= count) {
			currentItem = Math.max(count - 1, 0);
		}
		scrollingOffset = 0;
		recycledItems.clear();
		recycledEmptyItems.clear();
		itemsLayout.removeAllViews();
		itemEmptyFlags.clear();
		invalidateItems();
	}

	/**
	 * A cyclic wheel wraps from the last item to the first and back.
	 */
	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidateItems();
	}

	/**
	 * Number of rows shown at once.
	 */
	public void setVisibleItems(int count) {
		visibleItems = count;
		invalidateItems();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Makes index the current item. On a cyclic wheel an index outside the items wraps around;
	 * otherwise it is ignored.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			index = ((index % count) + count) % count;
		}
		if (index != currentItem) {
			currentItem = index;
			itemsDirty = true;
		}
		invalidate();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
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
		firstItem = currentItem - half;
		int count = getItemsCount();
		for (int index = firstItem; index <= currentItem + half; index++) {
			int real = index;
			if (isCyclic && count > 0) {
				real = ((index % count) + count) % count;
			}
			View view;
			boolean empty = real < 0 || real >= count;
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
		int width = itemsLayout.getMeasuredWidth() + paddingH;
		int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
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
		int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;

		if (itemsLayout.getChildCount() > 0) {
			canvas.save();
			canvas.clipRect(left, getPaddingTop(), right, getHeight() - getPaddingBottom());
			// Puts the middle of the current item's row on centerY.
			int top = centerY - (currentItem - firstItem) * itemHeight - itemHeight / 2 + scrollingOffset;
			canvas.translate(left, top);
			itemsLayout.draw(canvas);
			canvas.restore();
		}

		canvas.drawLine(left, centerY - itemHeight / 2, right, centerY - itemHeight / 2, linePaint);
		canvas.drawLine(left, centerY + itemHeight / 2, right, centerY + itemHeight / 2, linePaint);
	}

	// ---------------------------------------------------------------- scrolling

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getItemsCount() == 0) {
			return true;
		}
		boolean handled = gestureDetector.onTouchEvent(event);
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !handled
				&& scroller.isFinished()) {
			justify();
		}
		return true;
	}

	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// A touch stops a running fling or settle where it is.
			if (!scroller.isFinished()) {
				scroller.forceFinished(true);
				removeCallbacks(scrollTask);
			}
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			startScrolling();
			scrollRows((int) -distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			startScrolling();
			int limit = isCyclic ? Integer.MAX_VALUE / 2 : getItemsCount() * itemHeight;
			lastScrollY = 0;
			isJustifying = false;
			scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -limit, limit);
			postOnAnimation(scrollTask);
			return true;
		}
	};

	/**
	 * Runs one frame of a fling or settle animation and schedules the next.
	 */
	private final Runnable scrollTask = new Runnable() {
		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			int dy = y - lastScrollY;
			lastScrollY = y;
			boolean moved = dy == 0 || scrollRows(dy);
			if (more && moved) {
				postOnAnimation(this);
				return;
			}
			scroller.forceFinished(true);
			if (isJustifying) {
				finishScrolling();
			} else {
				justify();
			}
		}
	};

	private void startScrolling() {
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		isJustifying = false;
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			// A copy, since a listener may add listeners while being told.
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}

	/**
	 * Animates the rows to the nearest whole item.
	 */
	private void justify() {
		int dy;
		if (Math.abs(scrollingOffset) > itemHeight / 2) {
			dy = scrollingOffset > 0 ? itemHeight - scrollingOffset : -itemHeight - scrollingOffset;
		} else {
			dy = -scrollingOffset;
		}
		if (dy == 0) {
			finishScrolling();
			return;
		}
		lastScrollY = 0;
		isJustifying = true;
		scroller.startScroll(0, 0, 0, dy, JUSTIFY_DURATION);
		postOnAnimation(scrollTask);
	}

	/**
	 * Moves the rows by dy px (positive moves them down, towards earlier items) and updates the
	 * current item for every whole row passed.
	 *
	 * @return false when a non-cyclic wheel was stopped at its first or last item
	 */
	private boolean scrollRows(int dy) {
		int count = getItemsCount();
		if (count == 0) {
			return false;
		}
		int offset = scrollingOffset + dy;
		int steps = offset / itemHeight;
		int pos = currentItem - steps;
		offset -= steps * itemHeight;
		boolean free = true;
		if (isCyclic) {
			pos = ((pos % count) + count) % count;
		} else if (pos < 0 || (pos == 0 && offset > 0)) {
			pos = 0;
			offset = 0;
			free = false;
		} else if (pos >= count || (pos == count - 1 && offset < 0)) {
			pos = count - 1;
			offset = 0;
			free = false;
		}
		scrollingOffset = offset;
		setCurrentItem(pos);
		return free;
	}
}
