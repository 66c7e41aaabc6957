/*
 * Shows a paged, pull-to-refresh list of gifts with an empty-state view, and lets the user claim a
 * gift from a row or open its details. Every load goes through getGiftList, whose behaviour
 * depends on the viewRefreshState field. The constructor sets that field to Default, and onRefresh
 * and onLoadMore change it before calling getGiftList. The response callbacks read the field again
 * when they run to decide the empty state, how to finish the refresh layout, and how to pass data
 * to the adapter. A row click goes to the host through onGiftDetailCallbacks, while the adapter's
 * receive action runs receiveGift, which updates just that item.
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
import com.cylanex.sdk.ui.data.model.GiftList;
import com.cylanex.sdk.ui.welfare.adapter.GiftListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameGiftListFragment extends BaseFragment implements OnRefreshLoadMoreListener {
    /**
     * Supplies the page number for each request, chosen from the current refresh state.
     */
    private final PagingHelper paging = PagingHelper.create();

    private LinearLayout stateContainer;

    private LoadingDialogWrapper loadingDialogWrapper;

    private RefreshViewLayout refreshLayoutView;

    private final GiftListAdapter adapter;
    /**
     * Starts as Default and becomes Refresh or LoadMore; nothing in this class sets it back to
     * Default, so only the first load counts as Default.
     */
    private ViewRefreshState viewRefreshState;

    /**
     * Receives the tapped gift; if the host never sets it, row clicks do nothing.
     */
    private OnConsumer<GiftList> onGiftDetailCallbacks;

    /**
     * The adapter is created here, so it exists before initView attaches it to the list.
     */
    public GameGiftListFragment() {
        this.adapter = new GiftListAdapter();
        this.viewRefreshState = ViewRefreshState.Default;
    }

    public void setOnGiftDetailCallbacks(final OnConsumer<GiftList> onGiftDetailCallbacks) {
        this.onGiftDetailCallbacks = onGiftDetailCallbacks;
    }

    protected String getLayoutResName() {
        return "yc_fragment_refresh_list";
    }

    /**
     * Attaches this fragment as the refresh and load-more listener, binds the adapter, and sets up
     * the empty-state icon and text, which stay hidden until a first load returns nothing.
     */
    protected void initView(final View view) {
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());

        refreshLayoutView = findViewById(view, "refresh_layout");
        refreshLayoutView.setOnRefreshLoadMoreListener(this);

        final ListView refreshListView = findViewById(view, "refresh_list_view");
        refreshListView.setAdapter(adapter);

        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (null != onGiftDetailCallbacks) {
                    // Passes the adapter's item at the tapped position to the host.
                    onGiftDetailCallbacks.accept(adapter.getItem(position));
                }
            }
        });

        // Receive buttons inside rows send their gift to receiveGift.
        adapter.setOnReceiveCallback(new OnConsumer<GiftList>() {
            @Override
            public void accept(final GiftList data) {
                receiveGift(data);
            }
        });

        stateContainer = findViewById(view, "state_view_container");
        ImageView icon = findViewById(view, "state_view_icon");
        TextView text = findViewById(view, "state_view_text");
        icon.setImageResource(getDrawableId("yc_icon_status_gift"));
        text.setText("暂无礼包");
    }

    @Override
    protected void initData() {
        getGiftList();
    }

    /**
     * Setting the state before the request makes the page number, the response parsing and the
     * finish call all act as a refresh.
     */
    @Override
    public void onRefresh(final RefreshLayout refreshLayout) {
        this.viewRefreshState = ViewRefreshState.Refresh;
        getGiftList();
    }

    @Override
    public void onLoadMore(final RefreshLayout refreshLayout) {
        this.viewRefreshState = ViewRefreshState.LoadMore;
        getGiftList();
    }

    /**
     * Loads one page of gifts. The callbacks read viewRefreshState when they run, not when the
     * request was sent.
     */
    private void getGiftList() {
        String token = AccountManager.with().getToken();

        // Without a token, no request is sent and the refresh layout is not finished here.
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }

        final Map<String, String> parameter = new HashMap<>();
        parameter.put("token", token);
        parameter.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));

        // The loading dialog appears only for the Default load and only when the fragment is
        // visible; refresh and load-more rely on the refresh layout's own indicator.
        if ((null != loadingDialogWrapper) && (viewRefreshState == ViewRefreshState.Default) && getUserVisibleHint())
            loadingDialogWrapper.show();

        ClientRequest.with().post(HostConstants.getGiftList, parameter, new Callback.PrepareCallback<String, ResultBody<List<GiftList>>>() {
            @Override
            public ResultBody<List<GiftList>> prepare(final String result) throws Throwable {
                // Parsing also receives the refresh state, so GiftList.format can treat pages
                // differently.
                return GiftList.format(result, viewRefreshState);
            }

            @Override
            public void onSuccess(final ResultBody<List<GiftList>> result) {
                if ((null != loadingDialogWrapper)) {
                    loadingDialogWrapper.dismiss();
                }
                if (result.getCode() == ResultBody.SUCCESS) {
                    final List<GiftList> giftList = result.getData();

                    // The empty-state view replaces the list only when the Default load returns an
                    // empty list; an empty refresh or load-more leaves the list shown.
                    if ((viewRefreshState == ViewRefreshState.Default) && giftList.isEmpty()) {
                        stateContainer.setVisibility(View.VISIBLE);
                        refreshLayoutView.setVisibility(View.GONE);
                    } else {
                        stateContainer.setVisibility(View.GONE);
                        refreshLayoutView.setVisibility(View.VISIBLE);
                    }

                    // True only for a non-null empty list, e.g. a load-more that returns [] tells
                    // finish there is no more data; a null list gives false.
                    final boolean isNoMoreData = (null != giftList) && giftList.isEmpty();
                    refreshLayoutView.finish(viewRefreshState, isNoMoreData);
                    // The flag is true for Default and Refresh and false only for LoadMore.
                    final boolean notLoadMore = !(viewRefreshState == ViewRefreshState.LoadMore);
                    adapter.setDataChanged(giftList, notLoadMore);
                } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                    // Error codes still finish the refresh layout so its spinner stops; other
                    // server messages are shown only while the fragment is visible.
                    refreshLayoutView.finish(viewRefreshState);
                    TokenExceedAlertDialog.show(getActivity());
                } else {
                    refreshLayoutView.finish(viewRefreshState);
                    if (getUserVisibleHint())
                        ToastHelper.show(result.getMsg());
                }
            }

            // Failure ends the refresh or load-more silently, with no toast.
            @Override
            public void onError(final Throwable ex, final boolean isOnCallback) {
                if ((null != loadingDialogWrapper)) {
                    loadingDialogWrapper.dismiss();
                }
                refreshLayoutView.finish(viewRefreshState);
            }

            @Override
            public void onCancelled(final Callback.CancelledException cex) {
                if ((null != loadingDialogWrapper)) {
                    loadingDialogWrapper.dismiss();
                }
                refreshLayoutView.finish(viewRefreshState);
            }
        });
    }

    /**
     * Claims one gift from a row; unlike a load, it never changes viewRefreshState.
     */
    private void receiveGift(final GiftList data) {
        String token = AccountManager.with().getToken();

        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }
        final Map<String, String> parameter = new HashMap<>();
        parameter.put("token", token);
        parameter.put("gift_id", String.valueOf(data.getId()));
        if ((null != loadingDialogWrapper) && getUserVisibleHint())
            loadingDialogWrapper.show();

        ClientRequest.with().post(HostConstants.receiveGift, parameter, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String result) throws Throwable {
                return ResultBody.format(result);
            }

            @Override
            public void onSuccess(final ResultBody<String> result) {
                if ((null != loadingDialogWrapper)) {
                    loadingDialogWrapper.dismiss();
                }
                // On success the dialog is shown with the returned key, then the key is stored on
                // the row's gift and the adapter is told that this item changed.
                if (result.getCode() == ResultBody.SUCCESS) {
                    String key = result.getData();
                    GameGiftListFragment.this.showReceiveSuccessAlert(key);
                    data.setKey(key);
                    adapter.notifyDataChanged(data);
                } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                    TokenExceedAlertDialog.show(getActivity());
                } else {
                    if (getUserVisibleHint())
                        ToastHelper.show(result.getMsg());
                }
            }

            // Network errors and cancellation dismiss the loader and show the same failure toast.
            @Override
            public void onError(final Throwable ex, final boolean isOnCallback) {
                if ((null != loadingDialogWrapper)) {
                    loadingDialogWrapper.dismiss();
                }
                ToastHelper.show("领取礼包失败!");
            }

            @Override
            public void onCancelled(final Callback.CancelledException cex) {
                if ((null != loadingDialogWrapper)) {
                    loadingDialogWrapper.dismiss();
                }
                ToastHelper.show("领取礼包失败!");
            }
        });
    }

    /**
     * Opens the success dialog with the claimed key under a tag built from the dialog's class
     * name.
     */
    private void showReceiveSuccessAlert(final String gift_key) {
        final String fragmentTag = GiftReceiveAlertDialog.class.getSimpleName();
        final GiftReceiveAlertDialog receiveAlertDialog = new GiftReceiveAlertDialog();
        receiveAlertDialog.showDialog(getChildFragmentManager(), fragmentTag, GiftReceiveAlertDialog.toBundle(gift_key));
    }
}
