/*
 * Shows a claimed gift code in a centred, transparent dialog with a button that copies the code
 * and closes the dialog. The code arrives in the arguments built by toBundle. The window width is
 * a share of the screen width and is set again on resume and on each configuration change.
 */
package com.cylanex.sdk.ui.welfare;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.util.ViewHelper;

public class GiftReceiveAlertDialog extends BaseDialogFragment {
    /**
     * Argument key written by toBundle and read in initData.
     */
    private static final String EXTRA_GIFT_KEY = "gift_key";
    private TextView gift_code;
    private TextView xt_gift_receive;

    public static Bundle toBundle(final String key) {
        final Bundle bundle = new Bundle();
        bundle.putString(EXTRA_GIFT_KEY, key);
        return bundle;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_dialog_gift_receive_alert";
    }

    @Override
    protected String dialogStyle() {
        return "YCSDK.AppTheme.ThemeOverlay.Transparent.AlertDialog";
    }

    @Override
    protected void initView(View view) {
        gift_code = findViewById(view, "xt_gift_code");
        xt_gift_receive = findViewById(view, "xt_gift_receive");
    }

    @Override
    protected void initData() {
        setDialogWindowSize(getResources().getConfiguration());
        final Bundle bundle = null != getArguments() ? getArguments() : Bundle.EMPTY;
        // A missing key becomes an empty string, so the label then shows just the prefix.
        final String key = bundle.getString(EXTRA_GIFT_KEY, "");
        // The code is coloured by placing it inside an HTML font tag and parsing it with
        // TextHelper.fromHtml.
        gift_code.setText(TextHelper.fromHtml("礼包码 <font color='#0FC8C8'>"+key+"</font>"));
        ViewHelper.setSingleClick(xt_gift_receive, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //复制到粘贴板
                TextHelper.plainText(key, new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.show("礼包码复制成功!");
                        dismiss();
                    }
                });
            }
        });
    }

    /**
     * The size is applied again here because setDialogWindowSize does nothing while getDialog() or
     * its window is null.
     */
    @Override
    public void onResume() {
        super.onResume();
        setDialogWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setDialogWindowSize(newConfig);
    }

    private void setDialogWindowSize(final Configuration newConfig) {
        if (null != getDialog()) {
            final Window window = getDialog().getWindow();
            if (null != window) {
                // Portrait uses 70% of the screen width and other orientations use 40%, e.g. 360dp
                // portrait gives 252dp and 800dp landscape gives 320dp; intValue drops any
                // fraction before the dp-to-px conversion.
                final Number windowSize = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) ? (newConfig.screenWidthDp * 0.7f) : (newConfig.screenWidthDp * 0.4f);
                window.setLayout(DisplayHelper.dp2px(getActivity(), windowSize.intValue()), ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.CENTER);
            }
        }
    }
}
