/*
 * Shows a welfare-coin balance and a paged, filterable list of coin records, and can swap in an
 * explanatory note screen over the same area. initView wires the toolbar back button, the sort
 * popup, the refresh/load-more listener and the empty-state view; initData then requests the
 * balance and the records. The record request reads the shared fields viewRefreshState and type.
 * The sort popup, onRefresh and onLoadMore set these fields before calling it, and its response
 * handler reads the state again to choose the empty view, finish the refresh layout, and either
 * replace or append the adapter data. Both requests show the token-expired dialog instead of
 * calling the server when no token is stored.
 */
package com.cylanex.sdk.ui.account;

import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.callback.OnConsumer;
import com.cylanex.sdk.core.util.BigDecimalHelper;
import com.cylanex.sdk.core.util.PagingHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.util.ViewRefreshState;
import com.cylanex.sdk.core.widget.MaterialToolBar;
import com.cylanex.sdk.core.widget.refresh.RefreshViewLayout;
import com.cylanex.sdk.core.widget.refresh.api.RefreshLayout;
import com.cylanex.sdk.core.widget.refresh.listener.OnRefreshLoadMoreListener;
import com.cylanex.sdk.ui.account.adapter.WelfareCoinRecordAdapter;
import com.cylanex.sdk.ui.common.LoadingDialogWrapper;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.WelfareCoinRecord;

