/*
 * Shows the user's platform-coin balance above a paged list of wallet records that can be
 * filtered, and can swap itself for a recharge screen in a child container. initData loads the
 * balance through getWalletDetail and the first page through getWalletRecord, then registers a
 * recharge callback that reloads both. The shared fields type and viewRefreshState drive each
 * record request. Pull to refresh, load more, the sort popup and the recharge callback each set
 * viewRefreshState first and then call getWalletRecord. That method reads the state to pick the
 * page, and reads it again when the response arrives to decide how to finish the refresh layout
 * and how to hand the data to the adapter.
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
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.PagingHelper;
import com.cylanex.sdk.core.util.PayControlUtils;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.util.ViewRefreshState;
import com.cylanex.sdk.core.widget.MaterialToolBar;
import com.cylanex.sdk.core.widget.refresh.RefreshViewLayout;
import com.cylanex.sdk.core.widget.refresh.api.RefreshLayout;
import com.cylanex.sdk.core.widget.refresh.listener.OnRefreshLoadMoreListener;
import com.cylanex.sdk.open.api.OnRechargeResultCallbacks;
import com.cylanex.sdk.ui.account.adapter.WalletRecordAdapter;
import com.cylanex.sdk.ui.common.LoadingDialogWrapper;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.WalletRecord;
import com.cylanex.sdk.ui.pay.PayDispatcher;

import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The refresh layout calls onRefresh and onLoadMore on this fragment, registered in initView.
 */
public class WalletFragment extends BaseFragment implements OnRefreshLoadMoreListener {

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    private Runnable onBackCallback;
    private LinearLayout container;
    private FrameLayout secondaryContainer;
    private TextView tvOver, tvCondition, toPay;
    private RefreshViewLayout refreshViewLayout;
    private ListView listView;
    private ImageView xt_iv_activity;
    private LoadingDialogWrapper loadingDialogWrapper;
    private LinearLayout stateContainer;

    /**
     * Turns the current viewRefreshState into the page number sent with each record request.
     */
    private final PagingHelper paging = PagingHelper.create();
    private final WalletRecordAdapter adapter = new WalletRecordAdapter();
    /**
     * Filter sent as the "type" parameter: the sort popup position 0, 1 or 2, matching the labels
     * in getSortText.
     */
    private int type = 0;
    /**
     * Starts as Default, so the first load may show the loading dialog and the empty-state view.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_wallet";
    }

    @Override
    protected void initView(View view) {
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());
        container = findViewById(view, "wallet_container");
        secondaryContainer = findViewById(view, "wallet_secondary_container");
        MaterialToolBar toolBar = findViewById(view, "wallet_toolbar");
        toolBar.setTitle("平台币余额");
        toolBar.setTitleStyle(Typeface.BOLD);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });
        tvOver = findViewById(view, "xt_tv_over");
        tvCondition = findViewById(view, "xt_tv_condition");
        refreshViewLayout = findViewById(view, "xt_wallet_spring");
        refreshViewLayout.setOnRefreshLoadMoreListener(this);
        listView = findViewById(view, "xt_wallet_list");
        listView.setAdapter(adapter);
        xt_iv_activity = findViewById(view, "xt_iv_activity");
        View sort = findViewById(view, "wallet_sort");
        toPay = findViewById(view, "xt_tv_pay");
        // When recharging is not allowed, the pay entry is made INVISIBLE, which keeps its layout
        // space, rather than GONE.
        boolean canShow = PayControlUtils.getInstance().checkCanShow();
        if (!canShow) {
            toPay.setVisibility(View.INVISIBLE);
        }
        // The popup is anchored to the sort view; the index of the item picked becomes the new
        // type.
        final WalletSortWindow walletSortWindow = new WalletSortWindow(getActivity());
        walletSortWindow.create(sort);
        sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                walletSortWindow.show("全部", "收入", "支出");
            }
        });
        walletSortWindow.setOnItemClickCallback(new OnConsumer<Integer>() {
            @Override
            public void accept(Integer position) {
                // Resetting to Default makes the filtered load behave like a first load: it can
                // show the dialog and the empty-state view.
                viewRefreshState = ViewRefreshState.Default;
                tvCondition.setText(getSortText(position));
                type = position;
                getWalletRecord();
            }
        });
        toPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWalletRechargeFragment();
            }
        });
        stateContainer = findViewById(view, "state_view_container");
        ImageView stateIcon = findViewById(view, "state_view_icon");
        TextView stateText = findViewById(view, "state_view_text");
        // The empty-state icon and text are set once here; only getWalletRecord switches this view
        // on or off.
        stateIcon.setImageResource(getDrawableId("yc_icon_status_no_data"));
        stateText.setText("暂无明细");
    }

    /**
     * Any value other than 1 or 2, including 0, maps to the "all" label.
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

    @Override
    protected void initData() {
        //获取钱包信息
        getWalletDetail();


        //获取列表明细
        getWalletRecord();

        // Runs for any result code, successful or not. Append is neither Default nor LoadMore, so
        // the reload shows no dialog or empty state and passes true to the adapter, as a refresh
        // does.
        PayDispatcher.with().setRechargeCallback(new OnRechargeResultCallbacks() {
            @Override
            public void onResult(int code) {
                LogHelper.d("充值完成，刷新钱包数据，充值结果：" + code);
                viewRefreshState = ViewRefreshState.Append;
                getWalletDetail();
                getWalletRecord();
            }
        });
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        viewRefreshState = ViewRefreshState.Refresh;
        getWalletRecord();
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        // LoadMore is the only state that passes false as the adapter's flag.
        viewRefreshState = ViewRefreshState.LoadMore;
        getWalletRecord();
    }

    /**
     * 获取钱包信息（详情）
     */
    private void getWalletDetail() {
        // A missing token opens the re-login dialog rather than a toast.
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);

