package com.cylanex.sdk.ui.message;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.callback.OnConsumer;
import com.cylanex.sdk.core.util.PagingHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.util.ViewRefreshState;
import com.cylanex.sdk.core.widget.refresh.RefreshViewLayout;
import com.cylanex.sdk.core.widget.refresh.api.RefreshLayout;
import com.cylanex.sdk.core.widget.refresh.listener.OnRefreshLoadMoreListener;
import com.cylanex.sdk.ui.common.LoadingDialogWrapper;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.CommentMessageList;
import com.cylanex.sdk.ui.data.model.MessageBody;
import com.cylanex.sdk.ui.message.adapter.CommentMessageAdapter;
import com.cylanex.sdk.ui.message.callback.MessageType;
import com.cylanex.sdk.ui.message.callback.OnMessageListChangedCallbacks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 意见反馈（评论）消息
 */
public class CommentMessageListFragment extends BaseFragment implements
        OnRefreshLoadMoreListener, OnMessageListChangedCallbacks {
    private final PagingHelper paging = PagingHelper.create();
    private final CommentMessageAdapter adapter = new CommentMessageAdapter();
    private RefreshViewLayout refreshViewLayout;
    private LoadingDialogWrapper loadingDialogWrapper;
    private LinearLayout stateContainer;
    private OnConsumer<CommentMessageList> onCommentMessageDetailCallback;
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;

    public void setOnCommentMessageDetailCallback(OnConsumer<CommentMessageList> onCommentMessageDetailCallback) {
        this.onCommentMessageDetailCallback = onCommentMessageDetailCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_message_list";
    }

    @Override
    protected void initView(View contentView) {
        this.loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());
        this.refreshViewLayout = findViewById(contentView, "message_list_refresh");
        refreshViewLayout.setOnRefreshLoadMoreListener(this);
        ListView listView = findViewById(contentView, "message_list_view");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CommentMessageList info = adapter.getItem(position);
                if (info.getStatus() == 0) {
                    ToastHelper.show("该问题暂无回复!");
                } else {
                    if (onCommentMessageDetailCallback != null) {
                        onCommentMessageDetailCallback.accept(info);
                    }
                }
            }
        });
        stateContainer = findViewById(contentView, "state_view_container");
        ImageView stateIcon = findViewById(contentView, "state_view_icon");
        TextView stateTextView = findViewById(contentView, "state_view_text");
        stateIcon.setImageResource(getDrawableId("yc_icon_status_msg"));
        stateTextView.setText("暂无相关消息");
    }

    @Override
    protected void initData() {
        MessageDispatcher.with().register(this);
        getMessageList();
    }

    @Override
    public void onRefresh(RefreshLayout refresh) {
        viewRefreshState = ViewRefreshState.Refresh;
        getMessageList();
    }

    @Override
    public void onLoadMore(RefreshLayout refresh) {
        viewRefreshState = ViewRefreshState.LoadMore;
        getMessageList();
    }

    @Override
    public void onMessageListChanged(MessageType type) {
        if (type == MessageType.COMMENT) {
            viewRefreshState = ViewRefreshState.Append;
            getMessageList();
        }
    }

    private void getMessageList() {
        final String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }
        final Map<String, String> params = new HashMap<>();
        params.put("token", token);
        if (viewRefreshState != ViewRefreshState.LoadMore) {
            params.put("user_play", AccountManager.with().getUid());
        }
        params.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));
        if (loadingDialogWrapper != null && (viewRefreshState == ViewRefreshState.Default) && getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }
        ClientRequest.with().post(HostConstants.getCommentMessageList, params,
                new Callback.PrepareCallback<String, ResultBody<MessageBody<List<CommentMessageList>>>>() {
                    @Override
                    public ResultBody<MessageBody<List<CommentMessageList>>> prepare(String result) throws Throwable {
                        return CommentMessageList.format(result);
                    }

                    @Override
                    public void onSuccess(ResultBody<MessageBody<List<CommentMessageList>>> result) {
                        if (loadingDialogWrapper != null) {
                            loadingDialogWrapper.dismiss();
                        }
                        int total = result.getData().total;
                        int readTotal = result.getData().readTotal;
                        int feedbackTotal = result.getData().replyTotal;
                        MessageDispatcher.with().notifyCommentState(total, readTotal, feedbackTotal);
                        if (result.getCode() == ResultBody.SUCCESS) {
                            List<CommentMessageList> messageList = result.getData().message;
                            if (viewRefreshState == ViewRefreshState.Default) {
                                if (messageList.isEmpty()) {
                                    stateContainer.setVisibility(View.VISIBLE);
                                    refreshViewLayout.setVisibility(View.GONE);
                                } else {
                                    stateContainer.setVisibility(View.GONE);
                                    refreshViewLayout.setVisibility(View.VISIBLE);
                                }
                            } else {
                                stateContainer.setVisibility(View.GONE);
                                refreshViewLayout.setVisibility(View.VISIBLE);
                            }
                            refreshViewLayout.finish(viewRefreshState, (messageList != null && messageList.isEmpty()));
                            boolean isRefresh = viewRefreshState != ViewRefreshState.LoadMore;
                            adapter.setDataChanged(messageList, isRefresh);
                        } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                            refreshViewLayout.finish(viewRefreshState);
                            TokenExceedAlertDialog.show(getActivity());
                        } else {
                            refreshViewLayout.finish(viewRefreshState);
                            if (getUserVisibleHint()) {
                                ToastHelper.show(result.getMsg());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        if (loadingDialogWrapper != null) {
                            loadingDialogWrapper.dismiss();
                        }
                        refreshViewLayout.finish(viewRefreshState);
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        if (loadingDialogWrapper != null) {
                            loadingDialogWrapper.dismiss();
                        }
                        refreshViewLayout.finish(viewRefreshState);
                    }
                });
    }

    @Override
    public void onDestroyView() {
        MessageDispatcher.with().unregister(this);
        super.onDestroyView();
    }
}
