/*
 * Drives the SDK login flow on an Activity's fragment manager: a permission and privacy gate, then
 * an auto-login prompt or a login chooser, then fetching the secondary account list and logging
 * one secondary account in over HTTP. Each step shows a dialog fragment whose callbacks call back
 * into this provider, so control moves as a chain of dialogs and asynchronous ClientRequest posts
 * rather than one call sequence. Outcomes reach the host through UserApiDispatcher as login
 * success or failure, and through the registered OnAuthCompletedCallbacks on success. A
 * main-looper handler delays auto-login, fixed tags let dialogs be found and closed, and onDestroy
 * cancels the pending message and dismisses the tagged dialogs. The class also reports role data
 * and sends the logout and online-time requests.
 */
package com.cylanex.sdk.ui.auth;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.View;

import com.cylanex.sdk.BuildConfig;
import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.callback.OnConsumer;
import com.cylanex.sdk.core.ex.HttpException;
import com.cylanex.sdk.core.permissions.PermissionHelper;
import com.cylanex.sdk.core.task.TaskControllerImpl;
import com.cylanex.sdk.core.util.DateHelper;
import com.cylanex.sdk.core.util.DeviceHelper;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.PreferencesHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.open.api.OnAuthCallbacks;
import com.cylanex.sdk.open.api.OnExitGameCallbacks;
import com.cylanex.sdk.open.api.OnUserPlayerCharactersCallbacks;
import com.cylanex.sdk.open.data.AuthResult;
import com.cylanex.sdk.open.data.RoleBody;
import com.cylanex.sdk.ui.account.RealNameAuthDialog;
import com.cylanex.sdk.ui.auth.callback.OnAuthCompletedCallbacks;
import com.cylanex.sdk.ui.auth.callback.OnSecondaryAccountListCallback;
import com.cylanex.sdk.ui.common.LoadingDialogWrapper;
import com.cylanex.sdk.ui.common.MsgAlertDialog;
import com.cylanex.sdk.ui.common.PermissionsPromptDialog;
import com.cylanex.sdk.ui.common.PrivacyPolicyDialog;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.Account;
import com.cylanex.sdk.ui.data.model.SecondaryAccount;
import com.cylanex.sdk.ui.data.model.SecondaryAccountLoginResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 用户API提供者
 */

public class UserApiProvider implements OnConsumer<Message>, IUserApiProvider {

    /**
     * The what-code of the delayed message posted when auto-login starts; accept() acts only on
     * this value, and both onDestroy and the switch-account path remove it to cancel an auto-login
     * that has not fired yet.
     */
    private static final int ACTION_AUTO_LOGIN_ACCOUNT = 10001;

    /**
     * Fragment tags are the dialogs' simple class names; showDialog registers each dialog under
     * its tag so removeDialogByTag and dismissAllDialog can later find the same instance again.
     */
    private static final String TAG_AUTO_LOGIN = AutoLoginDialog.class.getSimpleName();

    private static final String TAG_AUTH_SWITCHER = AuthSwitchDialog.class.getSimpleName();

    private static final String TAG_UNOPENED_SERVICE = UnopenedServiceDialog.class.getSimpleName();

    private static final String TAG_SECONDARY_ACCOUNT = SecondaryAccountListDialog.class.getSimpleName();

    private static final String TAG_CREATE_SECONDARY_ACCOUNT = CreateSecondaryAccountDialog.class.getSimpleName();

    public Activity getActivity() {
        return activity;
    }

    /**
     * Set once in the constructor; every dialog goes through this Activity's framework
     * FragmentManager, and the null checks in the show methods only matter for a provider built
     * without an Activity.
     */
    private final Activity activity;

    private FragmentManager getFragmentManager() {
        return getActivity().getFragmentManager();
    }

    /**
     * A copy-on-write set lets notifyAuthCompletedCallbacks iterate safely while
     * setOnAuthCompletedCallbacks replaces the contents; in practice it holds at most one entry.
     */
    private final CopyOnWriteArraySet<OnAuthCompletedCallbacks> onAuthCompletedCallbacks = new CopyOnWriteArraySet<>();

    /**
     * Handler bound to the main looper, created at field initialisation and wired to this provider
     * in the constructor so its messages arrive in accept().
     */
    private final LoginHandler loginHandler = new LoginHandler();

    private LoginHandler getHandler() {
        return loginHandler;
    }

    public UserApiProvider(Activity activity) {
        this.activity = activity;
        // Must be wired before any auto-login message is delivered; LoginHandler drops messages
        // while its consumer is null.
        this.getHandler().setOnCallback(this);
        // Created once per provider; every request method shows it before posting and dismisses it
        // in onSuccess, onError and onCancelled.
        this.loadingDialogWrapper = LoadingDialogWrapper.create(activity);
    }

