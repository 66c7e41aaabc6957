/*
 * Loads the rebate activities of the logged-in account into a ListView and shows an empty-state
 * panel when the first load has nothing. Taps on rows and on each row's apply button are forwarded
 * to callbacks set by the host. Load-more is turned off, so requests come only from initData, in
 * the Default state, and from pull-to-refresh, and no page parameter is sent. getActivityList and
 * its callback share viewRefreshState to decide the empty panel, the loading dialog and whether
 * rows replace or append.
 */
package com.cylanex.sdk.ui.welfare;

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
import com.cylanex.sdk.ui.data.model.RebateActivityList;
import com.cylanex.sdk.ui.welfare.adapter.ActivityListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 返利活动子Fragment ActivityListFragment
 */
public class ActivityListFragment extends BaseFragment implements OnRefreshLoadMoreListener {

    private final PagingHelper paging = PagingHelper.create();
    private final ActivityListAdapter adapter = new ActivityListAdapter();
    private RefreshViewLayout refreshLayoutView;
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;
    /**
     * Created in initView; the null checks cover requests that finish before or without it.
     */
    private LoadingDialogWrapper loadingDialogWrapper;
    /**
     * Read when the apply button is clicked, so the host may set it before or after initView; when
     * null, clicks are ignored.
     */
    private OnConsumer<RebateActivityList> onRebateApplyCallbacks;
    /**
     * Read at row-click time with the tapped item; when null, taps do nothing.
     */
    private OnConsumer<RebateActivityList> onRebateDetailCallbacks;
    /**
     * Empty-state panel, shown in place of the refresh layout only after an empty initial load.
     */
    private LinearLayout stateContainer;

    /**
     * 设置申领返利回调值
     *
     * @param onRebateApplyCallbacks 申领返利回调值
     */
    public void setOnRebateApplyCallbacks(OnConsumer<RebateActivityList> onRebateApplyCallbacks) {
        this.onRebateApplyCallbacks = onRebateApplyCallbacks;
    }

    /**
     * 设置返利详情回调值
     *
     * @param onRebateDetailCallbacks 返利详情回调值
     */
    public void setOnRebateDetailCallbacks(OnConsumer<RebateActivityList> onRebateDetailCallbacks) {
        this.onRebateDetailCallbacks = onRebateDetailCallbacks;
    }


    @Override
    protected String getLayoutResName() {
        return "yc_fragment_refresh_list";
    }

    @Override
    protected void initView(View view) {
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());


        // 设置刷新View和RefreshList事件
        refreshLayoutView = findViewById(view, "refresh_layout");
        // With load-more off, only pull-to-refresh can fire a new request after the first one.
        refreshLayoutView.setEnableLoadMore(false);
        refreshLayoutView.setOnRefreshLoadMoreListener(this);
        // Called once up front with the initial Default state and a false no-more-data flag,
        // before any request is sent.
        refreshLayoutView.finish(viewRefreshState, false);

        ListView refreshListView = findViewById(view, "refresh_list_view");
        refreshListView.setAdapter(adapter);
        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onRebateDetailCallbacks != null) {
                    onRebateDetailCallbacks.accept(adapter.getItem(position));
                }
            }
        });

        // The adapter's apply button is relayed through this fragment, so the host callback can be
        // swapped without touching the adapter.
        adapter.setOnRebateApplyCallbacks(new OnConsumer<RebateActivityList>() {
            @Override
            public void accept(RebateActivityList data) {
                if (onRebateApplyCallbacks != null) {
                    onRebateApplyCallbacks.accept(data);
                }
            }
        });
        this.stateContainer = findViewById(view, "state_view_container");
        ImageView stateIcon = findViewById(view, "state_view_icon");
        TextView stateText = findViewById(view, "state_view_text");
        // Icon and text are set once here; onSuccess only toggles whether the panel shows.
        stateIcon.setImageResource(getDrawableId("yc_icon_status_activity"));
        stateText.setText("暂无活动");
    }

    @Override
    protected void initData() {
        // First request; viewRefreshState is still Default at this point.
        getActivityList();
    }

    @Override
    public void onRefresh(RefreshLayout refresh) {
        // Refresh reuses the same request and replaces the rows; there is no paging here.
        viewRefreshState = ViewRefreshState.Refresh;
        getActivityList();
    }

    @Override
    public void onLoadMore(RefreshLayout refresh) {
        viewRefreshState = ViewRefreshState.LoadMore;
        getActivityList();
    }

    private void getActivityList() {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        // The dialog shows only for the initial load and only while the fragment is visible to the
        // user; a pull-to-refresh relies on its own indicator.
        if (loadingDialogWrapper != null && viewRefreshState == ViewRefreshState.Default && this.getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }
        // 获取数据列表
        ClientRequest.with().post(HostConstants.getGameRebateActivity, params, new Callback.PrepareCallback<String, ResultBody<List<RebateActivityList>>>() {

            @Override
            public ResultBody<List<RebateActivityList>> prepare(String rawResult) throws Throwable {
                // Parses the raw response text into a ResultBody holding the activity list.
                return RebateActivityList.format(rawResult);
            }

            @Override
            public void onSuccess(ResultBody<List<RebateActivityList>> result) {
                // The dialog is dismissed on success, error and cancel alike, so it never outlives
                // the request.
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                if (result.getCode() == ResultBody.SUCCESS) {
                    List<RebateActivityList> rebateActivityList = result.getData();
                    // The panel shows only when the Default load returns null or an empty list.
                    // For example, a first load returning [] hides the list and shows "暂无活动",
                    // while a refresh returning [] keeps the list visible.
                    if (viewRefreshState == ViewRefreshState.Default && (rebateActivityList == null || rebateActivityList.isEmpty())) {
                        stateContainer.setVisibility(View.VISIBLE);
                        refreshLayoutView.setVisibility(View.GONE);
                    } else {
                        stateContainer.setVisibility(View.GONE);
                        refreshLayoutView.setVisibility(View.VISIBLE);
                    }
                    // True only for a non-null empty list; null data does not mark the end.
                    boolean isNoMoreData = rebateActivityList != null && rebateActivityList.isEmpty();
                    // 设置下拉刷新视图的状态值
                    refreshLayoutView.finish(viewRefreshState, isNoMoreData);
                    // 刷新数据
                    boolean isDataRefresh = viewRefreshState != ViewRefreshState.LoadMore;
                    // Default and Refresh replace the adapter's rows; LoadMore would append them.
                    adapter.setDataChanged(rebateActivityList, isDataRefresh);
                } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                    // Expired token: the indicator is stopped, then the token dialog is shown.
                    refreshLayoutView.finish(viewRefreshState);
                    TokenExceedAlertDialog.show(getActivity());
                } else {
                    // 设置下拉刷新视图的状态值
                    refreshLayoutView.finish(viewRefreshState);
                    // 展示Toast
                    if (getUserVisibleHint()) {
                        // Server messages are toasted only while the fragment is visible, so a
                        // hidden tab stays silent.
                        ToastHelper.show(result.getMsg());
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (loadingDialogWrapper != null) {
                    // On an error the dialog is closed and the indicator stopped, with no message
                    // to the user.
                    loadingDialogWrapper.dismiss();
                }
                // 设置下拉刷新视图的状态值
                refreshLayoutView.finish(viewRefreshState);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                if (loadingDialogWrapper != null) {
                    // Cancel is handled like an error: the dialog is dismissed and the indicator
                    // finished.
                    loadingDialogWrapper.dismiss();
                }
                // 设置下拉刷新视图的状态值
                refreshLayoutView.finish(viewRefreshState);
            }
        });
    }
}
