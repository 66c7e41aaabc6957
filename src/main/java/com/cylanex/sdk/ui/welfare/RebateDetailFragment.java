/*
 * Shows one rebate activity passed in through the fragment's arguments as labelled text rows, an
 * embedded web page and an apply button. initView sets up the toolbar, finds the rows and builds
 * the WebView in code. initData then reads the parcelable that toBundle stored and fills
 * everything from it. Pressing apply hides the detail container and places a RebateApplyFragment
 * as a child in the secondary container, whose back callback swaps the views back. The WebView is
 * paused, resumed and destroyed along with the fragment's lifecycle.
 */
package com.cylanex.sdk.ui.welfare;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.content.ContextCompat;
import com.cylanex.sdk.core.util.DateHelper;
import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.core.widget.MaterialToolBar;
import com.cylanex.sdk.ui.data.model.RebateActivityList;

import java.util.Date;

public class RebateDetailFragment extends BaseFragment {
    private static final String EXTRA_REBATE_DETAIL = "rebate_detail";
    private LinearLayout container;
    private FrameLayout secondaryContainer;
    private TextView txtActivityTitle;
    private TextView txtActivityStatus;
    private TextView txtActivityType;
    private TextView txtActivityTime;
    private TextView txtDistributionMethod;
    private TextView txtRewardSelect;
    private TextView txtRewardDes;
    private Button btnApplyRebate;
    private FrameLayout frameWebview;
    private WebView webView;

    /**
     * Runs when the toolbar navigation is tapped. It is set by the host through setOnBackCallback,
     * and while it is null a tap does nothing.
     */
    private Runnable onBackCallbacks;

    public RebateDetailFragment() {

    }

