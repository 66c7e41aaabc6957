/*
 * Shows the signed-in user's recharge orders in a pull-to-refresh list, and opens an order's
 * detail in a child fragment that sits on top of the list. initView wires the views and listeners,
 * and initData starts the first load. Pull-to-refresh, load-more and a changed order each set
 * viewRefreshState and then call getOrderList, so the request's page number and the handling of
 * its reply depend on that shared field. The reply either fills the adapter, shows an empty-state
 * panel, shows the token dialog or shows a toast. Tapping a row swaps the list container for the
 * detail frame, and the detail fragment's callbacks swap them back.
 */
package com.cylanex.sdk.ui.order;

import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.util.PagingHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.util.ViewRefreshState;
import com.cylanex.sdk.core.widget.MaterialToolBar;
import com.cylanex.sdk.core.widget.refresh.RefreshViewLayout;
import com.cylanex.sdk.core.widget.refresh.api.RefreshLayout;
import com.cylanex.sdk.core.widget.refresh.listener.OnRefreshLoadMoreListener;
import com.cylanex.sdk.ui.common.LoadingDialogWrapper;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.RechargeOrderList;
import com.cylanex.sdk.ui.order.adapter.RechargeOrderAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 充值订单列表
 */
public class RechargeOrderListFragment extends BaseFragment implements OnRefreshLoadMoreListener {


    /**
     * Turns the current refresh state into the page number sent with each request.
     */
    private final PagingHelper paging = PagingHelper.create();

