/*
 * Hosts a single WheelView that spans the full width and passes the style settings, the item list
 * and the selected index through to it. Each style setter returns this, so calls can be chained.
 */
package com.cylanex.sdk.core.widget.wheelview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.cylanex.sdk.core.widget.wheelview.adapter.ArrayWheelAdapter;

import java.util.List;

/**
 * 选项滚轮（当前只用第一级）
 */
public class OptionWheelView extends LinearLayout {
    private final WheelView firstWheelView;

    public OptionWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        firstWheelView = new WheelView(context);
        // A zero width with weight 1 makes the wheel fill the row.
        addView(firstWheelView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public OptionWheelView setTextSize(int size) {
        firstWheelView.setTextSize(size);
        return this;
    }

    public OptionWheelView setLineSpacingMultiplier(float multiplier) {
        firstWheelView.setLineSpacingMultiplier(multiplier);
        return this;
    }

    public OptionWheelView setTextColor(int color) {
        firstWheelView.setTextColor(color);
        return this;
    }

    public OptionWheelView setTextColorHint(int color) {
        firstWheelView.setTextColorHint(color);
        return this;
    }

    public OptionWheelView setDividerColor(int color) {
        firstWheelView.setDividerColor(color);
        return this;
    }

    /**
     * Wraps the list in a new adapter, which moves the selection back to the first item.
     */
    public <T> void setAdapter(List<T> items) {
        firstWheelView.setAdapter(new ArrayWheelAdapter<T>(items));
    }

    /**
     * Returns null until setAdapter has been called.
     */
    public ArrayWheelAdapter<?> firstAdapter() {
        return firstWheelView.getAdapter();
    }

    public WheelView getFirstWheelView() {
        return firstWheelView;
    }

    /**
     * Only index1 is filled; it holds the wheel's position within the list passed to setAdapter.
     */
    public Result getSelectedResultIndex() {
        Result result = new Result();
        result.index1 = firstWheelView.getCurrentItem();
        return result;
    }

    public static class Result {
        public int index1;
    }
}
