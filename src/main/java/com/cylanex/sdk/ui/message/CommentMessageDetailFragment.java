/*
 * Shows one comment message and its reply. toBundle stores the selected CommentMessageList,
 * initData reads it back and posts its id as opinion_id, and the parsed reply fills four text
 * views with the message, the reply and their two creation times. An empty stored token or a
 * TOKEN_EXCEED reply opens TokenExceedAlertDialog instead. The loading dialog is dismissed on
 * success, error and cancel alike, and the toolbar's back icon only runs the callback from
 * setOnBackCallback.
 */
package com.cylanex.sdk.ui.message;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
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
import com.cylanex.sdk.ui.data.model.CommentMessageDetail;
import com.cylanex.sdk.ui.data.model.CommentMessageList;
import com.cylanex.sdk.ui.message.callback.MessageType;

import java.util.HashMap;

public class CommentMessageDetailFragment extends BaseFragment {

    /**
     * Holds the same string as the activity detail's key but is a separate constant; toBundle and
     * initData here must agree on it.
     */
    private static final String EXTRA_MESSAGE_DETAIL = "message_detail";

    public static Bundle toBundle(CommentMessageList message) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_MESSAGE_DETAIL, message);
        return bundle;
    }


    private TextView message;
    private TextView replymessage;
    private TextView createtime;
    private TextView replycreatetime;
    /**
     * Run by the toolbar navigation icon; while null, the click does nothing.
     */
    private Runnable onBackCallback;
    private LoadingDialogWrapper loadingDialogWrapper;

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_comment_message_detail";
    }

    @Override
    protected void initView(View container) {
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());

        MaterialToolBar toolBar = findViewById(container, "comment_message_toolbar");
        toolBar.setTitle("回复详情");
        toolBar.setTitleStyle(Typeface.BOLD);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallback != null) onBackCallback.run();
            }
        });

        message = findViewById(container, "xt_feedback_det_tv_message");
        replymessage = findViewById(container, "xt_feedback_det_tv_replymessage");
        createtime = findViewById(container, "xt_feedback_det_tv_createtime");
        replycreatetime = findViewById(container, "xt_feedback_det_tv_replycreatetime");
    }

    @Override
    protected void initData() {
        // Missing arguments fall back to the empty bundle, so getParcelable is never called on
        // null.
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        CommentMessageList message = arguments.getParcelable(EXTRA_MESSAGE_DETAIL);

        getMessageDetail(message.id);
    }

    /**
     * Returns before any request when no token is stored.
     */
    private void getMessageDetail(int opinion_id) {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("opinion_id", String.valueOf(opinion_id));

        // The dialog appears only while the fragment is marked visible to the user.
        if (loadingDialogWrapper != null && getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }

        ClientRequest.with().post(HostConstants.getCommentMessageDetail, map, new Callback.PrepareCallback<String, ResultBody<CommentMessageDetail>>() {

            @Override
            public ResultBody<CommentMessageDetail> prepare(String result) throws Throwable {
                return CommentMessageDetail.format(result);
            }

            @Override
            public void onSuccess(ResultBody<CommentMessageDetail> result) {
                if (loadingDialogWrapper != null) loadingDialogWrapper.dismiss();
                // Sent after every reply that reaches onSuccess, before the code is checked.
                // ActivityMessageListFragment ignores COMMENT notices, so only listeners that
                // handle COMMENT react.
                MessageDispatcher.with().notifyMessageList(MessageType.COMMENT);

                if (result.getCode() == ResultBody.SUCCESS) {
                    CommentMessageDetail data = result.getData();
                    // Each view gets its text from a CommentMessageDetail getter, and all four
                    // views must have been found in initView.
                    message.setText(data.getMessage());
                    replymessage.setText(data.getReplyMessage());
                    createtime.setText(data.getCreateTime());
                    replycreatetime.setText(data.getReplyCreateTime());
                } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                    TokenExceedAlertDialog.show(getActivity());
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            // Errors and cancellations are handled identically: a fixed failure toast appears and
            // the text views are left unchanged.
            @Override
            public void onError(Throwable cause, boolean isOnCallback) {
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
