/*
 * Exposes a given list's size and its elements by index to a wheel view, holding the list it was
 * given.
 */
package com.cylanex.sdk.core.widget.wheelview.adapter;

import java.util.List;

/**
 * 列表数据的滚轮适配器
 */
public class ArrayWheelAdapter<T> {
    private final List<T> items;

    public ArrayWheelAdapter(List<T> items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items.size();
    }

    public T getItem(int index) {
        return items.get(index);
    }
}
