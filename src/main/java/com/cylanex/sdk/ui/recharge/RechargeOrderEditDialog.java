/*
 * Centered form dialog that collects goods name, description, price, server id and name, and role
 * id and name, then hands them on as an OrderBody. show() creates the dialog and shows it through
 * the activity's fragment manager. Confirm dismisses the dialog, then createGameOrder reads every
 * field, builds the order and passes it to the pay callback if one is set. The close button only
 * dismisses. The window is 70% of the screen width in portrait and 40% in landscape, reapplied on
 * resume and on rotation.
 */
package com.cylanex.sdk.ui.recharge;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.util.BigDecimalHelper;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.open.data.OrderBody;

/**
 * 游戏订单
 */
public class RechargeOrderEditDialog extends BaseDialogFragment {
    private EditText goodsNameEdit;
    private EditText goodsDescriptionEdit;
    private EditText goodsPriceEdit;
    private EditText serviceIdEdit;
    private EditText serviceNameEdit;
    private EditText roleIdEdit;
    private EditText roleNameEdit;
    /**
     * Receives the built order; when null, the order is built on confirm and then dropped.
     */
    private Callback.Callable<OrderBody> onPayCallback;

    /**
     * 显示游戏订单
     */
    public static RechargeOrderEditDialog show(Activity activity) {
        // A null activity yields null and shows nothing; otherwise the result comes from
        // showDialog.
        if (activity == null) {
            return null;
        }
        RechargeOrderEditDialog dialog = new RechargeOrderEditDialog();
        return dialog.showDialog(activity.getFragmentManager());
    }

    @Override
    protected String getLayoutResName() {
        return "yc_dialog_recharge_order_edit";
    }

    @Override
    protected String dialogStyle() {
        return "YCSDK.AppTheme.ThemeOverlay.Transparent.AlertDialog";
    }

    @Override
    protected void initView(View view) {
        findViewById(view, "game_order_edit_close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss does not throw if the activity has already saved its
                // state.
                dismissAllowingStateLoss();
            }
        });
        goodsNameEdit = findViewById(view, "game_order_edit_goods_name");
        goodsDescriptionEdit = findViewById(view, "game_order_edit_goods_description");
        goodsPriceEdit = findViewById(view, "game_order_edit_goods_price");
        serviceIdEdit = findViewById(view, "game_order_edit_service_id");
        serviceNameEdit = findViewById(view, "game_order_edit_service_name");
        roleIdEdit = findViewById(view, "game_order_edit_role_id");
        roleNameEdit = findViewById(view, "game_order_edit_role_name");
        TextView confirmView = findViewById(view, "game_order_edit_confirm");
        confirmView.setSelected(true);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit-text fields are still held after dismissing, so createGameOrder can
                // still read what was typed.
                RechargeOrderEditDialog.this.dismissAllowingStateLoss();
                createGameOrder();
            }
        });
    }

    public void setOnPayCallback(Callback.Callable<OrderBody> onPayCallback) {
        this.onPayCallback = onPayCallback;
    }

    private void createGameOrder() {
        OrderBody order = new OrderBody();
        // The price is typed as text and converted to a Number through BigDecimalHelper before
        // being set on the order.
        Number goodsPrice = BigDecimalHelper.format(TextHelper.getEditText(goodsPriceEdit));
        order.setProductName(TextHelper.getEditText(goodsNameEdit));
        order.setProductDesc(TextHelper.getEditText(goodsDescriptionEdit));
        order.setProductPrice(goodsPrice);
        // The current time in milliseconds becomes the order number, so two orders built in the
        // same millisecond share it.
        order.setCpNumber(String.valueOf(System.currentTimeMillis()));
        order.setGameServerId(TextHelper.getEditText(serviceIdEdit));
        order.setGameServerName(TextHelper.getEditText(serviceNameEdit));
        order.setRoleId(TextHelper.getEditText(roleIdEdit));
        order.setRoleName(TextHelper.getEditText(roleNameEdit));
        // The callback is called synchronously, after the dialog has already been dismissed.
        if (onPayCallback != null) {
            onPayCallback.call(order);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The window is sized only here and on configuration change, because it exists by the time
        // the fragment resumes.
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
                int screenWidth = DisplayHelper.getScreenWidth();
                boolean portrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
                // E.g. a screen width of 1080 gives 756 in portrait or 432 in landscape, truncated
                // by intValue.
                Number dialogWidth = portrait ? screenWidth * 0.7f : screenWidth * 0.4f;
                window.setLayout(dialogWidth.intValue(), ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.CENTER);
            }
        }
    }
}
