/*
 * Callback through which an anti-addiction check reports its outcome as an integer code.
 */
package com.cylanex.sdk.open.api;

/**
 * 防沉迷回调
 */
public interface OnAntiAddictionCallbacks {
    void onCallback(int code);
}