    /**
     * Holds the rows for the whole life of the fragment: load-more appends to them, and the other
     * loads replace them.
     */
    private final RechargeOrderAdapter adapter = new RechargeOrderAdapter();
    private LoadingDialogWrapper loadingDialogWrapper;
    private LinearLayout container;
    private FrameLayout orderSecondary;
    private RefreshViewLayout refreshLayoutView;
    /**
     * Run when the toolbar navigation is tapped; while it is null, the tap does nothing.
     */
    private Runnable onBackCallback;
    /**
     * Records which action started the pending request, and the callbacks read it to pick the
     * page, the dialog, the empty view and how to finish the refresh layout; it stays at the last
     * action until another one changes it.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;
    /**
     * Empty-state panel that takes the refresh layout's place when a Default load returns no
     * orders.
     */
    private LinearLayout stateContainer;

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_recharge_order_list";
    }

    @Override
    protected void initView(View root) {
        // Created once here; every request callback dismisses it, whether or not it was shown.
        this.loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());
        this.container = findViewById(root, "recharge_order_container");
        this.orderSecondary = findViewById(root, "recharge_order_secondary");

        MaterialToolBar toolBar = findViewById(root, "recharge_order_toolbar");
        toolBar.setTitle("\u6211\u7684\u8ba2\u5355");
        toolBar.setTitleStyle(Typeface.BOLD);

        toolBar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });


        // Final so the anonymous listener can capture it; the hint hides itself on the first tap
        // and stays hidden for this view.
        final RelativeLayout hintView = findViewById(root, "recharge_order_hint");

        hintView.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                hintView.setVisibility(View.GONE);
            }
        });

        this.refreshLayoutView = findViewById(root, "recharge_order_refresh_layout");


        // The fragment itself takes both pull-to-refresh and load-more events, and both lead to
        // getOrderList.
        this.refreshLayoutView.setOnRefreshLoadMoreListener(this);

        ListView refreshListView = findViewById(root, "recharge_order_list");
        refreshListView.setAdapter(adapter);
        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's backing list directly, because the adapter's
                // getItem reads currentList at that index.
                showOrderDetail(adapter.getItem(position));


            }
        });

        this.stateContainer = findViewById(root, "state_view_container");
        ImageView stateIcon = findViewById(root, "state_view_icon");
        TextView stateText = findViewById(root, "state_view_text");
        // The empty-state content is set once here; getOrderList only toggles the panel's
        // visibility.
        stateIcon.setImageResource(getDrawableId("yc_icon_status_no_data"));
        stateText.setText("暂无订单");


    }

    @Override
    protected void initData() {
        // The first load runs with the Default state, so it may show the loading dialog and the
        // empty view.
        getOrderList();
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // The state must be set before the request, because the page number and the success
        // handling both read it.
        this.viewRefreshState = ViewRefreshState.Refresh;
        getOrderList();
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        // LoadMore makes the success handler append rows instead of replacing them.
        this.viewRefreshState = ViewRefreshState.LoadMore;
        getOrderList();

    }

    /**
     * Loads one page of recharge orders, or shows the token dialog and sends nothing when no token
     * is stored.
     */
    private void getOrderList() {

        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
        } else {
            // The request carries the token, a fixed order_type of "1", the user id and the page
            // for the current state.
            Map<String, String> map = new HashMap<>();
            map.put("token", token);
            map.put("order_type", "1");
            map.put("user_play", AccountManager.with().getUid());
            map.put("page", String.valueOf(paging.getCurrentPage(this.viewRefreshState)));

            // 如果是页面显示出来的时候加载
            if (viewRefreshState == ViewRefreshState.Default && loadingDialogWrapper != null && getUserVisibleHint()) {
                // Only Default loads shown to the user get the dialog; refresh and load-more
                // requests never show it.
                loadingDialogWrapper.show();
            }

            ClientRequest.with().post(HostConstants.getSpendOrder, map, new Callback.PrepareCallback<String, ResultBody<List<RechargeOrderList>>>() {

                @Override
                public ResultBody<List<RechargeOrderList>> prepare(String rawResult) throws Throwable {

                    // Parses the raw response into a ResultBody before onSuccess runs.
                    return RechargeOrderList.format(rawResult);
                }

                @Override
                public void onSuccess(ResultBody<List<RechargeOrderList>> result) {

                    if (loadingDialogWrapper != null) {
                        loadingDialogWrapper.dismiss();
                    }

                    // Three outcomes follow: success fills the list, an expired token shows the
                    // login dialog, and any other code shows the server's message.
                    if (result.getCode() == ResultBody.SUCCESS) {
                        List<RechargeOrderList> orderList = result.getData();
                        // The empty panel appears only for an empty Default load; an empty Refresh
                        // keeps the refresh layout visible, and setDataChanged then clears the
                        // rows.
                        if (viewRefreshState == ViewRefreshState.Default && orderList.isEmpty()) {
                            stateContainer.setVisibility(View.VISIBLE);
                            refreshLayoutView.setVisibility(View.GONE);
                        } else {
                            stateContainer.setVisibility(View.GONE);
                            refreshLayoutView.setVisibility(View.VISIBLE);
                        }

                        boolean isNoMoreData = false;
                        // An empty page is taken to mean that no further pages exist; finish gets
                        // this flag so that load-more can stop.
                        if (orderList != null && orderList.isEmpty()) {
                            isNoMoreData = true;
                        }
                        refreshLayoutView.finish(viewRefreshState, isNoMoreData);

                        // Default and Refresh replace the rows, and LoadMore appends them: for
                        // example, 10 rows plus a load-more page of 10 gives 20, and a later
                        // refresh with 10 rows gives 10.
                        boolean isNotLoadMore = viewRefreshState != ViewRefreshState.LoadMore;
                        adapter.setDataChanged(orderList, isNotLoadMore);
                    } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                        // Without a no-more-data flag, the refresh layout only ends its current
                        // animation.
                        refreshLayoutView.finish(viewRefreshState);
                        TokenExceedAlertDialog.show(getActivity());
                    } else {
                        refreshLayoutView.finish(viewRefreshState);
                        ToastHelper.show(result.getMsg());
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Errors and cancellations are handled the same way: the dialog is dismissed,
                    // the refresh layout is finished and a generic failure toast is shown.
                    if (loadingDialogWrapper != null) {
                        loadingDialogWrapper.dismiss();
                    }
                    refreshLayoutView.finish(viewRefreshState);
                    ToastHelper.show("加载列表失败!");
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    if (loadingDialogWrapper != null) {
                        loadingDialogWrapper.dismiss();
                    }
                    refreshLayoutView.finish(viewRefreshState);
                    ToastHelper.show("加载列表失败!");
                }
            });
        }
    }

    /**
     * Shows one order's detail by hiding the list container and hosting the detail fragment in the
     * secondary frame.
     */
    private void showOrderDetail(final RechargeOrderList item) {
        this.container.setVisibility(View.GONE);
        this.orderSecondary.setVisibility(View.VISIBLE);
        final RechargeOrderDetailFragment fragment = new RechargeOrderDetailFragment();
        // The detail fragment receives only the order number.
        fragment.setArguments(RechargeOrderDetailFragment.toBundle(item.getOrderNumber()));
        // commitAllowingStateLoss lets the transaction go through even after the fragment's state
        // has been saved.
        this.getChildFragmentManager().beginTransaction().replace(this.orderSecondary.getId(), fragment).commitAllowingStateLoss();

        // Going back restores the list and removes the detail fragment, and the list keeps its
        // current rows.
        fragment.setOnBackCallback(new Runnable() {

            @Override
            public void run() {
                container.setVisibility(View.VISIBLE);
                orderSecondary.setVisibility(View.GONE);
                getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                orderSecondary.removeAllViews();

            }
        });
        fragment.setOnOrderChangedCallback(new Runnable() {

            @Override
            public void run() {
                container.setVisibility(View.VISIBLE);
                orderSecondary.setVisibility(View.GONE);
                getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                // Clearing the frame's views makes sure the next detail starts from an empty
                // container.
                orderSecondary.removeAllViews();
                // Resetting to Default makes the reload replace all rows, allows the loading
                // dialog and lets the empty panel appear if no orders remain.
                viewRefreshState = ViewRefreshState.Default;
                getOrderList();
            }
        });

    }
}
