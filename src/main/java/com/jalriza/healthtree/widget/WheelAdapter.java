package com.jalriza.healthtree.widget;

/**
 * Source of wheel items. Valid indexes run from 0 to getItemsCount() - 1. The nested listeners
 * report scroll start and finish, and value changes as old and new indexes.
 */
public interface WheelAdapter {
	/**
	 * Gets items count
	 * 
	 * @return the count of wheel items
	 */
	public int getItemsCount();

	/**
	 * Gets a wheel item by index.
	 * 
	 * @param index the item position, during 0 and getItemsCount() - 1
	 * @return the wheel item for text string
	 */
	public String getItem(int index);

	/**
	 * Gets max length of item
	 * 
	 * @return the maximum length of item
	 */
	public int getMaximumLength();

	/**
	 * Wheel scrolling listener interface.
	 * 
	 * Need to override when you want to know scroll state
	 */
	public interface OnWheelScrollListener {
		/**
		 * 开始滚动
		 * 
		 * @param wheel 滚轮视图
		 */
		void onScrollingStarted(WheelView wheel);

		/**
		 * 结束滚动
		 * 
		 * @param wheel 滚轮视图
		 */
		void onScrollingFinished(WheelView wheel);
	}

	/**
	 * Wheel changing listener interface.
	 * 
	 * Need to override when you want to know current wheel value
	 */
	public interface OnWheelChangedListener {
		/**
		 * 值改变通知
		 * 
		 * @param wheel 滚轮视图
		 * @param oldValue 旧有值
		 * @param newValue 新值
		 */
		void onChanged(WheelView wheel, int oldValue, int newValue);
	}
}
