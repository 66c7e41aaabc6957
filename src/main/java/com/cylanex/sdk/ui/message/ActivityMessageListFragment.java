/*
 * Shows the paged list of activity messages and forwards the total and read counts to
 * MessageDispatcher. Every load goes through getMessageList. That covers the first load,
 * pull-to-refresh, load-more and an ACTIVITY change notice, and each trigger first records itself
 * in viewRefreshState. That one field decides which page is requested, whether the loading dialog
 * and the empty-state view can appear, and how the finished layout and the adapter are updated.
 * Tapping a row hands that row's item to the callback set by setOnActivityMessageDetailCallback.
 * The fragment registers with MessageDispatcher in initData and unregisters in onDestroyView.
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
import com.cylanex.sdk.ui.data.model.ActivityMessageList;
import com.cylanex.sdk.ui.data.model.MessageBody;
import com.cylanex.sdk.ui.message.adapter.ActivityMessageAdapter;
import com.cylanex.sdk.ui.message.callback.MessageType;
import com.cylanex.sdk.ui.message.callback.OnMessageListChangedCallbacks;

import java.util.HashMap;
import java.util.List;

public class ActivityMessageListFragment extends BaseFragment implements OnRefreshLoadMoreListener, OnMessageListChangedCallbacks {

    /**
     * Supplies the page number to request for the current refresh state.
     */
    private final PagingHelper paging = PagingHelper.create();
    private final ActivityMessageAdapter adapter = new ActivityMessageAdapter();
    private RefreshViewLayout refreshViewLayout;
    /**
     * Stays Default only until the first refresh, load-more or change notice. Nothing sets it
     * back, so the loading dialog and the empty-state view are limited to the first load.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;
    /**
     * Receives the tapped row's item; with no callback set, taps do nothing.
     */
    private OnConsumer<ActivityMessageList> onActivityMessageDetailCallback;
    private LinearLayout stateContainer;
    private LoadingDialogWrapper loadingDialogWrapper;

    public void setOnActivityMessageDetailCallback(OnConsumer<ActivityMessageList> onActivityMessageDetailCallback) {
        this.onActivityMessageDetailCallback = onActivityMessageDetailCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_message_list";
    }

    @Override
    protected void initView(View container) {
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());

        refreshViewLayout = findViewById(container, "message_list_refresh");
        refreshViewLayout.setOnRefreshLoadMoreListener(this);

        ListView listView = findViewById(container, "message_list_view");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onActivityMessageDetailCallback != null)
                    onActivityMessageDetailCallback.accept(adapter.getItem(position));
            }
        });

        //界面状态
        stateContainer = findViewById(container, "state_view_container");
        ImageView stateViewIcon = findViewById(container, "state_view_icon");
        TextView stateViewText = findViewById(container, "state_view_text");
        stateViewIcon.setImageResource(getDrawableId("yc_icon_status_msg"));
        stateViewText.setText("暂无相关消息");
    }

    @Override
    protected void initData() {
        MessageDispatcher.with().register(this);
        getMessageList();
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // Each trigger sets the state before calling getMessageList, which reads it when building
        // the request and again when the reply arrives.
        viewRefreshState = ViewRefreshState.Refresh;
        getMessageList();
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        viewRefreshState = ViewRefreshState.LoadMore;
        getMessageList();
    }

    @Override
    public void onMessageListChanged(MessageType type) {
        // Notices for other message types are ignored. An ACTIVITY notice, such as the one
        // ActivityMessageDetailFragment sends after loading, reloads the list in Append state.
        if (type == MessageType.ACTIVITY) {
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
        HashMap<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("user_play", AccountManager.with().getUid());
        // The page comes from PagingHelper for the current state, so refresh and load-more can ask
        // for different pages.
        map.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));

        // Only the first load, and only while the fragment is marked visible, shows the blocking
        // dialog.
        if (loadingDialogWrapper != null && viewRefreshState == ViewRefreshState.Default && getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }
        ClientRequest.with().post(HostConstants.getActivityMessageList, map, new Callback.PrepareCallback<String, ResultBody<MessageBody<List<ActivityMessageList>>>>() {

            @Override
            public ResultBody<MessageBody<List<ActivityMessageList>>> prepare(String result) throws Throwable {
                return ActivityMessageList.format(result);
            }

            @Override
            public void onSuccess(ResultBody<MessageBody<List<ActivityMessageList>>> result) {
                if (loadingDialogWrapper != null) loadingDialogWrapper.dismiss();

                // The counts are read and forwarded before the result code is checked, so they go
                // out for every reply that reaches onSuccess.
                int total = result.getData().total;
                int readTotal = result.getData().readTotal;
                MessageDispatcher.with().notifyActivityState(total, readTotal);

                if (result.getCode() == ResultBody.SUCCESS) {
                    MessageBody<List<ActivityMessageList>> body = result.getData();
                    List<ActivityMessageList> data = body.message;

                    // Example: a first load that returns an empty list shows the empty-state view
                    // and hides the list, while an empty reply to refresh or load-more keeps the
                    // list visible.
                    if (viewRefreshState == ViewRefreshState.Default && data.isEmpty()) {
                        stateContainer.setVisibility(View.VISIBLE);
                        refreshViewLayout.setVisibility(View.GONE);
                    } else {
                        stateContainer.setVisibility(View.GONE);
                        refreshViewLayout.setVisibility(View.VISIBLE);
                    }

                    // The second argument tells the layout whether this reply carried no rows.
                    refreshViewLayout.finish(viewRefreshState, data != null && data.isEmpty());
                    // The flag is false only for LoadMore; Default, Refresh and Append all pass
                    // true.
                    adapter.setDataChanged(data, viewRefreshState != ViewRefreshState.LoadMore);
                } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                    refreshViewLayout.finish(viewRefreshState);
                    TokenExceedAlertDialog.show(getActivity());
                } else {
                    refreshViewLayout.finish(viewRefreshState);
                    // Server messages are toasted only while the fragment is visible, but a token
                    // expiry shows its dialog regardless.
                    if (getUserVisibleHint()) ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable cause, boolean isOnCallback) {
                if (loadingDialogWrapper != null) loadingDialogWrapper.dismiss();
                // Failures only finish the layout for the current state; no message is shown.
                refreshViewLayout.finish(viewRefreshState);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                if (loadingDialogWrapper != null) loadingDialogWrapper.dismiss();
                refreshViewLayout.finish(viewRefreshState);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in initData before the view is torn down.
        MessageDispatcher.with().unregister(this);
        super.onDestroyView();
    }
}
