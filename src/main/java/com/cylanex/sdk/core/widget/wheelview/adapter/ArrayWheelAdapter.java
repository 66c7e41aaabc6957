package com.cylanex.sdk.core.widget.wheelview.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表数据的滚轮适配器
 */
public class ArrayWheelAdapter<T> {
    private final List<T> items;

    public ArrayWheelAdapter(List<T> items) {
        this.items = items != null ? items : new ArrayList<T>();
    }

    public int getItemsCount() {
        return items.size();
    }

    public T getItem(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }
}
