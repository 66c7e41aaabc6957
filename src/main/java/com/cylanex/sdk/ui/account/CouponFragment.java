/*
 * Shows the user's coupons on three pages, unused, used and expired, each a CouponListFragment for
 * one TicketType, inside a ViewPager with a custom tab row above it. Tab taps and page swipes both
 * end in setTabStyle, so the highlighted tab follows the page. initData attaches the adapter and
 * then asks the server for per-status coupon counts, which fill or hide the badge on each tab.
 */
package com.cylanex.sdk.ui.account;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.widget.MaterialToolBar;
import com.cylanex.sdk.core.widget.viewpager.FragmentPageAdapter;
import com.cylanex.sdk.core.widget.viewpager.OnFragmentResult;
import com.cylanex.sdk.core.widget.viewpager.ViewPager;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.TicketType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponFragment extends BaseFragment {
    /**
     * Tab containers; unused, used and expired pair with pager positions 0, 1 and 2.
     */
    private LinearLayout xt_ll_expired, xt_ll_used, xt_ll_unused;
    /**
     * Tab labels and their count badges; a badge is hidden when the server reports zero coupons
     * for that status.
     */
    private TextView tvUnused, tvUsed, tvExpired, tvUnusedCount, tvUsedCount, tvExpiredCount;
    private ViewPager viewPager;

    private Runnable onBackCallback;

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_coupon";
    }

    @Override
    protected void initView(View view) {
        final MaterialToolBar toolBar = findViewById(view, "coupon_toolbar");
        toolBar.setTitle("我的优惠券");
        toolBar.setTitleStyle(Typeface.BOLD);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });
        xt_ll_expired = findViewById(view, "xt_ll_expired");
        xt_ll_used = findViewById(view, "xt_ll_used");
        xt_ll_unused = findViewById(view, "xt_ll_unused");

        tvUnused = findViewById(view, "xt_tv_unused");
        tvUsed = findViewById(view, "xt_tv_used");
        tvExpired = findViewById(view, "xt_tv_expired");

        tvUnusedCount = findViewById(view, "xt_tv_unused_count");
        tvUsedCount = findViewById(view, "xt_tv_used_count");
        tvExpiredCount = findViewById(view, "xt_tv_expired_count");
        viewPager = findViewById(view, "coupon_view_pager");
        xt_ll_unused.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches pages without a scroll animation and styles the tapped tab directly
                // rather than waiting on the page listener.
                viewPager.setCurrentItem(0, false);
                setTabStyle(tvUnused, xt_ll_unused,tvUnusedCount);
            }
        });
        xt_ll_used.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1, false);
                setTabStyle(tvUsed, xt_ll_used,tvUsedCount);

            }
        });
        xt_ll_expired.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2, false);
                setTabStyle(tvExpired, xt_ll_expired,tvExpiredCount);

            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the tabs in step when the user swipes; any position other than 0 or 1
                // falls to the expired tab.
                switch (position) {
                    case 0:
                        setTabStyle(tvUnused, xt_ll_unused,tvUnusedCount);
                        break;
                    case 1:
                        setTabStyle(tvUsed, xt_ll_used,tvUsedCount);
                        break;
                    default:
                        setTabStyle(tvExpired, xt_ll_expired,tvExpiredCount);
                        break;
                }
            }
        });
        // The pager starts on the unused page with its tab highlighted.
        viewPager.setCurrentItem(0, false);
        setTabStyle(tvUnused, xt_ll_unused,tvUnusedCount);
    }


    /**
     * Resets all three labels, badges and containers to the inactive color and background first,
     * then highlights only the views passed in, so exactly one tab looks selected whatever the
     * previous state. Callers must pass the label, container and badge belonging to the same tab,
     * or the highlight would be split across tabs.
     */
    private void setTabStyle(TextView tabText, LinearLayout linearLayout ,TextView tvCount) {
        tvUnused.setTextColor(Color.parseColor("#D0D0D0"));
        tvUsed.setTextColor(Color.parseColor("#D0D0D0"));
        tvExpired.setTextColor(Color.parseColor("#D0D0D0"));
        tvUnusedCount.setTextColor(Color.parseColor("#D0D0D0"));
        tvUsedCount.setTextColor(Color.parseColor("#D0D0D0"));
        tvExpiredCount.setTextColor(Color.parseColor("#D0D0D0"));
        tvUnusedCount.setBackgroundResource(getDrawableId("yc_draw_item_background"));
        tvUsedCount.setBackgroundResource(getDrawableId("yc_draw_item_background"));
        tvExpiredCount.setBackgroundResource(getDrawableId("yc_draw_item_background"));
        xt_ll_unused.setBackgroundResource(getDrawableId("yc_draw_item_background"));
        xt_ll_used.setBackgroundResource(getDrawableId("yc_draw_item_background"));
        xt_ll_expired.setBackgroundResource(getDrawableId("yc_draw_item_background"));
        tvUnused.setSelected(false);
        tvUsed.setSelected(false);
        tvExpired.setSelected(false);
        tabText.setTextColor(Color.parseColor("#0FC8C8"));
        tvCount.setTextColor(Color.parseColor("#0FC8C8"));
        tvCount.setBackgroundResource(getDrawableId("yc_draw_item_background2"));
        linearLayout.setBackgroundResource(getDrawableId("yc_draw_item_background2"));
        tabText.setSelected(true);

    }

    @Override
    protected void initData() {
        FragmentPageAdapter adapter = createAdapter();
        viewPager.setAdapter(adapter);
        // The offscreen limit equals the page count, three here, so the pager keeps every page
        // alongside the current one instead of dropping distant ones.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        getCouponCount();
    }

    private FragmentPageAdapter createAdapter() {
        // Each OnFragmentResult builds its page on demand, and their order fixes positions 0, 1
        // and 2 that the tab click handlers and the page listener rely on.
        return new FragmentPageAdapter(getChildFragmentManager())
                .setDataChanged(new OnFragmentResult() {
                    @Override
                    public Fragment createFragment() {
                        return CouponListFragment.with(TicketType.UNUSED);
                    }
                }, new OnFragmentResult() {
                    @Override
                    public Fragment createFragment() {
                        return CouponListFragment.with(TicketType.USED);
                    }
                }, new OnFragmentResult() {
                    @Override
                    public Fragment createFragment() {
                        return CouponListFragment.with(TicketType.EXPIRED);
                    }
                });
    }

    private void getCouponCount() {
        String token = AccountManager.with().getToken();
        // Without a token the counts cannot be fetched, so the re-login dialog is shown and no
        // request is made.
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        ClientRequest.with().post(HostConstants.getMyCouponNumber, map, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String s) throws Throwable {
                return ResultBody.format(s);
            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                int code = result.getCode();
                try {
                    // Any code other than success leaves the badges as they were.
                    if (code == ResultBody.SUCCESS) {
                        // The data string is parsed again as JSON and each count is read with
                        // optInt, so a missing field becomes 0; for example not_total 3 shows "3"
                        // on the unused tab, while use_total 0 hides the used badge.
                        JSONObject jsonObject = new JSONObject(result.getData());
                        int not_total = jsonObject.optInt("not_total");
                        if (not_total > 0){
                            tvUnusedCount.setVisibility(View.VISIBLE); // 显示个数
                            tvUnusedCount.setText(String.valueOf(not_total));
                        } else {
                            tvUnusedCount.setVisibility(View.GONE); // 不显示个数
                        }
                        int use_total = jsonObject.optInt("use_total");
                        if (use_total > 0){
                            tvUsedCount.setVisibility(View.VISIBLE);
                            tvUsedCount.setText(String.valueOf(use_total));
                        } else {
                            tvUsedCount.setVisibility(View.GONE);
                        }

                        int expire_total = jsonObject.optInt("expire_total");
                        if (expire_total > 0){
                            tvExpiredCount.setVisibility(View.VISIBLE);
                            tvExpiredCount.setText(String.valueOf(expire_total));
                        } else {
                            tvExpiredCount.setVisibility(View.GONE);
                        }
                    }

                } catch (JSONException e) {
                    // A malformed payload is only logged, leaving any badges not yet updated as
                    // they were.
                    LogHelper.d(e.getMessage());
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }
        });
    }
}