    /**
     * Stores the activity under EXTRA_REBATE_DETAIL, the same key initData reads, so the host has
     * to set this bundle as the fragment's arguments.
     */
    public static Bundle toBundle(RebateActivityList data) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_REBATE_DETAIL, data);
        return bundle;
    }

    public void setOnBackCallback(Runnable callback) {
        this.onBackCallbacks = callback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_rebate_detail";
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initView(View view) {
        container = findViewById(view, "rebate_detail_container");
        secondaryContainer = findViewById(view, "rebate_detail_secondary_container");

        // 获取标题栏设置
        MaterialToolBar toolBar = findViewById(view, "rebate_detail_toolbar");
        toolBar.setTitle("活动详情");
        toolBar.setTitleStyle(Typeface.BOLD);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallbacks != null) {
                    onBackCallbacks.run();
                }
            }
        });

        txtActivityTitle = findViewById(view, "txtActivityTitle");
        txtActivityStatus = findViewById(view, "txtActivityStatus");
        txtActivityType = findViewById(view, "txtActivityType");
        txtActivityTime = findViewById(view, "txtActivityTime");
        txtDistributionMethod = findViewById(view, "txtDistributionMethod");
        txtRewardSelect = findViewById(view, "txtRewardSelect");
        txtRewardDes = findViewById(view, "txtRewardDes");
        btnApplyRebate = findViewById(view, "btnApplyRebate");

        frameWebview = findViewById(view, "frameWebview");
        // A WRAP_CONTENT height lets the WebView's height follow its loaded content rather than
        // the frame's height.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // Built in code with the activity as context instead of being inflated, then added to
        // frameWebview at the end of initView.
        webView = new WebView(getActivity());
        // 透明背景
        webView.setBackgroundColor(Color.TRANSPARENT);
        // 禁用过度滚动
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        // With a WebViewClient set, links followed in the page load inside this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        final WebSettings webSettings = webView.getSettings();
        // WebView与Js交互
        webSettings.setJavaScriptEnabled(true);

        frameWebview.addView(webView, layoutParams);
    }

    @Override
    protected void initData() {
        // Missing arguments fall back to an empty bundle, so rebateActivity is null and none of
        // the rows is filled.
        final Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        final RebateActivityList rebateActivity = bundle.getParcelable(EXTRA_REBATE_DETAIL);
        if (rebateActivity != null) {
            // With a type name the title reads "title|type", for example "Spring|Top-up". Without
            // one, only the title is shown.
            if (TextUtils.isEmpty(rebateActivity.getType_name())) {
                txtActivityTitle.setText(rebateActivity.getTitle());
            } else {
                txtActivityTitle.setText(String.format("%s|%s", rebateActivity.getTitle(), rebateActivity.getType_name()));
            }
            // An activity_time of 0 marks a dated activity whose status comes from its end time.
            // Any other value is always shown as ongoing, and its time row below reads permanent.
            if (rebateActivity.getActivity_time() == 0) {
                // Both now and the end time go through findDateByTimestamp, so they are compared
                // as Date millis. An end time that does not parse counts as 0, and 0 can never
                // exceed the current value, so it always shows ended.
                final Date currentDate = DateHelper.findDateByTimestamp(String.valueOf(System.currentTimeMillis()));
                final long currentTimeMillis = currentDate != null ? currentDate.getTime() : 0;
                final Date finishDate = DateHelper.findDateByTimestamp(rebateActivity.getEndtime());
                final long finishTimeMillis = finishDate != null ? finishDate.getTime() : 0;
                if (finishTimeMillis > currentTimeMillis) {
                    txtActivityStatus.setText("进行中");
                } else {
                    txtActivityStatus.setText("已结束");
                }
            } else {
                txtActivityStatus.setText("进行中");
            }
            // Each labelled row goes through setSpannableStringBuilder, which colours only the
            // value after the five-character label.
            setSpannableStringBuilder(txtActivityType, "活动类型：" + rebateActivity.getType_name());
            if (rebateActivity.getActivity_time() == 0) {
                String startTime = DateHelper.formatDate(DateHelper.findDateByTimestamp(rebateActivity.getStarttime()), "yyyy-MM-dd");
                String endTime = DateHelper.formatDate(DateHelper.findDateByTimestamp(rebateActivity.getEndtime()), "yyyy-MM-dd");
                setSpannableStringBuilder(txtActivityTime, "活动时间：" + startTime + "-" + endTime);
            } else {
                setSpannableStringBuilder(txtActivityTime, "活动时间：永久");
            }
            // A pid_type of 0 means the rebate is issued on application and any other value means
            // it is issued automatically. The same test decides the button state below.
            if (rebateActivity.getPid_type() == 0) {
                setSpannableStringBuilder(txtDistributionMethod, "发放方式：申请发放");
            } else {
                setSpannableStringBuilder(txtDistributionMethod, "发放方式：自动发放");
            }
            setSpannableStringBuilder(txtRewardSelect, "奖励选择：" + rebateActivity.getReward_type_name());
            txtRewardDes.setText(rebateActivity.getActivity_description());
            webView.loadUrl(rebateActivity.getHref());

            // Only the apply-on-request case leaves the button enabled. A disabled button gets no
            // clicks, so startRebateApply runs only for pid_type 0.
            if (rebateActivity.getPid_type() == 0) {
                btnApplyRebate.setEnabled(true);
                btnApplyRebate.setText("申请返利");
                btnApplyRebate.setBackground(ContextCompat.getDrawable(getActivity(), ResHelper.getDrawableId(getActivity(), "yc_draw_item_background6")));
            } else {
                btnApplyRebate.setEnabled(false);
                btnApplyRebate.setText("自动返利");
                btnApplyRebate.setBackground(ContextCompat.getDrawable(getActivity(), ResHelper.getDrawableId(getActivity(), "yc_draw_item_background")));
            }
        }
        // Attached outside the null check, so the listener is set even when no activity was
        // passed.
        btnApplyRebate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRebateApply(rebateActivity);
            }
        });
    }

    // 设置局部文字颜色
    private void setSpannableStringBuilder(TextView txtView, String text) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#f9f9f9"));
        // Index 5 is the length of labels such as 活动时间：. For 活动时间：永久 (7 chars), the colour covers
        // indices 5 to 7, the value alone. EXCLUSIVE_INCLUSIVE also lets text appended at the end
        // take the colour.
        spannable.setSpan(span, 5, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        txtView.setText(spannable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // resumeTimers and pauseTimers act on every WebView in the process, not just this one, so
        // they are paired across onResume and onPause.
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the history and the cache (true includes files on disk) before destroy. The
        // WebView cannot be used again after destroy.
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
        }
    }

    /**
     * 开始申请返利
     *
     * @param rebate 详情
     */
    private void startRebateApply(RebateActivityList rebate) {
        // Swapping the visibility shows the child fragment in place of the details rather than
        // leaving this fragment.
        container.setVisibility(View.GONE);
        this.secondaryContainer.setVisibility(View.VISIBLE);

        final RebateApplyFragment fragment = new RebateApplyFragment();
        fragment.setArguments(RebateApplyFragment.toBundle(rebate));
        // commitAllowingStateLoss lets the transaction run even after the state has been saved,
        // but the transaction is then not restored with that state.
        getChildFragmentManager()
                .beginTransaction()
                .replace(this.secondaryContainer.getId(), fragment)
                .commitAllowingStateLoss();

        // The child's back action reverses the swap: the details become visible again, the child
        // is removed and the secondary frame is emptied.
        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.VISIBLE);
                secondaryContainer.setVisibility(View.GONE);

                getChildFragmentManager().beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();
                // removeAllViews empties the frame at once, because the remove transaction above
                // is only scheduled.
                secondaryContainer.removeAllViews();
            }
        });
    }
}
