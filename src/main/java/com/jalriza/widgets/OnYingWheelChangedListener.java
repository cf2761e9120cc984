package com.jalriza.widgets;

/**
 * Implemented by code that wants the wheel plus its previous and new current values.
 */
public interface OnYingWheelChangedListener {
	
	/**
	 * 滚轮当前项改变时调用
	 * @param wheel 滚轮视图
	 * @param oldValue 旧值
	 * @param newValue 新值
	 */
	void onChanged(YingWheelView wheel, int oldValue, int newValue);
}
