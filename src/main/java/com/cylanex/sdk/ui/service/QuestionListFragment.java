/*
 * Shows a paged list of questions for one question category passed in through the arguments, and
 * swaps that list for a nested detail fragment when a row is tapped. initView wires the toolbar,
 * the refresh layout and the ListView, then initData reads the category, sets the title and sends
 * the first request. Pull-to-refresh and load-more each set viewRefreshState before calling
 * getQuestionList. That one field picks the page number for the request and, later in the
 * callback, decides whether rows replace or append. The list container and the detail container
 * are toggled so only one of them shows, and the host supplies the back action through
 * setOnBackCallback.
 */
package com.cylanex.sdk.ui.service;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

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
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.QuestionList;
import com.cylanex.sdk.ui.data.model.ServiceQuestion;
import com.cylanex.sdk.ui.service.adapter.QuestionListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 常见问题列表页 QuestionListFragment
 */
public class QuestionListFragment extends BaseFragment implements OnRefreshLoadMoreListener {

    /**
     * Key under which toBundle stores the category and initData reads it back; both sides must use
     * this same key.
     */
    private static final String EXTRA_QUESTION = "question";

    /**
     * The adapter lives as long as the fragment, so pages appended by load-more build up in it
     * until a refresh replaces them.
     */
    private final QuestionListAdapter adapter = new QuestionListAdapter();
    /**
     * Turns the current refresh state into the page number sent as "page".
     */
    private final PagingHelper paging = PagingHelper.create();

    private MaterialToolBar toolBar;
    private LinearLayout questionContainer;
    private FrameLayout questionDetailContainer;
    private RefreshViewLayout refreshViewLayout;
    /**
     * Starts as Default so the request from initData counts as the initial load. It is never reset
     * afterwards, so each async callback reads whatever state was set last.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;
    /**
     * Category read in initData; its id is sent as "type_id" and its name becomes the title, so it
     * must be set before getQuestionList runs.
     */
    private ServiceQuestion question;

    /**
     * May stay null, in which case the toolbar's navigation click does nothing.
     */
    private Runnable onBackCallback;

