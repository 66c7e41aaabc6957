/*
 * Shows a payment page built from HTML fragments passed in the launching intent, hands alipay and
 * weixin style links to outside apps, and reports the outcome to PayDispatcher before finishing.
 * toBundle builds the extras, and initData resets the shared state and loads each fragment as
 * inline data. WebPayClient forwards page events to onStart and onFinished and sends app-scheme
 * URLs to onStartThirdPayApplication. Page scripts call JsApiCallback, which stores a code in the
 * static resultCode and later confirms it, while the static pageUrl lets the bridge ignore calls
 * from other origins. orderPayMode picks which PayDispatcher channel gets the result.
 */
package com.cylanex.sdk.ui.pay;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cylanex.sdk.core.base.BaseActivity;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.StatusBarHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.widget.MaterialToolBar;
import com.cylanex.sdk.ui.common.LoadingDialogWrapper;
import com.cylanex.sdk.ui.common.MsgAlertDialog;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.model.OrderPayUrl;
import com.cylanex.sdk.ui.pay.callback.OnWebPayCallbacks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * @name WebPayActivity
 * @describe 渲染支付参数的 URL 获取支付界面
 */
@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
public class WebPayActivity extends BaseActivity implements OnWebPayCallbacks {
    /**
     * UTF-8格式
     */
    private static final String UTF_8 = "UTF-8";

    private static final String URI_MIME_TYPE = "text/html;charset=utf-8";
    // Extra keys shared by toBundle and initData; both sides must use the same names for the order
    // to arrive.
    private static final String EXTRA_ORDER_PAY_PARAMS = "order_pay_params";
    private static final String EXTRA_ORDER_PAY_MODE = "order_pay_mode";

    /**
     * 游戏内充值（回调到游戏）
     */
    public static final int GAME_RECHARGE = 0;
    /**
     * 平台币充值
     */
    public static final int PLATFORM_COIN_RECHARGE = 1;

    // GAME_RECHARGE or PLATFORM_COIN_RECHARGE from the extras, or -1 when absent; any value other
    // than PLATFORM_COIN_RECHARGE goes to the game channel in onPayResult.
    private int orderPayMode;
    // Code written by the JavaScript bridge as a string; static so the static JsApiCallback can
    // reach it. Null or empty means no result yet, which makes the back key ask before abandoning.
    private static String resultCode = null;
    /**
     * 当前页面地址，null 表示本页以data形式加载的支付页
     */
    private static volatile String pageUrl = null;
    private WebView webView;
    private LoadingDialogWrapper loadingDialogWrapper;

