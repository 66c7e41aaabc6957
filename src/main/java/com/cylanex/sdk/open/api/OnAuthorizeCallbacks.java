/*
 * Two-way callback telling the caller whether login authorization was granted or denied.
 */
package com.cylanex.sdk.open.api;

/**
 * 登录授权回调
 */
public interface OnAuthorizeCallbacks {
    void onGranted();
    void onDenied();
}
