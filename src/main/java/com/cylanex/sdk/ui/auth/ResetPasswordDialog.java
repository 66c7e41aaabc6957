/*
 * Dialog that sets a new password after phone verification. The mobile number, SMS code and token
 * arrive as arguments built by toBundle and are read in initData. The submit button posts them
 * with the new password to the forget-password endpoint. The window is 70% of the screen width in
 * portrait and 40% otherwise, and this size is reapplied on resume and on configuration change.
 * The dialog cannot be cancelled. It closes through the back link or after any parsed server
 * response, and it stays open after a network error or cancellation.
 */
package com.cylanex.sdk.ui.auth;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.SoftKeyboardHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.util.ViewHelper;
import com.cylanex.sdk.ui.common.LoadingDialogWrapper;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.model.Account;

import java.util.HashMap;
import java.util.Map;

/**
 * @description: 重置密码
 */
public class ResetPasswordDialog extends BaseDialogFragment {

    /**
     * These keys are shared by toBundle and initData, so a changed key must match in both.
     */
    private static final String EXTRA_MOBILE = "mobile";
    private static final String EXTRA_SMS_CODE = "sms_code";
    private static final String EXTRA_TOKEN = "token";

    /**
     * These can be null when no arguments were set; the request then sends null values.
     */
    private String phone, code, tokenCode;
    private EditText newPassword;
    private ImageView lookNewPwdIcon;
    private EditText againNewPassword;
    private ImageView lookAgainNewPwdIcon;
    private LoadingDialogWrapper loadingDialogWrapper;

    /**
     * initData reads these values from getArguments(), so the returned bundle must be set as the
     * dialog's arguments before it starts.
     */
    public static Bundle toBundle(String mobile, String smsCode, String token) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_MOBILE, mobile);
        bundle.putString(EXTRA_SMS_CODE, smsCode);
        bundle.putString(EXTRA_TOKEN, token);
        return bundle;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_dialog_reset_password";
    }

    @Override
    protected String dialogStyle() {
        return "YCSDK.AppTheme.ThemeOverlay.Transparent.AlertDialog";
    }

    @Override
    protected void initView(View view) {
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());
        newPassword = findViewById(view, "xt_et_new_password");
        lookNewPwdIcon = findViewById(view, "xt_look_new_pwd_icon");
        againNewPassword = findViewById(view, "xt_et_again_new_password");
        lookAgainNewPwdIcon = findViewById(view, "xt_look_again_new_pwd_icon");

        lookNewPwdIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPasswordEye(newPassword, lookNewPwdIcon);
            }
        });
        lookAgainNewPwdIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPasswordEye(againNewPassword, lookAgainNewPwdIcon);
            }
        });

        findViewById(view, "xt_tv_back").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        ViewHelper.setSingleClick(findViewById(view, "xt_tv_submit"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
    }

    @Override
    protected void initData() {
        // With cancelling off, the back key and outside touches do nothing, so only the back link
        // or a server response closes the dialog.
        setCancelable(false);
        setDialogWindowSize(getResources().getConfiguration());

        Bundle extra;
        if (getArguments() != null) {
            extra = getArguments();
        } else {
            // With Bundle.EMPTY, each getString below returns null instead of throwing.
            extra = Bundle.EMPTY;
        }
        phone = extra.getString(EXTRA_MOBILE);
        code = extra.getString(EXTRA_SMS_CODE);
        tokenCode = extra.getString(EXTRA_TOKEN);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the size on every resume, so it still takes effect if the earlier call found
        // no dialog or window.
        setDialogWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setDialogWindowSize(newConfig);
    }

    private void setDialogWindowSize(Configuration configuration) {
        // 窗口
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                // Example: a portrait width of 360 dp gives 252 dp, and a landscape width of 800
                // dp gives 320 dp. intValue truncates any fraction before dp2px converts the
                // result to pixels.
                Number width = configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? configuration.screenWidthDp * 0.7f : configuration.screenWidthDp * 0.4f;
                window.setLayout(DisplayHelper.dp2px(getActivity(), width.intValue()), ViewGroup.LayoutParams.WRAP_CONTENT);
                // A transparent window background leaves only the layout's own drawing visible.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.CENTER);
            }
        }
    }

    /**
     * Same toggle as QuickLoginFragment.setPasswordEye, but it takes the icon as a parameter so
     * both password fields can share it. The caret is moved back to the end afterwards.
     */
    private void setPasswordEye(EditText editText, ImageView pwdIcon) {
        if (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD == editText.getInputType()) {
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
            pwdIcon.setImageDrawable(getDrawable("yc_icon_password_unlook"));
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
            pwdIcon.setImageDrawable(getDrawable("yc_icon_password_look"));
        }
        editText.setSelection(editText.getText().toString().length());
    }

    private void resetPassword() {
        // The keyboard is hidden first, even when validation then fails.
        SoftKeyboardHelper.hideSoftInput(againNewPassword);
        String newPasswordText = TextHelper.getEditText(newPassword).replaceAll(" +", "");
        String againNewPasswordText = TextHelper.getEditText(againNewPassword).replaceAll(" +", "");
        if (TextHelper.isEmpty(newPasswordText)) {
            ToastHelper.show("请输入新密码");
            return;
        }
        // Spaces are stripped before comparing, so "abc 123" and "abc123" count as matching. A
        // mismatch is reported before the format check runs.
        if (!newPasswordText.equals(againNewPasswordText)) {
            ToastHelper.show("两次密码输入不一致");
            return;
        }
        if (!TextHelper.verifyPassword(newPasswordText) || !TextHelper.verifyPassword(againNewPasswordText)) {
            ToastHelper.show("密码格式不正确");
            return;
        }

        // Mobile, SMS code and token come from the dialog arguments, so the server can tie the new
        // password to the earlier verification.
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phone);
        params.put("sms_code", code);
        params.put("password", newPasswordText);
        params.put("token", tokenCode);
        if (loadingDialogWrapper != null && getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }
        ClientRequest.with().post(HostConstants.forgetPasswordNew, params, new Callback.PrepareCallback<String, ResultBody<Account>>() {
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
                    ToastHelper.show("重置密码成功");
                } else {
                    ToastHelper.show(String.format("重置密码失败：%s", result.getMsg()));
                }
                // The dialog closes for both success and failure codes, leaving the message in the
                // toast. Error and cancel handlers keep it open so the user can retry.
                dismissAllowingStateLoss();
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
}
