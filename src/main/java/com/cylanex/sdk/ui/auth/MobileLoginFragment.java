/*
 * Runs a phone-number login screen: the user enters a mobile number, asks for an SMS code, then
 * submits the number and the code to log in. Both actions first check the number on the device,
 * after removing its spaces, and then post to the server through ClientRequest while a shared
 * loading dialog is shown. After a successful send, a lazily created 60-second countdown locks the
 * send-code button. A LoginRecordWindow anchored near the phone field lets the user pick an
 * earlier account to fill in. Login outcomes reach the host only through the OnAuthResultCallback,
 * and a success is reported only after AccountManager has saved the account.
 */
package com.cylanex.sdk.ui.auth;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.callback.OnConsumer;
import com.cylanex.sdk.core.channel.ChannelReader;
import com.cylanex.sdk.core.util.CustomCountDownTimer;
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
import com.cylanex.sdk.ui.data.model.LoginRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * Description: <手机号登录>
 */
public class MobileLoginFragment extends BaseFragment {

    private LoadingDialogWrapper loadingDialogWrapper;
    private ImageView loginExtendArrow;
    private EditText mobileEdit;
    private EditText smsCodeEdit;
    private TextView sendSmsCode;
    private TextView loginButton;
    /**
     * Receives each login outcome; when it is null, results are only logged or dropped.
     */
    private OnAuthResultCallback onAuthResultCallback;
    /**
     * Created on first use by getCountDownTimer, so send, pause and destroy all act on the same
     * timer instance.
     */
    private CustomCountDownTimer countDownTimer;
    /**
     * Built in initData and anchored on the phone field's parent, so initView must have found the
     * views first.
     */
    private LoginRecordWindow loginRecordWindow;

    /**
     * The field is read when a response arrives, so it must be set before a login request
     * completes to receive that result.
     */
    public void setOnAuthResultCallback(OnAuthResultCallback onAuthResultCallback) {
        this.onAuthResultCallback = onAuthResultCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_mobile_login";
    }

    @Override
    protected void initView(View view) {
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());
        mobileEdit = findViewById(view, "xt_edit_phone");
        loginExtendArrow = findViewById(view, "xt_rl_record_icon");
        smsCodeEdit = findViewById(view, "xt_edit_verification_code");
        sendSmsCode = findViewById(view, "xt_send_code");
        loginButton = findViewById(view, "xt_tv_login");

