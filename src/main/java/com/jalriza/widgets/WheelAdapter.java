package com.jalriza.widgets;

/**
 * 滚轮视图的Adapter。
 */
public interface WheelAdapter {
	
    /**
     * 获取项数
     * @return the count of wheel items
     */
    public int getItemsCount();
    
    /**
     * 返回指定索引处的项
     * @param index 项索引
     * @return the wheel item text or null
     */
    public String getItem(int index);
    
    /**
     * 获取最大长度
     * @return maximum length of text items
     */
    public int getMaximumLength();
}
