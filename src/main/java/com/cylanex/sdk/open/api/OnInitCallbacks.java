package com.cylanex.sdk.open.api;

/**
 * 初始化回调
 */
public interface OnInitCallbacks {
    /**
     * 初始化成功
     */
    void onInitSuccess();

    /**
     * 初始化失败
     */
    void onInitFailure(String errorMsg);
}
