/*
 * Shows an account-and-password login form, sends it as a login POST and reports the outcome
 * through an OnAuthResultCallback set from outside. initView looks up the views and wires the
 * click handlers. initData then builds the LoginRecordWindow against the account field's parent,
 * so it relies on initView having set that field first. A successful reply goes to AccountManager
 * to be saved, and the save result alone decides between onAuthSuccess and onAuthFailure. The
 * forgot-password path chains two dialogs: ForgetPasswordDialog hands its mobile, code and third
 * value to ResetPasswordDialog.
 */
package com.cylanex.sdk.ui.auth;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.callback.OnConsumer;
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
import com.cylanex.sdk.ui.data.model.LoginRecord;

import java.util.HashMap;
import java.util.Map;

public class AccountLoginFragment extends BaseFragment {
    private EditText xtEditAccount;
    private EditText xtEditPassword;
    private ImageView xtLookPwdIcon;
    private ImageView loginExtendArrow;
    private LoginRecordWindow loginRecordWindow;
    private LoadingDialogWrapper loadingDialogWrapper;
    /**
     * Stays null until setOnAuthResultCallback is called; every result path checks it, so a login
     * without it still runs but reports nothing.
     */
    private OnAuthResultCallback onAuthResultCallback;

    public void setOnAuthResultCallback(OnAuthResultCallback callback) {
        this.onAuthResultCallback = callback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_account_login";
    }

    @Override
    protected void initView(View root) {
        // Created before any request can start; each end of a login request (success, error,
        // cancel) dismisses it.
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());

        xtEditAccount = findViewById(root, "xt_edit_account");
        loginExtendArrow = findViewById(root, "xt_rl_record_icon");
        xtEditPassword = findViewById(root, "xt_edit_password");

