/*
 * Acts as the single process-wide entry point a game uses to start and drive the SDK. register()
 * checks its input, stores the host activity, then builds the shake sensor, float window, notice
 * provider and user provider. It saves the options asynchronously and reports success or failure
 * through the task controller. Login and auto-login go to the user provider, which calls back into
 * onAuthCompleted; that publishes the real-name result, loads notices and shows the float window.
 * Most other calls only log if register() has not yet built their provider. When the registered
 * activity is destroyed, destroy() tears down the providers, logs out and clears the stored
 * activity.
 */
package com.cylanex.sdk.open;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.cylanex.sdk.BuildConfig;
import com.cylanex.sdk.core.lifecycle.ActivityLifecycleCompat;
import com.cylanex.sdk.core.permissions.PermissionHelper;
import com.cylanex.sdk.core.provider.ApplicationWrapper;
import com.cylanex.sdk.core.task.TaskControllerImpl;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.PreferencesHelper;
import com.cylanex.sdk.core.util.SensorHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.window.FloatWindow;
import com.cylanex.sdk.core.window.IFloatWindowProvider;
import com.cylanex.sdk.open.api.OnAntiAddictionCallbacks;
import com.cylanex.sdk.open.api.OnAuthCallbacks;
import com.cylanex.sdk.open.api.OnAuthorizeCallbacks;
import com.cylanex.sdk.open.api.OnExitGameCallbacks;
import com.cylanex.sdk.open.api.OnInitCallbacks;
import com.cylanex.sdk.open.api.OnLogoutCallbacks;
import com.cylanex.sdk.open.api.OnRealNameAuthCallbacks;
import com.cylanex.sdk.open.api.OnRechargeResultCallbacks;
import com.cylanex.sdk.open.api.OnSecondAccountSwitchCallbacks;
import com.cylanex.sdk.open.api.OnUserPlayerCharactersCallbacks;
import com.cylanex.sdk.open.data.AuthResult;
import com.cylanex.sdk.open.data.Option;
import com.cylanex.sdk.open.data.OrderBody;
import com.cylanex.sdk.open.data.RoleBody;
import com.cylanex.sdk.ui.account.RealNameAuthDispatcher;
import com.cylanex.sdk.ui.auth.IUserApiProvider;
import com.cylanex.sdk.ui.auth.UserApiDispatcher;
import com.cylanex.sdk.ui.auth.UserApiProvider;
import com.cylanex.sdk.ui.auth.callback.OnAuthCompletedCallbacks;
import com.cylanex.sdk.ui.common.FloatView;
import com.cylanex.sdk.ui.common.MsgAlertDialog;
import com.cylanex.sdk.ui.common.PermissionsPromptDialog;
import com.cylanex.sdk.ui.common.PictureSelectorProvider;
import com.cylanex.sdk.ui.common.PrivacyPolicyDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.db.OptionManager;
import com.cylanex.sdk.ui.data.model.Account;
import com.cylanex.sdk.ui.data.model.SecondaryAccountLoginResult;
import com.cylanex.sdk.ui.menu.MenuFragment;
import com.cylanex.sdk.ui.notice.INoticeApiProvider;
import com.cylanex.sdk.ui.notice.NoticeApiProvider;
import com.cylanex.sdk.ui.pay.PayDispatcher;
import com.cylanex.sdk.ui.recharge.RechargeFragment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Serves as the public API and also as the auth-completion listener, which initSdkOptions hands to
 * the user provider.
 */
public class YCSDKApi implements IYCSDKApi, OnAuthCompletedCallbacks {

    /**
     * Marked volatile so the double-checked locking in with() publishes a fully built instance to
     * other threads.
     */
    private static volatile IYCSDKApi manager;
    /**
     * Holds the activity passed to register() and is cleared in destroy(); after that, calls that
     * need getActivity() return early or only log.
     */
    private final AtomicReference<Activity> activityReference = new AtomicReference<>();
    /**
     * Set to true only by the option-save success callback and reset in destroy(). destroy() does
     * no teardown while it is false.
     */
    private boolean isRegisterCompleted;
    /**
     * Static because isDebug() is static; it is copied from the Option at the start of
     * initSdkOptions.
     */
    private static boolean isDebug;
    /**
     * This provider and the ones below are null until initSdkOptions runs, which is why callers
     * check for null before using them.
     */
    private IFloatWindowProvider iFloatWindowProvider;
    private SensorHelper sensorHelper;
    private INoticeApiProvider iNoticeApiProvider;
    private IUserApiProvider iUserApiProvider;

