/*
 * Registers a new account under a server-suggested username and then logs straight in with it.
 * initData posts to the generate-username endpoint and puts the returned name in the account
 * field. The register click validates both fields and posts the registration with channel and
 * device details. A success response chains into doLogin with the returned username and the typed
 * password. doLogin records the QUICK auth mode, saves the account through AccountManager and
 * reports the outcome to the callback given to setOnAuthResultCallback. One loading dialog is
 * shared by all three requests: it is shown before each request and dismissed in each success,
 * error and cancel handler.
 */
package com.cylanex.sdk.ui.auth;

import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.channel.Channel;
import com.cylanex.sdk.core.channel.ChannelReader;
import com.cylanex.sdk.core.util.DeviceHelper;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * @description: 一键登录
 */
public class QuickLoginFragment extends BaseFragment {

    private EditText xtEditAccount;
    private EditText xtEditPassword;
    private ImageView xtLookPwdIcon;
    private LoadingDialogWrapper loadingDialogWrapper;

    /**
     * Optional listener for login results only. When it is null, doLogin outcomes are dropped.
     * Registration failures never reach it; they are only shown as toasts.
     */
    private OnAuthResultCallback onAuthResultCallback;

    public void setOnAuthResultCallback(OnAuthResultCallback onAuthResultCallback) {
        this.onAuthResultCallback = onAuthResultCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_quick_login";
    }

    @Override
    protected void initView(View view) {
        // Every show and dismiss call below checks this for null, so the requests still run if no
        // dialog was created.
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());
        xtEditAccount = findViewById(view, "xt_edit_account");
        xtEditPassword = findViewById(view, "xt_edit_password");
        xtLookPwdIcon = findViewById(view, "xt_rl_look_pwd_icon");