        xtLookPwdIcon = findViewById(root, "xt_rl_look_pwd_icon");
        xtLookPwdIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPasswordEye(xtEditPassword);
            }
        });

        ViewHelper.setSingleClick(findViewById(root, "xt_forget_password"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgetPasswordDialog();
            }
        });

        ViewHelper.setSingleClick(findViewById(root, "xt_tv_login"), new View.OnClickListener() {
            @Override
            public void onClick(View v) { doLogin(); }
        });
    }

    @Override
    protected void initData() {
        loginRecordWindow = new LoginRecordWindow(getActivity());
        // The window is anchored to the account field's parent, so xtEditAccount must already be
        // found here.
        loginRecordWindow.create((View) xtEditAccount.getParent());
        loginRecordWindow.setOnItemClickCallback(new OnConsumer<LoginRecord>() {
            @Override
            public void accept(LoginRecord loginRecord) {
                // Picking a saved record fills only the account field; the password field keeps
                // whatever was typed.
                xtEditAccount.setText(loginRecord.getAccount());
            }
        });
        // Resets the arrow whenever the window closes, including closes not made through the arrow
        // click below.
        loginRecordWindow.setOnDismissCallback(new Runnable() {
            @Override
            public void run() {
                loginExtendArrow.animate().rotationX(0).start();
            }
        });

        ViewHelper.setSingleClick(loginExtendArrow, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens only when the arrow is unselected and the window is hidden; any other
                // state closes it. The selected flag tracks the open state, and rotationX 180
                // flips the arrow while the list is open, while 0 restores it.
                if (!v.isSelected() && !loginRecordWindow.isShowing()){
                    loginExtendArrow.animate().rotationX(180).start();
                    loginRecordWindow.show();
                    v.setSelected(true);
                } else {
                    loginExtendArrow.animate().rotationX(0).start();
                    loginRecordWindow.dismiss();
                    v.setSelected(false);
                }
            }
        });
    }

    /**
     * 开启密码可视按钮 默认隐藏密码
     */
    private void setPasswordEye(EditText editText) {
        // Compares the whole input type with the visible-password combination. Visible text goes
        // back to masked with the "unlook" icon; any other type, including the initial masked one,
        // becomes visible with the "look" icon.
        if (editText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)){
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            xtLookPwdIcon.setImageDrawable(getDrawable("yc_icon_password_unlook"));
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            xtLookPwdIcon.setImageDrawable(getDrawable("yc_icon_password_look"));
        }
        // Puts the cursor back at the end of the text after the input type change.
        editText.setSelection(editText.getText().toString().length());
    }

    /**
     * 显示忘记密码窗口
     */
    private void showForgetPasswordDialog(){
        String tag = ForgetPasswordDialog.class.getSimpleName();

        ForgetPasswordDialog dialog = new ForgetPasswordDialog();
        dialog.showDialog(getActivity().getFragmentManager(), tag);
        // The listener is attached after the dialog is shown. When the dialog finishes, its three
        // values are passed straight on to the reset dialog.
        dialog.setCallback(new ForgetPasswordDialog.OnForgetPasswordCallback() {
            @Override
            public void onCallback(String mobile, String smsCode, String ticket) {
                showResetPasswordDialog(mobile, smsCode, ticket);
            }
        });
    }

    private void showResetPasswordDialog(String mobile, String smsCode, String ticket) {
        String tag = ResetPasswordDialog.class.getSimpleName();
        // The values reach ResetPasswordDialog as arguments in a Bundle built by its own toBundle,
        // not through setters.
        Bundle bundle = ResetPasswordDialog.toBundle(mobile, smsCode, ticket);

        ResetPasswordDialog dialog = new ResetPasswordDialog();
        dialog.showDialog(getActivity().getFragmentManager(), tag, bundle);
    }

    private void doLogin(){
        // replaceAll removes every space, not just leading and trailing ones, so " ab c " becomes
        // "abc". Input made only of spaces ends up empty and stops here with a toast.
        String accountText = TextHelper.getEditText(xtEditAccount).replaceAll(" +", "");
        if (TextHelper.isEmpty(accountText)){ ToastHelper.show("请输入游尘账号或手机号!"); return; }

        // The same stripping applies to the password, so "my pass" is sent as "mypass".
        String passwordText = TextHelper.getEditText(xtEditPassword).replaceAll(" +", "");
        if (TextHelper.isEmpty(passwordText)){ ToastHelper.show("请输入账号密码!"); return; }

        Map<String, String> map = new HashMap<>();
        map.put("username", accountText);
        map.put("password", passwordText);

        // The loading dialog is shown only while the fragment is visible to the user, but the
        // dismiss calls below run whether or not it was shown.
        if (loadingDialogWrapper != null && getUserVisibleHint()) loadingDialogWrapper.show();
        ClientRequest.with().post(HostConstants.login, map, new Callback.PrepareCallback<String, ResultBody<Account>>() {
            @Override
            public ResultBody<Account> prepare(String response) throws Throwable {
                // Turns the raw response string into a ResultBody before onSuccess runs, so
                // onSuccess always receives the parsed form.
                return Account.format(response);
            }
            @Override
            public void onSuccess(final ResultBody<Account> result) {
                // ACCOUNT is stored as the auth mode for every parsed reply, before the code is
                // checked, so a rejected login also records it.
                PreferencesHelper.getDefault().put(AuthSwitchDialog.KEY_AUTH_MODE, AuthType.ACCOUNT.name());
                if (loadingDialogWrapper != null) loadingDialogWrapper.dismiss();
                if (result.getCode() == ResultBody.SUCCESS){ // 登录成功
                    final Account account = result.getData();
                    // The account is saved under the space-stripped typed text, not a field of the
                    // returned Account. Success is reported only after the save finishes; a failed
                    // save is reported as CACHE_ACCOUNT_FAILURE.
                    AccountManager.with().save(account, accountText, AuthType.ACCOUNT, new Callback.Callable<Boolean>() {
                        @Override
                        public void call(Boolean isSave) {
                            if (onAuthResultCallback != null){ // 保存完毕回调到授权界面
                                if (isSave) {
                                    onAuthResultCallback.onAuthSuccess(account, AuthType.ACCOUNT);
                                } else {
                                    onAuthResultCallback.onAuthFailure(ResultBody.CACHE_ACCOUNT_FAILURE, "登录失败");
                                }
                            }
                        }
                    });

                } else {
                    // A rejected login logs the message and passes the server's own code and
                    // message through unchanged.
                    LogHelper.e("登录失败:" + result.getMsg());
                    if (onAuthResultCallback != null) {
                        onAuthResultCallback.onAuthFailure(result.getCode(), result.getMsg());
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Errors and cancellations both report code -1 with the same message, so a caller
                // cannot tell them apart by code.
                if (loadingDialogWrapper != null) loadingDialogWrapper.dismiss();
                if (onAuthResultCallback != null) {
                    onAuthResultCallback.onAuthFailure(-1, "网络异常");
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                if (loadingDialogWrapper != null) loadingDialogWrapper.dismiss();
                if (onAuthResultCallback != null) {
                    onAuthResultCallback.onAuthFailure(-1, "网络异常");
                }
            }
        });
    }
}
