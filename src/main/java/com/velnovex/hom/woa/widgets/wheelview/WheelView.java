package com.velnovex.hom.woa.widgets.wheelview;

import android.content.Context;
import android.util.AttributeSet;

import com.velnovex.demotime.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel that shows the text items of a {@link WheelAdapter}. The middle row is the
 * current item; it can be dragged and flung, and always comes to rest on a whole item.
 */
public class WheelView extends TextWheelView {
    private WheelAdapter adapter;
    private int textSize;

    private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData(context);
    }

    public WheelView(Context context) {
        super(context);
        initData(context);
    }

    private void initData(Context context) {
        textSize = context.getResources().getDimensionPixelSize(R.dimen.wheelviewtextsize);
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

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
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
        return textSize;
    }

    @Override
    protected void onCurrentItemChanged(int oldItem, int newItem) {
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, oldItem, newItem);
        }
    }

    @Override
    protected void onScrollingStarted() {
        for (OnWheelScrollListener listener : scrollingListeners) {
            listener.onScrollingStarted(this);
        }
    }

    @Override
    protected void onScrollingFinished() {
        for (OnWheelScrollListener listener : scrollingListeners) {
            listener.onScrollingFinished(this);
        }
    }
}