        ViewHelper.setSingleClick(findViewById(view, "xt_tv_register"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerAccount();
            }
        });

        xtLookPwdIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPasswordEye(xtEditPassword);
            }
        });
    }

    /**
     * Toggles the field between hidden and visible. The check uses the bare variation constant.
     * Setting a key listener takes its input type from the listener, so after a toggle the field's
     * type equals exactly the variation returned below. A type that also carries class bits fails
     * this check and falls into the else branch, which makes the password visible.
     */
    private void setPasswordEye(EditText editText) {
        if (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD == editText.getInputType()) {
            // Both branches accept the same ASCII letters and digits, so toggling never changes
            // which characters can be typed.
            editText.setKeyListener(new DigitsKeyListener() {
                @Override
                protected char[] getAcceptedChars() {
                    return "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
                }

                @Override
                public int getInputType() {
                    return InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }
            });
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            xtLookPwdIcon.setImageDrawable(getDrawable("yc_icon_password_unlook"));
        } else {
            editText.setKeyListener(new DigitsKeyListener() {
                @Override
                protected char[] getAcceptedChars() {
                    return "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
                }

                @Override
                public int getInputType() {
                    return InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                }
            });
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            xtLookPwdIcon.setImageDrawable(getDrawable("yc_icon_password_look"));
        }
        // Swapping the key listener and transformation can move the cursor, so this puts the caret
        // back at the end of the existing text.
        editText.setSelection(editText.getText().toString().length());
    }

    @Override
    protected void initData() {
        getGenerateUsername();
    }

    private void getGenerateUsername() {
        // The loading dialog appears only while the fragment is visible to the user, but the
        // request is sent either way.
        if (loadingDialogWrapper != null && getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }
        ClientRequest.with().post(HostConstants.getGenerateUsername, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String response) throws Throwable {
                JSONObject jsonObject = new JSONObject(response);
                ResultBody resultBody;
                // optInt and optString fall back to 0 and an empty string when a key is missing.
                // Only a SUCCESS code copies the "data" string into the result; other codes carry
                // just the code and message.
                int errCode = jsonObject.optInt("code");
                String errMsg = jsonObject.optString("msg");
                if (errCode == ResultBody.SUCCESS) {
                    String data = jsonObject.optString("data");
                    resultBody = ResultBody.create(data, errCode, errMsg);
                } else {
                    resultBody = ResultBody.create(errCode, errMsg);
                }
                return resultBody;
            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                // The password field is cleared on every parsed response, including failure codes.
                // The account field is replaced only on success.
                xtEditPassword.getText().clear();
                if (result.getCode() == ResultBody.SUCCESS) {
                    xtEditAccount.setText(result.getData());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                // A failed generation is only logged, so the account field keeps whatever it held
                // before.
                LogHelper.d("生成账号失败：" + ex.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException ex) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                LogHelper.d("生成账号失败：" + ex.getMessage());
            }
        });
    }

    /**
     * 账号注册接口
     **/
    private void registerAccount() {
        // Only runs of spaces are removed, not tabs or other whitespace. The stripped value is
        // both validated and sent.
        final String accountText = TextHelper.getEditText(xtEditAccount).replaceAll(" +", "");
        if (TextHelper.isEmpty(accountText)) {
            ToastHelper.show("用户名不能为空");
            return;
        }
        if (!TextHelper.verifyAccount(accountText)) {
            ToastHelper.show("用户名为字母开头的6-15位数字、字母组合");
            return;
        }
        final String passwordText = TextHelper.getEditText(xtEditPassword).replaceAll(" +", "");
        if (TextHelper.isEmpty(passwordText)) {
            ToastHelper.show("请设置密码");
            return;
        }
        if (!TextHelper.verifyPassword(passwordText)) {
            ToastHelper.show("密码格式不正确");
            return;
        }

        // 渠道
        Channel channel = ChannelReader.with().getChannel();
        // Mobile, SMS code and email are sent empty because this path registers by username and
        // password alone.
        Map<String, String> params = new HashMap<>();
        params.put("mobile", "");
        params.put("sms_code", "");
        params.put("username", accountText);
        params.put("password", passwordText);
        params.put("email", "");
        params.put("mp_id", channel.getMediaId());
        params.put("promote_id", channel.getChannelId());
        params.put("promote_account", channel.getChannelName());
        params.put("mobileconfig", DeviceHelper.getDeviceBody(getActivity()));
        if (loadingDialogWrapper != null && getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }

        ClientRequest.with().post(HostConstants.register, params, new Callback.PrepareCallback<String, ResultBody<Account>>() {
            @Override
            public ResultBody<Account> prepare(String response) throws Throwable {
                return Account.format(response);
            }

            @Override
            public void onSuccess(ResultBody<Account> result) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                if (result.getCode() == ResultBody.SUCCESS) {
                    ToastHelper.show("注册成功");
                    // Logs in with the username returned by the server rather than the typed one,
                    // paired with the stripped password captured above.
                    doLogin(result.getData().getUsername(), passwordText);
                } else {
                    LogHelper.e("注册失败:" + result.getMsg());
                    // A rejected registration is logged and toasted but not passed to
                    // onAuthResultCallback.
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                ToastHelper.show("网络异常");
                LogHelper.e(ex.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException ex) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                ToastHelper.show("网络异常");
                LogHelper.e(ex.getMessage());
            }
        });
    }

    /**
     * Posts the credentials to the login endpoint. It is called only after a successful
     * registration. Every outcome is reported through onAuthResultCallback when that callback is
     * set.
     */
    private void doLogin(final String accountText, String passwordText) {
        // 登录提交
        Map<String, String> params = new HashMap<>();
        params.put("username", accountText);
        params.put("password", passwordText);
        if (loadingDialogWrapper != null && getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }
        ClientRequest.with().post(HostConstants.login, params, new Callback.PrepareCallback<String, ResultBody<Account>>() {
            @Override
            public ResultBody<Account> prepare(String response) throws Throwable {
                return Account.format(response);
            }

            // The QUICK auth mode is written to preferences before the result code is checked, so
            // it is stored even when the server rejects the login.
            @Override
            public void onSuccess(ResultBody<Account> result) {
                // 设置模式
                PreferencesHelper.getDefault().put(AuthSwitchDialog.KEY_AUTH_MODE, AuthType.QUICK.name());
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                if (result.getCode() == ResultBody.SUCCESS) {
                    final Account account = result.getData();
                    // Success is reported only once the save callback says the account was stored.
                    // If the save fails, CACHE_ACCOUNT_FAILURE is reported even though the server
                    // accepted the login.
                    AccountManager.with().save(account, accountText, AuthType.QUICK, new Callback.Callable<Boolean>() {
                        @Override
                        public void call(Boolean isSaveCompleted) {
                            if (onAuthResultCallback != null) {
                                if (isSaveCompleted) {
                                    onAuthResultCallback.onAuthSuccess(account, AuthType.QUICK);
                                } else {
                                    onAuthResultCallback.onAuthFailure(ResultBody.CACHE_ACCOUNT_FAILURE, "登录失败");
                                }
                            }
                        }
                    });
                } else {
                    LogHelper.e("登录失败:" + result.getMsg());
                    if (onAuthResultCallback != null) {
                        onAuthResultCallback.onAuthFailure(result.getCode(), result.getMsg());
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                if (onAuthResultCallback != null) {
                    // Transport errors and cancellation both report code -1 with a network
                    // message.
                    onAuthResultCallback.onAuthFailure(-1, "网络异常");
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException ex) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                if (onAuthResultCallback != null) {
                    onAuthResultCallback.onAuthFailure(-1, "网络异常");
                }
            }
        });
    }
}
