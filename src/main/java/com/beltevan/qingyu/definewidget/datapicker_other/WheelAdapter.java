package com.beltevan.qingyu.definewidget.datapicker_other;

/**
 * Wheel adapter interface
 */
public interface WheelAdapter {
    /**
     * Gets items count
     */
    int getItemsCount();

    /**
     * Gets a wheel item by index.
     * @param index item index
     */
    String getItem(int index);


    /**
     * Gets maximum item length.
     * @return the maximum item length
     */
    int getMaximumLength();
}
