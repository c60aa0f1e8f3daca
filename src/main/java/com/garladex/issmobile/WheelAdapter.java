package com.garladex.issmobile;

/**
 * Wheel viewAdapter interface
 */
public interface WheelAdapter {

    /**
     * Number of items on the wheel. Valid getItem indexes run from 0 to this count minus one.
     */
    int getItemCount();

    /**
     * Gets wheel item by the specified index
     * @param index the item index
     * @return the item or null if items are over
     */
    String getItem(int index);
    
    /**
     * Index指示器在轮上最大的字串长度。 
     * @return 轮上最大的字串长度
     */
    int getMaxLength();
}
