package com.velnovex.hom.woa.widgets.wheelview;

/**
 * Wheel adapter interface.
 */
public interface WheelAdapter {

    /**
     * Getter for item at index
     *
     * @param index the item index
     * @return the item
     */
    public String getItem(int index);

    /**
     * Getter for adapter items count
     *
     * @return the adapter items count
     */
    public int getItemsCount();

    /**
     * Getter for maximum adapter item text length.
     *
     * @return the maximum length of adapter item text
     */
    public int getMaximumLength();
}
