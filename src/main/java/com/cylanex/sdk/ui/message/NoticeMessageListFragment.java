/*
 * Shows the paged notice list with pull-to-refresh and load-more. Four things start a request: the
 * first load, a refresh, a load-more, and a NOTICE change from MessageDispatcher. Each one sets
 * the shared viewRefreshState field and then calls getMessageList. getMessageList asks
 * PagingHelper for the page that matches that state and posts it. Its callback reads the same
 * field to end the refresh layout's state and to decide whether to replace or add to the adapter's
 * items. Tapping an item hands it to a consumer set by the host, and the fragment stays registered
 * with MessageDispatcher from initData until onDestroyView.
 */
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
import com.cylanex.sdk.ui.data.model.MessageBody;
import com.cylanex.sdk.ui.data.model.NoticeMessageList;
import com.cylanex.sdk.ui.message.adapter.NoticeMessageAdapter;
import com.cylanex.sdk.ui.message.callback.MessageType;
import com.cylanex.sdk.ui.message.callback.OnMessageListChangedCallbacks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticeMessageListFragment extends BaseFragment implements OnRefreshLoadMoreListener,
        OnMessageListChangedCallbacks {

    /**
     * Turns the current ViewRefreshState into the page number sent with each request.
     */
    private final PagingHelper paging = PagingHelper.create();
    /**
     * One adapter per fragment instance; setDataChanged either replaces its items or adds to them.
     */
    private final NoticeMessageAdapter adapter = new NoticeMessageAdapter();

    private LoadingDialogWrapper loadingDialogWrapper;
    private RefreshViewLayout refreshViewLayout;
    /**
     * Records why the current request was made. It starts as Default for the first load and is
     * overwritten by each trigger; no shown code sets it back to Default.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;
    /**
     * Empty-state view shown in place of the refresh layout when the first load returns no items.
     */
    private LinearLayout stateContainer;
    /**
     * If it is null, tapping an item does nothing.
     */
    private OnConsumer<NoticeMessageList> onNoticeMessageDetailCallback;

    public void setOnNoticeMessageDetailCallback(OnConsumer<NoticeMessageList> callbacks) {
        onNoticeMessageDetailCallback = callbacks;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_message_list";
    }

    @Override
    protected void initView(View view) {
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());

        // 刷新控件
        refreshViewLayout = findViewById(view, "message_list_refresh");
        // This fragment handles both the pull-down refresh and the pull-up load-more callbacks.
        refreshViewLayout.setOnRefreshLoadMoreListener(this);

        // 列表
        ListView messageListView = findViewById(view, "message_list_view");
        messageListView.setAdapter(adapter);
        messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onNoticeMessageDetailCallback != null) {
                    // Hands the adapter item at the tapped position to the host.
                    onNoticeMessageDetailCallback.accept(adapter.getItem(position));
                }
            }
        });

        // 默认显示
        stateContainer = findViewById(view, "state_view_container");
        ImageView stateIcon = findViewById(view, "state_view_icon");
        TextView stateText = findViewById(view, "state_view_text");
        stateIcon.setImageResource(getDrawableId("yc_icon_status_msg"));
        stateText.setText("暂无相关消息");
    }

    @Override
    protected void initData() {
        // Registering before the first request lets a detail screen's notifyMessageList(NOTICE)
        // reach onMessageListChanged here; onDestroyView undoes this.
        MessageDispatcher.with().register(this);
        getMessageList();
    }

    @Override
    public void onRefresh(RefreshLayout layout) {
        viewRefreshState = ViewRefreshState.Refresh;
        getMessageList();
    }

    @Override
    public void onLoadMore(RefreshLayout layout) {
        viewRefreshState = ViewRefreshState.LoadMore;
        getMessageList();
    }

    @Override
    public void onMessageListChanged(MessageType type) {
        if (type == MessageType.NOTICE) {
            // Append is not LoadMore, so the callback replaces the adapter's items and does not
            // add to them.
            viewRefreshState = ViewRefreshState.Append;
            getMessageList();
        }
    }

    private void getMessageList() {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("user_play", AccountManager.with().getUid());
        // The page number comes from PagingHelper for the current state, so refresh, load-more and
        // append can each ask for a different page.
        params.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));

        // The dialog only appears for the Default first load and only while visible; refresh and
        // load-more rely on the refresh layout's own indicator.
        if (loadingDialogWrapper != null && viewRefreshState == ViewRefreshState.Default
                && NoticeMessageListFragment.this.getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }

        ClientRequest.with().post(HostConstants.getMessageList, params, new Callback.PrepareCallback<String, ResultBody<MessageBody<List<NoticeMessageList>>>>() {
            @Override
            public ResultBody<MessageBody<List<NoticeMessageList>>> prepare(String result) throws Throwable {
                return NoticeMessageList.format(result);
            }

            @Override
            public void onSuccess(ResultBody<MessageBody<List<NoticeMessageList>>> result) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }

                // The total and read counts go to MessageDispatcher through notifyNoticeState for
                // each parsed response, before the result code is checked.
                int total = result.getData().total;
                int readTotal = result.getData().readTotal;
                MessageDispatcher.with().notifyNoticeState(total, readTotal);

                if (result.getCode() == ResultBody.SUCCESS) {
                    List<NoticeMessageList> messageList = result.getData().message;

                    // 处理默认显示状态
                    if (viewRefreshState == ViewRefreshState.Default && messageList.isEmpty()) {
                        stateContainer.setVisibility(View.VISIBLE);
                        refreshViewLayout.setVisibility(View.GONE);
                    } else {
                        stateContainer.setVisibility(View.GONE);
                        refreshViewLayout.setVisibility(View.VISIBLE);
                    }

                    // 处理上下拉刷新状态
                    boolean isNoMoreData = messageList != null && messageList.isEmpty();
                    refreshViewLayout.finish(viewRefreshState, isNoMoreData);
                    // Only LoadMore adds to the list; Default, Refresh and Append clear it first.
                    // For example, after loading page 2 the list holds pages 1 and 2, and a
                    // refresh then replaces all of them with the returned page.
                    boolean cleared = viewRefreshState != ViewRefreshState.LoadMore;
                    adapter.setDataChanged(messageList, cleared);
                } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                    // Even on a failure code, finish is called so the layout leaves its refreshing
                    // or loading state.
                    refreshViewLayout.finish(viewRefreshState);
                    TokenExceedAlertDialog.show(getActivity());
                } else {
                    refreshViewLayout.finish(viewRefreshState);
                    // The server's message is only shown as a toast while the fragment is visible
                    // to the user.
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
                // Errors and cancellations only end the pull state and show no toast, unlike the
                // detail screen.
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
        // Unregisters before the superclass call, so no dispatcher notification reaches this
        // fragment once its view is destroyed.
        MessageDispatcher.with().unregister(this);
        super.onDestroyView();
    }
}
