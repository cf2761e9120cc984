package com.velnovex.hom.woa.widgets.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * Base of the vertical wheels. The middle row is the current item; the rows can be dragged and
 * flung, and always come to rest on a whole item. Subclasses give the item count and row height,
 * measure and draw the rows, and tell their own listeners from the change and scrolling hooks.
 */
public abstract class AbstractWheelView extends View {
    /** Duration of the settle animation after a drag or fling, in ms. */
    private static final int JUSTIFY_DURATION = 300;
    private static final int CENTER_LINE_COLOR = 0xFFCCCCCC;

    private int currentItem;
    private boolean isCyclic;

    /** Pixel offset of the rows from their rest position; positive moves them down. */
    private int scrollingOffset;
    private boolean isScrollingPerformed;
    private boolean isJustifying;
    private int lastScrollY;

    private GestureDetector gestureDetector;
    private Scroller scroller;
    private Paint linePaint;

    protected AbstractWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrolling(context);
    }

    protected AbstractWheelView(Context context) {
        super(context);
        initScrolling(context);
    }

    private void initScrolling(Context context) {
        linePaint = new Paint();
        linePaint.setColor(CENTER_LINE_COLOR);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);
    }

    /** Number of items; 0 while there are none. */
    protected abstract int getItemsCount();

    /** Height of one row, in px. */
    protected abstract int getItemHeight();

    /** Called when the current item changed, before the wheel is redrawn. */
    protected abstract void onCurrentItemChanged(int oldItem, int newItem);

    /** Called when a drag or fling starts. */
    protected abstract void onScrollingStarted();

    /** Called when the rows have come to rest after scrolling. */
    protected abstract void onScrollingFinished();

    /**
     * A cyclic wheel wraps from the last item to the first and back.
     */
    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Makes index the current item and calls onCurrentItemChanged when it changed. On a cyclic
     * wheel an index outside the items wraps around; otherwise it is ignored.
     */
    public void setCurrentItem(int index) {
        index = itemIndex(index);
        if (index < 0) {
            return;
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            onCurrentItemChanged(old, currentItem);
        }
        invalidate();
    }

    /**
     * For new items: the current item is kept when there still is one at its index, otherwise it
     * moves to the last item, without onCurrentItemChanged; the rows are put at rest.
     */
    protected void resetCurrentItem() {
        int count = getItemsCount();
        if (currentItem >= count) {
            currentItem = Math.max(count - 1, 0);
        }
        scrollingOffset = 0;
    }

    /**
     * The item shown at position index (which may lie before the first or after the last item):
     * wrapped around on a cyclic wheel; -1 when no item is shown there.
     */
    protected int itemIndex(int index) {
        int count = getItemsCount();
        if (index >= 0 && index < count) {
            return index;
        }
        if (!isCyclic || count == 0) {
            return -1;
        }
        return ((index % count) + count) % count;
    }

    /** Pixel offset of the rows from their rest position; positive moves them down. */
    protected int getScrollingOffset() {
        return scrollingOffset;
    }

    // ---------------------------------------------------------------- measure and draw

    /**
     * Sets the measured size for content of the given width showing visibleItems rows, plus the
     * padding.
     */
    protected void setWheelMeasuredDimension(int contentWidth, int visibleItems, int widthMeasureSpec,
            int heightMeasureSpec) {
        int width = contentWidth + getPaddingLeft() + getPaddingRight();
        int height = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    /** Middle of the content height: where the middle of the current item's row rests. */
    protected int getCenterY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
    }

    protected void setCenterLineWidth(float width) {
        linePaint.setStrokeWidth(width);
    }

    /**
     * Draws the two lines that frame the middle row.
     */
    protected void drawCenterLines(Canvas canvas, int left, int right, int centerY) {
        int itemHeight = getItemHeight();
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
            int limit = isCyclic ? Integer.MAX_VALUE / 2 : getItemsCount() * getItemHeight();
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
            onScrollingStarted();
        }
    }

    private void finishScrolling() {
        isJustifying = false;
        if (isScrollingPerformed) {
            isScrollingPerformed = false;
            onScrollingFinished();
        }
        invalidate();
    }

    /**
     * Animates the rows to the nearest whole item.
     */
    private void justify() {
        int itemHeight = getItemHeight();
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
        int itemHeight = getItemHeight();
        int offset = scrollingOffset + dy;
        int steps = offset / itemHeight;
        int pos = currentItem - steps;
        offset -= steps * itemHeight;
        boolean free = true;
        if (isCyclic) {
            pos = itemIndex(pos);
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