import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WelfareCoinFragment extends BaseFragment implements OnRefreshLoadMoreListener {

    private LoadingDialogWrapper loadingDialogWrapper;

    private LinearLayout container;
    private FrameLayout secondaryContainer;

    private LinearLayout xt_ll_view;
    private TextView xt_tv_text;
    private TextView tvOver;
    private TextView tvCondition;
    private RefreshViewLayout refreshViewLayout;
    private LinearLayout stateContainer;

    /**
     * Turns viewRefreshState into the page number sent with each record request.
     */
    private final PagingHelper paging = PagingHelper.create();
    private final WelfareCoinRecordAdapter adapter = new WelfareCoinRecordAdapter();

    /**
     * Kind of record load being made: Default for the first load or a filter change, Refresh or
     * LoadMore otherwise. The callbacks read this field when the response arrives, not when the
     * request was sent.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;
    private Runnable onBackCallback;
    /**
     * Filter sent as the "type" parameter; it takes the popup position, so 0 is all, 1 income and
     * 2 expense, matching getSortText.
     */
    private int type = 0;

    /**
     * The host decides what a toolbar back click does; while this is null the click has no effect.
     */
    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_welfare_coin";
    }

    @Override
    protected void initView(View container) {

        // The callbacks null-check this wrapper before dismissing it.
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());

        this.container = findViewById(container, "welfare_coin_container");
        this.secondaryContainer = findViewById(container, "welfare_coin_secondary_container");

        MaterialToolBar toolBar = findViewById(container, "welfare_coin_toolbar");
        toolBar.setTitle("福利币余额");
        toolBar.setTitleStyle(Typeface.BOLD);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });

        xt_ll_view = findViewById(container, "xt_ll_view");
        tvOver = findViewById(container, "xt_tv_over");
        tvCondition = findViewById(container, "xt_tv_condition");
        refreshViewLayout = findViewById(container, "xt_wallet_spring");
        // This fragment handles both pull-to-refresh and load-more, and each sets viewRefreshState
        // before requesting.
        refreshViewLayout.setOnRefreshLoadMoreListener(this);
        ListView listView = findViewById(container, "xt_wallet_list");
        listView.setAdapter(adapter);

        findViewById(container, "xt_tv_text").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWelfareNoteFragment();
            }
        });

        final WalletSortWindow sortWindow = new WalletSortWindow(getActivity());
        final LinearLayout sortView = findViewById(container, "welfare_coin_sort");
        sortWindow.create(sortView);

        sortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortWindow.show("全部", "收入", "支出");
            }
        });

        // A filter change is treated as a fresh load. The loading dialog may show, an empty result
        // switches to the empty-state view, and the adapter content is replaced.
        sortWindow.setOnItemClickCallback(new OnConsumer<Integer>() {
            @Override
            public void accept(Integer position) {
                viewRefreshState = ViewRefreshState.Default;
                tvCondition.setText(getSortText(position));
                type = position;
                getWelfareCoinRecord();
            }
        });

        // The empty-state view is set up once here; getWelfareCoinRecord toggles it against
        // refreshViewLayout.
        this.stateContainer = findViewById(container, "state_view_container");
        final ImageView stateIcon = findViewById(container, "state_view_icon");
        final TextView stateText = findViewById(container, "state_view_text");
        stateIcon.setImageResource(getDrawableId("yc_icon_status_no_data"));
        stateText.setText("暂无数据");
    }

    /**
     * Any value other than 1 or 2 falls back to "全部", e.g. 0 or 5.
     */
    private String getSortText(int type) {
        String text;
        switch (type) {
            case 1:
                text = "收入";
                break;
            case 2:
                text = "支出";
                break;
            default:
                text = "全部";
                break;
        }

        return text;
    }

    /**
     * Hides the main content and hosts a new note fragment in the secondary container through the
     * child fragment manager. commitAllowingStateLoss lets the transaction go through even after
     * state has been saved.
     */
    private void showWelfareNoteFragment() {
        this.container.setVisibility(View.GONE);
        this.secondaryContainer.setVisibility(View.VISIBLE);

        final WelfareCoinNoteFragment fragment = new WelfareCoinNoteFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(this.secondaryContainer.getId(), fragment)
                .commitAllowingStateLoss();

        // Reverses the swap: restores visibility, removes the note fragment and empties the
        // container.
        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.VISIBLE);
                secondaryContainer.setVisibility(View.GONE);

                getChildFragmentManager()
                        .beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();

                // A committed transaction is applied asynchronously, so the container's views are
                // also cleared directly.
                secondaryContainer.removeAllViews();
            }
        });
    }

    @Override
    protected void initData() {
        // The two requests are independent, and their responses may arrive in either order.
        getWelfareCoinBalance();
        getWelfareCoinRecord();
    }

    /**
     * Posts the token and reads "welfare" from the JSON in the data field. RoundingMode.DOWN drops
     * extra digits toward zero instead of rounding up.
     */
    private void getWelfareCoinBalance() {
        final String token = AccountManager.with().getToken();
        // Without a token no request is made, and the balance text keeps its current value.
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }

        final Map<String, String> map = new HashMap<>();
        map.put("token", token);

        ClientRequest
                .with()
                .post(HostConstants.getWalletUserInfo, map, new Callback.PrepareCallback<String, ResultBody<String>>() {
                    @Override
                    public ResultBody<String> prepare(String result) throws Throwable {
                        return ResultBody.format(result);
                    }

                    @Override
                    public void onSuccess(ResultBody<String> result) {
                        if (result.getCode() == ResultBody.SUCCESS) {
                            try {
                                JSONObject obj = new JSONObject(result.getData());
                                Number welfare = BigDecimalHelper.format(obj.optString("welfare"));
                                tvOver.setText(BigDecimalHelper.formatAmount(welfare, 2, RoundingMode.DOWN));

                            } catch (JSONException e) {
                                ToastHelper.show("加载详情失败!");
                            }
                        } else {
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    // Network errors and cancellation show the same toast as a parse failure.
                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        ToastHelper.show("加载详情失败!");
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        ToastHelper.show("加载详情失败!");
                    }
                });
    }

    /**
     * The state must be set before the request, because paging and finish both depend on it.
     */
    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        this.viewRefreshState = ViewRefreshState.Refresh;
        getWelfareCoinRecord();
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        this.viewRefreshState = ViewRefreshState.LoadMore;
        getWelfareCoinRecord();
    }

    /**
     * Sends token, filter type and page. On success it shows or hides the empty view, finishes the
     * refresh layout and updates the adapter. On failure it only finishes the layout, adding the
     * token dialog or a toast where the server code calls for it.
     */
    private void getWelfareCoinRecord() {
        final String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }

        final Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("type", String.valueOf(this.type));
        map.put("page", String.valueOf(paging.getCurrentPage(this.viewRefreshState)));

        // The dialog is used only for Default loads while the fragment is visible to the user;
        // refresh and load-more rely on the refresh layout's own indicator.
        if (this.viewRefreshState == ViewRefreshState.Default && loadingDialogWrapper != null && getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }

        ClientRequest
                .with()
                .post(HostConstants.getWelfareDetail, map, new Callback.PrepareCallback<String, ResultBody<List<WelfareCoinRecord>>>() {
                    @Override
                    public ResultBody<List<WelfareCoinRecord>> prepare(String result) throws Throwable {
                        return WelfareCoinRecord.format(result);
                    }

                    @Override
                    public void onSuccess(ResultBody<List<WelfareCoinRecord>> result) {
                        // Dismissed on every outcome, even when it was never shown.
                        if (loadingDialogWrapper != null) {
                            loadingDialogWrapper.dismiss();
                        }

                        if (result.getCode() == ResultBody.SUCCESS) {
                            List<WelfareCoinRecord> recordList = result.getData();
                            // The empty view replaces the list only for a Default load. An empty
                            // refresh or load-more page keeps the list visible.
                            if (viewRefreshState == ViewRefreshState.Default && recordList.isEmpty()) {
                                refreshViewLayout.setVisibility(View.GONE);
                                stateContainer.setVisibility(View.VISIBLE);
                            } else {
                                refreshViewLayout.setVisibility(View.VISIBLE);
                                stateContainer.setVisibility(View.GONE);
                            }

                            // An empty page is reported as "no more data" so the refresh layout
                            // can stop offering load-more.
                            boolean isNoMoreData = recordList != null && recordList.isEmpty();
                            refreshViewLayout.finish(viewRefreshState, isNoMoreData);
                            // The second argument is true for Default and Refresh and false only
                            // for LoadMore, so only load-more pages are passed differently.
                            boolean isLoadMore = viewRefreshState == ViewRefreshState.LoadMore;
                            adapter.setDataChanged(recordList, !isLoadMore);

                        } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                            refreshViewLayout.finish(viewRefreshState);
                            TokenExceedAlertDialog.show(getActivity());

                        } else {
                            refreshViewLayout.finish(viewRefreshState);
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        if (loadingDialogWrapper != null) {
                            loadingDialogWrapper.dismiss();
                        }

                        // A failed request only stops the indicator; no message is shown.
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
}
