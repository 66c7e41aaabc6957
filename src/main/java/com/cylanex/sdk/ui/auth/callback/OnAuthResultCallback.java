/*
 * Reports the primary-account login outcome: the account and the way it authenticated on success,
 * or a numeric code with a message on failure.
 */
package com.cylanex.sdk.ui.auth.callback;

import com.cylanex.sdk.ui.auth.AuthType;
import com.cylanex.sdk.ui.data.model.Account;

/**
 * 主账号登录结果回调
 */
public interface OnAuthResultCallback {

    void onAuthSuccess(Account account, AuthType type);

    /**
     * @param code 服务端返回码，-1：网络异常，-2：保存失败，101：取消
     */
    void onAuthFailure(int code, String msg);
}
