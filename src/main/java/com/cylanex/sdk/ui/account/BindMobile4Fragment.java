/*
 * Lets a logged-in user bind a new mobile number in two requests: sendCode asks the server to text
 * a verification code to the typed number and starts a 60-second resend countdown, and submit
 * posts the token, number and code to change the account's mobile. Both read the same phone field
 * and share one loading dialog, which every request outcome dismisses. After the server accepts
 * the change, the locally stored account is updated and the callback given to
 * setOnCompletedCallback is run, which is how the hosting flow learns this step is done.
 */
package com.cylanex.sdk.ui.account;

import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.util.CustomCountDownTimer;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.SoftKeyboardHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.util.ViewHelper;
import com.cylanex.sdk.ui.common.LoadingDialogWrapper;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BindMobile4Fragment extends BaseFragment {
    private LoadingDialogWrapper loadingDialogWrapper;
    /**
     * A 60-second countdown that ticks once a second; while it runs the send button stays
     * disabled, so a new code cannot be requested until it finishes or submit ends it.
     */
    private final CustomCountDownTimer countDownTimer = new CustomCountDownTimer(60 * 1000, 1000);
    private TextView tvSendCode;
    private EditText etCode;
    private EditText etPhone;
    /**
     * Set by the parent fragment; run only after the server confirms the number change, and when
     * it is null nothing outside this fragment is told.
     */
    private Runnable onCompletedCallback;

    public void setOnCompletedCallback(Runnable onCompletedCallback) {
        this.onCompletedCallback = onCompletedCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_bind_mobile_4";
    }

    @Override
    protected void initView(View view) {
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());
        etPhone = findViewById(view, "xt_et_phone");
        etCode = findViewById(view, "xt_et_code");
        tvSendCode = findViewById(view, "xt_tv_send");
        ViewHelper.setSingleClick(tvSendCode, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode(v);
            }
        });
        ViewHelper.setSingleClick(findViewById(view, "xt_tv_submit"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(v);
            }
        });
    }

    @Override
    protected void initData() {
        // The timer callback drives the send button: each tick disables it and shows the seconds
        // left (42 becomes "42s"), and finishing re-enables it with a "get again" label.
        countDownTimer.setCallback(new CustomCountDownTimer.Callback() {
            @Override
            public void onTick(long secondsUntilFinished) {
                tvSendCode.setEnabled(false);
                tvSendCode.setText(String.format("%ss", secondsUntilFinished));
            }

            @Override
            public void onFinish() {
                tvSendCode.setEnabled(true);
                tvSendCode.setText("重新获取");
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Stops the countdown before the views are torn down, so later ticks do not write to a
        // button that is no longer shown.
        countDownTimer.cancel();
        super.onDestroyView();
    }

    private void sendCode(View view) {
        SoftKeyboardHelper.hideSoftInput(view);
        String token = AccountManager.with().getToken();
        // A code is only requested for a logged-in session, though the token itself is not part of
        // this request's parameters.
        if (TextHelper.isEmpty(token)){
            ToastHelper.show("请登录");
            return;
        }
        // Runs of spaces are stripped before validation, so "138 0000 0000" is checked and sent as
        // "13800000000".
        final String mobile = TextHelper.getEditText(etPhone).replaceAll(" +","");
        if (TextHelper.isEmpty(mobile)) {
            ToastHelper.show("请输入手机号");
            return;
        }
        if (!TextHelper.isMobile(mobile)) {
            ToastHelper.show("手机号格式不正确");
            return;
        }

        Map<String, String> map = new HashMap<>();
        map.put("mobile", mobile);
        // The type value tells the shared code-sending endpoint that this code is for changing the
        // mobile number.
        map.put("type", "changeMobile");
        // The dialog is shown only while the fragment is visible to the user, but every outcome
        // below dismisses it either way.
        if (loadingDialogWrapper != null && getUserVisibleHint()){
            loadingDialogWrapper.show();
        }
        ClientRequest.with().post(HostConstants.manySendCode, map, new Callback.PrepareCallback<String, ResultBody<Pair<Integer, String>>>() {
            @Override
            public ResultBody<Pair<Integer, String>> prepare(String s) throws Throwable {
                LogHelper.e("更换手机号，获取验证码：" + s);
                JSONObject jsonObject = new JSONObject(s);
                int code = jsonObject.optInt("code");
                String msg = jsonObject.optString("msg");
                ResultBody<Pair<Integer, String>> result;
                if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
                    JSONObject data = jsonObject.optJSONObject("data");
                    int status = data != null ? data.optInt("status") : 0;
                    String verify = data != null ? data.optString("verify") : "";
                    result = ResultBody.create(Pair.create(status, verify), code, msg);
                } else {
                    result = ResultBody.create(code, msg);
                }
                return result;
            }

            @Override
            public void onSuccess(ResultBody<Pair<Integer, String>> result) {
                if (loadingDialogWrapper != null){
                    loadingDialogWrapper.dismiss();
                }
                if (result.getCode() == ResultBody.SUCCESS) {
                    // A success code alone is not enough: the code counts as sent only when
                    // data.status is 1, and only then does the countdown start; a missing data
                    // object or any other status shows the server message instead.
                    if (result.getData() != null && result.getData().first == 1) {
                        ToastHelper.show("发送验证成功");
                        countDownTimer.start();
                    } else {
                        ToastHelper.show(result.getMsg());
                    }
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                if (loadingDialogWrapper != null){
                    loadingDialogWrapper.dismiss();
                }
                ToastHelper.show("网络异常");
                LogHelper.e(throwable.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                if (loadingDialogWrapper != null){
                    loadingDialogWrapper.dismiss();
                }
                ToastHelper.show("网络异常");
                LogHelper.e(e.getMessage());
            }
        });
    }

    private void submit(View view) {
        // Ends any running countdown and runs its finish step, so the resend wait is cleared on
        // every submit attempt, even one that then fails validation.
        countDownTimer.cancel();
        countDownTimer.onFinish();
        SoftKeyboardHelper.hideSoftInput(view);
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)){
            ToastHelper.show("请先登录");
            return;
        }
        final String mobile = TextHelper.getEditText(etPhone).replaceAll(" +","");
        if (TextHelper.isEmpty(mobile)) {
            ToastHelper.show("请输入手机号码");
            return;
        } else if (!TextHelper.isMobile(mobile)) {
            ToastHelper.show("请输入正确的手机号码");
            return;
        }
        String verifyCode = TextHelper.getEditText(etCode).replaceAll(" +","");
        if (TextHelper.isEmpty(verifyCode)) {
            ToastHelper.show("请输入短信验证码");
            return;
        }
        // Unlike sendCode, this request carries the token, so an expired session can come back as
        // TOKEN_EXCEED.
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("mobile", mobile);
        map.put("sms_code", verifyCode);
        if (loadingDialogWrapper != null && getUserVisibleHint()){
            loadingDialogWrapper.show();
        }
        ClientRequest.with().post(HostConstants.changeMobile, map, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String s) throws Throwable {
                LogHelper.e("更换手机号：" + s);
                return ResultBody.format(s);
            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                if (loadingDialogWrapper != null){
                    loadingDialogWrapper.dismiss();
                }
                if (result.getCode() == ResultBody.SUCCESS) {
                    // The local account is changed only after the server accepts the new number,
                    // so the two stay in step.
                    AccountManager.with().modifyMobile(mobile);
                    ToastHelper.show("换绑成功");
                    if (onCompletedCallback != null){
                        onCompletedCallback.run();
                    }
                } else if(result.getCode() == ResultBody.TOKEN_EXCEED) {
                    // An expired token gets the re-login dialog rather than a toast, and the
                    // completion callback is not run.
                    TokenExceedAlertDialog.show(getActivity());
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                if (loadingDialogWrapper != null){
                    loadingDialogWrapper.dismiss();
                }
                ToastHelper.show("网络异常");
                LogHelper.e(throwable.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                if (loadingDialogWrapper != null){
                    loadingDialogWrapper.dismiss();
                }
                ToastHelper.show("网络异常");
                LogHelper.e(e.getMessage());
            }
        });
    }
}
