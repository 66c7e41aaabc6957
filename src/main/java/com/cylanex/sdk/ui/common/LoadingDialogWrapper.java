/*
 * Wraps one loading dialog tied to an activity. show and dismiss may be called from any thread;
 * each hands its work to TaskControllerImpl.autoPost, and the private on-main methods do the
 * window work. The dialog is built on the first show that reaches the main thread and is then
 * reused, so repeated show calls on one wrapper never stack a second copy.
 */
package com.cylanex.sdk.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import com.cylanex.sdk.core.task.TaskControllerImpl;
import com.cylanex.sdk.core.util.ResHelper;

/**
 * 网络请求时的加载框
 */
public class LoadingDialogWrapper {

    private final Activity activity;

    /**
     * Null until the first successful showOnMain; it is reused after that, even across dismissals.
     */
    private Dialog dialog;

    private LoadingDialogWrapper(Activity activity) {
        this.activity = activity;
    }

    public static LoadingDialogWrapper create(Activity activity) {
        return new LoadingDialogWrapper(activity);
    }

    /** 可在任意线程调用（登录保存账号后的回调在后台线程），在主线程显示 */
    public void show() {
        TaskControllerImpl.with().autoPost(new Runnable() {
            @Override
            public void run() {
                showOnMain();
            }
        });
    }

    private void showOnMain() {
        // A dialog cannot be attached to the window of a finishing or destroyed activity, so the
        // request is dropped quietly.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (dialog == null) {
            dialog = new Dialog(activity, ResHelper.getStyle(activity, "YCSDK.AppTheme.ThemeOverlay.Transparent.AlertDialog"));
            dialog.setContentView(ResHelper.getLayout(activity, "yc_dialog_loading"));
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 多个页面同时加载时加载框会叠加，不加背景灰度
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // Keeps repeated show calls while the dialog is visible from calling show again.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        TaskControllerImpl.with().autoPost(new Runnable() {
            @Override
            public void run() {
                dismissOnMain();
            }
        });
    }

    private void dismissOnMain() {
        // Does nothing if show never created the dialog, if it is already hidden, or if the
        // activity is destroyed.
        if (dialog != null && dialog.isShowing() && !activity.isDestroyed()) {
            dialog.dismiss();
        }
    }
}