        ClientRequest.with().post(HostConstants.getWalletUserInfo, params, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String result) throws Throwable {
                return ResultBody.format(result);
            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                if (result.getCode() == ResultBody.SUCCESS) {
                    try {
                        JSONObject jsonObject = new JSONObject(result.getData());
                        // The money field is read as text and formatted to two decimals with
                        // RoundingMode.DOWN, which truncates toward zero, e.g. 12.349 becomes
                        // 12.34, not 12.35.
                        Number value = BigDecimalHelper.format(jsonObject.optString("money"));
                        tvOver.setText(BigDecimalHelper.formatAmount(value, 2, RoundingMode.DOWN));
                    } catch (JSONException e) {
                        ToastHelper.show("加载详情失败!");
                    }
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            // On failure the balance text keeps whatever it showed before.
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
     * 获取钱包记录（列表）
     */
    private void getWalletRecord() {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        // type and the page are read when the request is built, so they must be set before this
        // call.
        params.put("type", String.valueOf(type));
        params.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));
        // Only Default loads show the dialog; refresh and load more rely on the layout's own
        // indicator.
        if (viewRefreshState == ViewRefreshState.Default && loadingDialogWrapper != null && getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }

        ClientRequest.with().post(HostConstants.getMoneyDetail, params, new Callback.PrepareCallback<String, ResultBody<List<WalletRecord>>>() {
            @Override
            public ResultBody<List<WalletRecord>> prepare(String result) throws Throwable {
                return WalletRecord.format(result);
            }

            @Override
            public void onSuccess(ResultBody<List<WalletRecord>> result) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                if (result.getCode() == ResultBody.SUCCESS) {
                    List<WalletRecord> walletRecordList = result.getData();
                    // The empty-state view replaces the list only when a Default load returns no
                    // records; an empty refresh or load-more page keeps the list visible.
                    if (viewRefreshState == ViewRefreshState.Default && walletRecordList.isEmpty()) {
                        refreshViewLayout.setVisibility(View.GONE);
                        stateContainer.setVisibility(View.VISIBLE);
                    } else {
                        refreshViewLayout.setVisibility(View.VISIBLE);
                        stateContainer.setVisibility(View.GONE);
                    }
                    // An empty page tells the refresh layout that there is no more data to load; a
                    // non-empty page does not.
                    boolean finishLoadMore = walletRecordList != null && walletRecordList.isEmpty();
                    refreshViewLayout.finish(viewRefreshState, finishLoadMore);
                    // Every state except LoadMore passes true; load more passes false.
                    boolean isChangedAppend = viewRefreshState != ViewRefreshState.LoadMore;
                    adapter.setDataChanged(walletRecordList, isChangedAppend);
                } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                    // Failure paths finish the refresh layout without the no-more-data flag, so
                    // loading more stays possible.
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

    /**
     * Hides the wallet view and shows a new WalletRechargeFragment in the secondary container.
     * commitAllowingStateLoss lets the transaction run even after the state has been saved.
     */
    private void showWalletRechargeFragment() {
        container.setVisibility(View.GONE);
        secondaryContainer.setVisibility(View.VISIBLE);
        final WalletRechargeFragment fragment = new WalletRechargeFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(secondaryContainer.getId(), fragment)
                .commitAllowingStateLoss();
        // Going back reverses the swap: the wallet view returns and the child fragment is removed.
        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.VISIBLE);
                secondaryContainer.setVisibility(View.GONE);
                getChildFragmentManager()
                        .beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();
                // Fragment transactions are committed asynchronously, so the container's views are
                // cleared here at once rather than waiting for the removal.
                secondaryContainer.removeAllViews();
            }
        });
    }

}
