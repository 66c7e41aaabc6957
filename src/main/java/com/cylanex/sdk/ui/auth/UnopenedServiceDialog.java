/*
 * Shows a notice that the user cannot cancel, built from a time string and a message passed in by
 * toBundle. Its single confirm button calls the OnExitGameCallbacks set by setOnExitGameCallbacks
 * and does not dismiss the dialog itself. The width follows orientation and is reapplied on resume
 * and on configuration changes.
 */
package com.cylanex.sdk.ui.auth;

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
import com.cylanex.sdk.open.api.OnExitGameCallbacks;

public class UnopenedServiceDialog extends BaseDialogFragment {
    /**
     * The time is stored under the key "title"; toBundle and initData both use this constant, so
     * the two stay in step.
     */
    private static final String EXTRA_TIME = "title";
    private static final String EXTRA_CONTENT = "content";
    private TextView tvContent;
    private TextView tvTime;
    private OnExitGameCallbacks onExitGameCallbacks;

    public static Bundle toBundle(String time, String msg) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_TIME, time);
        bundle.putString(EXTRA_CONTENT, msg);
        return bundle;
    }

    public void setOnExitGameCallbacks(OnExitGameCallbacks onExitGameCallbacks) {
        this.onExitGameCallbacks = onExitGameCallbacks;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_dialog_non_service";
    }

    @Override
    protected void initView(View view) {
        setCancelable(false);
        tvContent = findViewById(view, "xt_tv_content");
        tvTime = findViewById(view, "xt_tv_time");
        findViewById(view, "xt_tv_confirm_submit").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onExitGameCallbacks != null) {
                    onExitGameCallbacks.onCallback();
                }
            }
        });
    }

    @Override
    protected void initData() {
        setDialogWindowSize(getResources().getConfiguration());
        // getString with a default returns "" both when a key is missing and when its value is
        // null, so the text views never receive null.
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        tvTime.setText(arguments.getString(EXTRA_TIME, ""));
        tvContent.setText(arguments.getString(EXTRA_CONTENT, ""));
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
     * Example: a 800 dp wide landscape screen gives 800 * 0.4 = 320 dp; any orientation other than
     * portrait uses the 40% rule.
     */
    private void setDialogWindowSize(Configuration newConfig) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
            Number windowSize = isPortrait ? newConfig.screenWidthDp * 0.7f : newConfig.screenWidthDp * 0.4f;
            window.setLayout(DisplayHelper.dp2px(getActivity(), windowSize.intValue()), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
        }
    }
}
