/*
 * Shows a non-cancelable bottom sheet with a spinning loading image and the game's name while an
 * auto-login runs, and offers a switch-account button. initData fires the start callback first,
 * then starts the animation and fills in the label. The switch button runs its callback and then
 * dismisses the dialog. Bottom gravity and full screen width are reapplied at start, resume and
 * configuration change, and the animation is cancelled on pause and when the view is destroyed.
 */
package com.cylanex.sdk.ui.auth;

import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.ui.data.db.OptionManager;

/**
 * 自动登录弹框
 */
public class AutoLoginDialog extends BaseDialogFragment {

    private TextView gameNameView;
    private ImageView loadingView;
    private TextView switchAccountView;
    private Animation loadingAnimation;

    /**
     * Read once in initData, so the start callback takes effect only if it is set before initData
     * runs.
     */
    private Runnable onStartAutoLoginCallback;
    private Runnable onSwitcherAccountCallback;

    public void setOnStartAutoLoginCallback(Runnable callback) {
        this.onStartAutoLoginCallback = callback;
    }

    public void setOnSwitcherAccountCallback(Runnable callback) {
        this.onSwitcherAccountCallback = callback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_dialog_auto_login";
    }

    @Override
    protected String dialogStyle() {
        return "YCSDK.AppTheme.ThemeOverlay.Transparent.AlertDialog";
    }

    @Override
    protected void initView(final View view) {
        setCancelable(false);
        loadingView = findViewById(view, "xt_img_switch_account_loading");
        gameNameView = findViewById(view, "xt_tv_switch_account_loading");
        switchAccountView = findViewById(view, "xt_btn_switch_account");
    }

    @Override
    protected void initData() {

        setGravity(Gravity.BOTTOM);
        setDialogWidth(DisplayHelper.getScreenWidth());
        // 开始进行自动登录
        if (onStartAutoLoginCallback != null) {
            // Runs synchronously before the animation starts, so slow work in the callback delays
            // the spinner.
            onStartAutoLoginCallback.run();
        }
        loadingAnimation = AnimationUtils.loadAnimation(getActivity(), getAnim("yc_loading_progress_anim"));
        loadingView.startAnimation(loadingAnimation);
        loadingAnimation.start();
        // 获取游戏名字
        String gameName = getApplicationName();
        // An empty name leaves only the loading text. Otherwise the text is the name, a comma,
        // then the loading text.
        gameNameView.setText(TextHelper.isEmpty(gameName) ? "登录中..." : String.format("%s，登录中...", gameName));
        // 切换账号操作
        switchAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onSwitcherAccountCallback != null) {
                    onSwitcherAccountCallback.run();
                }
                // Dismisses even when no switch callback is set, with state loss allowed.
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Same gravity and width as in initData; the width is read again from DisplayHelper each
        // time, so it follows rotation.
        setGravity(Gravity.BOTTOM);
        setDialogWidth(DisplayHelper.getScreenWidth());
    }

    @Override
    public void onResume() {
        super.onResume();
        setGravity(Gravity.BOTTOM);
        setDialogWidth(DisplayHelper.getScreenWidth());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setGravity(Gravity.BOTTOM);
        setDialogWidth(DisplayHelper.getScreenWidth());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner when the dialog leaves the foreground; onDestroyView repeats the same
        // check.
        if (loadingAnimation.hasStarted()) {
            loadingAnimation.cancel();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadingAnimation.hasStarted()) {
            loadingAnimation.cancel();
        }

    }
    /**
     * 返回应用程序名
     */
    private String getApplicationName() {
        // Sources are tried in order: the configured game name, then the host app's label
        // resource, then an empty string. A label given as a literal string has labelRes 0, so it
        // also yields an empty name.
        String applicationName = OptionManager.with().getGameName();
        // 未配置游戏名时从宿主APP中获取名字
        if (!TextHelper.isNotEmpty(applicationName)) {
            ApplicationInfo applicationInfo = getActivity().getApplicationInfo();
            if (applicationInfo != null && applicationInfo.labelRes != 0) {
                applicationName = getString(applicationInfo.labelRes);
            } else {
                applicationName = "";
            }
        }
        return applicationName;
    }
}
