/*
 * Delivers the AuthResult produced when switching to a secondary account.
 */
package com.cylanex.sdk.open.api;

import com.cylanex.sdk.open.data.AuthResult;

/**
 * 二级账号切换回调
 */
public interface OnSecondAccountSwitchCallbacks {

    void onResult(AuthResult authResult);
}
