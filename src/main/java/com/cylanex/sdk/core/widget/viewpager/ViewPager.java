/*
 * Shows the fragment pages of a FragmentPageAdapter one at a time by hiding every other child.
 * populate has pages near the current one created, marks the current page as primary and sets each
 * child's visibility. setCurrentItem clamps the index, calls populate and notifies listeners when
 * the index changes. A horizontal swipe wider than a sixth of the view moves by one page.
 */
package com.cylanex.sdk.core.widget.viewpager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次显示一页，setCurrentItem 或左右滑动切换
 */
public class ViewPager extends FrameLayout {
    private final List<SimpleOnPageChangeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private FragmentPageAdapter adapter;
    private int currentItem;
    /**
     * Pages up to this many positions on each side of the current one are created in advance.
     */
    private int offscreenPageLimit = 1;
    private float downX, downY;
    private boolean swiping;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(FragmentPageAdapter adapter) {
        this.adapter = adapter;
        populate();
    }

    public void addOnPageChangeListener(SimpleOnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = limit;
        populate();
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null) { // 设置适配器前只会选中第0页
            return;
        }
        // With 4 pages, 7 becomes 3 and -1 becomes 0; with no pages the index becomes 0.
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != currentItem;
        currentItem = item;
        populate();
        // Listeners are told only after the pages are repopulated, and only when the index
        // actually moved.
        if (changed) {
            for (SimpleOnPageChangeListener listener : listeners) {
                listener.onPageSelected(item);
            }
        }
    }

    private void populate() {
        if (adapter == null) { // 设置适配器时再填充页面
            return;
        }
        adapter.setPrimaryItem(currentItem);
        // With current 3, limit 1 and 4 pages, pages 2 and 3 are created, and the count cuts off
        // page 4.
        int end = Math.min(adapter.getCount() - 1, currentItem + offscreenPageLimit);
        for (int i = Math.max(0, currentItem - offscreenPageLimit); i <= end; i++) {
            adapter.instantiateItem(this, i);
        }
        View current = adapter.getPageView(currentItem);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(child == current ? VISIBLE : GONE);
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Views that arrive later, once the committed fragment adds them, follow the same rule, so
        // the adapter must already be set before any child is added.
        child.setVisibility(child == adapter.getPageView(currentItem) ? VISIBLE : GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                // Intercepts only after the horizontal drag passes the slop and exceeds the
                // vertical drift, so vertical scrolling inside a page still works.
                if (!swiping && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    swiping = true;
                }
                break;
            default:
                break;
        }
        return swiping;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                // On a 1080px-wide view the threshold is 180px, so a 200px swipe changes page and
                // a 150px swipe does not.
                if (Math.abs(dx) > Math.max(touchSlop, getWidth() / 6)) {
                    // A swipe to the left (negative dx) goes forward, and setCurrentItem clamps
                    // the result at either end.
                    setCurrentItem(dx < 0 ? currentItem + 1 : currentItem - 1, true);
                }
                swiping = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                return true;
            default:
                return true;
        }
    }

    public static class SimpleOnPageChangeListener {
        public void onPageSelected(int position) {
        }
    }
}
