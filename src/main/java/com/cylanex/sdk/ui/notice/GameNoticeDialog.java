/*
 * Shows a game notice as a dialog: the title comes from the fragment arguments, the body is a
 * WebView that loads the link argument, and both buttons only dismiss. initView finds the views
 * and configures the WebView, initData then fills them from the arguments, and the window is
 * resized in initData, in onResume and on every configuration change so its size follows the
 * current orientation.
 */
package com.cylanex.sdk.ui.notice;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.util.BigDecimalHelper;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.TextHelper;

public class GameNoticeDialog extends BaseDialogFragment {

    /**
     * Argument keys that NoticeApiProvider fills when it builds the dialog's Bundle.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_LINK = "link";

    private TextView tvTitle;
    private WebView webContent;

    @Override
    protected String getLayoutResName() {
        return "yc_dialog_game_notice";
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initView(View rootView) {
        tvTitle = findViewById(rootView, "xt_tv_title");
        webContent = findViewById(rootView, "xt_tv_content");

        findViewById(rootView, "xt_tv_confirm_cancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(rootView, "xt_tv_confirm_submit").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        WebSettings webSettings = webContent.getSettings();
        webSettings.setJavaScriptEnabled(true);//打开js
        webSettings.setUseWideViewPort(true);//把图片设置为适应WebView大小
        webSettings.setLoadWithOverviewMode(true);//支持网页适应手机屏幕
        // LOAD_NO_CACHE makes each load fetch the page from the network, so reopening the dialog
        // shows the current notice.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//缓存模式
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//可以弹窗
        webSettings.setSupportZoom(false);//缩放
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        // Compatibility mode lets an https page load some http subresources, such as images, under
        // the WebView's own rules.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webContent.setHorizontalScrollBarEnabled(false);//水平不显示滚动条
        webContent.setVerticalScrollBarEnabled(false);//垂直不显示滚动条
        webContent.setScrollbarFadingEnabled(false);
        webContent.setWebChromeClient(new WebChromeClient());
        // Setting a WebViewClient keeps navigation inside this WebView instead of handing links to
        // another app.
        webContent.setWebViewClient(new WebViewClient());
    }

    @Override
    protected void initData() {
        // If the dialog or its window does not exist yet, this call does nothing and the onResume
        // call sets the size later.
        setDialogWindowSize(getResources().getConfiguration());

        // Missing arguments fall back to an empty Bundle, which gives a null title and no page
        // load.
        final Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        tvTitle.setText(bundle.getString(EXTRA_TITLE));
        String link = bundle.getString(EXTRA_LINK);
        // An empty or missing link loads nothing, so the content area stays blank.
        if (TextHelper.isNotEmpty(link)) {
            webContent.loadUrl(link);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setDialogWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        setDialogWindowSize(configuration);
    }

    /**
     * Portrait: width is 0.75 of the screen width and height equals that width, e.g. a 1080-wide
     * screen gives 810 x 810. Landscape: width is half the screen width and height is 0.85 of the
     * screen height, e.g. a 2400 x 1080 screen gives 1200 x 918. The products pass through
     * intValue(), which keeps only the whole part.
     */
    private void setDialogWindowSize(Configuration configuration) {
        if (getDialog() != null) {
            final Window window = getDialog().getWindow();
            if (window != null) {
                final int styleW = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(),
                        configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? 0.75 : 0.5).intValue();
                final int styleH = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenHeight(), 0.85f).intValue();
                window.setLayout(styleW, configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? styleW : styleH);
                // A transparent window background leaves only the layout's own background visible
                // around the content.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.CENTER);
            }
        }
    }
}
