/*
 * Shows one notice message in detail: initData reads the NoticeMessageList item that toBundle put
 * in the arguments, and getMessageDetail posts its id with the stored token to the message-detail
 * endpoint. The response fills the title, the time and a WebView. The request callback uses views
 * and the loading dialog that initView sets up. After every parsed response, whatever its code, it
 * tells MessageDispatcher that the NOTICE list changed, so a registered list fragment fetches its
 * list again. Back navigation is handed to a Runnable that the host supplies.
 */
package com.cylanex.sdk.ui.message;

import android.annotation.SuppressLint;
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
import com.cylanex.sdk.ui.data.model.MessageDetail;
import com.cylanex.sdk.ui.data.model.NoticeMessageList;
import com.cylanex.sdk.ui.message.callback.MessageType;

import java.util.HashMap;
import java.util.Map;

/**
 * 通知消息详情
 */

public class NoticeMessageDetailFragment extends BaseFragment {

    /**
     * Key that toBundle writes the parcelable item under and initData reads it from, so the two
     * must stay the same.
     */
    private static final String EXTRA_MESSAGE_DETAIL = "message_detail";

    private TextView title;
    private WebView content;
    private TextView time;

    private LoadingDialogWrapper loadingDialogWrapper;
    /**
     * Set by the host through setOnBackCallback; if it is null, tapping the toolbar navigation
     * does nothing.
     */
    private Runnable onBackCallback;

    /**
     * Builds the arguments for this fragment; the host attaches them so initData can get the
     * item's id.
     */
    public static Bundle toBundle(NoticeMessageList messageList) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_MESSAGE_DETAIL, messageList);
        return bundle;
    }

    public void setOnBackCallback(Runnable callback) {
        onBackCallback = callback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_message_detail";
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initView(View view) {
        // Created along with the views; getMessageDetail and its callbacks check it for null
        // before showing or dismissing it.
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());

        MaterialToolBar toolBar = findViewById(view, "notice_message_toolbar");
        toolBar.setTitle("公告消息详情");
        toolBar.setTitleStyle(Typeface.BOLD);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });

        title = findViewById(view, "xt_notice_det_tv_title");
        content = findViewById(view, "xt_notice_det_tv_content");
        time = findViewById(view, "xt_notice_det_tv_time");

        //WebView加载web资源
        WebSettings webSettings = content.getSettings();
        // Script is on so that pages loaded from the detail's content value can run JavaScript;
        // the SuppressLint annotation silences the lint warning for this call.
        webSettings.setJavaScriptEnabled(true);
        // 自适应屏幕宽度
        webSettings.setUseWideViewPort(true);
        // Wide viewport together with overview mode lets the page lay out at its own width and
        // then scale down to fit the WebView.
        webSettings.setLoadWithOverviewMode(true);
        // 设置不使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 禁用缩放
        webSettings.setSupportZoom(false);
        //隐藏缩放按钮
        webSettings.setBuiltInZoomControls(false);
        // Turning off built-in controls stops gesture zoom, and turning off display controls keeps
        // the on-screen zoom buttons hidden.
        webSettings.setDisplayZoomControls(false);

        // In compatibility mode the WebView lets an HTTPS page load some HTTP sub-resources, such
        // as images, instead of blocking all mixed content.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // 设置隐藏滚动条
        content.setHorizontalScrollBarEnabled(false);
        content.setVerticalScrollBarEnabled(false);
        content.setScrollbarFadingEnabled(true);
    }

    @Override
    protected void initData() {
        // Uses an empty bundle when no arguments were set, so getParcelable is not called on null.
        Bundle arguments = getArguments() == null ? Bundle.EMPTY : getArguments();
        NoticeMessageList messageList = arguments.getParcelable(EXTRA_MESSAGE_DETAIL);
        getMessageDetail(messageList.id);
    }

    private void getMessageDetail(int id) {
        // If the token is empty, no request is sent and the token-expired dialog asks the user to
        // sign in again.
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("article_id", String.valueOf(id));

        // The loading dialog only shows while the fragment is marked visible to the user, so a
        // fragment created off-screen loads quietly.
        if (loadingDialogWrapper != null && getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }

        // prepare turns the raw response string into a ResultBody through MessageDetail.format,
        // and each of the three outcome callbacks dismisses the loading dialog first.
        ClientRequest.with().post(HostConstants.getMessageDetail, params, new Callback.PrepareCallback<String, ResultBody<MessageDetail>>() {

            @Override
            public ResultBody<MessageDetail> prepare(String result) throws Throwable {
                return MessageDetail.format(result);
            }

            @Override
            public void onSuccess(ResultBody<MessageDetail> result) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                // Runs before the code check, so a NoticeMessageListFragment registered with the
                // dispatcher fetches its list again after any parsed detail response.
                MessageDispatcher.with().notifyMessageList(MessageType.NOTICE);

                if (result.getCode() == ResultBody.SUCCESS) {
                    MessageDetail detail = result.getData();
                    NoticeMessageDetailFragment.this.title.setText(detail.title);
                    NoticeMessageDetailFragment.this.time.setText(detail.createTime);
                    // The content field goes to loadUrl, so the WebView treats it as an address to
                    // load and not as inline HTML.
                    NoticeMessageDetailFragment.this.content.loadUrl(detail.content);
                } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                    // An expired-token code shows the same sign-in dialog as an empty local token.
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
                // Failures and cancellations show the same toast and leave the views blank.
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
