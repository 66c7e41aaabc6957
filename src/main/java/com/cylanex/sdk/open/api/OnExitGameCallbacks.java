/*
 * Parameterless callback invoked when the game exit flow finishes.
 */
package com.cylanex.sdk.open.api;

/**
 * 退出游戏回调
 */
public interface OnExitGameCallbacks {
    void onCallback();
}
