/*
 * Loads the signed-in user's rebate order records page by page from the server and shows them in a
 * list with pull-to-refresh and load-more. The first load comes from initData, and onRefresh and
 * onLoadMore set the shared viewRefreshState field before calling the same loader. The request
 * callback reads that field again to pick the empty view, the no-more-data flag and how the
 * adapter takes the new rows. Tapping a row shows the item's admin remarks, and confirming posts a
 * read-state change that updates that item in the adapter on success. Both requests need a stored
 * token, and a missing token or a TOKEN_EXCEED reply opens the token-expiry dialog.
 */
package com.cylanex.sdk.ui.order;

import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.PagingHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.util.ViewRefreshState;
import com.cylanex.sdk.core.widget.MaterialToolBar;
import com.cylanex.sdk.core.widget.refresh.RefreshViewLayout;
import com.cylanex.sdk.core.widget.refresh.api.RefreshLayout;
import com.cylanex.sdk.core.widget.refresh.listener.OnRefreshLoadMoreListener;
import com.cylanex.sdk.ui.common.LoadingDialogWrapper;
import com.cylanex.sdk.ui.common.MsgAlertDialog;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.RebateOrderList;
import com.cylanex.sdk.ui.order.adapter.RebateOrderAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RebateOrderListFragment extends BaseFragment implements OnRefreshLoadMoreListener {

    /**
     * Turns viewRefreshState into the page number sent with each list request.
     */
    private final PagingHelper paging = PagingHelper.create();
    /**
     * Supplied by the host; if it is null the toolbar back button does nothing.
     */
    private Runnable onBackCallback;
    private RefreshViewLayout refreshLayoutView;
    private LinearLayout stateContainer;
    private final RebateOrderAdapter adapter = new RebateOrderAdapter();
    private LoadingDialogWrapper loadingDialogWrapper;
    /**
     * Shared between getOrderList and its async callback. It starts as Default and only onRefresh
     * and onLoadMore change it, so only loads made before the first pull or load-more run as
     * Default.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_rebate_order_list";
    }

    @Override
    protected void initView(View view) {
        // Every request path checks this for null before showing or dismissing it.
        this.loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());
        //标题栏
        MaterialToolBar toolBar = findViewById(view, "rebate_order_list_toolbar");
        toolBar.setTitle("申请记录");
        toolBar.setTitleStyle(Typeface.BOLD);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });
        //刷新列表
        this.refreshLayoutView = findViewById(view, "rebate_order_refresh_layout");
        // The fragment itself is the listener, so pull and load-more gestures reach onRefresh and
        // onLoadMore.
        this.refreshLayoutView.setOnRefreshLoadMoreListener(this);
        ListView refreshListView = findViewById(view, "rebate_order_list_view");
        refreshListView.setAdapter(adapter);
        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as the adapter index, because no header views are
                // added to this ListView.
                showDetailDialog(adapter.getItem(position));
            }
        });
        //无数据展示页
        this.stateContainer = findViewById(view, "state_view_container");
        ImageView stateIcon = findViewById(view, "state_view_icon");
        TextView stateText = findViewById(view, "state_view_text");
        stateIcon.setImageResource(getDrawableId("yc_icon_status_no_data"));
        stateText.setText("暂无数据");
    }

    @Override
    protected void initData() {
        getOrderList();
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // The state is set before the call because both the page number and the callback read it.
        this.viewRefreshState = ViewRefreshState.Refresh;
        getOrderList();
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        this.viewRefreshState = ViewRefreshState.LoadMore;
        getOrderList();
    }

    /**
     * Cancel is turned off, so confirming is the only button action, and it sends the read-state
     * request for this item.
     */
    private void showDetailDialog(final RebateOrderList item) {
        new MsgAlertDialog.Builder()
                .setTitle("提示")
                .setMessage(item.getAdminRemarks())
                .setCancelButtonEnable(false)
                .setOnConfirmListener("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        modifyRebateOrderReadState(item);
                    }
                })
                .show(getChildFragmentManager());
    }

    private void getOrderList() {
        LogHelper.d("加载充值返利列表");
        String token = AccountManager.with().getToken();
        // Without a token, the method returns before any request is built or sent.
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("page", String.valueOf(this.paging.getCurrentPage(this.viewRefreshState)));
        // The blocking dialog only appears for Default loads while the fragment is marked
        // user-visible. Refresh and load-more requests never show it.
        if (this.viewRefreshState == ViewRefreshState.Default && this.loadingDialogWrapper != null && getUserVisibleHint()) {
            this.loadingDialogWrapper.show();
        }
        ClientRequest.with().post(HostConstants.getApplyRecord, params, new Callback.PrepareCallback<String, ResultBody<List<RebateOrderList>>>() {
            @Override
            public ResultBody<List<RebateOrderList>> prepare(String result) throws Throwable {
                return RebateOrderList.format(result);
            }

            @Override
            public void onSuccess(ResultBody<List<RebateOrderList>> result) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                if (result.getCode() == ResultBody.SUCCESS) {
                    List<RebateOrderList> orderList = result.getData();
                    //判断无数据是否展示“暂无数据”提示
                    if (viewRefreshState == ViewRefreshState.Default && (orderList == null || orderList.isEmpty())) {
                        stateContainer.setVisibility(View.VISIBLE);
                        refreshLayoutView.setVisibility(View.GONE);
                    } else {
                        stateContainer.setVisibility(View.GONE);
                        refreshLayoutView.setVisibility(View.VISIBLE);
                    }
                    //判断是否没有更多数据
                    boolean isNoMoreData = orderList != null && orderList.isEmpty();
                    // The layout is finished on every reply branch and on error and cancel. This
                    // stops the current refresh or load-more indicator.
                    refreshLayoutView.finish(viewRefreshState, isNoMoreData);
                    //更新列表
                    boolean isRefresh = viewRefreshState != ViewRefreshState.LoadMore;
                    adapter.setDataChanged(orderList, isRefresh);
                } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                    // Failure branches finish without the no-more-data flag, so load-more stays
                    // available.
                    refreshLayoutView.finish(viewRefreshState);
                    TokenExceedAlertDialog.show(getActivity());
                } else {
                    refreshLayoutView.finish(viewRefreshState);
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network errors and cancellation are handled the same way: dismiss the dialog,
                // finish the layout and show a generic failure toast.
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

    /**
     * Marks one order as read on the server. The item's id is sent together with the token, and
     * the local row only changes after a SUCCESS reply.
     */
    private void modifyRebateOrderReadState(final RebateOrderList item) {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("id", String.valueOf(item.getId()));
        // Unlike the list load, this dialog does not depend on viewRefreshState. It only needs the
        // fragment to be user-visible.
        if (this.loadingDialogWrapper != null && getUserVisibleHint()) {
            this.loadingDialogWrapper.show();
        }
        ClientRequest.with().post(HostConstants.modifyRebateOrderReadState, map, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String result) throws Throwable {
                return ResultBody.format(result);
            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                if (result.getCode() == ResultBody.SUCCESS) {
                    // The adapter is updated only here. Any other reply leaves the item's local
                    // read state unchanged.
                    adapter.setOrderReadState(item);
                } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                    TokenExceedAlertDialog.show(getActivity());
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The message is built null-safely, and the failure is only logged, not shown to
                // the user.
                LogHelper.d("修改返利订单读取状态异常：" + ((ex == null || ex.getMessage() == null) ? "" : ex.getMessage()));
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                // A cancelled request is treated like an error: it is logged, the dialog is
                // dismissed, and the item stays unchanged.
                LogHelper.d("修改返利订单读取状态异常：" + ((cex == null || cex.getMessage() == null) ? "" : cex.getMessage()));
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
            }
        });
    }
}
