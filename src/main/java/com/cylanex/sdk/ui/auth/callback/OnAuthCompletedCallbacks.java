/*
 * Callback invoked with the account once the entire login flow, real-name verification included,
 * has finished.
 */
package com.cylanex.sdk.ui.auth.callback;

import com.cylanex.sdk.ui.data.model.Account;

/**
 * 登录流程（含实名认证）全部完成的回调
 */
public interface OnAuthCompletedCallbacks {

    void onAuthCompleted(Account account);
}
