/*
 * Tells the user that the login session has expired and signs them out. show() creates a new
 * dialog; if showing it throws, it falls back to a toast and an immediate logout. Once the
 * dialog's data is set up, it logs out, hides the menu and floating window, and runs the optional
 * callback. Sign-out therefore does not wait for the confirm button, which only dismisses the
 * dialog. The window width follows orientation and is refreshed on setup, on resume and on
 * configuration change.
 */
package com.cylanex.sdk.ui.common;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.PreferencesHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.Account;

public class TokenExceedAlertDialog extends BaseDialogFragment {
    @Override
    protected String getLayoutResName() {
        return "yc_dialog_token_exceed_alert";
    }

    @Override
    protected String dialogStyle() {
        return "YCSDK.AppTheme.ThemeOverlay.Transparent.AlertDialog";
    }

    public static void show(Activity activity) {
        show(activity, null);
    }

    /**
     * A null activity is ignored. If creating or showing the dialog throws, the session is still
     * ended through logout.
     */
    public static void show(Activity activity, Runnable callbacks) {
        if (activity != null) {
            try {
                TokenExceedAlertDialog dialog = new TokenExceedAlertDialog();
                if (callbacks != null) {
                    dialog.setCallbacks(callbacks);
                }
                if (dialog.isVisible()) {
                    dialog.dismissAllowingStateLoss();
                }
                dialog.showDialog(activity.getFragmentManager());
            } catch (Exception e) {
                ToastHelper.show("登录过期，请重新登录！");
                YCSDKApi.with().logout();
            }
        }
    }

    @Override
    protected void initView(View view) {
        // The dialog cannot be cancelled, so only the confirm button closes it.
        setCancelable(false);
        findViewById(view, "token_exceed_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void initData() {
        LogHelper.e("登录过期，请重新登录！");
        setDialogWindowSize(getResources().getConfiguration());
        Account account = AccountManager.with().getAccount();
        if (account != null) {
            PreferencesHelper.getDefault().getBoolean(String.valueOf(account.getId()), false);
        }
        YCSDKApi.with().logout();
        YCSDKApi.with().showMenu(false);
        YCSDKApi.with().showFloatWindow(false);
        // The callback runs only after logout and the hiding of the menu and floating window have
        // been requested.
        if (onCallbacks != null) {
            onCallbacks.run();
        }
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
        if (getDialog() == null) {
            return;
        }
        Window window = getDialog().getWindow();
        if (window == null) {
            return;
        }
        // Width is 70% of the screen width in portrait and 40% otherwise; for example, 360 dp
        // gives 252 dp, then converted to pixels, and height wraps the content.
        Number width = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? newConfig.screenWidthDp * 0.7F : newConfig.screenWidthDp * 0.4F;
        window.setLayout(DisplayHelper.dp2px(getActivity(), width.intValue()), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.CENTER);
    }

    private Runnable onCallbacks;

    /**
     * This setter is private, so a callback can only be attached through show(activity,
     * callbacks).
     */
    private void setCallbacks(Runnable callbacks) {
        this.onCallbacks = callbacks;
    }
}
