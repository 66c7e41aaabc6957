/*
 * Shows one activity message. The caller builds the arguments with toBundle, initData reads that
 * parcel back and posts its id to the message-detail endpoint, and the success callback fills the
 * title and time views and loads the returned content into a WebView. An empty stored token or a
 * TOKEN_EXCEED reply opens TokenExceedAlertDialog instead of showing the message. Back navigation
 * is left to the caller: the toolbar only runs the callback given to setOnBackCallback.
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
import com.cylanex.sdk.ui.data.model.ActivityMessageList;
import com.cylanex.sdk.ui.data.model.MessageDetail;
import com.cylanex.sdk.ui.message.callback.MessageType;

import java.util.HashMap;

public class ActivityMessageDetailFragment extends BaseFragment {

    /**
     * toBundle writes under this key and initData reads under it, so both sides must keep using
     * it.
     */
    private static final String EXTRA_MESSAGE_DETAIL = "message_detail";

    public static Bundle toBundle(ActivityMessageList message) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_MESSAGE_DETAIL, message);
        return bundle;
    }

    private TextView title;
    private WebView content;
    private TextView time;
    /**
     * Run when the toolbar navigation icon is clicked; while null, the click does nothing.
     */
    private Runnable onBackCallback;
    private LoadingDialogWrapper loadingDialogWrapper;

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_message_detail";
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void initView(View container) {
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());

        MaterialToolBar toolBar = findViewById(container, "notice_message_toolbar");
        toolBar.setTitle("活动消息详情");
        toolBar.setTitleStyle(Typeface.BOLD);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallback != null) onBackCallback.run();
            }
        });


        title = findViewById(container, "xt_notice_det_tv_title");
        content = findViewById(container, "xt_notice_det_tv_content");
        time = findViewById(container, "xt_notice_det_tv_time");

        // With these settings the page can run JavaScript, is laid out with its own viewport and
        // zoomed out to fit the view width, is always fetched from the network rather than the
        // cache, and cannot be zoomed.
        WebSettings ws = content.getSettings();
        //启用javascript
        ws.setJavaScriptEnabled(true);
        ws.setUseWideViewPort(true);
        // 和setUseWideViewPort(true)配合使用
        ws.setLoadWithOverviewMode(true);

        // 不使用缓存
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 禁止缩放
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);
        //下面隐藏WebView原生的控制按钮
        ws.setDisplayZoomControls(false);
        // Compatibility mode lets an HTTPS page load some plain-HTTP content, such as images, as
        // the platform defines that mode.
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        content.setHorizontalScrollBarEnabled(false);//水平不显示小竖条
        content.setVerticalScrollBarEnabled(false); //垂直不显示小竖条
        content.setScrollbarFadingEnabled(true);    //停止拉动滚动条，滚动条变浅变细
    }

    @Override
    protected void initData() {
        // Missing arguments fall back to the empty bundle, so getParcelable is never called on
        // null.
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        ActivityMessageList message = arguments.getParcelable(EXTRA_MESSAGE_DETAIL);
        getMessageDetail(message.id);
    }

    /**
     * Posts the token and article_id, then renders the parsed reply in the callback; with no
     * stored token it returns before any request is made.
     */
    private void getMessageDetail(int article_id) {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("article_id", String.valueOf(article_id));

        // The dialog is shown only while the fragment is marked visible to the user, so a hidden
        // fragment loads without one.
        if (loadingDialogWrapper != null && getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }
        ClientRequest.with().post(HostConstants.getMessageDetail, map, new Callback.PrepareCallback<String, ResultBody<MessageDetail>>() {

            @Override
            public ResultBody<MessageDetail> prepare(String result) throws Throwable {
                return MessageDetail.format(result);
            }

            @Override
            public void onSuccess(ResultBody<MessageDetail> result) {
                if (loadingDialogWrapper != null) loadingDialogWrapper.dismiss();
                // Sent for every reply that reaches onSuccess, before its code is checked;
                // ActivityMessageListFragment answers an ACTIVITY notice by reloading its list in
                // Append state.
                MessageDispatcher.with().notifyMessageList(MessageType.ACTIVITY);

                if (result.getCode() == ResultBody.SUCCESS) {
                    MessageDetail data = result.getData();
                    title.setText(data.title);
                    time.setText(data.createTime);
                    // The content field is treated as a URL for the WebView to load, not as text
                    // to display.
                    content.loadUrl(data.content);
                } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                    TokenExceedAlertDialog.show(getActivity());
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable cause, boolean isOnCallback) {
                // Errors and cancellations end the same way: the dialog is dismissed, a fixed
                // failure toast appears, and the views keep whatever they showed.
                if (loadingDialogWrapper != null) loadingDialogWrapper.dismiss();
                ToastHelper.show("加载详情失败!");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                if (loadingDialogWrapper != null) loadingDialogWrapper.dismiss();
                ToastHelper.show("加载详情失败!");
            }
        });
    }
}
