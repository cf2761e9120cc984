package com.jalriza.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel that shows the text items of a {@link WheelAdapter}. The middle row is the
 * current item; it can be dragged and flung, and always comes to rest on a whole item.
 */
public class YingWheelView extends View {
	/** Rows shown at once; odd, so one row sits in the middle. */
	private static final int VISIBLE_ITEMS = 5;
	/** Duration of the settle animation after a drag or fling, in ms. */
	private static final int JUSTIFY_DURATION = 300;
	/** Text size before a caller sets TEXT_SIZE, in sp. */
	private static final float DEF_TEXT_SIZE_SP = 18;

	private static final int VALUE_TEXT_COLOR = 0xFF222222;
	private static final int ITEMS_TEXT_COLOR = 0xFF999999;
	private static final int CENTER_LINE_COLOR = 0xFFCCCCCC;

	private WheelAdapter adapter;
	private int currentItem;
	private boolean isCyclic;
	private String label;

	/**
	 * Text size in px. Callers may change it until the wheel is measured; rows are twice this
	 * tall.
	 */
	public int TEXT_SIZE;
	private int itemHeight;
	/** Gap between the item text and the label, and around the content, in px. */
	private int gap;
	/** Width of the widest item text, found in onMeasure. */
	private float maxTextWidth;

	private TextPaint itemsPaint;
	private TextPaint valuePaint;
	private Paint linePaint;

	/** Pixel offset of the rows from their rest position; positive moves them down. */
	private int scrollingOffset;
	private boolean isScrollingPerformed;
	private boolean isJustifying;
	private int lastScrollY;

	private GestureDetector gestureDetector;
	private Scroller scroller;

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

		itemsPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		itemsPaint.setColor(ITEMS_TEXT_COLOR);
		itemsPaint.setTextAlign(Paint.Align.CENTER);

		valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		valuePaint.setColor(VALUE_TEXT_COLOR);
		valuePaint.setFakeBoldText(true);
		valuePaint.setTextAlign(Paint.Align.CENTER);

		linePaint = new Paint();
		linePaint.setColor(CENTER_LINE_COLOR);
		applyTextSize();

		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setIsLongpressEnabled(false);
	}

	/**
	 * Sets the items. The current item is kept when the new adapter still has it, otherwise it
	 * moves to the last item, without a change notification.
	 */
	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		int count = getItemsCount();
		if (currentItem >= count) {
			currentItem = Math.max(count - 1, 0);
		}
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	/**
	 * A cyclic wheel wraps from the last item to the first and back.
	 */
	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	/**
	 * Text drawn after the current item, e.g. a unit such as "年".
	 */
	public void setLabel(String newLabel) {
		label = newLabel;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Makes index the current item and tells the changing listeners. On a cyclic wheel an index
	 * outside the items wraps around; otherwise it is ignored.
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
			int old = currentItem;
			currentItem = index;
			notifyChangingListeners(old, currentItem);
		}
		invalidate();
	}

	public void addChangingListener(OnYingWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnYingWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private void notifyChangingListeners(int oldValue, int newValue) {
		for (OnYingWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	/**
	 * Brings the paints and row height in line with TEXT_SIZE.
	 */
	private void applyTextSize() {
		itemHeight = Math.max(TEXT_SIZE * 2, 1);
		gap = TEXT_SIZE / 2;
		itemsPaint.setTextSize(TEXT_SIZE);
		valuePaint.setTextSize(TEXT_SIZE);
		linePaint.setStrokeWidth(Math.max(1, TEXT_SIZE / 14));
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	/**
	 * Text of the row at index, wrapping on a cyclic wheel; null for no row.
	 */
	private String getItemText(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return null;
		}
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return null;
			}
			index = ((index % count) + count) % count;
		}
		return adapter.getItem(index);
	}

	// ---------------------------------------------------------------- measure and draw

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		applyTextSize();
		maxTextWidth = 0;
		int count = getItemsCount();
		for (int i = 0; i < count; i++) {
			String text = adapter.getItem(i);
			if (text != null) {
				maxTextWidth = Math.max(maxTextWidth, valuePaint.measureText(text));
			}
		}
		int width = (int) Math.ceil(maxTextWidth) + labelWidth() + gap * 2 + getPaddingLeft() + getPaddingRight();
		int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	private int labelWidth() {
		if (label == null || label.length() == 0) {
			return 0;
		}
		return (int) Math.ceil(valuePaint.measureText(label)) + gap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		applyTextSize();
		int left = getPaddingLeft();
		int right = getWidth() - getPaddingRight();
		int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
		// The widest item and the label form one block, centred in the width.
		float blockLeft = (left + right - maxTextWidth - labelWidth()) / 2f;
		float textX = blockLeft + maxTextWidth / 2f;

		// The middle row is framed by two lines.
		canvas.drawLine(left, centerY - itemHeight / 2, right, centerY - itemHeight / 2, linePaint);
		canvas.drawLine(left, centerY + itemHeight / 2, right, centerY + itemHeight / 2, linePaint);

		if (getItemsCount() > 0) {
			int half = VISIBLE_ITEMS / 2 + 1;
			canvas.save();
			canvas.clipRect(left, getPaddingTop(), right, getHeight() - getPaddingBottom());
			for (int i = -half; i <= half; i++) {
				String text = getItemText(currentItem + i);
				if (text == null) {
					continue;
				}
				float rowCenter = centerY + i * itemHeight + scrollingOffset;
				TextPaint paint = Math.abs(rowCenter - centerY) < itemHeight / 2f ? valuePaint : itemsPaint;
				float baseline = rowCenter - (paint.ascent() + paint.descent()) / 2f;
				canvas.drawText(text, textX, baseline, paint);
			}
			canvas.restore();
		}

		if (label != null && label.length() > 0) {
			valuePaint.setTextAlign(Paint.Align.LEFT);
			float baseline = centerY - (valuePaint.ascent() + valuePaint.descent()) / 2f;
			canvas.drawText(label, blockLeft + maxTextWidth + gap, baseline, valuePaint);
			valuePaint.setTextAlign(Paint.Align.CENTER);
		}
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
			for (OnYingWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		isJustifying = false;
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnYingWheelScrollListener listener : scrollingListeners) {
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
		if (pos != currentItem) {
			setCurrentItem(pos);
		} else {
			invalidate();
		}
		return free;
	}
}
