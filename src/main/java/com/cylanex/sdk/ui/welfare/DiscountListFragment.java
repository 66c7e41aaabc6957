/*
 * Pages through the account's coupons in a ListView, lets the user claim a coupon from its row,
 * and on a row tap offers to open the companion app. getDiscountList follows a single flow. The
 * callers set viewRefreshState, PagingHelper turns it into a page, and the callback shows the
 * empty panel, finishes the indicator and replaces or appends rows. receiveDiscount posts the
 * chosen coupon's id and, on success, tells the adapter which item changed. Both requests share
 * one loading dialog, which every outcome dismisses.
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
import com.cylanex.sdk.ui.common.MsgAlertDialog;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.Constant;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.DiscountList;
import com.cylanex.sdk.ui.welfare.adapter.DiscountListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 优惠子Fragment DiscountListFragment
 */
public class DiscountListFragment extends BaseFragment implements OnRefreshLoadMoreListener {

    /**
     * Turns viewRefreshState into the page number sent as "page".
     */
    private final PagingHelper paging = PagingHelper.create();
    private final DiscountListAdapter adapter = new DiscountListAdapter();
    private RefreshViewLayout refreshLayoutView;
    /**
     * Starts as Default for the request from initData and is not reset afterwards, so callbacks
     * read the last state set.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;
    /**
     * Created in initView and shared by the list and claim requests; the null checks cover use
     * before that.
     */
    private LoadingDialogWrapper loadingDialogWrapper;
    /**
     * Empty-state panel, shown instead of the refresh layout only after an empty initial load.
     */
    private LinearLayout stateContainer;

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_refresh_list";
    }

    @Override
    protected void initView(View view) {
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());


        // 设置刷新View和RefreshList事件
        refreshLayoutView = findViewById(view, "refresh_layout");
        // Load-more stays enabled here, so both pull and load-more reach the listener below.
        refreshLayoutView.setOnRefreshLoadMoreListener(this);
        ListView refreshListView = findViewById(view, "refresh_list_view");
        refreshListView.setAdapter(adapter);
        // The claim button in a row passes that row's coupon to receiveDiscount.
        adapter.setOnReceiveCallback(new OnConsumer<DiscountList>() {
            @Override
            public void accept(DiscountList discountList) {
                receiveDiscount(discountList);
            }
        });
        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is not used: every row opens the same prompt.
                showDiscountDetail();
            }
        });
        this.stateContainer = findViewById(view, "state_view_container");
        ImageView stateIcon = findViewById(view, "state_view_icon");
        TextView stateText = findViewById(view, "state_view_text");
        stateIcon.setImageResource(getDrawableId("yc_icon_status_coupon"));
        stateText.setText("暂无优惠券");
    }

    // 提示前往APP查看优惠详情
    private void showDiscountDetail() {
        // The dialog is shown through the child fragment manager, so it belongs to this fragment.
        new MsgAlertDialog.Builder()
                .setTitle("提示")
                .setMessage("前往APP查看更多优惠")
                .setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirm opens the companion app with the auth URL template filled with
                        // "gamedetails".
                        Constant.startCylaNexApp(getActivity(), String.format(Constant.getAppAuthUrl(), "gamedetails"));
                    }
                }).show(getChildFragmentManager());
    }

    @Override
    protected void initData() {
        // First request, sent while viewRefreshState is still Default.
        getDiscountList();
    }

    @Override
    public void onRefresh(RefreshLayout refresh) {
        viewRefreshState = ViewRefreshState.Refresh;
        getDiscountList();
    }

    @Override
    public void onLoadMore(RefreshLayout refresh) {
        // LoadMore makes PagingHelper give the next page, and the callback then appends the rows.
        viewRefreshState = ViewRefreshState.LoadMore;
        getDiscountList();
    }

    // 获取优惠券列表
    private void getDiscountList() {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        // The page comes from PagingHelper for the current state, so Refresh and LoadMore can ask
        // for different pages.
        params.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));
        // The dialog shows only for the initial load and only while the fragment is visible to the
        // user.
        if (loadingDialogWrapper != null && viewRefreshState == ViewRefreshState.Default && this.getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }
        // 获取数据列表
        ClientRequest.with().post(HostConstants.getDiscountList, params, new Callback.PrepareCallback<String, ResultBody<List<DiscountList>>>() {

            @Override
            public ResultBody<List<DiscountList>> prepare(String rawResult) throws Throwable {
                // Parses the raw response text into a ResultBody holding the coupon list.
                return DiscountList.format(rawResult);
            }

            @Override
            public void onSuccess(ResultBody<List<DiscountList>> result) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                if (result.getCode() == ResultBody.SUCCESS) {
                    List<DiscountList> discountList = result.getData();
                    // The panel shows only when the Default load returns null or an empty list;
                    // later empty pages keep the list visible.
                    if (viewRefreshState == ViewRefreshState.Default && (discountList == null || discountList.isEmpty())) {
                        stateContainer.setVisibility(View.VISIBLE);
                        refreshLayoutView.setVisibility(View.GONE);
                    } else {
                        stateContainer.setVisibility(View.GONE);
                        refreshLayoutView.setVisibility(View.VISIBLE);
                    }
                    // True only for a non-null empty list. For example, load-more on page 3
                    // returning [] marks the end, while null data does not.
                    boolean isNoMoreData = discountList != null && discountList.isEmpty();
                    // 设置下拉刷新视图的状态值
                    refreshLayoutView.finish(viewRefreshState, isNoMoreData);
                    // 刷新数据
                    boolean isDataRefresh = viewRefreshState != ViewRefreshState.LoadMore;
                    // Default and Refresh replace the rows; LoadMore appends the new page.
                    adapter.setDataChanged(discountList, isDataRefresh);
                } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                    refreshLayoutView.finish(viewRefreshState);
                    TokenExceedAlertDialog.show(getActivity());
                } else {
                    // 设置下拉刷新视图的状态值
                    refreshLayoutView.finish(viewRefreshState);
                    // 展示Toast
                    if (getUserVisibleHint()) {
                        // Server messages are toasted only while the fragment is visible.
                        ToastHelper.show(result.getMsg());
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (loadingDialogWrapper != null) {
                    // On an error the dialog is closed and the indicator finished, with no message
                    // to the user.
                    loadingDialogWrapper.dismiss();
                }
                // 设置下拉刷新视图的状态值
                refreshLayoutView.finish(viewRefreshState);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                if (loadingDialogWrapper != null) {
                    // Cancel is handled like an error, so the indicator never stays spinning.
                    loadingDialogWrapper.dismiss();
                }
                // 设置下拉刷新视图的状态值
                refreshLayoutView.finish(viewRefreshState);
            }
        });
    }

    /**
     * Claims one coupon by id for the logged-in account; with no stored token it shows the token
     * dialog and sends nothing.
     */
    private void receiveDiscount(final DiscountList data) {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("coupon_id", String.valueOf(data.getId()));
        // Unlike the list request, the dialog here ignores the refresh state and shows whenever
        // the fragment is visible.
        if (loadingDialogWrapper != null && this.getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }

        ClientRequest.with().post(HostConstants.receiveCoupon, map, new Callback.PrepareCallback<String, ResultBody<String>>() {

            @Override
            public ResultBody<String> prepare(String rawResult) throws Throwable {
                // The reply is parsed as a plain ResultBody; only its code and message are read
                // below.
                return ResultBody.format(rawResult);
            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                if (result.getCode() == ResultBody.SUCCESS) {
                    ToastHelper.show("领取优惠券成功!");
                    // Only the claimed item is updated in the adapter; the list is not reloaded.
                    adapter.notifyDataChanged(data);
                } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                    // Expired token shows the dialog without a toast.
                    TokenExceedAlertDialog.show(getActivity());
                } else if (getUserVisibleHint()) {
                    // Other failure codes show the server's message only while the fragment is
                    // visible.
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                // Errors always show the failure toast, even when the fragment is not visible.
                ToastHelper.show("领取优惠券失败!");
            }

            @Override
            public void onCancelled(CancelledException cex) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                // Cancel shows the same failure toast as an error.
                ToastHelper.show("领取优惠券失败!");
            }
        });
    }
}
