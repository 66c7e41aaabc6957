package com.cylanex.sdk.ui.auth.callback;

/**
 * 小号列表弹窗的操作回调
 */
public interface OnSecondaryAccountListCallback {

    /**
     * 切换账号
     */
    void onSwitcherAccount();

    /**
     * 添加小号
     */
    void onAddSecondaryAccount();

    /**
     * 使用选中的小号登录
     */
    void onLoginSecondaryAccount(String uid);
}
