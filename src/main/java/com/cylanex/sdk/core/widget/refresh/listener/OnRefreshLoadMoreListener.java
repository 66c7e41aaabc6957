package com.cylanex.sdk.core.widget.refresh.listener;

import com.cylanex.sdk.core.widget.refresh.api.RefreshLayout;

public interface OnRefreshLoadMoreListener {
    /**
     * Called after a full pull is released; the layout stays open until finish is called with the
     * matching state.
     */
    void onRefresh(RefreshLayout refreshLayout);

    void onLoadMore(RefreshLayout refreshLayout);
}
