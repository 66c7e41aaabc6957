/*
 * Hosts two gift lists in a view pager under a toolbar, with two tab areas above the pager whose
 * styling follows the current page. It also shows per-tab totals fetched from the server. initView
 * wires the toolbar, the tabs and a page listener, then styles tab 0. initData attaches the
 * adapter that builds the two GiftListFragment pages and requests the totals. A tab click and a
 * swipe both end in setTabStyle, so the highlight stays in step with the page whichever way it
 * changes.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftFragment extends BaseFragment {
    private ViewPager viewPager;
    private LinearLayout xt_ll_expired;
    private LinearLayout xt_ll_used;
    private TextView tvExpiredCount;
    private TextView tvUsedCount;
    private TextView tvExpired;
    private TextView tvUsed;
    /**
     * Set by the host screen. The toolbar's back button does nothing while this is null.
     */
    private Runnable onBackCallback;

    public void setOnBackCallback(Runnable callback) {
        this.onBackCallback = callback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_gift";
    }

    @Override
    protected void initView(View rootView) {
        MaterialToolBar toolBar = findViewById(rootView, "gift_toolbar");
        toolBar.setTitle("我的礼包");
        toolBar.setTitleStyle(Typeface.BOLD);

        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });

        xt_ll_expired = findViewById(rootView, "xt_ll_expired");
        xt_ll_used = findViewById(rootView, "xt_ll_used");
        tvUsed = findViewById(rootView, "xt_tv_used");
        tvUsedCount = findViewById(rootView, "xt_tv_used_count");

        tvExpired = findViewById(rootView, "xt_tv_expired");
        tvExpiredCount = findViewById(rootView, "xt_tv_expired_count");

        viewPager = findViewById(rootView, "gift_view_pager");
        // Tab 0 is the layout holding the "used" views. Passing false makes the pager jump without
        // a scroll animation. The style is applied here directly rather than left to the page
        // listener.
        xt_ll_used.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0, false);
                setTabStyle(0);
            }
        });

        xt_ll_expired.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1, false);
                setTabStyle(1);
            }
        });

        // Restyles the tabs when the user swipes between pages, not only when a tab is tapped.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTabStyle(position);
            }
        });

        // Applies the tab-0 look before any page change, matching the pager's starting item.
        setTabStyle(0);
    }

    /**
     * Treats 0 as the first tab and any other value as the second. The active side gets colour
     * #0FC8C8 and the "background2" drawable; the other side gets #D0D0D0 and the plain drawable.
     * For example, position 1 highlights the expired views and marks tvExpired selected.
     */
    private void setTabStyle(int type) {
        tvUsedCount.setTextColor(type == 0 ? Color.parseColor("#0FC8C8") : Color.parseColor("#D0D0D0"));
        tvExpiredCount.setTextColor(type == 0 ? Color.parseColor("#D0D0D0") : Color.parseColor("#0FC8C8"));
        tvUsedCount.setBackgroundResource(getDrawableId(type == 0 ? "yc_draw_item_background2" : "yc_draw_item_background"));
        tvExpiredCount.setBackgroundResource(getDrawableId(type == 0 ? "yc_draw_item_background" : "yc_draw_item_background2"));
        xt_ll_used.setBackgroundResource(getDrawableId(type == 0 ? "yc_draw_item_background2" : "yc_draw_item_background"));
        xt_ll_expired.setBackgroundResource(getDrawableId(type == 0 ? "yc_draw_item_background" : "yc_draw_item_background2"));

        tvUsed.setSelected(type == 0);
        tvExpired.setSelected(type != 0);
    }

    @Override
    protected void initData() {
        FragmentPageAdapter adapter = createAdapter();
        // The adapter is attached here, after initView has already registered the page listener.
        viewPager.setAdapter(adapter);
        getGiftCount();
    }

    private FragmentPageAdapter createAdapter() {
        // Uses the child fragment manager because the pages are nested inside this fragment. The
        // first factory builds a list with type code 2, and the second one builds a list with type
        // code 1.
        return new FragmentPageAdapter(getChildFragmentManager())
                .setDataChanged(new OnFragmentResult() {
                    @Override
                    public Fragment createFragment() {
                        return GiftListFragment.with(2);
                    }
                }, new OnFragmentResult() {
                    @Override
                    public Fragment createFragment() {
                        return GiftListFragment.with(1);
                    }
                });
    }

    /**
     * Fetches the totals for the tab counters. Without a token it shows the expired-token dialog
     * and sends nothing.
     */
    private void getGiftCount() {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);

        ClientRequest.with().post(HostConstants.getMyGiftTotal, params, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String result) throws Throwable {
                return ResultBody.format(result);
            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                if (result.getCode() == ResultBody.SUCCESS) {
                    try {
                        // The data field is itself a JSON object string. If parsing fails, the
                        // error is logged and both counters stay untouched.
                        JSONObject object = new JSONObject(result.getData());
                        // optInt returns 0 for a missing or non-numeric key, and the positive
                        // check then skips it.
                        int not_total = object.optInt("not_total");
                        // A counter is made visible only when its total is positive, for example
                        // not_total 3 shows "3" beside tab 0. A zero total leaves that view's
                        // visibility unchanged.
                        if (not_total > 0) {
                            tvUsedCount.setVisibility(View.VISIBLE);
                            tvUsedCount.setText(String.valueOf(not_total));
                        }

                        // use_total feeds the counter on the tab 1 side.
                        int use_total = object.optInt("use_total");
                        if (use_total > 0) {
                            tvExpiredCount.setVisibility(View.VISIBLE);
                            tvExpiredCount.setText(String.valueOf(use_total));
                        }
                    } catch (JSONException e) {
                        LogHelper.d(e.getMessage());
                    }
                }
            }

            // Failures and cancellation are ignored; the counters simply stay as they were.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }
        });
    }
}
