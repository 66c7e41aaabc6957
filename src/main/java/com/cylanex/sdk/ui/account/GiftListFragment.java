/*
 * Shows a paged list of the user's gifts, selected by an integer type code taken from the
 * arguments, and fetches each page from the server with the stored token. The initial load,
 * pull-to-refresh and load-more each set the shared viewRefreshState before calling getGiftList.
 * The response callback reads that field to choose between the empty view and the list, to end the
 * refresh gesture, and to decide whether the adapter resets its rows. An HTTP 500 error is shown
 * as the empty state instead of being left silent.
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
import com.cylanex.sdk.core.ex.HttpException;
import com.cylanex.sdk.core.util.PagingHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.util.ViewRefreshState;
import com.cylanex.sdk.core.widget.refresh.RefreshViewLayout;
import com.cylanex.sdk.core.widget.refresh.api.RefreshLayout;
import com.cylanex.sdk.core.widget.refresh.listener.OnRefreshLoadMoreListener;
import com.cylanex.sdk.ui.account.adapter.GiftListAdapter;
import com.cylanex.sdk.ui.common.LoadingDialogWrapper;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.GiftList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户礼包
 */
public class GiftListFragment extends BaseFragment implements OnRefreshLoadMoreListener {
    /**
     * Argument key under which with() stores the type code and from which initData reads it back.
     */
    private static final String EXTRA_LIST_TYPE = "list_type";

    private RefreshViewLayout refreshLayoutView;
    private LinearLayout stateContainer;
    private final PagingHelper paging = PagingHelper.create();
    private final GiftListAdapter adapter = new GiftListAdapter();
    private LoadingDialogWrapper loadingDialogWrapper;
    /**
     * Starts as Default, so the first fetch counts as the initial load. onRefresh and onLoadMore
     * overwrite it and nothing sets it back.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;
    /**
     * Sent unchanged as the "type" request parameter; GiftFragment creates pages with 2 and 1.
     */
    private int type;

    public static GiftListFragment with(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_LIST_TYPE, type);
        GiftListFragment fragment = new GiftListFragment();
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
        TextView stateText = findViewById(rootView, "state_view_text");

        stateIcon.setImageResource(getDrawableId("yc_icon_status_no_data"));
        // The empty text is fixed here because, unlike the coupon list, it does not depend on the
        // type.
        stateText.setText("暂无数据");
    }

    @Override
    protected void initData() {
        Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        // Missing arguments or a missing key give 2, the same code GiftFragment uses for its first
        // page.
        type = bundle.getInt(EXTRA_LIST_TYPE, 2);
        getGiftList();
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        viewRefreshState = ViewRefreshState.Refresh;
        getGiftList();
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        viewRefreshState = ViewRefreshState.LoadMore;
        getGiftList();
    }

    /**
     * Without a token no request is sent and the refresh layout is not finished; the user sees
     * only the expired-token dialog.
     */
    private void getGiftList() {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("type", String.valueOf(type));
        // The page number comes from paging given the current state, so paging decides which page
        // this request asks for.
        params.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));

        // The loading dialog appears only for the initial load, and only while this fragment is
        // visible to the user.
        if (viewRefreshState == ViewRefreshState.Default && loadingDialogWrapper != null && getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }

        ClientRequest.with().post(HostConstants.getMyGiftList, params, new Callback.PrepareCallback<String, ResultBody<List<GiftList>>>() {
            @Override
            public ResultBody<List<GiftList>> prepare(String result) throws Throwable {
                return GiftList.format(result);
            }

            @Override
            public void onSuccess(ResultBody<List<GiftList>> result) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                if (result.getCode() == ResultBody.SUCCESS) {
                    // A null data field is treated as an empty list, so an initial load with no
                    // data shows the empty view.
                    List<GiftList> giftList = result.getData() != null ? result.getData() : new ArrayList<GiftList>();
                    // The empty view replaces the list only on the initial load. An empty refresh
                    // or load-more keeps the list visible.
                    if (viewRefreshState == ViewRefreshState.Default && giftList.isEmpty()) {
                        stateContainer.setVisibility(View.VISIBLE);
                        refreshLayoutView.setVisibility(View.GONE);
                    } else {
                        stateContainer.setVisibility(View.GONE);
                        refreshLayoutView.setVisibility(View.VISIBLE);
                    }

                    boolean empty = giftList != null && giftList.isEmpty();
                    // For example, a load-more returning no items passes empty true with state
                    // LoadMore to the refresh layout.
                    refreshLayoutView.finish(viewRefreshState, empty);

                    // Only load-more passes false, so the adapter is asked not to reset its
                    // existing rows before taking the new page.
                    boolean isResetData = viewRefreshState != ViewRefreshState.LoadMore;
                    adapter.setDataChanged(giftList, isResetData);
                } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                    refreshLayoutView.finish(viewRefreshState);
                    TokenExceedAlertDialog.show(getActivity());
                } else {
                    refreshLayoutView.finish(viewRefreshState);
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                // The gesture is finished before the error is inspected, so every error ends it.
                refreshLayoutView.finish(viewRefreshState);
                if (ex instanceof HttpException) {
                    HttpException exception = (HttpException) ex;
                    // Only HTTP 500 switches to the empty view. Any other code, or any error that
                    // is not an HttpException, just ends the gesture and leaves the current view.
                    if (exception.getCode() == 500) {
                        stateContainer.setVisibility(View.VISIBLE);
                        refreshLayoutView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                // Cancellation dismisses the dialog and finishes the gesture, without changing
                // visibility or rows.
                refreshLayoutView.finish(viewRefreshState);
            }
        });
    }
}
