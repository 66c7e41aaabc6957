/*
 * Bottom-sheet dialog that lists coupons taken from its arguments and reports the user's choice. A
 * caller builds the arguments with toBundle and may set a selection callback and a cancel callback
 * before showing it. Tapping a coupon passes that adapter item to the selection callback, and
 * tapping cancel runs the cancel callback; both paths then dismiss. The window spans the full
 * screen width in portrait and half in landscape, anchored at the bottom, and is resized on resume
 * and on configuration change.
 */
package com.cylanex.sdk.ui.recharge;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.callback.OnConsumer;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.ui.data.model.RechargeOrderCouponList;
import com.cylanex.sdk.ui.recharge.adapter.RechargeCouponAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 优惠券列表
 */
public class RechargeCouponListDialog extends BaseDialogFragment {
    /**
     * Arguments key that toBundle writes and initData reads back.
     */
    private static final String EXTRA_COUPON_LIST = "coupon_list";

    /**
     * Copies the list into an ArrayList because Bundle.putParcelableArrayList only accepts that
     * type, which also requires coupons to be Parcelable.
     */
    public static Bundle toBundle(List<RechargeOrderCouponList> couponLists) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(EXTRA_COUPON_LIST, new ArrayList<>(couponLists));
        return bundle;
    }

    /**
     * Held only in fields, unlike the coupon list, which travels in the arguments; each is
     * optional and skipped when null.
     */
    private OnConsumer<RechargeOrderCouponList> onSelectedCallbacks;
    private Runnable onCancelCallbacks;

    private final RechargeCouponAdapter adapter = new RechargeCouponAdapter();

    public void setOnCancelCallbacks(Runnable onCancelCallbacks) {
        this.onCancelCallbacks = onCancelCallbacks;
    }

    public void setOnSelectedCallbacks(OnConsumer<RechargeOrderCouponList> onSelectedCallbacks) {
        this.onSelectedCallbacks = onSelectedCallbacks;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_dialog_recharge_coupon_list";
    }

    @Override
    protected String dialogStyle() {
        return "YCSDK.AppTheme.ThemeOverlay.Transparent.BottomSheetDialog";
    }

    @Override
    protected void initView(View view) {
        final ListView xtLvList = findViewById(view, "xt_lv_list");
        xtLvList.setAdapter(adapter);
        // The selected coupon is looked up by the clicked position in the adapter's current data.
        xtLvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onSelectedCallbacks != null) {
                    onSelectedCallbacks.accept(adapter.getItem(position));
                }
                // Dismisses whether or not a selection callback is set.
                dismiss();
            }
        });
        findViewById(view, "xt_tv_cancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCancelCallbacks != null) {
                    onCancelCallbacks.run();
                }
                dismiss();
            }
        });
    }

    @Override
    protected void initData() {
        // Anchors the sheet at the bottom through the base class, alongside the window gravity set
        // in setDialogWindowSize.
        setGravity(Gravity.BOTTOM);
        setDialogWindowSize(getResources().getConfiguration());

        // Falls back to an empty Bundle so the lookup below does not fail when no arguments were
        // set.
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        List<RechargeOrderCouponList> dataSet = arguments.getParcelableArrayList(EXTRA_COUPON_LIST);
        // The adapter receives exactly the list that toBundle stored.
        adapter.setDataChanged(dataSet);
    }

    @Override
    public void onResume() {
        super.onResume();
        setDialogWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setDialogWindowSize(newConfig);
    }

    /**
     * Does nothing until both the dialog and its window exist.
     */
    private void setDialogWindowSize(Configuration configuration) {
        if (getDialog() != null) {
            final Window window = getDialog().getWindow();
            if (window != null) {
                boolean portrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
                // Width comes from screenWidthDp: the full value in portrait, half in landscape;
                // e.g. 800 dp in landscape gives 400 dp before conversion to pixels.
                Number dialogWidth = portrait ? configuration.screenWidthDp : configuration.screenWidthDp * 0.5f;
                int width = DisplayHelper.dp2px(getActivity(), dialogWidth.intValue());
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.BOTTOM);
            }
        }
    }

}