    /**
     * The first check avoids taking the lock once the instance exists; the second check, inside
     * the lock, stops two racing threads from both building one.
     */
    public static IYCSDKApi with() {
        if (manager == null) {
            synchronized (YCSDKApi.class) {
                if (manager == null) {
                    manager = new YCSDKApi();
                }
            }
        }
        return manager;
    }

    public static boolean isDebug() {
        return isDebug;
    }

    @Override
    public String getVersion() {
        return BuildConfig.SDK_VERSION;
    }

    public void register(Activity activity,  String optionAssetFilename) {
        register(activity, optionAssetFilename, null);
    }

    @Override
    public void register(Activity activity, String optionAssetFilename, OnInitCallbacks callbacks) {
        // The options are parsed from the named asset file. If that yields null, the main overload
        // reports the "option == null" failure through the callbacks.
        register(activity, Option.getOption(optionAssetFilename), callbacks);
    }

    public void register(Activity activity, Option options) {
        register(activity, options, null);
    }

    /**
     * A null activity or null options fails fast: the reason is logged and sent to onInitFailure
     * when callbacks are given, and no state is changed.
     */
    public void register(Activity activity, Option options, OnInitCallbacks callbacks) {
        if (activity == null) {
            LogHelper.d("请检查SDK初始化参数activity == null");
            if (callbacks != null) {
                callbacks.onInitFailure("请检查SDK初始化参数activity == null");
            }
            return;
        }

        if (options == null) {
            LogHelper.d("请检查SDK初始化参数option == null");
            if (callbacks != null) {
                callbacks.onInitFailure("请检查SDK初始化参数option == null");
            }
            return;
        }

        // Stored before initSdkOptions so that getActivity() is already set for anything it
        // triggers.
        activityReference.set(activity);
        ApplicationWrapper.register(activity);
        initSdkOptions(activity, options, callbacks);
        // The lifecycle helper is built only to tie teardown to this activity's onDestroy; the
        // instance itself is not kept.
        new ActivityLifecycleCompat(activity) {
            @Override
            protected void onDestroy(Activity activity) {
                LogHelper.d("游戏进程结束");
                YCSDKApi.this.destroy();
            }
        };
    }

    public Activity getActivity() {
        return activityReference.get();
    }

