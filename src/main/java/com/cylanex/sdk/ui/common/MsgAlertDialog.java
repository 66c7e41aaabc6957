/*
 * Generic alert dialog fragment. Builder writes the texts, listeners and flags straight into one
 * instance, and initView copies them into the layout when the view is created. Both buttons call
 * their optional listener first and then dismiss. A back-key cancel is routed to the cancel
 * listener as well. The window is resized on resume and on each configuration change to a share of
 * the current screen width.
 */
package com.cylanex.sdk.ui.common;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.util.DisplayHelper;

/**
 * 通用提示框：标题、内容、取消按钮、确认按钮，通过Builder创建
 */
public class MsgAlertDialog extends BaseDialogFragment {

    private String title;
    private String message;
    private String confirmText = "确定";
    private String cancelText = "取消";
    private View.OnClickListener onConfirmListener;
    private View.OnClickListener onCancelListener;
    /**
     * When false the cancel button is GONE, but onCancel can still call onCancelListener if
     * back-key cancel is allowed.
     */
    private boolean cancelButtonEnable = true;
    /**
     * Applied through setCancelable in initView; false blocks both back-key and outside-touch
     * dismissal, so onCancel is not triggered.
     */
    private boolean alertCancelable = true;

    @Override
    protected String getLayoutResName() {
        return "yc_dialog_msg_alert";
    }

    @Override
    protected String dialogStyle() {
        return "YCSDK.AppTheme.ThemeOverlay.Transparent.AlertDialog";
    }

    @Override
    protected void initView(View view) {
        setCancelable(alertCancelable);
        TextView titleView = findViewById(view, "msg_alert_title");
        titleView.setText(title);
        TextView messageView = findViewById(view, "msg_alert_message");
        messageView.setText(message);

        TextView confirmView = findViewById(view, "msg_alert_confirm");
        confirmView.setText(confirmText);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onConfirmListener != null) {
                    onConfirmListener.onClick(v);
                }
                // Runs after the listener and allows state loss, so a click that arrives after the
                // activity saved its state does not throw.
                dismissAllowingStateLoss();
            }
        });

        TextView cancelView = findViewById(view, "msg_alert_cancel");
        cancelView.setText(cancelText);
        cancelView.setVisibility(cancelButtonEnable ? View.VISIBLE : View.GONE);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCancelListener != null) {
                    onCancelListener.onClick(v);
                }
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizing happens on resume because by then the dialog and its window exist.
        setDialogWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setDialogWindowSize(newConfig);
    }

    /**
     * 返回键关闭时等同于点击取消
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (onCancelListener != null) {
            // The listener receives the fragment's root view here, not the cancel button, so it
            // must not rely on which view it gets.
            onCancelListener.onClick(getView());
        }
    }

    private void setDialogWindowSize(Configuration newConfig) {
        Window window = getDialog().getWindow();
        // Portrait uses 70% of the width and landscape 40%, in dp. Example: portrait at 360dp
        // gives 252dp; landscape at 800dp gives 320dp. intValue truncates, and the result is
        // converted to pixels on the next line.
        Number width = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? newConfig.screenWidthDp * 0.7F : newConfig.screenWidthDp * 0.4F;
        window.setLayout(DisplayHelper.dp2px(getActivity(), width.intValue()), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.CENTER);
    }

    public static class Builder {

        /**
         * Every setter writes into this single instance, and initView reads the fields once, so
         * all setters must be called before show.
         */
        private final MsgAlertDialog dialog = new MsgAlertDialog();

        public Builder setTitle(String title) {
            dialog.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            dialog.message = message;
            return this;
        }

        public Builder setOnConfirmListener(View.OnClickListener listener) {
            dialog.onConfirmListener = listener;
            return this;
        }

        /**
         * Overload that also replaces the default confirm label.
         */
        public Builder setOnConfirmListener(String text, View.OnClickListener listener) {
            dialog.confirmText = text;
            dialog.onConfirmListener = listener;
            return this;
        }

        public Builder setOnCancelListener(String text, View.OnClickListener listener) {
            dialog.cancelText = text;
            dialog.onCancelListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            dialog.alertCancelable = cancelable;
            return this;
        }

        public Builder setCancelButtonEnable(boolean enable) {
            dialog.cancelButtonEnable = enable;
            return this;
        }

        /**
         * Delegates to BaseDialogFragment.showDialog and returns what it returns.
         */
        public MsgAlertDialog show(FragmentManager manager) {
            return dialog.showDialog(manager);
        }
    }
}
