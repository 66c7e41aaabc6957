/*
 * Shows a paged list of the user's coupons for one TicketType, fetched from the server with the
 * stored login token. The type is passed as an enum name in the fragment arguments. initData reads
 * it back and uses it to pick the empty-state text and to set the adapter's type. Every fetch goes
 * through getCouponList and depends on the shared viewRefreshState field. The initial load,
 * pull-to-refresh and load-more each set that field first. The response callback reads it again to
 * choose between the empty view and the list, to end the refresh gesture, and to decide whether
 * the adapter resets its rows.
 */
package com.cylanex.sdk.ui.account;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.util.PagingHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.util.ViewRefreshState;
import com.cylanex.sdk.core.widget.refresh.RefreshViewLayout;
import com.cylanex.sdk.core.widget.refresh.api.RefreshLayout;
import com.cylanex.sdk.core.widget.refresh.listener.OnRefreshLoadMoreListener;
import com.cylanex.sdk.ui.account.adapter.CouponListAdapter;
import com.cylanex.sdk.ui.common.LoadingDialogWrapper;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.CouponList;
import com.cylanex.sdk.ui.data.model.TicketType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CouponListFragment extends BaseFragment implements OnRefreshLoadMoreListener {
    /**
     * Argument key under which with() stores the enum constant's name and from which initData
     * reads it back.
     */
    private static final String EXTRA_LIST_TYPE = "list_type";

    private RefreshViewLayout refreshLayoutView;
    private LinearLayout stateContainer;
    private TextView stateText;
    private final PagingHelper paging = PagingHelper.create();
    private final CouponListAdapter adapter = new CouponListAdapter();
    private LoadingDialogWrapper loadingDialogWrapper;
    /**
     * Starts as Default, so the first fetch counts as the initial load. onRefresh and onLoadMore
     * overwrite it and nothing sets it back, so each later fetch carries the state of the last
     * gesture.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;
    private TicketType type;

    /**
     * The name is stored rather than the enum itself so it can go through a Bundle as a string. A
     * null type throws here, before any fragment is built.
     */
    public static CouponListFragment with(TicketType type) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_LIST_TYPE, type.name());
        CouponListFragment fragment = new CouponListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_refresh_list";
    }

    @Override
    protected void initView(View rootView) {
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());

        refreshLayoutView = findViewById(rootView, "refresh_layout");
        refreshLayoutView.setOnRefreshLoadMoreListener(this);

        ListView listView = findViewById(rootView, "refresh_list_view");
        listView.setAdapter(adapter);

        stateContainer = findViewById(rootView, "state_view_container");
        ImageView stateIcon = findViewById(rootView, "state_view_icon");
        stateText = findViewById(rootView, "state_view_text");

        // Only the icon is set here. The text depends on the list type, which is not known until
        // initData reads the arguments.
        stateIcon.setImageResource(getDrawableId("yc_icon_status_no_data"));
    }

    /**
     * The default branch matches any constant other than the three listed, wherever it sits in the
     * switch.
     */
    private String getEmptyTips(TicketType type) {
        switch (type) {
            default:
                return "暂无数据";
            case UNUSED:
                return "暂无未使用优惠券";
            case USED:
                return "暂无已使用优惠券";
            case EXPIRED:
                return "暂无已过期优惠券";
        }
    }

    @Override
    protected void initData() {
        // Missing arguments fall back to an empty bundle, so the type defaults to UNUSED. A stored
        // name that is not a TicketType constant makes valueOf throw IllegalArgumentException.
        Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        String typeName = bundle.getString(EXTRA_LIST_TYPE, TicketType.UNUSED.name());
        type = TicketType.valueOf(typeName);
        // Uses stateText, which initView assigns, so initData has to run after initView.
        stateText.setText(getEmptyTips(type));
        adapter.setType(type);
        // The first fetch runs while viewRefreshState is still Default.
        getCouponList();
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        viewRefreshState = ViewRefreshState.Refresh;
        getCouponList();
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        viewRefreshState = ViewRefreshState.LoadMore;
        getCouponList();
    }

    private void getCouponList() {
        // Without a token no request is sent and the refresh layout is not finished; the user sees
        // only the expired-token dialog.
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("type", String.valueOf(type.mode));
        // The page number comes from paging given the current state, so paging alone decides which
        // page this request asks for.
        params.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));

        // The blocking dialog appears only for the initial load and only while this fragment is
        // visible to the user, so a page that is not visible loads without it.
        if (viewRefreshState == ViewRefreshState.Default && loadingDialogWrapper != null && getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }

        ClientRequest.with().post(HostConstants.getMyCoupon, params, new Callback.PrepareCallback<String, ResultBody<List<CouponList>>>() {
            @Override
            public ResultBody<List<CouponList>> prepare(String result) throws Throwable {
                return CouponList.format(result);
            }

            @Override
            public void onSuccess(ResultBody<List<CouponList>> result) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                // viewRefreshState is read when the response arrives, not when the request was
                // sent, so it reflects whichever fetch was started most recently.
                if (result.getCode() == ResultBody.SUCCESS) {
                    List<CouponList> couponList = result.getData();
                    // The empty view replaces the list only on the initial load. An empty result
                    // from a refresh or load-more keeps the list visible.
                    if (viewRefreshState == ViewRefreshState.Default && couponList.isEmpty()) {
                        stateContainer.setVisibility(View.VISIBLE);
                        refreshLayoutView.setVisibility(View.GONE);
                    } else {
                        stateContainer.setVisibility(View.GONE);
                        refreshLayoutView.setVisibility(View.VISIBLE);
                    }

                    // For example, a load-more that returns no items gives empty true together
                    // with state LoadMore, and both are handed to the refresh layout.
                    boolean empty = couponList != null && couponList.isEmpty();
                    refreshLayoutView.finish(viewRefreshState, empty);

                    // Initial load and refresh pass true. Only load-more passes false, so the
                    // adapter is asked not to reset its existing rows before taking the new page.
                    boolean isResetData = viewRefreshState != ViewRefreshState.LoadMore;
                    adapter.setDataChanged(couponList, isResetData);
                } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                    // Every outcome, including errors and cancellation, calls finish with the
                    // state, so the refresh layout is told the request is over however it ended.
                    refreshLayoutView.finish(viewRefreshState);
                    TokenExceedAlertDialog.show(getActivity());
                } else {
                    refreshLayoutView.finish(viewRefreshState);
                    // Any other result code shows the server's message as a toast.
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                // Network errors dismiss the dialog and finish the gesture, but leave the view
                // visibility and the adapter rows as they were.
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