        // Each button only calls its handler; sendSmsCode and doLogin each validate input before
        // any request is made.
        ViewHelper.setSingleClick(sendSmsCode, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSmsCode();
            }
        });

        ViewHelper.setSingleClick(loginButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
    }

    @Override
    protected void initData() {
        // While ticking, the send button is not clickable and shows the seconds left, for example
        // "59s"; onFinish makes it clickable again and shows the retry text.
        if (getCountDownTimer() != null) {
            getCountDownTimer().setCallback(new CustomCountDownTimer.Callback() {
                @Override
                public void onTick(long secondsUntilFinished) {
                    sendSmsCode.setClickable(false);
                    sendSmsCode.setText(String.format("%ss", secondsUntilFinished));
                }

                @Override
                public void onFinish() {
                    sendSmsCode.setClickable(true);
                    sendSmsCode.setText("重新获取");
                }
            });
        }

        loginRecordWindow = new LoginRecordWindow(getActivity());
        // Anchored on the container around the phone field rather than on the field itself.
        loginRecordWindow.create((View) mobileEdit.getParent());
        // Picking a record replaces only the phone number; the SMS code field is left as it is.
        loginRecordWindow.setOnItemClickCallback(new OnConsumer<LoginRecord>() {
            @Override
            public void accept(LoginRecord loginRecord) {
                mobileEdit.setText(loginRecord.getAccount());
            }
        });
        // Dismissal from outside the arrow, such as choosing an item, turns the arrow back to its
        // resting angle.
        loginRecordWindow.setOnDismissCallback(new Runnable() {
            @Override
            public void run() {
                loginExtendArrow.animate().rotationX(0).start();
            }
        });
        ViewHelper.setSingleClick(loginExtendArrow, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window counts as open when either the arrow is selected or the window is
                // showing, so a tap closes it in both cases; only when neither is true does the
                // tap flip the arrow 180 degrees and show the list.
                if (v.isSelected() || loginRecordWindow.isShowing()) {
                    loginExtendArrow.animate().rotationX(0).start();
                    loginRecordWindow.dismiss();
                    v.setSelected(false);
                } else {
                    loginExtendArrow.animate().rotationX(180).start();
                    loginRecordWindow.show();
                    v.setSelected(true);
                }
            }
        });
    }

    private CustomCountDownTimer getCountDownTimer() {
        if (countDownTimer == null) {
            // A total of 60000 ms with a 1000 ms step gives a one-minute lockout that updates once
            // per second.
            countDownTimer = new CustomCountDownTimer(60000, 1000);
        }
        return countDownTimer;
    }

    @Override
    public void onPause() {
        // Cancels the timer, then calls onFinish directly so the send button is clickable again
        // with the retry text; leaving the screen ends the lockout.
        if (getCountDownTimer() != null) {
            getCountDownTimer().cancel();
            getCountDownTimer().onFinish();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Only cancels here; the views are being torn down, so no text is reset.
        if (getCountDownTimer() != null) {
            getCountDownTimer().cancel();
        }
        super.onDestroyView();
    }

    //    获取短信验证码
    private void sendSmsCode() {
        // Every run of spaces is removed, so "138 0013 8000" becomes "13800138000" before the
        // 11-digit mobile check.
        String phoneNumber = TextHelper.getEditText(mobileEdit).replaceAll(" +", "");

        if (TextHelper.isEmpty(phoneNumber)) {
            ToastHelper.show("请输入手机号码");
            return;
        }
        if (!TextHelper.isMobile(phoneNumber, 11)) {
            ToastHelper.show("手机号码格式不正确");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("mobile", phoneNumber);
        // The type value tells the server that this code is for phone login.
        params.put("type", "login_phone");

        // The dialog is shown only while the fragment is visible to the user, but each callback
        // dismisses it in every case.
        if (loadingDialogWrapper != null && getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }
        ClientRequest.with().post(HostConstants.manySendCode, params, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String rawResult) throws Throwable {
                return ResultBody.format(rawResult);
            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                // The countdown starts only when the server returns the SUCCESS code; for any
                // other code the server message is shown and the button stays usable.
                if (result.getCode() == ResultBody.SUCCESS) {
                    ToastHelper.show("发送验证码成功!");
                    if (getCountDownTimer() != null) {
                        getCountDownTimer().start();
                    }
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            // Error and cancellation are handled the same way: the dialog closes, a failure toast
            // is shown, and no countdown starts, so the user can ask for a code again at once.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                ToastHelper.show("发送验证码失败!");
                LogHelper.e(ex.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                ToastHelper.show("发送验证码失败!");
                LogHelper.e(cex.getMessage());
            }
        });
    }

    private void doLogin() {

        String mobile = TextHelper.getEditText(mobileEdit).replaceAll(" +", "");
        if (TextHelper.isEmpty(mobile)) {
            ToastHelper.show("请输入手机号码");
            return;
        }
        if (!TextHelper.isMobile(mobile, 11)) {
            ToastHelper.show("手机号码格式不正确");
            return;
        }

        // The code is only checked to be non-empty, after spaces are removed; its length and
        // format are left to the server.
        String smsCode = TextHelper.getEditText(smsCodeEdit).replaceAll(" +", "");
        if (smsCode.isEmpty()) {
            ToastHelper.show("请输入验证码");
            return;
        }
        // Media and channel ids come from the package channel info; a missing MAC address is sent
        // as an empty string rather than left out.
        String macAddress = DeviceHelper.getMacAddress(getActivity());
        String mpId = ChannelReader.with().getChannel().getMediaId();
        String promoteId = ChannelReader.with().getChannel().getChannelId();
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("sms_code", smsCode);
        params.put("mp_id", mpId);
        params.put("promote_id", promoteId);
        params.put("mac", TextHelper.isNotEmpty(macAddress) ? macAddress : "");
        params.put("mobileconfig", DeviceHelper.getDeviceBody(getActivity()));

        // Stops repeat submissions while the request is in progress; onSuccess, onError and
        // onCancelled each make the button clickable again.
        if (loginButton.isAttachedToWindow()) {
            loginButton.setClickable(false);
        }
        if (loadingDialogWrapper != null && getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }
        ClientRequest.with().post(HostConstants.phoneLogin, params, new Callback.PrepareCallback<String, ResultBody<Account>>() {
            @Override
            public ResultBody<Account> prepare(String rawResult) throws Throwable {
                return Account.format(rawResult);
            }

            @Override
            public void onSuccess(ResultBody<Account> result) {
                // 保存登录类型
                PreferencesHelper.getDefault().put(AuthSwitchDialog.KEY_AUTH_MODE, AuthType.MOBILE.name());
                // The auth mode was just saved as MOBILE on every response that reaches onSuccess,
                // before the result code is checked.
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                if (loginButton.isAttachedToWindow()) {
                    loginButton.setClickable(true);
                }
                if (result.getCode() == ResultBody.SUCCESS) {
                    final Account account = result.getData();
                    // The host hears of success only after the save finishes; a failed save is
                    // reported as CACHE_ACCOUNT_FAILURE instead of a success.
                    AccountManager.with().save(account, mobile, AuthType.MOBILE, new Callback.Callable<Boolean>() {
                        @Override
                        public void call(Boolean isSaveCompleted) {
                            if (onAuthResultCallback != null) {
                                if (isSaveCompleted) {
                                    onAuthResultCallback.onAuthSuccess(account, AuthType.MOBILE);
                                } else {
                                    onAuthResultCallback.onAuthFailure(ResultBody.CACHE_ACCOUNT_FAILURE, "登录失败");
                                }
                            }
                        }
                    });
                } else {
                    // For a server-side failure, the server's own code and message go to the host
                    // unchanged.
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
                if (loginButton.isAttachedToWindow()) {
                    loginButton.setClickable(true);
                }
                // A transport error is reported with code -1 and a generic network message; the
                // exception text goes only to the log.
                LogHelper.e("登录失败:" + ex.getMessage());
                if (onAuthResultCallback != null) {
                    onAuthResultCallback.onAuthFailure(-1, "网络异常");
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                if (loginButton.isAttachedToWindow()) {
                    loginButton.setClickable(true);
                }
                // Cancellation is reported exactly like a network error, with code -1.
                LogHelper.e("登录失败:" + cex.getMessage());
                if (onAuthResultCallback != null) {
                    onAuthResultCallback.onAuthFailure(-1, "网络异常");
                }
            }
        });
    }
}
