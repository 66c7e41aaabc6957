/*
 * Listener adapters and a measuring helper for views. A click wrapper drops clicks closer than 500
 * ms to the last accepted one. Text and attach events are forwarded to the given Callback.Callable
 * and OnConsumer. A last routine sizes a ListView to show every row without scrolling.
 */
package com.cylanex.sdk.core.util;

import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.callback.OnConsumer;

/**
 * View 工具类
 */
public class ViewHelper {

    private static final long CLICK_INTERVAL = 500;

    /**
     * 点击监听, 忽略间隔内的重复点击
     */
    public static void setSingleClick(View view, final View.OnClickListener listener) {
        view.setOnClickListener(new View.OnClickListener() {
            // Starting at -CLICK_INTERVAL lets the first click pass even when elapsedRealtime is
            // still below 500 ms; each wrapped view keeps its own timer.
            private long lastClickTime = -CLICK_INTERVAL;

            @Override
            public void onClick(View v) {
                long now = SystemClock.elapsedRealtime();
                // Measured from the last accepted click, not the last tap: taps at 1000, 1300 and
                // 1600 ms fire at 1000 and 1600 only.
                if (now - lastClickTime >= CLICK_INTERVAL) {
                    lastClickTime = now;
                    listener.onClick(v);
                }
            }
        });
    }

    public static void setOnAfterTextChangedListener(TextView textView, final Callback.Callable<String> callable) {
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Called after every edit with the full current text, not just the changed part.
                callable.call(s.toString());
            }
        });
    }

    public static void addOnAttachStateChangeListener(View view, final OnConsumer<View> consumer) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Only attach is forwarded; the listener stays registered, so every later attach
                // calls the consumer again.
                consumer.accept(v);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    /**
     * ListView 高度设为所有条目高度之和
     */
    public static void autoCalculateListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        // Once laid out, the list width is used exactly; before that it is 0, and rows are
        // measured with unconstrained width.
        int widthSpec = listView.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time, and each row is
            // measured with unlimited height.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: 3 rows of 50 px with 2 px dividers give 150 + 2×2 = 154,
        // and an empty adapter gives 0.
        params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
    }
}
