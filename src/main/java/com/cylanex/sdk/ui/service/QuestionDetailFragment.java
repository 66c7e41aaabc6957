/*
 * A screen that shows one help question's title, creation time and content. The caller passes a
 * QuestionList item through toBundle, and initData reads it back and posts its id with the stored
 * token to the getQuestionDetail endpoint. On success, the title and time are filled in and the
 * detail content is loaded into the WebView as a URL. An expired or missing token shows the
 * token-expired alert, and any other result shows a toast. The toolbar's back arrow runs the
 * callback the host set with setOnBackCallback; if none was set, tapping it does nothing.
 */
package com.cylanex.sdk.ui.service;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.widget.MaterialToolBar;
import com.cylanex.sdk.ui.common.LoadingDialogWrapper;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.QuestionDetail;
import com.cylanex.sdk.ui.data.model.QuestionList;

import java.util.HashMap;
import java.util.Map;

public class QuestionDetailFragment extends BaseFragment {

    /**
     * Key shared by toBundle and initData.
     */
    private static final String EXTRA_QUESTION_DETAIL = "question_detail";

    public static Bundle toBundle(QuestionList item) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_QUESTION_DETAIL, item);
        return bundle;
    }

    private LoadingDialogWrapper loadingDialogWrapper;

    /**
     * Set by the host to decide what back navigation means; it may be null.
     */
    private Runnable onBackCallback;

    private TextView titleView;
    private TextView timeView;
    private WebView webView;

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_question_detail";
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initView(View view) {
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());

        MaterialToolBar toolBar = findViewById(view, "question_detail_toolbar");
        toolBar.setTitle("问题详情");
        toolBar.setTitleStyle(Typeface.BOLD);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });

        titleView = findViewById(view, "question_detail_title");
        timeView = findViewById(view, "question_detail_time");
        webView = findViewById(view, "question_detail_content");
        // Transparent so the layout's own background shows behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT); //background: transparent
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//让WebView支持可以执行Javascript脚本
        webSettings.setUseWideViewPort(true);//将图片调整到适合WebView的大小
        webSettings.setLoadWithOverviewMode(true);//缩放到屏幕的大小
        // Skips the cache, so each load fetches the page from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(false);  // 设置是否支持缩放
        webSettings.setBuiltInZoomControls(false);// 不使用内置缩放控件
        webSettings.setDisplayZoomControls(false);//隐藏WebView缩放按钮

        //不能访问混合内容
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    @Override
    protected void initData() {
        Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        // Reads back the item stored by toBundle; getQuestionDetail reads its id.
        QuestionList question = bundle.getParcelable(EXTRA_QUESTION_DETAIL);

        getQuestionDetail(question);
    }

    private void getQuestionDetail(QuestionList question) {
        String token = AccountManager.with().getToken();
        // With no token, no request is made and no loading dialog is shown, so the views stay
        // empty behind the alert.
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("token", token);
            // The id is turned into a string because the params map holds only strings.
            params.put("question_id", String.valueOf(question.getId()));

            // The loading dialog is shown only while the user-visible hint is true; every callback
            // below dismisses it.
            if (loadingDialogWrapper != null && getUserVisibleHint()) {
                loadingDialogWrapper.show();
            }
            ClientRequest.with()
                    .post(HostConstants.getQuestionDetail, params, new Callback.PrepareCallback<String, ResultBody<QuestionDetail>>() {
                        @Override
                        public ResultBody<QuestionDetail> prepare(String rawResult) throws Throwable {
                            // Parses the raw response into a typed ResultBody holding a
                            // QuestionDetail.
                            return QuestionDetail.format(rawResult);
                        }

                        @Override
                        public void onSuccess(ResultBody<QuestionDetail> result) {
                            if (loadingDialogWrapper != null) {
                                loadingDialogWrapper.dismiss();
                            }
                            if (result.getCode() == ResultBody.SUCCESS) {
                                QuestionDetail detail = result.getData();
                                titleView.setText(detail.title);
                                timeView.setText(detail.createTime);
                                // content is passed to loadUrl, so it is treated as a URL, not as
                                // inline HTML.
                                webView.loadUrl(detail.content);
                            } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                                // Unlike the feedback dialog, this screen stays in place behind
                                // the alert.
                                TokenExceedAlertDialog.show(getActivity());
                            } else {
                                ToastHelper.show(result.getMsg());
                            }
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            if (loadingDialogWrapper != null) {
                                loadingDialogWrapper.dismiss();
                            }
                            // On error or cancellation, only a toast is shown and the title, time
                            // and WebView stay empty.
                            ToastHelper.show("加载详情失败!");
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {
                            if (loadingDialogWrapper != null) {
                                loadingDialogWrapper.dismiss();
                            }
                            ToastHelper.show("加载详情失败!");
                        }
                    });
        }
    }
}
