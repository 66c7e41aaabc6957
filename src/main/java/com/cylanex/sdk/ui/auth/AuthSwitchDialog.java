/*
 * Hosts a non-cancelable login dialog with four tabs, each swapping a child login fragment into
 * one container, and routes the fragments' results onward. initData picks the starting tab from a
 * saved preference, defaulting to APP_AUTH when the package com.youcsy.gameapp is installed and
 * MOBILE otherwise, and defers tab styling and page creation until the container is attached. The
 * account, quick and mobile fragments report back through onAuthSuccess and onAuthFailure. A
 * mobile login flagged by getIsPassword goes through a password dialog and a setPassword request
 * before the token reaches the secondary-account callback. The broadcast receiver registered in
 * initData is unregistered in onDestroyView.
 */
package com.cylanex.sdk.ui.auth;

import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.callback.OnConsumer;
import com.cylanex.sdk.core.ex.HttpException;
import com.cylanex.sdk.core.util.DeviceHelper;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.PreferencesHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.util.ViewHelper;
import com.cylanex.sdk.ui.auth.callback.OnAuthResultCallback;
import com.cylanex.sdk.ui.common.LoadingDialogWrapper;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.Account;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthSwitchDialog extends BaseDialogFragment implements View.OnClickListener, OnAuthResultCallback {

    /**
     * Preference key whose stored value must be an AuthType constant name, because initData passes
     * it straight to AuthType.valueOf.
     */
    public static final String KEY_AUTH_MODE = "auth_mode";

    private FrameLayout container;
    /**
     * Tab labels in the order quick, mobile, account, register; the register tab opens the QUICK
     * page and the quick tab opens the APP_AUTH page.
     */
    private TextView quickTabView, mobileTabView, accountTabView, registerTabView;
    private LoadingDialogWrapper loadingDialogWrapper;
    // 登录授权广播接收器
    private WeakReference<AuthBroadcastReceiver> authReceiver;

    /**
     * Receives only the failure message from onAuthFailure; the numeric code is not passed on.
     */
    private OnConsumer<String> onAuthFailureCallback;
    /**
     * Receives the login token, either directly after a login that needs no password or after the
     * setPassword request succeeds.
     */
    private OnConsumer<String> onStartSecondaryAccountCallback;

    public void setOnAuthFailureCallback(OnConsumer<String> onAuthFailureCallback) {
        this.onAuthFailureCallback = onAuthFailureCallback;
    }

    public void setOnStartGetSecondaryAccountListCallback(OnConsumer<String> callback) {
        this.onStartSecondaryAccountCallback = callback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_dialog_auth_switch";
    }

    @Override
    protected String dialogStyle() {
        return "YCSDK.AppTheme.ThemeOverlay.Transparent.AlertDialog";
    }

    @Override
    protected void initView(final View view) {

        // Created here so settingLoginPassword can show it during its request; every later use
        // checks it for null.
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());

        quickTabView = findViewById(view, "yx_auth_switch_quick_tab");
        mobileTabView = findViewById(view, "yx_auth_switch_mobile_tab");
        accountTabView = findViewById(view, "yx_auth_switch_account_tab");
        registerTabView = findViewById(view, "yx_auth_switch_register_tab");
        container = findViewById(view, "yc_auth_switch_container");

        quickTabView.setOnClickListener(this);
        mobileTabView.setOnClickListener(this);
        accountTabView.setOnClickListener(this);
        registerTabView.setOnClickListener(this);
    }

    @Override
    protected void initData() {

        setCancelable(false);
        // The first window size is applied here and reapplied on every resume and configuration
        // change.
        setDialogWindowSize(getResources().getConfiguration());
        // 注册广播接收器
        authReceiver = new WeakReference<>(AuthBroadcastReceiver.register(getActivity(), this));
        // 是否安装了游戏APP
        final boolean isInstalled = DeviceHelper.isInstalled(getActivity(), "com.youcsy.gameapp");
        // 获取授权页默认模式
        quickTabView.setVisibility(isInstalled ? View.VISIBLE : View.GONE);
        // With nothing saved, the default follows the install check: installed gives APP_AUTH, not
        // installed gives MOBILE. A saved string that is not exactly a constant name makes valueOf
        // throw IllegalArgumentException.
        String type = PreferencesHelper.getDefault()
                .getString(AuthSwitchDialog.KEY_AUTH_MODE, isInstalled
                        ? AuthType.APP_AUTH.name() : AuthType.MOBILE.name());
        final AuthType authType = AuthType.valueOf(type);
        // 当前登录类型所在标签

        ViewHelper.addOnAttachStateChangeListener(container, new OnConsumer<View>() {
            @Override
            public void accept(View view) {
                // Runs inside the consumer handed to ViewHelper with the container, because
                // setTabPageContainer adds nothing while the container is not attached to a
                // window.
                setTabTextStyle(
                        getCurrentSelectedTabView(authType, isInstalled),
                        quickTabView,
                        mobileTabView,
                        accountTabView,
                        registerTabView
                );

                // With APP_AUTH saved but the app not installed, no branch in setTabPageContainer
                // matches, so no page is added and the quick tab stays hidden.
                setTabPageContainer(authType, isInstalled);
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
        // Width is recomputed from newConfig, so rotating switches between the 70% and 40% widths.
        setDialogWindowSize(newConfig);
    }

    @Override
    public void onClick(View view) {

        // The install state is checked on every click, so the APP_AUTH page follows the current
        // state.
        boolean isInstalled = DeviceHelper.isInstalled(getActivity(), "com.youcsy.gameapp");

        if (quickTabView != null && view.getId() == quickTabView.getId()) {

            // A tab that is already selected keeps its current fragment; only the style pass and
            // its size animation run again.
            if (!quickTabView.isSelected())
                setTabPageContainer(AuthType.APP_AUTH, isInstalled);
            setTabTextStyle(quickTabView, quickTabView, mobileTabView, accountTabView, registerTabView);

        } else if (mobileTabView != null && view.getId() == mobileTabView.getId()) {

            if (!mobileTabView.isSelected())
                setTabPageContainer(AuthType.MOBILE, isInstalled);
            setTabTextStyle(mobileTabView, quickTabView, mobileTabView, accountTabView, registerTabView);

        } else if (accountTabView != null && view.getId() == accountTabView.getId()) {

            if (!accountTabView.isSelected())
                setTabPageContainer(AuthType.ACCOUNT, isInstalled);
            setTabTextStyle(accountTabView, quickTabView, mobileTabView, accountTabView, registerTabView);

        } else if (registerTabView != null && view.getId() == registerTabView.getId()) {

            // The register tab maps to AuthType.QUICK, the quick login/register page.
            if (!registerTabView.isSelected())
                setTabPageContainer(AuthType.QUICK, isInstalled);
            setTabTextStyle(registerTabView, quickTabView, mobileTabView, accountTabView, registerTabView);
        }
    }

    /**
     * 设置标签字体样式
     *
     * @param selected  选中的标签
     * @param tabViews 需要设置的标签
     */
    private void setTabTextStyle(TextView selected, TextView... tabViews) {
        // 设置已选中与未选中的标签样式
        for (final TextView tab : tabViews) {
            // Tabs are matched by view id, so each tab needs a distinct id; every unmatched tab is
            // reset to 12 sp at once.
            boolean isSelect = tab.getId() == selected.getId();
            if (isSelect) {
                setTabTextSizeAnimator(tab);
            } else {
                tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }
            tab.setSelected(isSelect);
        }
    }

    /**
     * 设置标签字体尺寸动画
     *
     * @apiNote 选中标签的字体由12号过渡到14号，未选中标签的字体是12号
     */
    private void setTabTextSizeAnimator(final TextView tabView) {
        // Each call builds a fresh animator from 12 to 14 sp with the default duration, so
        // repeated clicks start separate animations.
        ValueAnimator animator = ValueAnimator.ofFloat(12, 14);
        if (animator.isRunning()) {
            animator.cancel();
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Frames that arrive after the tab is detached are ignored. If the animated value
                // cannot be read as a Float, the size is set straight to 14 sp.
                if (tabView.isAttachedToWindow()) {
                    try {
                        float value = (Float) animation.getAnimatedValue();
                        tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, value);
                    } catch (Exception e) {
                        tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    }
                }
            }
        });
        animator.start();
    }

    /**
     * Maps a type to its tab; QUICK and any other value fall through to the register tab.
     */
    private TextView getCurrentSelectedTabView(AuthType type, boolean isInstalled) {
        TextView currentTabView;
        switch (type) {
            case MOBILE:
                currentTabView = mobileTabView;
                break;
            case ACCOUNT:
                currentTabView = accountTabView;
                break;
            case APP_AUTH:
                currentTabView = quickTabView;
                break;
            default:
                currentTabView = registerTabView;
        }
        return currentTabView;
    }

    private void setTabPageContainer(AuthType type, boolean isInstalled) {
        // Does nothing while the container is detached. Otherwise it clears the container and
        // replaces the child fragment in it, committing with state loss allowed so the commit does
        // not throw after onSaveInstanceState.
        if (container.isAttachedToWindow()) {

            container.removeAllViews();
            // 创建相应的Fragment
            LogHelper.d("登录方式弹框：" + type.name());

            // APP_AUTH shows a page only when the app is installed, and its fragment gets no
            // result callback here, unlike the other three.
            if (type == AuthType.APP_AUTH && isInstalled) {
                // 跳转游戏APP进行授权
                AppAuthLoginFragment fragment = new AppAuthLoginFragment();
                getChildFragmentManager().beginTransaction()
                        .replace(container.getId(), fragment).commitAllowingStateLoss();

            } else if (type == AuthType.ACCOUNT) {
                // 账号登录
                AccountLoginFragment fragment = new AccountLoginFragment();
                // Registering this dialog sends the fragment's result to onAuthSuccess or
                // onAuthFailure.
                fragment.setOnAuthResultCallback(this);
                getChildFragmentManager().beginTransaction()
                        .replace(container.getId(), fragment).commitAllowingStateLoss();
            } else if (type == AuthType.QUICK) {
                // 一键登录/注册
                QuickLoginFragment fragment = new QuickLoginFragment();
                fragment.setOnAuthResultCallback(this);
                getChildFragmentManager().beginTransaction()
                        .replace(container.getId(), fragment).commitAllowingStateLoss();

            } else if (type == AuthType.MOBILE) {
                // 手机号登录
                MobileLoginFragment fragment = new MobileLoginFragment();
                fragment.setOnAuthResultCallback(this);
                getChildFragmentManager().beginTransaction()
                        .replace(container.getId(), fragment).commitAllowingStateLoss();

            }
        }

    }

    /**
     * 设置窗口大小
     */
    private void setDialogWindowSize(Configuration newConfig) {

        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
                // Portrait uses 70% of the screen width in dp and other orientations use 40%. For
                // example, 360 dp in portrait gives 252 dp and 800 dp in landscape gives 320 dp;
                // intValue truncates the result before it is converted to pixels.
                Number width = isPortrait ? 0.7f * newConfig.screenWidthDp : 0.4f * newConfig.screenWidthDp;
                window.setLayout(DisplayHelper.dp2px(getActivity(), width.intValue()), WindowManager.LayoutParams.WRAP_CONTENT);
                // Clears the default dialog background so only the layout's own drawing shows.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.CENTER);
            }
        }
    }

    @Override
    public void onDestroyView() {

        // Child fragments are removed first, then the container is cleared and the receiver
        // unregistered, all before super tears down the view.
        removeAllFragment();
        if (container.isAttachedToWindow()) {
            container.removeAllViews();
        }
        if (authReceiver != null) {
            // The receiver was registered on the activity, so it is unregistered there.
            getActivity().unregisterReceiver(authReceiver.get());
        }
        super.onDestroyView();
    }

    private void removeAllFragment() {
        // The framework FragmentManager offers getFragments only from API 26, so on older devices
        // no child fragment is removed here. Each removal commits immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            for (Fragment f: fragments) {
                getChildFragmentManager().beginTransaction().remove(f).commitNowAllowingStateLoss();
            }
        }
    }

    /**
     * 登录回调
     *
     * @param account 账号信息
     * @param type 登录类型
     */
    @Override
    public void onAuthSuccess(final Account account, AuthType type) {
        // 判断是否需要设置密码
        if (account.getIsPassword() == 1 && type == AuthType.MOBILE) {
            // Only a MOBILE login whose account returns 1 from getIsPassword goes through the
            // password dialog. In that case the token is forwarded only after the setPassword
            // request succeeds.
            showSettingPasswordDialog();
        } else {

            if (onStartSecondaryAccountCallback != null) {
                // Every other success hands the account's token straight to the secondary-account
                // callback.
                onStartSecondaryAccountCallback.accept(account.getToken());
            }
        }
    }

    @Override
    public void onAuthFailure(int code, String msg) {
        if (onAuthFailureCallback != null) {
            onAuthFailureCallback.accept(msg);
        }
    }

    /**
     * 设置密码
     */
    private void showSettingPasswordDialog() {
        SettingPasswordDialog dialog = new SettingPasswordDialog();
        // The callback is attached after showDialog and receives the entered password, which
        // settingLoginPassword then validates.
        dialog.showDialog(getChildFragmentManager(), SettingPasswordDialog.class.getSimpleName());
        dialog.setCallback(new SettingPasswordDialog.OnSettingPasswordCallback() {
            @Override
            public void onCallback(SettingPasswordDialog dialog, String password) {
                settingLoginPassword(password);
            }
        });

    }

    /**
     * 设置登录密码
     *
     * @param password 密码
     */
    private void settingLoginPassword(String password) {

        // Empty and malformed passwords stop here with a toast and make no request.
        if (TextHelper.isEmpty(password)) {
            ToastHelper.show("请输入密码");
        } else if (!TextHelper.verifyPassword(password)) {
            ToastHelper.show("密码格式不正确");
        } else {
            // The token comes from AccountManager, not from the Account passed to onAuthSuccess,
            // and the success path forwards this same token.
            final String token = AccountManager.with().getToken();
            Map<String, String> map = new HashMap<>();
            map.put("token", token);
            map.put("password", password);

            // The loading spinner is shown only while this fragment reports itself user-visible;
            // every outcome below dismisses it.
            if (loadingDialogWrapper != null && getUserVisibleHint())
                loadingDialogWrapper.show();

            ClientRequest.with().post(HostConstants.setPassword, map,
                    new Callback.PrepareCallback<String, ResultBody<String>>() {

                        @Override
                        public ResultBody<String> prepare(String response) throws Throwable {
                            // The raw response string is parsed into a ResultBody before onSuccess
                            // sees it.
                            return ResultBody.format(response);
                        }

                        @Override
                        public void onSuccess(ResultBody<String> result) {
                            if (loadingDialogWrapper != null)
                                loadingDialogWrapper.dismiss();
                            // When the code is not SUCCESS, or no callback is set, the server
                            // message is shown as a toast instead.
                            if (result.getCode() == ResultBody.SUCCESS && onStartSecondaryAccountCallback != null) {
                                onStartSecondaryAccountCallback.accept(token);
                            } else {
                                ToastHelper.show(result.getMsg());
                            }
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            if (loadingDialogWrapper != null)
                                loadingDialogWrapper.dismiss();
                            LogHelper.e("设置账号密码失败：" + ex.getMessage());
                            // An HttpException message is shown to the user as it is; any other
                            // error gets a generic network-error toast.
                            if (ex instanceof HttpException) {
                                String msg = ex.getMessage();
                                ToastHelper.show(msg);
                            } else {
                                ToastHelper.show("网络异常");
                            }
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {
                            if (loadingDialogWrapper != null)
                                loadingDialogWrapper.dismiss();
                            ToastHelper.show("网络异常");
                            LogHelper.e(cex.getMessage());
                        }
                    }
            );
        }
    }
}
