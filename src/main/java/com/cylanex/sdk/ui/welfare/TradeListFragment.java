/*
 * Lists the user's trades page by page, with pull-to-refresh and load-more. Every load goes
 * through getTradeList, which needs a stored token and posts it with a page number that
 * PagingHelper picks from viewRefreshState. That state starts at Default and is switched to
 * Refresh or LoadMore by the refresh layout's callbacks. The result handlers use it to finish the
 * layout, to choose between the list and the empty-state view, and to replace or append rows.
 * Tapping a row or the bottom button opens a prompt whose confirm launches an external app.
 */
package com.cylanex.sdk.ui.welfare;

import static com.cylanex.sdk.core.util.ViewRefreshState.Default;
import static com.cylanex.sdk.core.util.ViewRefreshState.LoadMore;
import static com.cylanex.sdk.core.util.ViewRefreshState.Refresh;

import android.content.ComponentName;
import android.content.Intent;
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
import com.cylanex.sdk.core.util.ViewHelper;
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
import com.cylanex.sdk.ui.data.model.GameTradeList;
import com.cylanex.sdk.ui.welfare.adapter.TradeListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TradeListFragment extends BaseFragment implements OnRefreshLoadMoreListener {
    private final PagingHelper paging = PagingHelper.create();
    private final TradeListAdapter adapter = new TradeListAdapter();
    private RefreshViewLayout refreshLayoutView;
    private LoadingDialogWrapper loadingDialogWrapper;
    private LinearLayout stateContainer;
    /**
     * Only onRefresh and onLoadMore change this value, so the loading dialog and the Default-only
     * empty-state checks apply only to loads made before the first pull gesture.
     */
    private ViewRefreshState viewRefreshState = Default;

    public TradeListFragment() {

    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_trade_list";
    }

    @Override
    protected void initView(View view) {
        this.loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());

        this.refreshLayoutView = findViewById(view, "trade_list_refresh");
        this.refreshLayoutView.setOnRefreshLoadMoreListener(this);

        final ListView refreshListView = findViewById(view, "trade_list_view");
        refreshListView.setAdapter(this.adapter);
        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showAlertDialog(adapter.getItem(position));
            }
        });

        ViewHelper.setSingleClick(findViewById(view, "trade_bottom_button"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passing null gives the prompt no trade number, so confirm opens the
                        // app's main screen instead of a trade.
                        showAlertDialog(null);
                    }
                });

        this.stateContainer = findViewById(view, "state_view_container");
        ImageView stateIcon = findViewById(view, "state_view_icon");
        TextView stateText = findViewById(view, "state_view_text");
        stateIcon.setImageResource(getDrawableId("yc_icon_status_trade"));
        stateText.setText("暂无交易");
    }

    @Override
    protected void initData() {
        getTradeList();
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        viewRefreshState = Refresh;
        getTradeList();
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        viewRefreshState = LoadMore;
        getTradeList();
    }

    private void getTradeList() {
        final String token = AccountManager.with().getToken();
        // Without a token no request is sent. The expired-token dialog is shown instead, and the
        // refresh layout is not finished here.
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
        } else {
            final Map<String, String> params = new HashMap<>();
            params.put("token", token);
            params.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));

            // The blocking loading dialog appears only for a Default load, and only while the
            // fragment is visible to the user.
            final boolean isShowDialog = loadingDialogWrapper != null
                    && viewRefreshState == Default && getUserVisibleHint();
            if (isShowDialog) {
                loadingDialogWrapper.show();
            }
            ClientRequest.with().post(HostConstants.getTradeList, params,
                    new Callback.PrepareCallback<String, ResultBody<List<GameTradeList>>>() {
                        @Override
                        public ResultBody<List<GameTradeList>> prepare(String rawResult) throws Throwable {
                            // Runs before onSuccess and turns the raw response text into a typed
                            // result.
                            return GameTradeList.format(rawResult);
                        }

                        @Override
                        public void onSuccess(ResultBody<List<GameTradeList>> result) {
                            if (loadingDialogWrapper != null) {
                                loadingDialogWrapper.dismiss();
                            }
                            if (result.getCode() == ResultBody.SUCCESS) {
                                final List<GameTradeList> list = result.getData();
                                // The empty-state view replaces the list only when a Default load
                                // returns nothing. An empty Refresh or LoadMore keeps the list
                                // showing.
                                if (viewRefreshState == Default && (list == null || list.isEmpty())) {
                                    stateContainer.setVisibility(View.VISIBLE);
                                    refreshLayoutView.setVisibility(View.GONE);
                                } else {
                                    stateContainer.setVisibility(View.GONE);
                                    refreshLayoutView.setVisibility(View.VISIBLE);
                                }

                                // An empty list marks the end of the data. A null list passes
                                // false, which leaves load-more available.
                                final boolean noMoreData = list != null && list.isEmpty();
                                refreshLayoutView.finish(viewRefreshState, noMoreData);
                                // Default and Refresh both pass true to replace the rows. Only
                                // LoadMore passes false.
                                boolean isRefresh = viewRefreshState != LoadMore;
                                adapter.setDataChanged(list, isRefresh);
                            } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                                refreshLayoutView.finish(viewRefreshState);
                                TokenExceedAlertDialog.show(getActivity());
                            } else {
                                refreshLayoutView.finish(viewRefreshState);
                                // Other error codes show the empty-state view on a Default load
                                // and keep the list during pull gestures. The server's message is
                                // toasted only while the fragment is visible.
                                if (viewRefreshState == Default) {
                                    stateContainer.setVisibility(View.VISIBLE);
                                    refreshLayoutView.setVisibility(View.GONE);
                                } else {
                                    stateContainer.setVisibility(View.GONE);
                                    refreshLayoutView.setVisibility(View.VISIBLE);
                                }
                                if (getUserVisibleHint()) {
                                    ToastHelper.show(result.getMsg());
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            // Errors and cancellations only dismiss the dialog and finish the
                            // layout. The visible view and the rows stay as they were.
                            if (loadingDialogWrapper != null) {
                                loadingDialogWrapper.dismiss();
                            }
                            refreshLayoutView.finish(viewRefreshState);
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {
                            if (loadingDialogWrapper != null) {
                                loadingDialogWrapper.dismiss();
                            }
                            refreshLayoutView.finish(viewRefreshState);
                        }
                    });
        }
    }

    /**
     * 显示提示框
     */
    private void showAlertDialog(GameTradeList data) {
        // A null trade maps to id 0 and no trade number.
        final int tradeId = data != null ? data.getId() : 0;
        final String tradeNumber = data != null ? data.getOrdernumber() : "";
        new MsgAlertDialog.Builder()
                .setTitle("提示")
                .setMessage("前往APP查看更多交易")
                .setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startCylaNexApp(tradeId, tradeNumber);
                    }
                })
                .show(getChildFragmentManager());
    }

    /**
     * 跳转到APP查看交易，无商品编号时打开APP主页
     *
     * @param goodsId     产品Id
     * @param goodsNumber 商品编号
     */
    private void startCylaNexApp(int goodsId, String goodsNumber) {
        // With no trade number, the app's main activity is started directly by its component with
        // extras. If that throws, for example because the app is not installed, the code falls
        // back to the auth URL formatted for commoditydetails.
        if (TextHelper.isEmpty(goodsNumber)) {
            final ComponentName mComponentName = new ComponentName("com.youcsy.gameapp",
                    "com.youcsy.gameapp.ui.activity.MainActivity");
            try {
                Intent mIntent = new Intent();
                mIntent.setComponent(mComponentName);
                mIntent.putExtra("jumpType", 1);
                mIntent.putExtra("user_package_name", getActivity().getPackageName());
                mIntent.putExtra("accesskey", getActivity().getPackageName());
                mIntent.putExtra("tabPosition", "2");
                // NEW_TASK starts the other app's activity in its own task.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mIntent);
            } catch (Exception e) {
                LogHelper.d("没有找到对应app");
                Constant.startCylaNexApp(getActivity(),
                        String.format(Constant.getAppAuthUrl(), "commoditydetails"));
            }
        } else {
            // With a trade number, the order id and number are appended to the auth URL. For
            // example, id 42 and number T001 add &order_id=42&ordernumber=T001.
            Constant.startCylaNexApp(getActivity(),
                    String.format(Constant.getAppAuthUrl(), "commoditydetails") +
                            "&order_id=" + goodsId + "&ordernumber=" + goodsNumber);
        }
    }
}
