/*
 * Single-method callback that hands the caller an integer payment status.
 */
package com.cylanex.sdk.ui.pay.callback;

/**
 * 用于用户获取支付结果
 */
public interface OnPayResultCallbacks {
    void onPayResult(int status);
}
