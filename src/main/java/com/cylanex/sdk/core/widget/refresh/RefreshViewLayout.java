/*
 * Wraps one content view in a vertical layout between a header hidden above it and a footer below
 * it, and turns vertical drags into pull-to-refresh or pull-to-load-more. A drag scrolls the whole
 * layout by half the finger distance, capped at the indicator height. Releasing at the cap marks
 * refreshing or loading and calls the listener; otherwise the layout scrolls back. The layout
 * stays scrolled until finish is called for the matching state, and no new pull can start while
 * either action is running.
 */
package com.cylanex.sdk.core.widget.refresh;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.ViewRefreshState;
import com.cylanex.sdk.core.widget.refresh.api.RefreshLayout;
import com.cylanex.sdk.core.widget.refresh.listener.OnRefreshLoadMoreListener;

/**
 * 下拉刷新、上拉加载更多，包裹页面的列表（布局中的唯一子控件）
 */
public class RefreshViewLayout extends LinearLayout implements RefreshLayout {
    private static final int PULL_NONE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = 2;

    private final TextView headerView;
    private final TextView footerView;
    private final int indicatorHeight;
    private final int touchSlop;
    private View contentView;
    private OnRefreshLoadMoreListener listener;
    private boolean enableLoadMore = true;
    private boolean noMoreData;
    private boolean refreshing;
    private boolean loading;
    /**
     * Set at most once per gesture by startPull, and cleared on ACTION_DOWN and at the end of
     * release.
     */
    private int pullDirection = PULL_NONE;
    private float downY;

    public RefreshViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        indicatorHeight = DisplayHelper.dp2px(context, 60);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        headerView = createIndicator(context);
        LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, indicatorHeight);
        // The negative top margin places the header just above the visible area, so scrolling to a
        // negative y brings it into view.
        headerParams.topMargin = -indicatorHeight;
        addView(headerView, 0, headerParams);

        footerView = createIndicator(context);
    }

    private TextView createIndicator(Context context) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.parseColor("#8A8A8A"));
        view.setTextSize(14);
        return view;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The header already sits at index 0, so the first inflated child is at index 1; its
        // ability to scroll decides whether a pull may start.
        contentView = getChildAt(1); // 0 为 headerView
        LayoutParams params = (LayoutParams) contentView.getLayoutParams();
        // Giving the content the full height pushes the footer past the bottom edge, where
        // scrolling to a positive y brings it into view.
        params.height = LayoutParams.MATCH_PARENT;
        params.weight = 0;
        addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, indicatorHeight));
    }

    public void setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener) {
        this.listener = listener;
    }

    public void setEnableLoadMore(boolean enable) {
        this.enableLoadMore = enable;
    }

    /**
     * 结束与state对应的刷新/加载动作
     */
    public void finish(ViewRefreshState state) {
        // Resets only when the matching action is running, so a finish call for the other state
        // leaves the scroll position unchanged.
        if (state == ViewRefreshState.Refresh && refreshing) {
            refreshing = false;
            scrollTo(0, 0);
        } else if (state == ViewRefreshState.LoadMore && loading) {
            loading = false;
            scrollTo(0, 0);
        }
    }

    /**
     * @param noMoreData 本次没有取到数据，不再加载更多
     */
    public void finish(ViewRefreshState state, boolean noMoreData) {
        // The flag is stored even if no action matches and lasts until the next call of this
        // overload; while it is set, pulling up shows the no-more text and release scrolls back
        // instead of loading.
        this.noMoreData = noMoreData;
        finish(state);
    }

    private boolean canPullDown() {
        return !refreshing && !loading && !contentView.canScrollVertically(-1);
    }

    private boolean canPullUp() {
        return !refreshing && !loading && enableLoadMore && !contentView.canScrollVertically(1);
    }

    /**
     * Fixes the direction only after the drag from downY passes the touch slop and the matching
     * check allows it, then reports whether a pull is active. With a slop of 8, a drag of +10 at
     * the top starts PULL_DOWN, and a drag of +5 does nothing.
     */
    private boolean startPull(float y) {
        float dy = y - downY;
        if (dy > touchSlop && canPullDown()) {
            pullDirection = PULL_DOWN;
        } else if (dy < -touchSlop && canPullUp()) {
            pullDirection = PULL_UP;
        }
        return pullDirection != PULL_NONE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pullDirection = PULL_NONE;
                // Down is never intercepted, so the content still receives taps and its own
                // scrolling.
                return false;
            case MotionEvent.ACTION_MOVE:
                // Once a pull has started, every later event of the gesture is taken from the
                // child.
                return pullDirection != PULL_NONE || startPull(ev.getY());
            default:
                return pullDirection != PULL_NONE;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pullDirection = PULL_NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pullDirection == PULL_NONE && !startPull(event.getY())) {
                    return true;
                }
                // With a 180px indicator, a 100px drag scrolls by 50 and a 500px drag is capped at
                // 180.
                int distance = (int) Math.min(indicatorHeight, Math.abs(event.getY() - downY) / 2);
                if (pullDirection == PULL_DOWN) {
                    scrollTo(0, -distance);
                    headerView.setText(distance >= indicatorHeight ? "释放立即刷新" : "下拉刷新");
                } else {
                    scrollTo(0, distance);
                    footerView.setText(noMoreData ? "没有更多数据了"
                            : distance >= indicatorHeight ? "释放立即加载" : "上拉加载更多");
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                return true;
            default:
                return true;
        }
    }

    private void release() {
        if (pullDirection == PULL_NONE) {
            return;
        }
        int scrollY = getScrollY();
        // scrollY is negative while the header shows, so -scrollY reaching indicatorHeight means
        // the drag hit the cap.
        if (pullDirection == PULL_DOWN && -scrollY >= indicatorHeight) {
            refreshing = true;
            headerView.setText("正在刷新...");
            // The listener must be set before any pull can complete, and the layout stays scrolled
            // until finish is called.
            listener.onRefresh(this);
        } else if (pullDirection == PULL_UP && scrollY >= indicatorHeight && !noMoreData) {
            loading = true;
            footerView.setText("正在加载...");
            listener.onLoadMore(this);
        } else {
            scrollTo(0, 0);
        }
        pullDirection = PULL_NONE;
    }
}
