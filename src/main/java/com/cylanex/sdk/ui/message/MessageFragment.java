package com.cylanex.sdk.ui.message;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.callback.OnConsumer;
import com.cylanex.sdk.core.util.BigDecimalHelper;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.core.widget.viewpager.FragmentPageAdapter;
import com.cylanex.sdk.core.widget.viewpager.OnFragmentResult;
import com.cylanex.sdk.core.widget.viewpager.ViewPager;
import com.cylanex.sdk.ui.data.model.ActivityMessageList;
import com.cylanex.sdk.ui.data.model.CommentMessageList;
import com.cylanex.sdk.ui.data.model.NoticeMessageList;
import com.cylanex.sdk.ui.message.callback.OnMessageStateChangedCallbacks;

public class MessageFragment extends BaseFragment implements View.OnClickListener, OnMessageStateChangedCallbacks {
    private LinearLayout navTabContainer;
    private TextView tabNotice;
    private TextView tabActive;
    private TextView tabFeedback;
    private RelativeLayout tabNoticeLl;
    private RelativeLayout tabActiveLl;
    private RelativeLayout tabFeedbackLl;
    private TextView bubbleNotice;
    private TextView bubbleActive;
    private TextView bubbleFeedback;
    private ImageView xt_iv_notice_dot;
    private ImageView xt_iv_active_dot;
    private ImageView xt_iv_feedback_dot;
    private LinearLayout messageContainer;
    private FrameLayout messageDetailContainer;
    private ViewPager viewPager;
    private Runnable onRefreshMessageStateCallback;

    public void setOnRefreshMessageStateCallback(Runnable callback) {
        this.onRefreshMessageStateCallback = callback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_message";
    }

