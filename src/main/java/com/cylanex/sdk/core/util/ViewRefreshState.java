/*
 * Four plain constants for view refresh states, carrying no data or behavior.
 */
package com.cylanex.sdk.core.util;

public enum ViewRefreshState {
    /**
     * 默认状态
     */
    Default,

    /**
     * 刷新数据
     */
    Refresh,

    /**
     * 加载更多
     */
    LoadMore,

    /**
     * 追加数据
     */
    Append
}
