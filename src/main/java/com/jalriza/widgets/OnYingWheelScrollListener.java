package com.jalriza.widgets;

/**
 * 滚动监听器。
 */
public interface OnYingWheelScrollListener {
    /**
     * 开始滚动时调用。
     * @param wheel 滚轮视图
     */
    void onScrollingStarted(YingWheelView wheel);
    
    /**
     * 滚动结束时调用。
     * @param wheel 滚轮视图
     */
    void onScrollingFinished(YingWheelView wheel);
}
