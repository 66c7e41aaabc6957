/*
 * Shows a welfare center with four tabs (discount, gift, activity, transaction) over a ViewPager,
 * plus a second container that temporarily replaces the main view with one detail screen. Tab
 * positions 0 to 3 tie together the tab views, the pager pages and the adapter's factory order, so
 * all three must change together. initView must run before initData, because initData uses the
 * pager and tab views that initView looks up; initData then builds the pages, selects the first
 * tab and requests the badge counts. Gift and activity pages call back into this fragment to open
 * detail screens, and each detail's back callback restores the main view.
 */
package com.cylanex.sdk.ui.welfare;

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
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.callback.OnConsumer;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.widget.viewpager.FragmentPageAdapter;
import com.cylanex.sdk.core.widget.viewpager.OnFragmentResult;
import com.cylanex.sdk.core.widget.viewpager.ViewPager;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.GiftList;
import com.cylanex.sdk.ui.data.model.RebateActivityList;
import com.cylanex.sdk.ui.data.model.WelfareCount;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description 福利中心
 */

public class WelfareFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Only its top padding is changed, set from the screen orientation; start, end and bottom
     * padding keep their layout values.
     */
    private LinearLayout navTabContainer;
    private FrameLayout rootView;
    /**
     * Hidden while a detail fragment is shown in secondaryContainer, and made visible again by
     * that detail's back callback.
     */
    private LinearLayout container;
    private FrameLayout secondaryContainer;

    private ViewPager viewPager;
    /**
     * Each tab list below is ordered discount, gift, activity, transaction, which is the same
     * order as pager positions 0 to 3.
     */
    private RelativeLayout layoutDiscount, layoutGift, layoutActive,layoutTransaction;
    private TextView tvDiscount, tvGift, tvActive,tvTransaction;
    /**
     * Count badges; each is shown with its number only when the server count is above zero, and
     * hidden otherwise.
     */
    private TextView tvDiscountNum,tvGiftNum,tvActiveNum,tvTransactionNum;
    /**
     * Dot markers exist for the coupon, gift and activity tabs only; the transaction tab has none,
     * and the activity dot is never changed in this class.
     */
    private ImageView xtIvCouponDot,xtIvGiftDot,xtIvActiveDot;

    @Override
    protected String getLayoutResName() {
        // Layout and view ids are resolved by resource name strings, so these names must match the
        // layout resources exactly.
        return "yc_fragment_welfare";
    }

    @Override
    protected void initView(View view) {
        navTabContainer = findViewById(view, "xt_layout_bar");
        rootView = findViewById(view,"welfare_root");
        container = findViewById(view,"welfare_container");
        secondaryContainer = findViewById(view,"welfare_secondary_container");
        /**tabs*/
        layoutDiscount = findViewById(view,"xt_layout_discount");
        tvDiscount = findViewById(view,"xt_tv_discount");
        tvDiscountNum = findViewById(view,"xt_tv_discount_count");
        layoutGift = findViewById(view,"xt_layout_gift");
        tvGift = findViewById(view,"xt_tv_gift");
        tvGiftNum = findViewById(view,"xt_tv_gift_count");
        layoutActive = findViewById(view,"xt_layout_active");
        tvActive = findViewById(view,"xt_tv_active");
        tvActiveNum = findViewById(view,"xt_tv_active_count");
        layoutTransaction = findViewById(view,"xt_layout_transaction");
        tvTransaction = findViewById(view,"xt_tv_transaction");
        tvTransactionNum = findViewById(view,"xt_tv_transaction_count");
        xtIvCouponDot = findViewById(view,"xt_iv_coupon_dot");
        xtIvActiveDot = findViewById(view,"xt_iv_active_dot");
        xtIvGiftDot = findViewById(view,"xt_iv_gift_dot");
        /**点击效果*/
        layoutDiscount.setOnClickListener(this);
        layoutGift.setOnClickListener(this);
        layoutActive.setOnClickListener(this);
        layoutTransaction.setOnClickListener(this);
        viewPager = findViewById(view,"welfare_view_pager");
        // Keeps the tab highlight in step when the page changes other than by a tab click, such as
        // by swiping.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Both lookups fall back to the discount tab for any position outside 0 to 3.
                TextView textView = findViewByPosition(position);
                RelativeLayout relativeLayout = findLayoutByPosition(position);
                setTabStyle(relativeLayout,layoutDiscount,layoutGift,layoutActive,layoutTransaction);
                setTabTextStyle(textView,tvDiscount,tvGift,tvActive,tvTransaction);
            }
        });
    }
    @Override
    protected void initData() {
        // Applied here for the starting orientation, because onConfigurationChanged only covers
        // later changes.
        setNavTabContainerPadding(getResources().getConfiguration());

        FragmentPageAdapter adapter = createAdapter();
        viewPager.setAdapter(adapter);
        // The limit is the page count, 4 here, so from any position every other page is within the
        // offscreen limit.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        /**默认选中*/
        setTabStyle(layoutDiscount,layoutDiscount,layoutGift,layoutActive,layoutTransaction);
        setTabTextStyle(tvDiscount,tvDiscount,tvGift,tvActive,tvTransaction);

        // Badge counts are fetched once here; nothing else in this class refreshes them.
        getWelfareCount();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the top padding after a rotation so the tab bar clears the status bar in
        // portrait.
        setNavTabContainerPadding(newConfig);
    }

    private void setNavTabContainerPadding(Configuration newConfig) {
        if (navTabContainer != null) {
            // Landscape keeps a fixed top padding of 10 pixels; in portrait the status bar height
            // is used instead. For example, with a 72 pixel status bar, portrait gives 72 and
            // landscape gives 10.
            int paddingTop = 10;
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                paddingTop = DisplayHelper.getStatusBarHeight(getActivity());
            }
            navTabContainer.setPaddingRelative(navTabContainer.getPaddingStart(), paddingTop, navTabContainer.getPaddingEnd(), navTabContainer.getPaddingBottom());
        }
    }

    @Override
    public void onClick(View view) {
        // Each branch restyles background and text with the same selected tab, then moves the
        // pager to that tab's index. The ids are looked up by name on every click, and a view
        // matching none of the four names changes nothing.
        if (view.getId() == ResHelper.getId(getActivity(),"xt_layout_discount")) {
            setTabStyle(layoutDiscount,layoutDiscount,layoutGift,layoutActive,layoutTransaction);
            setTabTextStyle(tvDiscount,tvDiscount,tvGift,tvActive,tvTransaction);
            viewPager.setCurrentItem(0,false);
        }else if(view.getId() == ResHelper.getId(getActivity(),"xt_layout_gift")){
            setTabStyle(layoutGift,layoutDiscount,layoutGift,layoutActive,layoutTransaction);
            setTabTextStyle(tvGift,tvDiscount,tvGift,tvActive,tvTransaction);
            viewPager.setCurrentItem(1,false);

        } else if(view.getId() == ResHelper.getId(getActivity(),"xt_layout_active")){
            setTabStyle(layoutActive,layoutDiscount,layoutGift,layoutActive,layoutTransaction);
            setTabTextStyle(tvActive,tvDiscount,tvGift,tvActive,tvTransaction);
            viewPager.setCurrentItem(2,false);

        } else if(view.getId() == ResHelper.getId(getActivity(),"xt_layout_transaction")){
            setTabStyle(layoutTransaction,layoutDiscount,layoutGift,layoutActive,layoutTransaction);
            setTabTextStyle(tvTransaction,tvDiscount,tvGift,tvActive,tvTransaction);
            viewPager.setCurrentItem(3,false);
        }
    }

    /**
     * Starts from layoutDiscount, so an unexpected position still returns a usable view.
     */
    private RelativeLayout findLayoutByPosition(int position) {
        RelativeLayout l = layoutDiscount;
        switch (position) {
            case 0:
                l = layoutDiscount;
                break;
            case 1:
                l = layoutGift;
                break;
            case 2:
                l = layoutActive;
                break;
            case 3:
                l = layoutTransaction;
                break;
        }
        return l;
    }

    private TextView findViewByPosition(int position) {
        TextView textView = tvDiscount;
        switch (position) {
            case 0:
                textView = tvDiscount;
                break;
            case 1:
                textView = tvGift;
                break;
            case 2:
                textView = tvActive;
                break;
            case 3:
                textView = tvTransaction;
                break;
        }
        return textView;
    }

    /**
     * Selection is decided by comparing ids, so the selected view is expected to be one of the
     * passed views. Each view gets one of two drawables by name and has its selected state set to
     * match.
     */
    private void setTabStyle(View selectedView, View... views) {
        for (View view : views) {
            boolean isSelected = view.getId() == selectedView.getId();
            String bgName = "yc_draw_item_background";
            if (isSelected) {
                bgName = "yc_draw_item_background2";
            }
            view.setBackgroundResource(ResHelper.getDrawableId(getActivity(), bgName));
            view.setSelected(isSelected);
        }
    }

    /**
     * The selected tab's text is #0FC8C8 and the others are #F9F9F9; matching is again by view id,
     * not by object identity.
     */
    private void setTabTextStyle(TextView selectedTextView, TextView... views) {
        for (TextView view : views) {
            boolean isSelected = view.getId() == selectedTextView.getId();
            String textColor = "#F9F9F9";
            if (isSelected) {
                textColor = "#0FC8C8";
            }
            view.setTextColor(Color.parseColor(textColor));
            view.setSelected(isSelected);
        }
    }

    /**
     * The order of the four factories fixes pager positions 0 to 3, which must match the tab order
     * used in onClick and the position lookups. The gift and activity factories wire their
     * fragments back to this class, so detail screens open here and not inside the pages.
     */
    private FragmentPageAdapter createAdapter() {
        return new FragmentPageAdapter(getChildFragmentManager())
                // 优惠券
                .setDataChanged(new OnFragmentResult() {
                            @Override
                            public Fragment createFragment() {
                                return new DiscountListFragment();
                            }
                        },
                        // 游戏礼包
                        new OnFragmentResult() {
                            @Override
                            public Fragment createFragment(){
                                GameGiftListFragment fragment = new GameGiftListFragment();
                                // Selecting a gift in the list opens its detail over the main
                                // container.
                                fragment.setOnGiftDetailCallbacks(new OnConsumer<GiftList>() {
                                    @Override
                                    public void accept(GiftList giftList){
                                        showGiftDetail(giftList);
                                    }
                                });
                                return fragment;
                            }
                        },
                        // 活动列表
                        new OnFragmentResult() {
                            @Override
                            public Fragment createFragment(){
                                ActivityListFragment fragment = new ActivityListFragment();
                                // Activity pages have two callbacks: one opens the rebate apply
                                // form and one opens the rebate detail.
                                fragment.setOnRebateApplyCallbacks(new OnConsumer<RebateActivityList>() {
                                    @Override
                                    public void accept(RebateActivityList rebateActivityList){
                                        rebateActivityApply(rebateActivityList);
                                    }
                                });
                                fragment.setOnRebateDetailCallbacks(new OnConsumer<RebateActivityList>() {
                                    @Override
                                    public void accept(RebateActivityList rebateActivityList){
                                       showRebateDetail(rebateActivityList);
                                    }
                                });
                                return fragment;
                            }
                        },
                        // 交易列表
                        new OnFragmentResult() {
                            @Override
                            public Fragment createFragment(){
                                return new TradeListFragment();
                            }
                        }

                );
    }

    /**
     * Hides the main container and swaps the detail into secondaryContainer. Stale views are
     * cleared first, which rebateActivityApply and showRebateDetail do not do.
     * commitAllowingStateLoss lets the transaction commit even after the host state is saved, but
     * then the change is not kept if that state is restored.
     */
    private void showGiftDetail(GiftList gift) {
        container.setVisibility(View.GONE);
        secondaryContainer.removeAllViews();
        secondaryContainer.setVisibility(View.VISIBLE);
        final GameGiftDetailFragment fragment = new GameGiftDetailFragment();
        fragment.setArguments(GameGiftDetailFragment.toBundle(gift));
        getChildFragmentManager().beginTransaction().replace(secondaryContainer.getId(), fragment).commitAllowingStateLoss();
        // The back callback reverses the steps above: it shows the main view, removes this detail
        // fragment and clears the leftover views.
        fragment.setOnBackCallback(new Runnable(){
            @Override
            public void run(){
                container.setVisibility(View.VISIBLE);
                secondaryContainer.setVisibility(View.GONE);
                getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                secondaryContainer.removeAllViews();
            }
        });
    }

    /**
     * Follows the same show, replace and back pattern as showGiftDetail, for a rebate activity's
     * detail.
     */
    private void showRebateDetail(final RebateActivityList data) {
        container.setVisibility(View.GONE);
        secondaryContainer.setVisibility(View.VISIBLE);
        final RebateDetailFragment detailFragment = new RebateDetailFragment();
        detailFragment.setArguments(RebateDetailFragment.toBundle(data));
        getChildFragmentManager().beginTransaction().replace(secondaryContainer.getId(), detailFragment).commitAllowingStateLoss();
        detailFragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.VISIBLE);
                secondaryContainer.setVisibility(View.GONE);
                // Removing the fragment before clearing the views leaves secondaryContainer empty
                // for the next detail screen.
                getChildFragmentManager().beginTransaction().remove(detailFragment).commitAllowingStateLoss();
                secondaryContainer.removeAllViews();
            }
        });
    }

    /**
     * Opens the rebate apply form with the chosen activity passed as arguments, using the same
     * container swap and back restore as the detail screens.
     */
    private void rebateActivityApply(final RebateActivityList data) {
        container.setVisibility(View.GONE);
        secondaryContainer.setVisibility(View.VISIBLE);
        final RebateApplyFragment applyFragment = new RebateApplyFragment();
        applyFragment.setArguments(RebateApplyFragment.toBundle(data));
        getChildFragmentManager().beginTransaction().replace(secondaryContainer.getId(), applyFragment).commitAllowingStateLoss();
        applyFragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.VISIBLE);
                secondaryContainer.setVisibility(View.GONE);
                getChildFragmentManager().beginTransaction().remove(applyFragment).commitAllowingStateLoss();
                secondaryContainer.removeAllViews();
            }
        });
    }
    
    /**
     * 获取福利中心Tab的数量值
     */
    private void getWelfareCount(){
        // With no saved token, the expiry dialog is shown and no request is sent, so the badges
        // keep their layout defaults.
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)){
            TokenExceedAlertDialog.show(getActivity());
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);

        // The token is the only request parameter; prepare turns the raw response string into a
        // ResultBody before onSuccess receives it.
        ClientRequest.with().post(HostConstants.getWelfareCount, params, new Callback.PrepareCallback<String, ResultBody<WelfareCount>>() {

            @Override
            public ResultBody<WelfareCount> prepare(String response) throws Throwable {
                return WelfareCount.format(response);
            }

            @Override
            public void onSuccess(ResultBody<WelfareCount> result) {
                // A non-success code shows the server message and leaves every badge and dot as it
                // was.
                if (result.getCode() != ResultBody.SUCCESS) {
                    ToastHelper.show(result.getMsg());
                } else {
                    WelfareCount data = result.getData();
                    // A total of 3 shows the badge with text "3"; a total of 0 or less hides it.
                    // The gift, activity and trade badges below follow the same rule.
                    if (data.getDiscountTotalCount() > 0){
                        tvDiscountNum.setVisibility(View.VISIBLE);
                        tvDiscountNum.setText(String.valueOf(data.getDiscountTotalCount()));
                    }else {
                        tvDiscountNum.setVisibility(View.GONE);
                    }
                    // The coupon dot appears whenever at least one coupon has been received.
                    if (data.getDiscountReceivedCount() > 0){
                        xtIvCouponDot.setVisibility(View.VISIBLE);
                    }else {
                        xtIvCouponDot.setVisibility(View.GONE);
                    }
                    if (data.getGiftTotalCount() > 0){
                        tvGiftNum.setVisibility(View.VISIBLE);
                        tvGiftNum.setText(String.valueOf(data.getGiftTotalCount()));
                    }else {
                        tvGiftNum.setVisibility(View.GONE);
                    }
                    // Unlike the coupon dot, the gift dot is shown only when the received count is
                    // exactly 1; a count of 0 or 2 hides it.
                    if (1 == data.getGiftReceivedCount()){
                        xtIvGiftDot.setVisibility(View.VISIBLE);
                    }else {
                        xtIvGiftDot.setVisibility(View.GONE);
                    }
                    if (data.getActivityTotalCount() > 0){
                        tvActiveNum.setVisibility(View.VISIBLE);
                        tvActiveNum.setText(String.valueOf(data.getActivityTotalCount()));
                    }else {
                        tvActiveNum.setVisibility(View.GONE);
                    }
                    if (data.getTradeTotalCount() > 0){
                        tvTransactionNum.setVisibility(View.VISIBLE);
                        tvTransactionNum.setText(String.valueOf(data.getTradeTotalCount()));
                    }else {
                        tvTransactionNum.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Request failures and cancellations are only logged; a null exception logs an
                // empty message, and the badges are left unchanged.
                LogHelper.d("获取福利Tab数量异常：" + (ex != null ? ex.getMessage() : ""));
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                LogHelper.d("获取福利Tab数量异常：" + (cex != null ? cex.getMessage() : ""));
            }
        });
    }
}