    /**
     * ServiceQuestion To Bundle
     *
     * @param serviceQuestion 常见问题分类的model
     * @return Bundle
     */
    public static Bundle toBundle(ServiceQuestion serviceQuestion) {
        // Callers set the returned Bundle as the fragment's arguments before it is attached, so
        // that initData can find the category.
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_QUESTION, serviceQuestion);
        return bundle;
    }

    /**
     * 设置返回键操作
     */
    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        // The layout is looked up by resource name, and every view name used in initView must
        // exist in it.
        return "yc_fragment_question_list";
    }

    @Override
    protected void initView(View view) {
        // 设置标题
        toolBar = findViewById(view, "question_toolbar");
        toolBar.setTitleStyle(Typeface.BOLD);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back click only delegates to the host; the fragment never pops or closes
                // itself.
                if (onBackCallback != null) {
                    // 执行外部传递过来的返回键操作
                    onBackCallback.run();
                }
            }
        });
        // 问题列表和详情父容器
        questionContainer = findViewById(view, "question_list_container");
        questionDetailContainer = findViewById(view, "question_detail_container");
        // 刷新控件
        refreshViewLayout = findViewById(view, "question_list_refresh");
        // This fragment handles both pull-to-refresh and load-more events.
        refreshViewLayout.setOnRefreshLoadMoreListener(this);
        // 设置列表子项监听
        ListView questionListView = findViewById(view, "question_list_view");
        questionListView.setAdapter(adapter);
        questionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's data goes straight to the detail page; the list keeps its
                // scroll and data while hidden.
                showQuestionDetail(adapter.getItem(position));
            }
        });
    }

    @Override
    protected void initData() {
        // 获取上个页面传递过来的data
        Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        // Requires arguments built by toBundle. With no arguments, Bundle.EMPTY yields null here
        // and getName below cannot work.
        question = bundle.getParcelable(EXTRA_QUESTION);
        // 设置标题内容
        toolBar.setTitle(question.getName());
        // 获取服务端返回的列表数据
        getQuestionList();
    }

    @Override
    public void onRefresh(RefreshLayout refresh) {
        // The state must be set before the request, because both the page number and the later
        // replace-or-append choice read it.
        viewRefreshState = ViewRefreshState.Refresh;
        getQuestionList();
    }

    @Override
    public void onLoadMore(RefreshLayout refresh) {
        // LoadMore makes PagingHelper give the next page, and the callback then appends the rows
        // instead of replacing them.
        viewRefreshState = ViewRefreshState.LoadMore;
        getQuestionList();
    }

    // 获取常见问题内容列表
    private void getQuestionList() {
        String token = AccountManager.with().getToken();
        // With no stored token no request is sent, so none of the callbacks below run.
        if (TextHelper.isEmpty(token)) {
            // token为空时弹出token失效提示
            TokenExceedAlertDialog.show(getActivity());
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("type_id", String.valueOf(question.getId()));
        // The page comes from PagingHelper for the current state, so Default, Refresh and LoadMore
        // can each ask for a different page.
        params.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));
        // 获取数据列表
        ClientRequest.with().post(HostConstants.getQuestionList, params, new Callback.PrepareCallback<String, ResultBody<List<QuestionList>>>() {

            @Override
            public ResultBody<List<QuestionList>> prepare(String rawResult) throws Throwable {
                // Runs before onSuccess and turns the raw response text into a ResultBody holding
                // the question list.
                return QuestionList.format(rawResult);
            }

            @Override
            public void onSuccess(ResultBody<List<QuestionList>> result) {
                if (result.getCode() == ResultBody.SUCCESS) {
                    // True only for a non-null empty list, so a page with zero items marks the
                    // end, while null data leaves load-more as it was.
                    boolean noMoreData = result.getData() != null && result.getData().isEmpty();
                    // 设置下拉刷新视图的状态值
                    refreshViewLayout.finish(viewRefreshState, noMoreData);
                    // 刷新数据
                    boolean isRefresh = viewRefreshState != ViewRefreshState.LoadMore;
                    // isRefresh is true for both Default and Refresh, which replace the rows, and
                    // false only for LoadMore, which appends them.
                    adapter.setDataChanged(result.getData(), isRefresh);
                } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                    // Expired token: the refresh indicator is stopped first, then the token dialog
                    // is shown.
                    refreshViewLayout.finish(viewRefreshState);
                    TokenExceedAlertDialog.show(getActivity());
                } else {
                    // Any other code stops the indicator and shows the server's message as a
                    // toast.
                    refreshViewLayout.finish(viewRefreshState);
                    ToastHelper.show(result.getMsg());
                }
            }

            // Network errors only stop the indicator; the user gets no message.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // 设置下拉刷新视图的状态值
                refreshViewLayout.finish(viewRefreshState);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                // 设置下拉刷新视图的状态值
                refreshViewLayout.finish(viewRefreshState);
            }
        });
    }

    // 显示常见问题具体内容
    private void showQuestionDetail(QuestionList questionList) {
        // ListView和Detail容器的Visibility状态值设置
        questionContainer.setVisibility(View.GONE);
        // Hides the list and shows the detail container before the child fragment is placed into
        // it.
        questionDetailContainer.setVisibility(View.VISIBLE);
        // 创建子页面
        final QuestionDetailFragment fragment = new QuestionDetailFragment();
        // The tapped question reaches the detail page through QuestionDetailFragment.toBundle.
        fragment.setArguments(QuestionDetailFragment.toBundle(questionList));
        // 将子页面设置到当前的父容器视图中
        getChildFragmentManager().beginTransaction().replace(questionDetailContainer.getId(), fragment).commitAllowingStateLoss();
        // 设置返回键的操作值
        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                // Going back reverses the toggle, removes the child fragment and clears any views
                // left in the container, so the next replace starts empty.
                questionContainer.setVisibility(View.VISIBLE);
                questionDetailContainer.setVisibility(View.GONE);
                getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                questionDetailContainer.removeAllViews();
            }
        });
    }


}