    @Override
    protected void initView(View contentView) {
        navTabContainer = findViewById(contentView, "message_tan_container");
        tabNotice = findViewById(contentView, "xt_message_tab_notice");
        tabActive = findViewById(contentView, "xt_message_tab_active");
        tabFeedback = findViewById(contentView, "xt_message_tab_feedback");
        tabNoticeLl = findViewById(contentView, "xt_message_tab_notice_ll");
        tabNoticeLl.setOnClickListener(this);
        tabActiveLl = findViewById(contentView, "xt_message_tab_active_ll");
        tabActiveLl.setOnClickListener(this);
        tabFeedbackLl = findViewById(contentView, "xt_message_tab_feedback_ll");
        tabFeedbackLl.setOnClickListener(this);
        bubbleNotice = findViewById(contentView, "xt_message_bubble_notice");
        bubbleActive = findViewById(contentView, "xt_message_bubble_active");
        bubbleFeedback = findViewById(contentView, "xt_message_bubble_feedback");
        xt_iv_notice_dot = findViewById(contentView, "xt_iv_notice_dot");
        xt_iv_active_dot = findViewById(contentView, "xt_iv_active_dot");
        xt_iv_feedback_dot = findViewById(contentView, "xt_iv_feedback_dot");
        messageContainer = findViewById(contentView, "message_container");
        messageDetailContainer = findViewById(contentView, "message_detail_container");
        viewPager = findViewById(contentView, "message_view_pager");
        viewPager.setAdapter(createAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setSelectedTab(position);
            }
        });
        this.setSelectedTab(0);
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(0, false);
    }

    @Override
    protected void initData() {
        MessageDispatcher.with().register(this);
        setNavTabContainerPadding(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setNavTabContainerPadding(newConfig);
    }

    @Override
    public void onDestroyView() {
        MessageDispatcher.with().unregister(this);
        super.onDestroyView();
    }

    private void setNavTabContainerPadding(Configuration newConfig) {
        if (navTabContainer != null) {
            int padding = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
                    ? DisplayHelper.getStatusBarHeight(getActivity()) : 10;
            navTabContainer.setPaddingRelative(navTabContainer.getPaddingStart(),
                    padding,
                    navTabContainer.getPaddingEnd(),
                    navTabContainer.getPaddingBottom());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResHelper.getId(getActivity(), "xt_message_tab_notice_ll")) {
            setTabStyle(tabNoticeLl, tabNoticeLl, tabActiveLl, tabFeedbackLl);
            setTabTextStyle(tabNotice, tabNotice, tabActive, tabFeedback);
            viewPager.setCurrentItem(0, false);
        } else if (v.getId() == ResHelper.getId(getActivity(), "xt_message_tab_active_ll")) {
            setTabStyle(tabActiveLl, tabNoticeLl, tabActiveLl, tabFeedbackLl);
            setTabTextStyle(tabActive, tabNotice, tabActive, tabFeedback);
            viewPager.setCurrentItem(1, false);
        } else if (v.getId() == ResHelper.getId(getActivity(), "xt_message_tab_feedback_ll")) {
            setTabStyle(tabFeedbackLl, tabNoticeLl, tabActiveLl, tabFeedbackLl);
            setTabTextStyle(tabFeedback, tabNotice, tabActive, tabFeedback);
            viewPager.setCurrentItem(2, false);
        }
    }

    private void setSelectedTab(int position) {
        switch (position) {
            case 0:
                setTabStyle(tabNoticeLl, tabNoticeLl, tabActiveLl, tabFeedbackLl);
                setTabTextStyle(tabNotice, tabNotice, tabActive, tabFeedback);
                break;
            case 1:
                setTabStyle(tabActiveLl, tabNoticeLl, tabActiveLl, tabFeedbackLl);
                setTabTextStyle(tabActive, tabNotice, tabActive, tabFeedback);
                break;
            case 2:
                setTabStyle(tabFeedbackLl, tabNoticeLl, tabActiveLl, tabFeedbackLl);
                setTabTextStyle(tabFeedback, tabNotice, tabActive, tabFeedback);
                break;
        }
    }

    private void setTabStyle(RelativeLayout tab, RelativeLayout... views) {
        for (RelativeLayout view : views) {
            boolean isSelect = (view.getId() == tab.getId());
            view.setSelected(isSelect);
            String resName;
            if (isSelect) {
                resName = "yc_draw_item_background2";
            } else {
                resName = "yc_draw_item_background";
            }
            view.setBackgroundResource(ResHelper.getDrawableId(getActivity(), resName));
        }
    }

    private void setTabTextStyle(TextView tab, TextView... views) {
        for (TextView view : views) {
            boolean isSelect = (view.getId() == tab.getId());
            int color = isSelect ? Color.parseColor("#0FC8C8") : Color.parseColor("#F9F9F9");
            view.setSelected(isSelect);
            view.setTextColor(color);
        }
    }

    private FragmentPageAdapter createAdapter() {
        return new FragmentPageAdapter(getChildFragmentManager()).setDataChanged(() -> {
            NoticeMessageListFragment fragment = new NoticeMessageListFragment();
            fragment.setOnNoticeMessageDetailCallback(MessageFragment.this::showNoticeMessageDetail);
            return fragment;
        }, () -> {
            ActivityMessageListFragment fragment = new ActivityMessageListFragment();
            fragment.setOnActivityMessageDetailCallback(MessageFragment.this::showActivityMessageDetail);
            return fragment;
        }, () -> {
            CommentMessageListFragment fragment = new CommentMessageListFragment();
            fragment.setOnCommentMessageDetailCallback(MessageFragment.this::showCommentMessageDetail);
            return fragment;
        });
    }

    private void showNoticeMessageDetail(NoticeMessageList msg) {
        messageContainer.setVisibility(View.GONE);
        messageDetailContainer.setVisibility(View.VISIBLE);
        NoticeMessageDetailFragment fragment = new NoticeMessageDetailFragment();
        fragment.setArguments(NoticeMessageDetailFragment.toBundle(msg));
        getChildFragmentManager()
                .beginTransaction()
                .replace(messageDetailContainer.getId(), fragment)
                .commitAllowingStateLoss();
        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                messageContainer.setVisibility(View.VISIBLE);
                messageDetailContainer.setVisibility(View.GONE);
                getChildFragmentManager()
                        .beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();
                messageDetailContainer.removeAllViews();
            }
        });
    }

    private void showActivityMessageDetail(ActivityMessageList msg) {
        messageContainer.setVisibility(View.GONE);
        messageDetailContainer.setVisibility(View.VISIBLE);
        ActivityMessageDetailFragment fragment = new ActivityMessageDetailFragment();
        fragment.setArguments(ActivityMessageDetailFragment.toBundle(msg));
        getChildFragmentManager()
                .beginTransaction()
                .replace(messageDetailContainer.getId(), fragment)
                .commitAllowingStateLoss();
        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                messageContainer.setVisibility(View.VISIBLE);
                messageDetailContainer.setVisibility(View.GONE);
                getChildFragmentManager()
                        .beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();
                messageDetailContainer.removeAllViews();
            }
        });
    }

    private void showCommentMessageDetail(CommentMessageList msg) {
        messageContainer.setVisibility(View.GONE);
        messageDetailContainer.setVisibility(View.VISIBLE);
        CommentMessageDetailFragment fragment = new CommentMessageDetailFragment();
        fragment.setArguments(CommentMessageDetailFragment.toBundle(msg));
        getChildFragmentManager()
                .beginTransaction()
                .replace(messageDetailContainer.getId(), fragment)
                .commitAllowingStateLoss();
        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                messageContainer.setVisibility(View.VISIBLE);
                messageDetailContainer.setVisibility(View.GONE);
                getChildFragmentManager()
                        .beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();
                messageDetailContainer.removeAllViews();
            }
        });
    }

    @Override
    public void onNoticeMessageState(int count, int readCount) {
        int num = BigDecimalHelper.subtract(count, readCount).intValue();
        if (num > 0) {
            bubbleNotice.setVisibility(View.VISIBLE);
            bubbleNotice.setText(String.valueOf(num));
            xt_iv_notice_dot.setVisibility(View.VISIBLE);
        } else {
            bubbleNotice.setVisibility(View.GONE);
            xt_iv_notice_dot.setVisibility(View.GONE);
        }
        if (onRefreshMessageStateCallback != null) {
            onRefreshMessageStateCallback.run();
        }
    }

    @Override
    public void onActivityMessageState(int count, int readCount) {
        int num = BigDecimalHelper.subtract(count, readCount).intValue();
        if (num > 0) {
            bubbleActive.setVisibility(View.VISIBLE);
            bubbleActive.setText(String.valueOf(num));
            xt_iv_active_dot.setVisibility(View.VISIBLE);
        } else {
            bubbleActive.setVisibility(View.GONE);
            xt_iv_active_dot.setVisibility(View.GONE);
        }
        if (onRefreshMessageStateCallback != null) {
            onRefreshMessageStateCallback.run();
        }
    }

    @Override
    public void onCommentMessageState(int count, int readCount, int replyCount) {
        if (replyCount > 0) {
            bubbleFeedback.setVisibility(View.VISIBLE);
            bubbleFeedback.setText(String.valueOf(replyCount));
            xt_iv_feedback_dot.setVisibility(View.VISIBLE);
        } else {
            bubbleFeedback.setVisibility(View.GONE);
            xt_iv_feedback_dot.setVisibility(View.GONE);
        }
        if (onRefreshMessageStateCallback != null) {
            onRefreshMessageStateCallback.run();
        }
    }
}