    /**
     * Registers the caller's callback with UserApiDispatcher before anything is shown, because
     * every later outcome, including a declined privacy prompt, reaches the caller only through
     * the dispatcher.
     */
    @Override
    public void login(OnAuthCallbacks callback) {
        //添加登录成功/失败回调
        UserApiDispatcher.with().addOnLoginCallback(callback);
        //是否有权限
        boolean hasPermission = PermissionHelper.hasPermissions(getActivity(), PermissionsPromptDialog.PERMISSION);
        //判断是否弹出过隐私与协议弹框
        boolean isShowPermissionDialog = PreferencesHelper.getDefault().getBoolean("show_permissions_dialog");
        //获取SDK上次弹出隐私与协议的版本
        String lastCacheSdkVersion = PreferencesHelper.getDefault().getString("sdk_last_cache_version", BuildConfig.SDK_VERSION);
        // The prompt is skipped only when permissions are granted, the prompt was accepted
        // earlier, and the stored SDK version matches the current one. The stored version defaults
        // to the current version, so a missing entry counts as a match, while a different stored
        // value after an SDK upgrade brings the prompt back.
        LogHelper.d("检测权限与协议协议是否授权:" + hasPermission);
        //如果已经授权 并且设置不再提醒了 并且 本地缓存版本号一致
        if (hasPermission && isShowPermissionDialog && lastCacheSdkVersion.equals(BuildConfig.SDK_VERSION)) {
            //设置本地缓存版本号
            PreferencesHelper.getDefault().put("sdk_last_cache_version", BuildConfig.SDK_VERSION);
            LogHelper.d("已授权，弹出登录弹框");
            //已授权，弹出登录弹框
            showAuthDialog();
        } else {
            //弹出权限提示弹框
            showPermissionsPromptDialog();
        }
    }
    /**
     * 弹出PermissionsPromptDialog对话框
     */
    private void showPermissionsPromptDialog() {
        // Each call builds a new prompt without removing an earlier one. Confirming stores the
        // current SDK version and the accepted flag, exactly the two values login() checks next
        // time, then continues to showAuthDialog; cancelling only reports the declined agreement
        // and sends no login failure.
        LogHelper.d("弹出权限弹框");
        PermissionsPromptDialog permissionsPromptDialog = new PermissionsPromptDialog();
        permissionsPromptDialog.showDialog(getFragmentManager());
        //点击同意后，弹出登录弹框
        permissionsPromptDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //设置版本号
                PreferencesHelper.getDefault().put("sdk_last_cache_version", BuildConfig.SDK_VERSION);
                //设置不再提醒
                PreferencesHelper.getDefault().put("show_permissions_dialog", true);
                LogHelper.d("授权完成，弹出登录弹框");
                showAuthDialog();
            }
        });
        permissionsPromptDialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击取消，通知拒绝隐私协议
                UserApiDispatcher.with().notifyDeclinePrivacyAgreement();
            }
        });
        //点击隐私政策与用户协议回调
        permissionsPromptDialog.setOnShowPrivacyPolicyCallback(new Runnable() {
            @Override
            public void run() {
                // Opening the policy leaves the login waiting; showPrivacyPolicy brings back a
                // fresh prompt when its confirm button is pressed, so the user still has to accept
                // here.
                showPrivacyPolicy();
            }
        });
    }

    /**
     * 弹出隐私政策Dialog
     */
    private void showPrivacyPolicy() {
        LogHelper.d("弹出隐私与协议弹框");
        PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog();
        privacyPolicyDialog.showDialog(getFragmentManager(), "privacy_policy");
        privacyPolicyDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming the policy does not count as accepting; it only returns to a new
                // permission prompt.
                showPermissionsPromptDialog();
            }
        });
    }

    @Override
    public void showAuthDialog() {
        Account account = AccountManager.with().getAccount();
        // Without a stored account the id stays 0, so the flag is read from "0_auto_login"; with
        // account id 42 the key is "42_auto_login". Auto-login needs that flag true and
        // AccountManager.isAuthToken() true; flag true with isAuthToken false still goes to the
        // chooser.
        int accountId = 0;
        if (account != null) {
            accountId = account.getId();
        }

        String autoLoginKey = String.format("%s_auto_login", accountId);
        boolean autoLogin = PreferencesHelper.getDefault().getBoolean(autoLoginKey, false);
        if (autoLogin && AccountManager.with().isAuthToken()) {
            // 如果已经设置自动登录，则弹出自动登录弹框
            showAutoLoginDialog();
        } else {
            // 如果没有设置自动登录，弹出登录选择框
            showAuthSwitchDialog();
        }
    }

    /**
     * 显示授权登录切换框
     */
    private void showAuthSwitchDialog() {
        // A provider with no Activity reports a failure at once so the caller's callback still
        // fires. Any visible chooser with the same tag is removed before a new one is shown,
        // keeping a single instance on screen.
        if (getActivity() == null) {
            LogHelper.e("显示登录弹框时，所在Activity销毁!");
            // 通知登录失败
            UserApiDispatcher.with().notifyLoginFailure("登录失败!");
            return;
        }

        try {
            LogHelper.d("弹出登录弹框");
            removeDialogByTag(TAG_AUTH_SWITCHER);
            AuthSwitchDialog dialog = new AuthSwitchDialog();
            dialog.showDialog(getFragmentManager(), TAG_AUTH_SWITCHER);
            // The chooser performs the account login itself and hands back a token to start the
            // secondary account lookup, or a message forwarded unchanged as the login failure.
            dialog.setOnStartGetSecondaryAccountListCallback(new OnConsumer<String>() {
                @Override
                public void accept(String token) {
                    getSecondaryAccountList(token);
                }
            });
            dialog.setOnAuthFailureCallback(new OnConsumer<String>() {
                @Override
                public void accept(String msg) {
                    UserApiDispatcher.with().notifyLoginFailure(msg);
                }
            });
        } catch (Exception e) {
            // Exceptions while showing are caught and turned into a login failure instead of
            // propagating to the host.
            LogHelper.e("弹出登录弹框异常：" + e.getMessage());
            // 通知登录失败
            UserApiDispatcher.with().notifyLoginFailure("登录失败!");
        }
    }

    /**
     * 显示自动登录框
     */
    private void showAutoLoginDialog() {
        if (getActivity() == null) {
            LogHelper.d("显示自动登录弹框时，所在Activity销毁!");
            // 通知登录失败
            UserApiDispatcher.with().notifyLoginFailure("登录失败!");
            return;
        }

        // Removing the previous auto-login dialog by tag first prevents two copies from stacking
        // on repeated calls.
        try {
            LogHelper.d("弹出自动登录弹框");
            removeDialogByTag(TAG_AUTO_LOGIN);
            AutoLoginDialog dialog = new AutoLoginDialog();
            dialog.showDialog(getFragmentManager(), TAG_AUTO_LOGIN);
            dialog.setOnStartAutoLoginCallback(new Runnable() {
                @Override
                public void run() {
                    LogHelper.d("开始自动登录...");
                    // The 3000 ms delay is the window in which the user can still press switch
                    // account; when it expires accept() runs on the main thread.
                    getHandler().sendEmptyMessageDelayed(ACTION_AUTO_LOGIN_ACCOUNT, 3000);
                }
            });
            dialog.setOnSwitcherAccountCallback(new Runnable() {
                @Override
                public void run() {
                    // 清空旧账号信息
                    AccountManager.with().clearAccount();
                    AccountManager.with().clearSecondaryAccount();
                    // 移除自动登录消息
                    getHandler().removeMessages(ACTION_AUTO_LOGIN_ACCOUNT);
                    LogHelper.d("暂停自动登录，切换账号");

                    showAuthSwitchDialog();
                }
            });
        } catch (Exception e) {
            LogHelper.e("弹出自动登录弹框异常：" + e.getMessage());
            // 通知登录失败
            UserApiDispatcher.with().notifyLoginFailure("登录失败!");
        }
    }

    @Override
    public void accept(Message msg) {
        // Reads the token from AccountManager when the message fires rather than when it was
        // posted; an empty token ends the flow with a failure and closes the tagged login dialogs.
        if (msg.what == ACTION_AUTO_LOGIN_ACCOUNT) {
            String token = AccountManager.with().getToken();
            if (TextHelper.isNotEmpty(token)) {
                getSecondaryAccountList(token);
            } else {
                LogHelper.d("自动登录时，token为空...");
                // 通知登录失败
                UserApiDispatcher.with().notifyLoginFailure("登录失败");
                dismissAllDialog();
            }
        }
    }

    /**
     * 获取小号列表
     *
     * @param token token
     */
    private void getSecondaryAccountList(final String token) {
        // Posts the token to the sub-account list endpoint; prepare turns the body into a list
        // plus an int through SecondaryAccount.format, running before onSuccess.
        Map<String, String> params = new HashMap<>();
        params.put("token", token);

        // The loading dialog shown here is dismissed again in each of the three outcomes below.
        if (loadingDialogWrapper != null) {
            loadingDialogWrapper.show();
        }
        ClientRequest.with().post(HostConstants.getSubList, params, new Callback.PrepareCallback<String, ResultBody<Pair<List<SecondaryAccount>, Integer>>>() {
            @Override
            public ResultBody<Pair<List<SecondaryAccount>, Integer>> prepare(String json) throws Throwable {
                return SecondaryAccount.format(json);
            }

            /**
             * 成功回调
             * @param result 小号列表结果
             */
            @Override
            public void onSuccess(ResultBody<Pair<List<SecondaryAccount>, Integer>> result) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                // 请求成功
                if (result.getCode() == ResultBody.SUCCESS) {
                    List<SecondaryAccount> data = result.getData().first;
                    // 本地存储的小号
                    String localSecondaryAccount = PreferencesHelper.getDefault().getString("secondary_account_uid");
                    LogHelper.d("小号列表——>本地存储的小号：" + localSecondaryAccount);
                    if (TextHelper.isNotEmpty(localSecondaryAccount)) {
                        loginSecondaryAccount(localSecondaryAccount);
                    } else {
                        SecondaryAccount account = SecondaryAccount.getDefaultAccount(data);
                        if (account != null) {
                            loginSecondaryAccount(account.getUid());
                        } else {
                            int firstUserPlay = result.getData().second;
                            // 弹出小号列表弹框
                            showSecondaryAccountDialog(data, firstUserPlay);
                        }
                    }
                } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                    // A token-exceeded code shows its alert and closes the login dialogs; any
                    // other non-success code falls to the else branch, which registers a secondary
                    // account with a generated nickname and, on success, calls this method again
                    // to refetch the list.
                    TokenExceedAlertDialog.show(getActivity());
                    dismissAllDialog();
                } else {
                    // 添加小号
                    addSecondaryAccount("");
                }
            }

            /**
             * 失败回调
             * @param ex The Throwable
             * @param isOnCallback
             */
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                // 错误信息
                if (ex instanceof HttpException) {
                    // An HttpException's message is forwarded as the failure text; other
                    // throwables get a fixed text, and the login dialogs are closed in both cases.
                    String msg = ex.getMessage();
                    UserApiDispatcher.with().notifyLoginFailure(msg);
                } else {
                    // 通知登录失败
                    UserApiDispatcher.with().notifyLoginFailure("登录失败");
                }
                dismissAllDialog();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                // 通知登录失败
                UserApiDispatcher.with().notifyLoginFailure("登录失败");
                dismissAllDialog();
            }
        });
    }

    /**
     * Closes every tagged login dialog before showing the list so the chooser or auto-login dialog
     * does not remain behind it. The list's callbacks route back into the flow: switch returns to
     * the chooser, add opens the nickname dialog, and choosing a uid logs that uid in.
     */
    private void showSecondaryAccountDialog(List<SecondaryAccount> data, int firstUserPlay) {
        if (getActivity() == null) {
            LogHelper.d("显示小号列表弹框时，所在Activity销毁!");
            // 通知登录失败
            UserApiDispatcher.with().notifyLoginFailure("登录失败!");
            return;
        }

        try {
            LogHelper.d("弹出小号列表弹框");
            dismissAllDialog();
            Bundle args = SecondaryAccountListDialog.toBundle(data, firstUserPlay);
            SecondaryAccountListDialog dialog = new SecondaryAccountListDialog();
            dialog.showDialog(getFragmentManager(), TAG_SECONDARY_ACCOUNT, args);
            dialog.setCallback(new OnSecondaryAccountListCallback() {
                @Override
                public void onSwitcherAccount() {
                    LogHelper.d("小号列表——>切换账号");
                    showAuthSwitchDialog();
                }

                @Override
                public void onAddSecondaryAccount() {
                    LogHelper.d("小号列表——>添加账号");
                    showAddSecondaryAccountDialog();
                }

                @Override
                public void onLoginSecondaryAccount(String uid) {
                    LogHelper.d("小号列表——>登录小号");
                    loginSecondaryAccount(uid);
                }
            });
        } catch (Exception e) {
            LogHelper.e("弹出小号列表弹框异常：" + e.getMessage());
            // 通知登录失败
            UserApiDispatcher.with().notifyLoginFailure("登录失败!");
        }
    }

    /**
     * 添加小号
     * @param nickname 小号昵称
     */
    private void addSecondaryAccount(final String nickname) {
        // The token is read from AccountManager at call time and reused on success to refetch the
        // list.
        final String token = AccountManager.with().getToken();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        // The device MAC address from DeviceHelper is sent with the registration.
        params.put("mac", DeviceHelper.getMacAddress(getActivity()));
        // An empty or null nickname becomes "xh" followed by an 8-character code from
        // TextHelper.getRandomCode; the automatic path from getSecondaryAccountList always passes
        // "" and so always gets a generated name.
        params.put("nickname", !TextHelper.isNotEmpty(nickname) ? "xh" + TextHelper.getRandomCode(8) : nickname);
        //显示对话框
        if (loadingDialogWrapper != null) {
            loadingDialogWrapper.show();
        }
        ClientRequest.with().post(HostConstants.userPlayRegister, params, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String json) throws Throwable {
                return ResultBody.format(json);
            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                //关闭对话框
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                // Unlike the list request, a non-success code, an error or a cancellation here
                // reports the failure but leaves the current login dialogs open, so the user can
                // try again from them.
                if (result.getCode() == ResultBody.SUCCESS) {
                    // 注册小号成功，重新获取小号列表
                    getSecondaryAccountList(token);
                } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                    TokenExceedAlertDialog.show(getActivity());
                    dismissAllDialog();
                } else {
                    // 注册小号失败，通知登录失败
                    UserApiDispatcher.with().notifyLoginFailure(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                //关闭对话框
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                // 错误信息
                if (ex instanceof HttpException) {
                    String msg = ex.getMessage();
                    UserApiDispatcher.with().notifyLoginFailure(msg);
                } else {
                    // 通知登录失败
                    UserApiDispatcher.with().notifyLoginFailure("添加小号失败!");
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                //关闭对话框
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                // 通知登录失败
                UserApiDispatcher.with().notifyLoginFailure("添加小号失败!");
            }
        });
    }

    /**
     * 弹出添加小号弹框
     */
    private void showAddSecondaryAccountDialog() {
        // Confirming passes the typed nickname to addSecondaryAccount; switching back refetches
        // the list with the stored token, which may log in the saved or default account instead of
        // showing the list again.
        if (getActivity() == null) {
            LogHelper.d("显示添加小号弹框时，所在Activity销毁!");
            // 通知登录失败
            UserApiDispatcher.with().notifyLoginFailure("登录失败!");
            return;
        }

        try {
            LogHelper.d("弹出添加小号弹框");
            removeDialogByTag(TAG_CREATE_SECONDARY_ACCOUNT);
            CreateSecondaryAccountDialog dialog = new CreateSecondaryAccountDialog();
            dialog.showDialog(getFragmentManager(), TAG_CREATE_SECONDARY_ACCOUNT);
            dialog.setOnCallback(new Callback.Callable<String>() {
                @Override
                public void call(String nickname) {
                    LogHelper.d("添加小号弹框——>添加小号");
                    addSecondaryAccount(nickname);
                }
            });
            dialog.setOnSwitchAccountCallback(new Runnable() {
                @Override
                public void run() {
                    LogHelper.d("添加小号弹框——>切换小号");
                    String token = AccountManager.with().getToken();
                    getSecondaryAccountList(token);
                }
            });
        } catch (Exception e) {
            LogHelper.e("弹出添加小号弹框异常：" + e.getMessage());
            // 通知登录失败
            UserApiDispatcher.with().notifyLoginFailure("登录失败!");
        }
    }

    @Override
    public void setOnAuthCompletedCallbacks(OnAuthCompletedCallbacks callbacks) {
        // Clearing first makes this a replace: at most one completion callback is held and the
        // latest call wins.
        this.onAuthCompletedCallbacks.clear();
        this.onAuthCompletedCallbacks.add(callbacks);
    }

    // 对话框
    private final LoadingDialogWrapper loadingDialogWrapper;

    /**
     * 登录小号
     * @param uid uid
     */
    private void loginSecondaryAccount(final String uid) {
        // Posts uid, token and API version to the secondary login endpoint; the token comes from
        // AccountManager at call time, so the retry from the real-name form uses the current
        // token.
        final String token = AccountManager.with().getToken();
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("token", token);
        params.put("version", BuildConfig.API_VERSION_CODE);
        // 显示对话框
        if (loadingDialogWrapper != null) {
            loadingDialogWrapper.show();
        }
        ClientRequest.with().post(HostConstants.userPlayLogin, params, new Callback.PrepareCallback<String, ResultBody<SecondaryAccountLoginResult>>() {
            @Override
            public ResultBody<SecondaryAccountLoginResult> prepare(String json) throws Throwable {
                return SecondaryAccountLoginResult.format(json);
            }

            @Override
            public void onSuccess(ResultBody<SecondaryAccountLoginResult> result) {
                // 删除本地存储的小号
                PreferencesHelper.getDefault().remove("secondary_account_uid");
                //  关闭对话框
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }

                // Called on every response before the result code is examined.
                ClientRequest.with().getCylaNexAppUrl();

                //请求登录成功
                if (result.getCode() == ResultBody.SUCCESS) {
                    // 保存小号信息
                    OnConsumer<SecondaryAccountLoginResult> callback = new OnConsumer<SecondaryAccountLoginResult>() {
                        @Override
                        public void accept(SecondaryAccountLoginResult data) {
                            // 获取账号
                            Account account = AccountManager.with().getAccount();
                            // Success is reported only when an Account is stored: the dispatcher
                            // receives an AuthResult built from the login data, then the
                            // completion callback receives the Account; a missing Account turns
                            // the response into a failure. Dialogs are closed either way.
                            if (account != null) {
                                // 通知登录成功
                                UserApiDispatcher.with().notifyLoginSuccess(AuthResult.buildRealNameAuthResult(data));
                                // 通知认证完成回调
                                notifyAuthCompletedCallbacks(account);
                            } else {
                                LogHelper.d("登录API调用成功，存储登录数据失败!");
                                // 通知登录失败
                                UserApiDispatcher.with().notifyLoginFailure("登录失败!");
                            }
                            dismissAllDialog();
                        }
                    };
                    // Nothing is reported on the success path until saveSecondaryAccount invokes
                    // the consumer above.
                    AccountManager.with().saveSecondaryAccount(result.getData(), callback);
                } else if (result.getCode() == 101) {
                    // 实名认证
                    showRealNameAlertDialog(uid);
                    // The real-name branch sends no failure to the dispatcher; the flow continues
                    // in the real-name dialogs, which retry this login with the same uid.
                    dismissAllDialog();
                } else if (result.getCode() == 102) {
                    LogHelper.d("禁止未成年登录：" + result.getMsg());
                    // 禁止未成年登录
                    UserApiDispatcher.with().notifyLoginFailure(result.getMsg());
                    // For the minors branch the failure is reported before the notice is shown, so
                    // the caller already has the result while the notice is on screen.
                    showAntiAddictionAlertDialog();
                    dismissAllDialog();
                } else if (result.getCode() == ResultBody.NOT_OPEN_SERVICE) {
                    // 暂未开服
                    UserApiDispatcher.with().notifyLoginFailure(result.getMsg());
                    // This branch leaves the other login dialogs open; showUnopenedServiceDialog
                    // shows nothing when the opening time is empty.
                    showUnopenedServiceDialog(result.getData().getFirstTime(), result.getMsg());
                } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                    UserApiDispatcher.with().notifyLoginFailure(result.getMsg());
                    TokenExceedAlertDialog.show(getActivity());
                    dismissAllDialog();
                } else {
                    // 通知登录失败
                    UserApiDispatcher.with().notifyLoginFailure(result.getMsg());
                    dismissAllDialog();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                //  关闭对话框
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }

                // Errors and cancellation both report failure and close the login dialogs; only an
                // HttpException passes its own message through.
                LogHelper.e("小号登录失败：" + ex.getMessage());
                // 错误信息
                if (ex instanceof HttpException) {
                    String msg = ex.getMessage();
                    UserApiDispatcher.with().notifyLoginFailure(msg);
                } else {
                    // 通知登录失败
                    UserApiDispatcher.with().notifyLoginFailure("登录失败");
                }

                dismissAllDialog();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                //  关闭对话框
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }

                LogHelper.e("取消小号登录：" + cex.getMessage());
                // 通知登录失败
                UserApiDispatcher.with().notifyLoginFailure("登录失败");
                dismissAllDialog();
            }
        });
    }

    /**
     * 通知认证完成回调
     *
     * @param authInfo 认证数据
     */
    private void notifyAuthCompletedCallbacks(Account authInfo) {
        // Runs each registered callback on the calling thread; with setOnAuthCompletedCallbacks
        // there is at most one.
        for (OnAuthCompletedCallbacks callback : onAuthCompletedCallbacks) {
            callback.onAuthCompleted(authInfo);
        }
    }

    /**
     * 实名认证弹框
     *
     * @param uid uid
     */
    private void showRealNameAlertDialog(final String uid) {
        // A non-cancelable alert with no cancel button, so the only way out is the real-name form.
        // Without an Activity it returns silently; the caller has already closed the login dialogs
        // and reports no failure.
        if (getActivity() == null) {
            LogHelper.d("弹出实名认证警告弹框失败，所依赖Activity不存在!");
            return;
        }

        LogHelper.d("弹出实名认证警告弹框");
        new MsgAlertDialog.Builder()
                .setTitle("实名认证")
                .setMessage("检测到您未进行实名认证，根据国家针对未成年人保护相关规定，请您进行实名认证后进行游戏！")
                .setCancelable(false)
                .setCancelButtonEnable(false)
                .setOnConfirmListener("去认证", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 弹出编辑框
                        showRealNameEditDialog(uid);
                    }
                })
                .show(getFragmentManager());
    }

    /**
     * 实名认证编辑框
     *
     * @param uid uid
     */
    private void showRealNameEditDialog(final String uid) {
        // When the form reports completion the same uid is logged in again, so the server's
        // real-name check runs once more; the form is tagged with its class name.
        if (getActivity() == null) {
            LogHelper.d("弹出实名认证编辑弹框失败，所依赖Activity不存在!");
            return;
        }

        LogHelper.d("弹出实名认证编辑弹框");
        RealNameAuthDialog dialog = new RealNameAuthDialog();
        dialog.showDialog(getFragmentManager(), dialog.getClass().getSimpleName());
        dialog.setOnRealNameAuthCompletedCallbacks(new Runnable() {
            @Override
            public void run() {
                // 实名认证结束，重新登录
                loginSecondaryAccount(uid);
            }
        });
    }

    /**
     * 防沉迷警告框
     */
    private void showAntiAddictionAlertDialog() {
        // Its only button calls YCSDKApi logout; the login failure was already sent before this
        // notice appears.
        if (getActivity() == null) {
            LogHelper.d("弹出防沉迷警告弹框失败，所依赖Activity不存在!");
            return;
        }

        LogHelper.d("弹出防沉迷警告弹框");
        new MsgAlertDialog.Builder()
                .setTitle("提示")
                .setMessage("根据国家相关规定，您未满18周岁，暂时不可登录游戏")
                .setCancelable(false)
                .setCancelButtonEnable(false)
                .setOnConfirmListener("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        YCSDKApi.with().logout();
                    }
                })
                .show(getFragmentManager());
    }

    /**
     * 暂未开服弹出暂未开服弹框
     *
     * @param firstTime 开服时间戳
     * @param msg 提示信息
     */
    private void showUnopenedServiceDialog(final String firstTime, String msg) {
        // Returns silently without an Activity or with an empty opening time. The timestamp string
        // is turned into a date and formatted with the pattern yyyy.MM.dd HH:mm:ss, then passed
        // with the server message as dialog arguments.
        if (getActivity() == null || TextHelper.isEmpty(firstTime)) {
            return;
        }

        try {
            LogHelper.d("弹出暂未开服弹框");
            removeDialogByTag(TAG_UNOPENED_SERVICE);
            // 时间戳转换
            String value = DateHelper.formatDate(DateHelper.findDateByTimestamp(firstTime,"yyyy.MM.dd HH:mm:ss"),"yyyy.MM.dd HH:mm:ss");
            Bundle args = UnopenedServiceDialog.toBundle(value, msg);
            UnopenedServiceDialog dialog = new UnopenedServiceDialog();
            dialog.showDialog(activity.getFragmentManager(), TAG_UNOPENED_SERVICE, args);
            // Exiting from the dialog goes through the dispatcher's exit-game notification rather
            // than a callback held here.
            dialog.setOnExitGameCallbacks(new OnExitGameCallbacks() {
                @Override
                public void onCallback() {
                    // 统一通知
                    UserApiDispatcher.with().notifyOnExitGameCallbacks();
                }
            });
        } catch (Exception e) {
            // Any exception, including a failed timestamp conversion, is only logged and no dialog
            // appears.
            LogHelper.d("暂未开服弹出异常：" + e.getMessage());
        }
    }

    @Override
    public void setUserPlayerCharacters(RoleBody data, final OnUserPlayerCharactersCallbacks callbacks) {
        // Needs both the stored Account and the stored secondary login result, with a non-empty
        // account token and play token; if any is missing it returns without calling callbacks, so
        // the caller hears neither success nor failure.
        Account account = AccountManager.with().getAccount();
        SecondaryAccountLoginResult secondaryAccount = AccountManager.with().getSecondaryAccount();
        if (account == null || secondaryAccount == null) {
            return;
        }

        if (TextHelper.isEmpty(account.getToken()) || TextHelper.isEmpty(secondaryAccount.getUserPlayToken())) {
            return;
        }

        // The request carries the account token and the secondary uid; the play token is only
        // checked above, and every role field from RoleBody is sent as a string.
        Map<String, String> params = new HashMap<>();
        params.put("token", account.getToken());
        params.put("uid", secondaryAccount.getUid());
        params.put("serverid", data.getServerId());
        params.put("servername", data.getServerName());
        params.put("roleid", data.getRoleId());
        params.put("rolename", data.getRoleName());
        params.put("rolelevel", data.getRoleLevel());
        params.put("roleviplevel", data.getRoleVipLevel());
        params.put("rolegold", data.getRoleGold());
        params.put("rolediamond", data.getRoleDiamond());
        params.put("roleprofession", data.getRoleProfession());
        params.put("reincarnationlevel", data.getReincarnationLevel());
        params.put("combat", data.getCombat());
        params.put("extend", data.getExtend());


        ClientRequest.with().post(HostConstants.setUserPlayInfo, params, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String json) throws Throwable {
                return ResultBody.format(json);
            }

            @Override
            public void onSuccess(final ResultBody<String> result) {
                if (callbacks != null) {
                    // Results reach callbacks through TaskControllerImpl.post rather than directly
                    // from the request callback; a non-success code yields the fixed failure text,
                    // not the server's message.
                    TaskControllerImpl.with().post(new Runnable() {
                        @Override
                        public void run() {
                            if (result.getCode() == ResultBody.SUCCESS) {
                                callbacks.onSuccess();
                            } else {
                                callbacks.onFailure("角色信息回传失败!");
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // 错误信息
                if (ex instanceof HttpException) {
                    // An HttpException's message is forwarded as the failure text; other errors
                    // and cancellation use the fixed text, and nothing is delivered when callbacks
                    // is null.
                    final String msg = ex.getMessage();
                    if (callbacks != null) {
                        TaskControllerImpl.with().post(new Runnable() {
                            @Override
                            public void run() {
                                callbacks.onFailure(msg);
                            }
                        });
                    }
                } else {
                    // 通知失败
                    if (callbacks != null) {
                        TaskControllerImpl.with().post(new Runnable() {
                            @Override
                            public void run() {
                                callbacks.onFailure("角色信息回传失败!");
                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                // 通知失败
                if (callbacks != null) {
                    TaskControllerImpl.with().post(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onFailure("角色信息回传失败!");
                        }
                    });
                }
            }
        });
    }

    @Override
    public void logout(final String token) {
        // Empty tokens are ignored. After a 500 ms delay two requests share the same token map:
        // the login-time summary, logged as going offline, is posted first, then logout. Both only
        // log their outcome and never report back to the caller.
        if (TextHelper.isEmpty(token)) {
            return;
        }

        TaskControllerImpl.with().postDelayed(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                notifyService(HostConstants.getUserLogintimeSum, params, true);
                notifyService(HostConstants.logout, params, false);
            }
        }, 500);
    }


    private void notifyService(final String url, final Map<String, String> params, final boolean isOffline) {
        // isOffline only picks the log wording; success and failure responses are both logged at
        // error level, and errors and cancellation log their message.
        ClientRequest.with().post(url, params, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String json) throws Throwable {
                return ResultBody.format(json);
            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                if (result.getCode() == ResultBody.SUCCESS) {
                    LogHelper.e((isOffline ? "请求下线成功：" : "退出登录成功：") + result.getMsg());
                } else {
                    LogHelper.e((isOffline ? "请求下线失败：" : "退出登录失败：") + result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogHelper.e(ex.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                LogHelper.e(cex.getMessage());
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancels a pending auto-login first so accept() cannot start a list request after the
        // host has asked for teardown.
        getHandler().removeMessages(ACTION_AUTO_LOGIN_ACCOUNT);
        dismissAllDialog();
    }

    private void removeDialogByTag(String tag) {
        // Only a visible fragment with the tag is removed. commitAllowingStateLoss lets the
        // removal run even after the Activity has saved its state, where a plain commit would
        // throw, at the cost of the removal possibly being lost on restore.
        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        if (fragment != null && fragment.isVisible()) {
            getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * 消除所有的弹框
     */
    private void dismissAllDialog() {
        // 登录选择框
        //从管理器查找弹出来的对话框，然后将其关闭
        Fragment fragment = getFragmentManager().findFragmentByTag(TAG_AUTH_SWITCHER);
        // Covers only the five tagged login dialogs; permission, privacy, real-name and alert
        // dialogs are not closed here. Each one is dismissed only when visible and a
        // BaseDialogFragment, using dismissAllowingStateLoss so it still works after state has
        // been saved.
        if (fragment != null && fragment.isVisible() && fragment instanceof BaseDialogFragment) {
            ((BaseDialogFragment) fragment).dismissAllowingStateLoss();
        }

        // 自动登录框
        //从管理器查找弹出来的对话框，然后将其关闭
        fragment = getFragmentManager().findFragmentByTag(TAG_AUTO_LOGIN);
        if (fragment != null && fragment.isVisible() && fragment instanceof BaseDialogFragment) {
            ((BaseDialogFragment) fragment).dismissAllowingStateLoss();
        }

        // 小号列表框
        fragment = getFragmentManager().findFragmentByTag(TAG_SECONDARY_ACCOUNT);
        if (fragment != null && fragment.isVisible() && fragment instanceof BaseDialogFragment) {
            ((BaseDialogFragment) fragment).dismissAllowingStateLoss();
        }

        // 添加小号框
        fragment = getFragmentManager().findFragmentByTag(TAG_CREATE_SECONDARY_ACCOUNT);
        if (fragment != null && fragment.isVisible() && fragment instanceof BaseDialogFragment) {
            ((BaseDialogFragment) fragment).dismissAllowingStateLoss();
        }

        // 暂未开服
        fragment = getFragmentManager().findFragmentByTag(TAG_UNOPENED_SERVICE);
        if (fragment != null && fragment.isVisible() && fragment instanceof BaseDialogFragment) {
            ((BaseDialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    /**
     * Static nested class, so it keeps no implicit reference to the provider, only the consumer
     * set through setOnCallback. Bound to the main looper, so every forwarded message is handled
     * on the main thread.
     */
    public static class LoginHandler extends Handler {
        private OnConsumer<Message> onCallback;

        public LoginHandler() {
            super(Looper.getMainLooper());
            removeMessages(ACTION_AUTO_LOGIN_ACCOUNT);
        }

        public void setOnCallback(OnConsumer<Message> onCallback) {
            this.onCallback = onCallback;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive while no consumer is set are dropped.
            if (onCallback != null) {
                onCallback.accept(msg);
            }
        }
    }
}
