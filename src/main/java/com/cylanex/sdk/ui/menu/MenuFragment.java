package com.cylanex.sdk.ui.menu;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.core.util.StatusBarHelper;
import com.cylanex.sdk.ui.account.AccountFragment;
import com.cylanex.sdk.ui.message.MessageDispatcher;
import com.cylanex.sdk.ui.message.MessageFragment;
import com.cylanex.sdk.ui.message.callback.OnMessageStateChangedCallbacks;
import com.cylanex.sdk.ui.service.CustomerServiceFragment;
import com.cylanex.sdk.ui.welfare.WelfareFragment;

/**
 * 悬浮球菜单：账号、福利、消息、客服四个页签
 */
public class MenuFragment extends BaseDialogFragment implements View.OnClickListener, OnMessageStateChangedCallbacks {

    /**
     * The order fixes the tab indexes: 0 account, 1 welfare, 2 message, 3 service. These strings
     * are both view id names and fragment tags, and tabFragments in createTabs must follow the
     * same order.
     */
    private static final String[] TAB_IDS = {"menu_tab_account", "menu_tab_welfare", "menu_tab_message", "menu_tab_service"};

    private final TextView[] tabViews = new TextView[TAB_IDS.length];
    private final Fragment[] tabFragments = new Fragment[TAB_IDS.length];
    private int currentTab;

    private LinearLayout panelView;
    private LinearLayout tabContainer;
    private FrameLayout contentContainer;
    private ImageView messageDot;

    /**
     * Unread count per message kind. The dot shows when their sum is above 0.
     */
    private int noticeUnread;
    private int activityUnread;
    private int commentUnread;

    @Override
    protected String getLayoutResName() {
        return "yc_dialog_menu";
    }

    @Override
    protected String dialogStyle() {
        return "YCSDK.AppTheme.ThemeOverlay.FullScreen.AlertDialog";
    }

    @Override
    protected void initView(View root) {
        setDialogWindowSize();
        panelView = findViewById(root, "menu_panel");
        tabContainer = findViewById(root, "menu_tab_container");
        contentContainer = findViewById(root, "menu_content_container");
        messageDot = findViewById(root, "menu_message_dot");
        // 点击菜单以外的区域关闭菜单
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        // The panel consumes its own clicks, so taps inside it never reach root and dismiss the
        // menu.
        panelView.setClickable(true);
        findViewById(root, "menu_close").setOnClickListener(this);
        for (int i = 0; i < TAB_IDS.length; i++) {
            tabViews[i] = findViewById(root, TAB_IDS[i]);
            tabViews[i].setOnClickListener(this);
        }
        // Runs last because the transaction needs contentContainer's id.
        createTabs();
    }

    @Override
    protected void initData() {
        // Registered here and unregistered in onDestroyView. The state callbacks only store counts
        // and never redraw the dot themselves.
        MessageDispatcher.with().register(this);
        setPanelSize(getResources().getConfiguration());
        // On first show all counts are 0, so the dot starts hidden.
        refreshMessageDot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Window size and transparency are reapplied here and on configuration change, so the
        // dialog keeps filling the screen.
        setDialogWindowSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setDialogWindowSize();
        setPanelSize(newConfig);
    }

    @Override
    public void onDestroyView() {
        // Unregistered before super, pairing with the register in initData, so no callbacks arrive
        // once the views are gone.
        MessageDispatcher.with().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // View ids are resolved by resource name at runtime, so the close button is matched
        // through ResHelper.
        if (v.getId() == ResHelper.getId(getActivity(), "menu_close")) {
            dismissAllowingStateLoss();
            return;
        }
        for (int i = 0; i < tabViews.length; i++) {
            // Tab views and tabFragments share the same index.
            if (v.getId() == tabViews[i].getId()) {
                setSelectedTab(i);
                break;
            }
        }
    }

