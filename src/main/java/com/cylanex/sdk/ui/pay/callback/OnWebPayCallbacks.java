/*
 * Callbacks for a WebView flow: page start and finish, a boolean hook taking a URL and message,
 * and an integer status.
 */
package com.cylanex.sdk.ui.pay.callback;

import android.webkit.WebView;

/**
 * 用于用户获取支付跳转结果
 */
public interface OnWebPayCallbacks {
    void onStart(WebView webView, String url);
    boolean onStartThirdPayApplication(String url, String msg);
    void onFinished(WebView webView, String url);
    void onPayResult(int status);
}
