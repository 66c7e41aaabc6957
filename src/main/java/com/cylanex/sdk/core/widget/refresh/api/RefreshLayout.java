package com.cylanex.sdk.core.widget.refresh.api;

/**
 * 刷新控件，回调中传给监听者
 */
public interface RefreshLayout {
}