    /**
     * 四个页签一次性加入同一个容器，只显示当前页签（消息页签需要提前加载以显示未读红点）
     */
    private void createTabs() {
        MessageFragment messageFragment = new MessageFragment();
        // Only the message tab reports back. Its callback is one of only two places the dot is
        // redrawn, the other being initData.
        messageFragment.setOnRefreshMessageStateCallback(new Runnable() {
            @Override
            public void run() {
                refreshMessageDot();
            }
        });
        tabFragments[0] = new AccountFragment();
        tabFragments[1] = new WelfareFragment();
        tabFragments[2] = messageFragment;
        tabFragments[3] = new CustomerServiceFragment();

        // The account tab shows first, and every other fragment is added and then hidden in the
        // same transaction.
        currentTab = 0;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < tabFragments.length; i++) {
            Fragment fragment = tabFragments[i];
            // The visibility hint mirrors the hidden state, because hide() alone does not change
            // the hint.
            fragment.setUserVisibleHint(i == currentTab);
            transaction.add(contentContainer.getId(), fragment, TAB_IDS[i]);
            if (i != currentTab) {
                transaction.hide(fragment);
            }
        }
        // Allowing state loss avoids an exception once state is saved, but the change may then be
        // lost on restore.
        transaction.commitAllowingStateLoss();
        setTabStyle(currentTab);
    }

    private void setSelectedTab(int position) {
        // Tapping the current tab skips the transaction but still reapplies the tab style.
        if (position != currentTab) {
            Fragment previous = tabFragments[currentTab];
            Fragment target = tabFragments[position];
            previous.setUserVisibleHint(false);
            target.setUserVisibleHint(true);
            getChildFragmentManager()
                    .beginTransaction()
                    .hide(previous)
                    .show(target)
                    .commitAllowingStateLoss();
            currentTab = position;
        }
        setTabStyle(position);
    }

    private void setTabStyle(int position) {
        for (int i = 0; i < tabViews.length; i++) {
            boolean isSelect = i == position;
            tabViews[i].setSelected(isSelect);
            // The selected tab uses #0FC8C8 text and background2. All others use #F9F9F9 text and
            // the plain background.
            tabViews[i].setTextColor(isSelect ? Color.parseColor("#0FC8C8") : Color.parseColor("#F9F9F9"));
            String resName = isSelect ? "yc_draw_item_background2" : "yc_draw_item_background";
            tabViews[i].setBackgroundResource(ResHelper.getDrawableId(getActivity(), resName));
        }
    }

    private void refreshMessageDot() {
        if (messageDot != null) {
            // For example, 3 unread notices with the other counts at 0 makes the dot visible.
            boolean hasUnread = noticeUnread + activityUnread + commentUnread > 0;
            messageDot.setVisibility(hasUnread ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onNoticeMessageState(int count, int readCount) {
        // Clamped at 0, so count 5 with readCount 7 gives 0 instead of -2.
        noticeUnread = Math.max(count - readCount, 0);
    }

    @Override
    public void onActivityMessageState(int count, int readCount) {
        activityUnread = Math.max(count - readCount, 0);
    }

    @Override
    public void onCommentMessageState(int count, int readCount, int replyCount) {
        // Comment unread is replyCount alone. count and readCount are ignored here.
        commentUnread = Math.max(replyCount, 0);
    }

    /**
     * 竖屏时菜单占满屏幕，横屏时占屏幕宽度的60%；页签栏在竖屏时让出状态栏高度
     */
    private void setPanelSize(Configuration newConfig) {
        // Does nothing until initView has found both views.
        if (panelView == null || tabContainer == null) {
            return;
        }
        boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        ViewGroup.LayoutParams params = panelView.getLayoutParams();
        params.width = isPortrait ? ViewGroup.LayoutParams.MATCH_PARENT
                : DisplayHelper.dp2px(getActivity(), (int) (newConfig.screenWidthDp * 0.6F));
        panelView.setLayoutParams(params);
        // In landscape the top padding of 10 is raw pixels, not dp.
        int paddingTop = isPortrait ? DisplayHelper.getStatusBarHeight(getActivity()) : 10;
        tabContainer.setPaddingRelative(tabContainer.getPaddingStart(), paddingTop,
                tabContainer.getPaddingEnd(), tabContainer.getPaddingBottom());
    }

    private void setDialogWindowSize() {
        // Does nothing while there is no dialog or window.
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                StatusBarHelper.translucent(window, Color.TRANSPARENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }
}
