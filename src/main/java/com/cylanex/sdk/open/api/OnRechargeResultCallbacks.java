/*
 * Reports the result of a recharge attempt as an integer code.
 */
package com.cylanex.sdk.open.api;

/**
 * 充值结果回调
 */
public interface OnRechargeResultCallbacks {
    void onResult(int code);
}
