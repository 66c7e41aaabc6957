package com.cylanex.sdk.open.api;

/**
 * 注销账号回调
 */
public interface OnLogoutCallbacks {
    /**
     * 游戏需要结合业务判断注销结果
     */
    void onCallback(int logoutCode);
}
