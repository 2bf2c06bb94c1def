package com.beltevan.qingyu.definewidget.datapicker_other;

/**
 * A wheel adapter over an array: item i is items[i] as text.
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {
	private final T[] items;
	private final int maxLength;

	/**
	 * @param maxLength the widest item, in characters, that the wheel makes room for
	 */
	public ArrayWheelAdapter(T[] items, int maxLength) {
		this.items = items;
		this.maxLength = maxLength;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public String getItem(int index) {
		if (index < 0 || index >= items.length || items[index] == null) {
			return null;
		}
		return items[index].toString();
	}

	@Override
	public int getMaximumLength() {
		return maxLength;
	}
}
