/*
 * Lets the user pick a time on a wheel inside a dialog and passes the chosen value as a string to
 * a completion callback. with() packs an optional title into the arguments and shows the dialog.
 * initView wires the cancel and confirm buttons, and initData configures the wheel and the title.
 * When no title is given, the title text mirrors the wheel's current time and follows each change.
 * The window width follows screen orientation and is refreshed on setup, on resume and on
 * configuration change.
 */
package com.cylanex.sdk.ui.common;

import android.app.FragmentManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.callback.OnConsumer;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.widget.wheelview.TimeWheelView;
import com.cylanex.sdk.core.widget.wheelview.listener.OnTimeSelectedChangedListener;

/**
 * 时间选择器弹窗
 */
public class TimeSelectorDialog extends BaseDialogFragment {
    private static final String EXTRA_TITLE = "title";

    /**
     * The framework keeps fragment arguments across re-creation, and initData reads the title back
     * from them.
     */
    public static TimeSelectorDialog with(FragmentManager fragmentManager, String title) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_TITLE, title);
        return new TimeSelectorDialog().showDialog(fragmentManager, TimeSelectorDialog.class.getSimpleName(), bundle);
    }

    @Override
    protected String getLayoutResName() {
        return "yc_dialog_time_selector";
    }

    @Override
    protected String dialogStyle() {
        return "YCSDK.AppTheme.ThemeOverlay.Transparent.AlertDialog";
    }

    private TimeWheelView timeWheelView;
    private TextView titleView;

    @Override
    protected void initView(View view) {
        this.titleView = findViewById(view, "selector_title");
        this.timeWheelView = findViewById(view, "time_wheel_view");
        findViewById(view, "selector_cancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(view, "selector_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a completion callback the confirm button does nothing and the dialog
                // stays open. With one, the wheel's time is delivered first and the dialog is then
                // dismissed.
                if (onCompletedCallbacks != null) {
                    onCompletedCallbacks.accept(timeWheelView.getTime());
                    dismiss();
                }
            }
        });
    }

    @Override
    protected void initData() {
        setDialogWindowSize(getResources().getConfiguration());
        // Missing arguments fall back to an empty bundle, so title becomes an empty string rather
        // than null.
        Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        final String title = bundle.getString(EXTRA_TITLE, "");
        int textColorHint = Color.parseColor("#8a8a8a");
        int textColorPrimary = Color.parseColor("#F9F9F9");
        int dividerColor = Color.parseColor("#8a8a8a");
        // The wheel starts from the configured start year, month and day, shows five rows per
        // column, and has cycling turned on so scrolling wraps around.
        this.timeWheelView.setDateShowType(true, true, true)
                .setStartYear(2013).setStartMonth(1).setStartDay(1)
                .setTextSize(16)
                .setTextColor(textColorPrimary)
                .setTextColorHint(textColorHint)
                .setTextGravity(Gravity.CENTER)
                .setDividerColor(dividerColor).setLineSpacingMultiplier(2.0F)
                .setItemsVisibleCount(5).setCycle(true).create();
        this.timeWheelView.setLabels(); // 设置单位;

        if (TextHelper.isNotEmpty(title)) {
            this.titleView.setText(title);
        } else {
            this.titleView.setText(this.timeWheelView.getTime());
        }

        this.timeWheelView.setOnTimeSelectedChangedListener(new OnTimeSelectedChangedListener() {
            @Override
            public void onTimeSelectedChanged(String date) {
                // A title passed in by the caller is never overwritten. Only the fallback title
                // tracks the selection, and empty strings from the wheel are ignored.
                if (TextHelper.isEmpty(title) && TextHelper.isNotEmpty(date)) {
                    titleView.setText(date);
                }
            }
        });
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

    private void setDialogWindowSize(Configuration newConfig) {
        // getDialog() is null until the dialog has been created, so earlier calls return without
        // sizing.
        if (getDialog() == null) {
            return;
        }
        Window window = getDialog().getWindow();
        if (window == null) {
            return;
        }
        // Width is 70% of the screen width in portrait and 40% otherwise, cut down to whole dp by
        // intValue. For example, 360 dp in portrait gives 252 dp, and 800 dp in landscape gives
        // 320 dp. Height wraps the content.
        Number width = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? newConfig.screenWidthDp * 0.7F : newConfig.screenWidthDp * 0.4F;
        window.setLayout(DisplayHelper.dp2px(getActivity(), width.intValue()), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.CENTER);
    }

    private OnConsumer<String> onCompletedCallbacks;

    public void setOnCompletedCallbacks(OnConsumer<String> callbacks) {
        this.onCompletedCallbacks = callbacks;
    }
}
