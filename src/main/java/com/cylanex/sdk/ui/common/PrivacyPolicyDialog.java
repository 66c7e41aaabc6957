/*
 * Shows the privacy policy page in a dialog that cannot be cancelled, and records acceptance when
 * the user confirms. initView binds the views and enables JavaScript and mixed content on the
 * WebView. initData loads the page, ties a loading indicator to page start and finish, and sets
 * the confirm action. The dialog size is recomputed from the current screen configuration on data
 * setup, on resume and on configuration change.
 */
package com.cylanex.sdk.ui.common;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.util.BigDecimalHelper;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.PreferencesHelper;

/**
 * 隐私政策弹框
 */
public class PrivacyPolicyDialog extends BaseDialogFragment {
    @Override
    protected String getLayoutResName() {
        return "yc_dialog_privacy_policy";
    }

    @Override
    protected String dialogStyle() {
        return "YCSDK.AppTheme.ThemeOverlay.Transparent.AlertDialog";
    }

    /**
     * The spinner shown while a page loads; it is created from the hosting activity in initView.
     */
    private LoadingDialogWrapper loadingDialogWrapper;
    private WebView webView;
    private LinearLayout rootContainer;
    private FrameLayout webContainer;
    private TextView confirmView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initView(View view) {
        this.loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());
        this.rootContainer = findViewById(view, "privacy_policy_root_container");
        this.confirmView = findViewById(view, "xt_privacy_policy_confirm");
        this.confirmView.setSelected(true);
        this.webView = findViewById(view, "xt_privacy_policy");
        this.webContainer = findViewById(view, "xt_privacy_policy_container");

        WebSettings webSettings = webView.getSettings();
        // Compatibility mode lets an HTTPS page load some insecure subresources instead of
        // blocking all of them.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setJavaScriptEnabled(true);

    }

    @Override
    protected void initData() {
        // Back presses and outside taps cannot close the dialog, so in this code the confirm
        // button is the only way out.
        setCancelable(false);
        setDialogWindowSize(getResources().getConfiguration());
        webView.loadUrl("https://sdk-portal.example/registertreatyframe.html");
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops loading any page whose certificate fails validation, rather
                // than going on.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Show loading
                if (loadingDialogWrapper != null && getUserVisibleHint()) {
                    // The spinner appears only while the fragment reports itself as visible to the
                    // user.
                    loadingDialogWrapper.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hide loading spinner
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acceptance is stored under check_privacy_policy before the listener is notified
                // and the dialog closes, so the flag is already set even if the listener throws.
                PreferencesHelper.getDefault().put("check_privacy_policy", true);
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
    }

    private View.OnClickListener listener;

    public void setOnConfirmListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        setDialogWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setDialogWindowSize(newConfig);
    }

    private void setDialogWindowSize(Configuration newConfig) {
        // Sizing is skipped when the activity has no window.
        if (getActivity().getWindow() == null) {
            return;
        }
        // webContainer is still null until initView has bound the views, so calls made earlier
        // return without sizing.
        if (webContainer == null) {
            return;
        }
        // Width is 75% of the screen width in portrait and 50% otherwise, and height is always 75%
        // of the screen height, all in dp. For example, 400x800 dp in portrait gives 300x600 dp,
        // and 800x400 dp in landscape gives 400x300 dp.
        int width = BigDecimalHelper.multiplyOperation(
                newConfig.screenWidthDp, newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? 0.75F : 0.5F
        ).intValue();
        int height = BigDecimalHelper.multiplyOperation(
                newConfig.screenHeightDp, 0.75F
        ).intValue();

        // The dp sizes are converted to pixels and written straight into the root container's
        // layout params.
        rootContainer.getLayoutParams().width = DisplayHelper.dp2px(getActivity(), width);
        rootContainer.getLayoutParams().height = DisplayHelper.dp2px(getActivity(), height);
        setGravity(Gravity.CENTER);
        // Posting defers the read until after the next layout pass, so the container's width and
        // height reflect the new params when they are handed to the dialog window.
        rootContainer.post(new Runnable() {
            @Override
            public void run() {
                setDialogWidthAndHeight(rootContainer.getWidth(), rootContainer.getHeight());
            }
        });
    }
}
