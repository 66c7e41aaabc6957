/*
 * Delivers the real-name verification outcome as an AuthResult whose code carries the status.
 */
package com.cylanex.sdk.open.api;

import com.cylanex.sdk.open.data.AuthResult;

/**
 * 实名认证回调
 */
public interface OnRealNameAuthCallbacks {
    void onCallback(AuthResult authResult);
}