    /**
     * Order matters here. The sensor and float window exist before any event can toggle the
     * window, and the user provider gets this class as its completion listener before any login
     * runs.
     */
    private void initSdkOptions(Activity activity, Option option, OnInitCallbacks callbacks) {
        YCSDKApi.isDebug = option.isDebug();
        Log.d("CylaNexSDK-v2.2.0", "========== 开始初始化SDK ===========");

        sensorHelper = createSensor(activity);

        iFloatWindowProvider = createFloatWindow(activity).create();
        // This preference flag gates the sensor listener; without it, sensor events never toggle
        // the float window.
        PreferencesHelper.getDefault().put("xian_tu_float_window_action", true);

        iNoticeApiProvider = new NoticeApiProvider();
        iUserApiProvider = new UserApiProvider(activity);
        iUserApiProvider.setOnAuthCompletedCallbacks(this);

        // checkOptionParams runs before the save. The result arrives through OnOptionSaveCallback,
        // possibly after register() has returned, so the host must wait for onInitSuccess before
        // relying on init.
        OptionManager.with().save(Option.checkOptionParams(option), new Option.OnOptionSaveCallback() {
            @Override
            public void onSuccess(final Option option) {
                // Set before the host is notified, so that a later destroy() will actually tear
                // down.
                YCSDKApi.this.isRegisterCompleted = true;
                Log.d("CylaNexSDK-v2.2.0", "========== SDK初始化完成 ==========");
                LogHelper.d("SDK初始化参数：" + option.toString());
                // The host callback is posted through the task controller instead of being run
                // directly on the save callback's thread.
                TaskControllerImpl.with().post(new Runnable() {
                    @Override
                    public void run() {
                        if (callbacks != null) {
                            callbacks.onInitSuccess();
                        }
                    }
                });
                // The base URL is set from the saved option before the update-check request that
                // needs it.
                HostConstants.initUrl(option.getIpAddress());
                ClientRequest.with().getUpdateResult(activity);
            }

            @Override
            public void onFailure(final String msg) {
                TaskControllerImpl.with().post(new Runnable() {
                    @Override
                    public void run() {
                        if (callbacks != null) {
                            callbacks.onInitFailure(msg);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Hosts must forward their own onActivityResult here so that an image picker started from
        // the SDK's UI gets its result.
        PictureSelectorProvider.with().setOnActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Builds the float window around a FloatView anchored at the top-start corner. The caller
     * still has to call create() on the result, as initSdkOptions does.
     */
    private IFloatWindowProvider createFloatWindow(Context context) {
        FloatWindow.Builder builder = new FloatWindow.Builder(context);
        builder.setContentView(createFloatWindowView(context));
        builder.setSidePattern(3);
        builder.setGravity(Gravity.TOP | Gravity.START);
        builder.setAlpha(1.0f, 0.5f);
        return builder.build();
    }

    private FloatView createFloatWindowView(Context context) {
        // Tapping the floating view calls showMenu(true), which shows the auth dialog instead of
        // the menu when no token is held.
        final FloatView content = new FloatView(context);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YCSDKApi.this.showMenu(true);
            }
        });
        return content;
    }

    /**
     * Before init this only logs, so calls from logout or destroy at that stage do nothing.
     */
    public void showFloatWindow(boolean isShowing) {
        if (iFloatWindowProvider == null) {
            LogHelper.d("SDK初始化未完成!");
        } else {
            iFloatWindowProvider.setVisible(isShowing);
        }
    }

    /**
     * Returns false before init, which the sensor listener treats as "hidden".
     */
    public boolean isShowingFloatWindow() {
        if (iFloatWindowProvider == null) {
            LogHelper.d("SDK初始化未完成!");
            return false;
        } else {
            return iFloatWindowProvider.isShowing();
        }
    }

    private SensorHelper createSensor(final Activity activity) {
        SensorHelper sensor = new SensorHelper(activity);
        // Each event toggles the window. When logged in and hidden, isShow is true and isShowing
        // is false, so the window is shown. When logged in and visible, the call is
        // showFloatWindow(false), which hides it. Without a token the window is always hidden.
        sensor.setOnSensorEventListener(new SensorHelper.OnSensorEventListener() {
            @Override
            public void onSensorEvent() {
                boolean isAction = PreferencesHelper.getDefault().getBoolean("xian_tu_float_window_action", false);
                if (isAction) {
                    boolean isShowing = isShowingFloatWindow();
                    boolean isShow = AccountManager.with().isAuthToken();
                    showFloatWindow(isShow && !isShowing);
                }
            }
        });
        return sensor;
    }

    /**
     * Opening needs an auth token; without one the auth dialog is shown instead, but only if the
     * user provider exists.
     */
    public void showMenu(boolean isOpen) {
        if (getActivity() == null) {
            LogHelper.d("showMenu函数所需上下文为空!");
            return;
        }

        if (isOpen && !AccountManager.with().isAuthToken() && iUserApiProvider != null) {
            iUserApiProvider.showAuthDialog();
            return;
        }

        FragmentManager fragmentManager = getActivity().getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("cylanex_menu_content");
        // Any exception from the fragment transactions is logged and swallowed, so a failure to
        // show or close the menu never reaches the caller.
        try {
            if (isOpen) {
                // A visible menu is removed first, so opening again replaces it instead of
                // stacking two fragments under the same tag.
                if (fragment != null && fragment.isVisible()) {
                    fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
                new MenuFragment().showDialog(fragmentManager, "cylanex_menu_content");
            } else {
                // Closing only dismisses a fragment that is visible under the tag and is a
                // MenuFragment; anything else is left alone.
                if (fragment != null && fragment.isVisible() && fragment instanceof MenuFragment) {
                    ((MenuFragment) fragment).dismissAllowingStateLoss();
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), (isOpen ? "show" : "dismiss") + " menu failure!");
        }
    }

    @Override
    public void showPrivacyAgreementDialog(Activity activity, OnAuthorizeCallbacks callbacks) {
        if (activity == null) {
            LogHelper.d("showPrivacyAgreementDialog需要的上下文为空!");
            return;
        }

        // The cached version defaults to the current one, so a missing entry counts as a match and
        // the decision rests on the other two checks.
        String lastCacheSdkVersion = PreferencesHelper.getDefault().getString("sdk_last_cache_version", BuildConfig.SDK_VERSION);
        boolean isShowPermissionDialog = PreferencesHelper.getDefault().getBoolean("show_permissions_dialog");
        boolean checkPermissions = PermissionHelper.hasPermissions(activity, PermissionsPromptDialog.PERMISSION);
        LogHelper.d("检测权限与协议协议是否授权:" + checkPermissions);
        // The prompt is skipped only when permissions are held, the prompt was confirmed before,
        // and that confirmation was stored under the current SDK version. For example, a cached
        // older version after an upgrade brings the prompt back.
        if (checkPermissions && isShowPermissionDialog && lastCacheSdkVersion.equals(BuildConfig.SDK_VERSION)) {
            PreferencesHelper.getDefault().put("sdk_last_cache_version", BuildConfig.SDK_VERSION);
            LogHelper.d("已授权，并同意隐私协议!");
            if (callbacks != null) {
                callbacks.onGranted();
            }
            return;
        }

        showPermissionsPromptDialog(activity, callbacks);
    }

    /**
     * Confirming stores the version and the flag checked in showPrivacyAgreementDialog, then
     * grants. Cancelling reports a denial, and the policy link opens the privacy dialog.
     */
    private void showPermissionsPromptDialog(final Activity activity, final OnAuthorizeCallbacks callbacks) {
        LogHelper.d("弹出权限弹框");

        PermissionsPromptDialog permissionsPromptDialog = new PermissionsPromptDialog();
        permissionsPromptDialog.showDialog(activity.getFragmentManager());
        permissionsPromptDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesHelper.getDefault().put("sdk_last_cache_version", BuildConfig.SDK_VERSION);
                PreferencesHelper.getDefault().put("show_permissions_dialog", true);
                LogHelper.d("授权完成，弹出登录弹框");
                if (callbacks != null) {
                    callbacks.onGranted();
                }
            }
        });
        permissionsPromptDialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacks != null) {
                    callbacks.onDenied();
                }
            }
        });
        permissionsPromptDialog.setOnShowPrivacyPolicyCallback(new Runnable() {
            @Override
            public void run() {
                showPrivacyPolicy(activity, callbacks);
            }
        });
    }

    /**
     * Confirming the policy dialog opens a new permissions prompt rather than granting, so
     * onGranted only ever comes from that prompt's confirm button.
     */
    private void showPrivacyPolicy(final Activity activity, final OnAuthorizeCallbacks callbacks) {
        LogHelper.d("弹出隐私与协议弹框");
        PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog();
        privacyPolicyDialog.showDialog(activity.getFragmentManager(), "privacy_policy");
        privacyPolicyDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPermissionsPromptDialog(activity, callbacks);
            }
        });
    }

    @Override
    public void login(OnAuthCallbacks callbacks) {
        if (iUserApiProvider == null) {
            LogHelper.d("SDK初始化未完成!");
        } else {
            iUserApiProvider.login(callbacks);
        }
    }

    /**
     * The menu and window are hidden first. Local accounts are cleared only when a token exists.
     * Listeners are then notified, and the provider gets the token read before clearing, which may
     * be empty.
     */
    @Override
    public void logout() {
        showMenu(false);
        showFloatWindow(false);

        String token = AccountManager.with().getToken();
        if (TextHelper.isNotEmpty(token)) {
            AccountManager.with().clearAccount();
            AccountManager.with().clearSecondaryAccount();
        }

        // Runs whether or not a token existed, so logout listeners fire even when nobody was
        // logged in.
        UserApiDispatcher.with().notifyOnLogoutCallbacks();

        if (iUserApiProvider != null) {
            iUserApiProvider.logout(token);
        }
    }

    public void setOnLogoutCallback(OnLogoutCallbacks callbacks) {
        UserApiDispatcher.with().addLogoutCallback(callbacks);
    }

    @Override
    public void setAfterSwitchAccountAutoLogin(boolean isAutoLogin) {
        UserApiDispatcher.with().setAfterSwitchAccountAutoLogin(isAutoLogin);
    }

    /**
     * Shows the auth dialog rather than calling login(callbacks), so no OnAuthCallbacks is passed
     * for this path.
     */
    @Override
    public void autoLogin() {
        if (iUserApiProvider == null) {
            LogHelper.d("SDK初始化未完成!");
        } else {
            iUserApiProvider.showAuthDialog();
        }
    }

    /**
     * Called by the user provider after authentication. The uid and play token come from
     * AccountManager, not from the account argument; only the nickname, ID number and real name
     * come from the account.
     */
    @Override
    public void onAuthCompleted(Account account) {
        String idNumber = account.getIdCard();
        String realName = account.getRealName();
        String uid = AccountManager.with().getUid();
        String token = AccountManager.with().getUserPlayToken();
        RealNameAuthDispatcher.with().notifyResult(
                AuthResult.buildRealNameAuthResult(uid, account.getNickname(), token, realName, idNumber));

        // Notices are fetched with the stored activity, which may be null if destroy() has already
        // run.
        if (iNoticeApiProvider != null) {
            iNoticeApiProvider.getNoticeContent(getActivity());
        }

        showFloatWindow(true);
    }

    @Override
    public void setUserPlayerCharacters(RoleBody role, OnUserPlayerCharactersCallbacks callbacks) {
        if (iUserApiProvider == null) {
            LogHelper.d("SDK初始化未完成!");
        } else {
            iUserApiProvider.setUserPlayerCharacters(role, callbacks);
        }
    }

    @Override
    public void setOnSecondAccountSwitchCallbacks(OnSecondAccountSwitchCallbacks callbacks) {
        UserApiDispatcher.with().addSecondAccountSwitchCallbacks(callbacks);
    }

    @Override
    public void setOnAntiAddictionCallbacks(OnAntiAddictionCallbacks callbacks) {
        //Not implemented yet
    }

    @Override
    public void setOnRealNameAuthCallbacks(OnRealNameAuthCallbacks callbacks) {
        RealNameAuthDispatcher.with().setCallbacks(callbacks);
    }

    /**
     * The pay callback is stored before the login check, so it replaces the previous one even when
     * the recharge is refused.
     */
    @Override
    public void recharge(OrderBody order, OnRechargeResultCallbacks callback) {
        PayDispatcher.with().setCallback(callback);

        SecondaryAccountLoginResult secondaryAccountLoginResult = AccountManager.with().getSecondaryAccount();
        // Recharge needs both an auth token and a secondary account with a non-empty play token.
        // If either is missing, a toast asks the user to log in and no dialog opens.
        if (AccountManager.with().isAuthToken() &&
                secondaryAccountLoginResult != null &&
                !TextHelper.isEmpty(secondaryAccountLoginResult.getUserPlayToken())) {
            Bundle bundle = RechargeFragment.toBundle(order);
            RechargeFragment payFragment = new RechargeFragment();
            payFragment.showDialog(this.getActivity().getFragmentManager(),
                    RechargeFragment.class.getSimpleName(), bundle);
        } else {
            ToastHelper.show("请先登录");
        }
    }

    /**
     * Confirming only notifies the given callbacks; it does not call exit(). With no stored
     * activity, no dialog is shown.
     */
    @Override
    public void showExitGameAlertDialog(final OnExitGameCallbacks callbacks) {
        if (getActivity() == null) {
            return;
        }

        FragmentManager fragmentManager = getActivity().getFragmentManager();
        new MsgAlertDialog.Builder()
                .setTitle("退出游戏")
                .setMessage("是否退出游戏")
                .setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callbacks != null) {
                            callbacks.onCallback();
                        }
                    }
                })
                .show(fragmentManager);
    }

    /**
     * Added to the dispatcher's exit callbacks; this is separate from the callbacks passed to
     * showExitGameAlertDialog.
     */
    public void setOnExitGameCallback(OnExitGameCallbacks callback) {
        UserApiDispatcher.with().addOnExitGameCallback(callback);
    }

    /**
     * Sends the user to the home screen if an activity is stored, finishes every activity
     * ApplicationWrapper tracks, then ends the process.
     */
    @Override
    public void exit() {
        if (getActivity() != null) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        }

        List<Activity> activities = ApplicationWrapper.getActivitiesByApplication();
        for (Activity activity : activities) {
            activity.finish();
        }
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    /**
     * Runs from the registered activity's onDestroy. It does nothing if there is no activity or if
     * init never completed.
     */
    private void destroy() {
        Activity activity = getActivity();
        if (activity == null) {
            LogHelper.d("release函数所需上下文为空!");
            return;
        }

        if (!isRegisterCompleted) {
            return;
        }

        if (iUserApiProvider != null) {
            iUserApiProvider.onDestroy();
        }

        if (sensorHelper != null) {
            sensorHelper.onDestroy();
        }

        // The flag is cleared first so a second call stops at the check above. The menu and logout
        // run before the references are nulled because both need getActivity() and the providers.
        this.isRegisterCompleted = false;
        showMenu(false);
        logout();
        if (iFloatWindowProvider != null) {
            iFloatWindowProvider.remove();
        }
        iFloatWindowProvider = null;
        iUserApiProvider = null;
        sensorHelper = null;
        // With the activity cleared, any later destroy() returns at its first check and
        // getActivity() returns null.
        activityReference.set(null);
    }
}