    // Copies the list into an ArrayList because putParcelableArrayList takes that type; mode
    // should be GAME_RECHARGE or PLATFORM_COIN_RECHARGE.
    public static Bundle toBundle(List<OrderPayUrl> params, int mode) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_ORDER_PAY_MODE, mode);
        bundle.putParcelableArrayList(EXTRA_ORDER_PAY_PARAMS, new ArrayList<>(params));
        return bundle;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_activity_web_pay";
    }

    @Override
    protected void initView() {
        StatusBarHelper.translucent(this);
        loadingDialogWrapper = LoadingDialogWrapper.create(this);
        MaterialToolBar toolBar = findViewById("web_pay_toolbar");
        toolBar.setTitle("订单支付");
        toolBar.setTitleStyle(Typeface.BOLD);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = findViewById("web_pay_content");

        WebSettings webSettings = webView.getSettings();
        // 1、自适应屏幕，允许WebView使用Javascript脚本
        webSettings.setUseWideViewPort(true);
        // JavaScript is needed both by the payment page and by the android bridge added below.
        webSettings.setJavaScriptEnabled(true);
        // 2、缩放至屏幕的大小
        webSettings.setLoadWithOverviewMode(true);
        // 3、是否支持缩放
        webSettings.setSupportZoom(false);
        // 5、支持DomStorage
        webSettings.setDomStorageEnabled(true);
        // 6、设置缩放模式
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        // 7、设置缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // 8、设置混合内容模式
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.setWebViewClient(new WebPayClient(this));
        // Exposes JsApiCallback to page scripts as window.android; each of its methods checks
        // isTrustedPage before acting.
        webView.addJavascriptInterface(new JsApiCallback(this), "android");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before initData, which reads getIntent(), so a reused activity loads
        // the new order rather than the old one.
        setIntent(intent);
        initData();
    }

    @Override
    protected void initData() {
        // The statics outlive a single instance, so clearing them drops any result or page address
        // left from an earlier order.
        resultCode = null;
        pageUrl = null;
        // Bundle.EMPTY stands in for missing extras, so the lookups below yield -1 and null
        // instead of failing.
        Bundle bundle = (getIntent().getExtras() != null) ? getIntent().getExtras() : Bundle.EMPTY;
        orderPayMode = bundle.getInt(EXTRA_ORDER_PAY_MODE, -1);
        List<OrderPayUrl> result = bundle.getParcelableArrayList(EXTRA_ORDER_PAY_PARAMS);
        // With no payment list there is nothing to show, so failure is reported at once and the
        // activity finishes.
        if (result == null) {
            LogHelper.d("支付参数为空");
            onPayResult(PayDispatcher.PAYMENT_FAILURE);
        } else {
            // 将支付参数中的html代码以data形式直接加载
            for (int i = 0; i < result.size(); i++) {
                // Each fragment is wrapped in html tags and loaded as data, so the page starts
                // with a data: URL and pageUrl stays null.
                String data = "<html>" + result.get(i).getResult() + "</html>";
                webView.loadData(data, URI_MIME_TYPE, UTF_8);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // resumeTimers and pauseTimers act on every WebView in the process, so they are paired
            // with this activity's resume and pause.
            webView.resumeTimers();
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.pauseTimers();
            webView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Cache and child views are cleared before destroy, then the field is nulled so the
            // resume and pause guards skip it.
            webView.clearCache(true);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onStart(WebView webview, String url) {
        // pageUrl stays null while only data: URLs have loaded, and once any other URL starts it
        // follows every later URL. Example: a data: load leaves it null, an https page sets it,
        // and a later data: load then stores that data: string, which isTrustedPage rejects
        // because its scheme is data.
        if (pageUrl != null || !url.startsWith("data:")) {
            pageUrl = url;
        }
        if (loadingDialogWrapper != null) {
            loadingDialogWrapper.show();
        }
    }

    @Override
    public void onFinished(WebView webview, String url) {
        if (loadingDialogWrapper != null) {
            loadingDialogWrapper.dismiss();
        }
        // A finished URL containing login.html is taken as success (code 1) and closes the
        // activity.
        if (url.contains("login.html")) {
            onPayResult(1);
        }
    }

    @Override
    public boolean onStartThirdPayApplication(String url, String msg) {
        try {
            LogHelper.d("启动第三方支付应用");
            Intent intent;
            // From API 22 the URL is parsed with URI_ANDROID_APP_SCHEME, so android-app: links are
            // understood; older releases open it as a plain VIEW intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                intent = Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            // Adding BROWSABLE and clearing component and selector restricts the intent to
            // activities that accept browsable links rather than an explicit target named in the
            // URL.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            LogHelper.d("启动第三方支付应用异常：" + msg);
            ToastHelper.show(msg);
        }
        // Returns true even after a failure, so the WebView never tries to load the app-scheme URL
        // itself.
        return true;
    }

    @Override
    public void onPayResult(int result) {
        // -1 and GAME_RECHARGE both go to notifyResult; only PLATFORM_COIN_RECHARGE uses the
        // recharge channel, whose listeners are cleared after delivery.
        if (orderPayMode == PLATFORM_COIN_RECHARGE) {
            PayDispatcher.with().notifyRechargeResult(result);
        } else {
            PayDispatcher.with().notifyResult(result);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without a stored code the user must confirm abandoning, which reports failure; with one,
        // back reports success only when it is exactly "1".
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (TextHelper.isEmpty(resultCode)) {
                MsgAlertDialog.Builder builder = new MsgAlertDialog.Builder();
                builder.setTitle("提示").setMessage("确认放弃支付？");
                builder.setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onPayResult(PayDispatcher.PAYMENT_FAILURE);
                    }
                });
                builder.show(getFragmentManager());
            } else {
                onPayResult(resultCode.equals("1") ? PayDispatcher.PAYMENT_SUCCESS : PayDispatcher.PAYMENT_FAILURE);
            }
        }
        return false;
    }

    // WebView calls these methods on its own thread rather than the main one; they read the
    // statics pageUrl and resultCode directly.
    static class JsApiCallback {
        private final OnWebPayCallbacks callbacks;

        public JsApiCallback(OnWebPayCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        /**
         * 只接受本页加载的支付页或SDK服务端页面的回调
         */
        private static boolean isTrustedPage() {
            // Reads the volatile field once so the null check and the parsing see the same value.
            String url = pageUrl;
            if (url == null) {
                // Null means only data: pages have loaded so far, and those are accepted.
                return true;
            }
            Uri page = Uri.parse(url);
            Uri host = Uri.parse(HostConstants.payOrderNew);
            // Scheme and authority must both equal those of HostConstants.payOrderNew; path and
            // query are ignored, so any page on that host and port passes.
            return TextUtils.equals(page.getScheme(), host.getScheme()) && TextUtils.equals(page.getAuthority(), host.getAuthority());
        }

        @JavascriptInterface
        public void payRes(String s) {
            if (!isTrustedPage()) {
                return;
            }
            try {
                // Html.fromHtml decodes HTML entities before JSON parsing, so &quot;code&quot;:1
                // becomes "code":1.
                String result = Html.fromHtml(s).toString();
                JSONObject jo = new JSONObject(result);
                // optInt gives 0 when code is missing or not numeric, so a malformed payload is
                // stored as "0", a failure.
                int code = jo.optInt("code");
                String msg = jo.optString("msg");
                // Only stores the code; nothing is reported until payResConfirm or the back key.
                resultCode = String.valueOf(code);
                LogHelper.d("支付结果回调：" + result + "   code:" + code + "   msg:" + msg);
            } catch (Exception e) {
                LogHelper.d("支付结果回调：转码失败");
            }
        }

        @JavascriptInterface
        public void payResConfirm() {
            if (callbacks != null && isTrustedPage()) {
                // Anything other than a stored "1", including no payRes call yet, reports failure.
                callbacks.onPayResult("1".equals(resultCode) ? PayDispatcher.PAYMENT_SUCCESS : PayDispatcher.PAYMENT_FAILURE);
            }
        }
    }

    // Routes URL loads by prefix: alipay and weixin schemes, plus mailto and tel, go to
    // onStartThirdPayApplication with a message shown if no app opens them; all other URLs load in
    // the WebView.
    private static class WebPayClient extends WebViewClient {
        private final OnWebPayCallbacks callbacks;

        public WebPayClient(OnWebPayCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        /**
         * The String form serves older WebView releases; the WebResourceRequest form below applies
         * the same prefix rules on newer ones.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            LogHelper.d("支付重定向:" + url);
            if (callbacks == null) {
                return super.shouldOverrideUrlLoading(webView, url);
            }
            if (url.startsWith("alipays://") || url.startsWith("alipay")) {
                return callbacks.onStartThirdPayApplication(url, "未检测到支付宝客户端，请安装后重试。");
            }
            if (url.startsWith("weixin://") || url.startsWith("weixin")) {
                return callbacks.onStartThirdPayApplication(url, "未检测到微信客户端，请安装后重试。");
            }
            if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                return callbacks.onStartThirdPayApplication(url, "设备未安装该支付方式应用");
            }
            return super.shouldOverrideUrlLoading(webView, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            if (callbacks == null) {
                return super.shouldOverrideUrlLoading(webView, request);
            }
            // A null request or URL falls through to default loading.
            if (request != null && request.getUrl() != null) {
                String url = request.getUrl().toString();
                LogHelper.d("支付重定向:" + request.getUrl());
                if (url.startsWith("alipays://") || url.startsWith("alipay")) {
                    return callbacks.onStartThirdPayApplication(url, "未检测到支付宝客户端，请安装后重试。");
                }
                if (url.startsWith("weixin://") || url.startsWith("weixin")) {
                    return callbacks.onStartThirdPayApplication(url, "未检测到微信客户端，请安装后重试。");
                }
                if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                    return callbacks.onStartThirdPayApplication(url, "设备未安装该支付方式应用");
                }
            }
            return super.shouldOverrideUrlLoading(webView, request);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
            // Page start and finish go to the activity, which drives the loading dialog and
            // pageUrl tracking.
            if (callbacks != null) {
                callbacks.onStart(webView, url);
            }
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            if (callbacks != null) {
                callbacks.onFinished(webView, url);
            }
        }
    }
}
