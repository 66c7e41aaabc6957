/*
 * Runs the first step of changing the bound phone number: it sends an SMS code to the number
 * already stored on the account, then submits that code for checking. sendCode posts the stored
 * number and username with type "changeMobileFirst" to the shared send-code endpoint. When the
 * reply's status is 1, it fills the code field and starts a 60-second countdown. submit posts the
 * token, stored number and code to changeMobileFirst and, when the server returns status 1, runs
 * onModifyMobileVerifyCompletedCallback. Both requests need a stored login token; the countdown
 * callbacks are attached in initData, and the timer is cancelled when the view is destroyed.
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

import org.json.JSONObject;

/**
 * 安全验证
 */
public class BindMobile3Fragment extends BaseFragment 
{
    private LoadingDialogWrapper loadingDialogWrapper;
    private EditText verifyCodeEdit;
    private TextView tvSendCode;
    /**
     * A 60000 ms countdown with 1000 ms ticks keeps the send label locked for 60 seconds after a
     * successful send; it is cancelled on submit and when the view is destroyed.
     */
    private final CustomCountDownTimer countDownTimer = new CustomCountDownTimer(60000, 1000);
    /**
     * Runs only when verification succeeds with status 1; if it is null, success only shows the
     * server message.
     */
    private Runnable onModifyMobileVerifyCompletedCallback;

    public void setOnModifyMobileVerifyCompletedCallback(Runnable onModifyMobileVerifyCompletedCallback) 
    {
        this.onModifyMobileVerifyCompletedCallback = onModifyMobileVerifyCompletedCallback;
    }

    @Override
    protected String getLayoutResName() 
    {
        return "yc_fragment_bind_mobile_3";
    }

    @Override
    protected void initView(View view) 
    {
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());
        // The phone field only displays the stored number; it is never read back, and both
        // requests take the number from AccountManager instead.
        TextView etPhone = findViewById(view, "xt_et_phone");
        etPhone.setText(AccountManager.with().getMobile());
        
        verifyCodeEdit = findViewById(view, "xt_et_code");
        tvSendCode = findViewById(view, "xt_tv_send");
        ViewHelper.setSingleClick(tvSendCode, new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                sendCode(v);
            }
        });
        ViewHelper.setSingleClick(findViewById(view, "xt_tv_submit"), new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                submit(v);
            }
        });
    }

    @Override
    protected void initData() 
    {
        // Attached here so the timer has a callback before any click can start it; a tick of 59
        // shows "59s" on a disabled label, and finishing enables it again with a retry caption.
        countDownTimer.setCallback(new CustomCountDownTimer.Callback() 
        {
            @Override
            public void onTick(long secondsUntilFinished) 
            {
                tvSendCode.setEnabled(false);
                tvSendCode.setText(String.format("%ss", secondsUntilFinished));
            }

            @Override
            public void onFinish() 
            {
                tvSendCode.setEnabled(true);
                tvSendCode.setText("重新获取");
            }
        });
    }

    @Override
    public void onDestroyView() 
    {
        // Cancelling here keeps tick and finish callbacks from writing to tvSendCode after the
        // view is gone.
        countDownTimer.cancel();
        super.onDestroyView();
    }

    
    private void sendCode(View view) 
    {
        SoftKeyboardHelper.hideSoftInput(view);

        // Nothing is typed or format-checked here; only the token is checked, and the stored
        // number is sent unchanged.
        String token = AccountManager.with().getToken();
        String mobile = AccountManager.with().getMobile();
        if (TextHelper.isEmpty(token)) 
        {
            ToastHelper.show("请登录");
        } 
        else 
        {
            // The body carries the stored username as well as the number, and a type that sets it
            // apart from the bind flow's send on the same endpoint.
            HashMap<String, String> params = new HashMap<>();
            params.put("mobile", mobile);
            params.put("type", "changeMobileFirst");
            params.put("username", AccountManager.with().getUsername());

            // The dialog is shown only while the fragment is visible, but every callback dismisses
            // it either way.
            if (loadingDialogWrapper != null && getUserVisibleHint()) {
                loadingDialogWrapper.show();
            }
            ClientRequest
                    .with()
                    .post(HostConstants.manySendCode, params, new Callback.PrepareCallback<String, ResultBody<Pair<Integer, String>>>() 
                    {
                        @Override
                        public ResultBody<Pair<Integer, String>> prepare(String rawData) throws Throwable 
                        {
                            LogHelper.e("更换手机号，获取验证码：" + rawData);

                            // When "data" is a JSON object, its status and verify fields become a
                            // Pair, and a missing status reads as 0; otherwise the ResultBody
                            // holds only code and message.
                            JSONObject jObject = new JSONObject(rawData);
                            ResultBody<Pair<Integer, String>> data;
                            int code = jObject.optInt("code");
                            String msg = jObject.optString("msg");
                            if (jObject.has("data") && jObject.optJSONObject("data") != null) 
                            {
                                JSONObject jsonObject = jObject.optJSONObject("data");
                                int status = jsonObject != null ? jsonObject.optInt("status") : 0;
                                String verify = jsonObject != null ? jsonObject.optString("verify") : "";
                                data = ResultBody.create(Pair.create(status, verify), code, msg);
                            } 
                            else 
                            {
                                data = ResultBody.create(code, msg);
                            }
                            return data;
                        }

                        @Override
                        public void onSuccess(ResultBody<Pair<Integer, String>> result) 
                        {
                            if (loadingDialogWrapper != null) {
                                loadingDialogWrapper.dismiss();
                            }

                            // Only a successful call with status 1 fills the code field with the
                            // returned verify value and starts the countdown; every other reply
                            // shows the server message, and the label stays enabled.
                            if (result.getCode() == ResultBody.SUCCESS) 
                            {
                                if (result.getData() != null && result.getData().first == 1) 
                                {
                                    verifyCodeEdit.setText(result.getData().second);
                                    ToastHelper.show("发送验证成功");
                                    countDownTimer.start();
                                } 
                                else 
                                {
                                    ToastHelper.show(result.getMsg());
                                }
                            } 
                            else 
                            {
                                ToastHelper.show(result.getMsg());
                            }
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) 
                        {
                            if (loadingDialogWrapper != null) 
                            {
                                loadingDialogWrapper.dismiss();
                            }
                            // Errors and cancellations both dismiss the dialog, show a generic
                            // network-error toast and log the message.
                            ToastHelper.show("网络异常");
                            LogHelper.e(ex.getMessage());
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException ex) 
                        {
                            if (loadingDialogWrapper != null) 
                            {
                                loadingDialogWrapper.dismiss();
                            }
                            ToastHelper.show("网络异常");
                            LogHelper.e(ex.getMessage());
                        }
                    });
        }
    }

    /**
     * 提交验证码
     *
     * @param view View
     */
    private void submit(View view) {
        // Resets the countdown and calls onFinish directly, so the send label becomes usable again
        // even if the checks below stop the submit.
        countDownTimer.cancel();
        countDownTimer.onFinish();

        SoftKeyboardHelper.hideSoftInput(view);
        String token = AccountManager.with().getToken();
        // The stored number is sent again, matching the one the code was sent to in sendCode.
        String mobile = AccountManager.with().getMobile();
        if (TextHelper.isEmpty(token)) 
        {
            ToastHelper.show("请登录");
            return;
        }

        // Removes runs of spaces, so "12 34" is submitted as "1234".
        String verifyCode = TextHelper.getEditText(verifyCodeEdit).replaceAll(" +", "");
        if (TextHelper.isEmpty(verifyCode)) 
        {
            ToastHelper.show("请输入短信验证码");
        } 
        else {
            HashMap<String, String> conditions = new HashMap<>();
            conditions.put("token", token);
            conditions.put("mobile", mobile);
            conditions.put("sms_code", verifyCode);
            if (loadingDialogWrapper != null && getUserVisibleHint()) 
            {
                loadingDialogWrapper.show();
            }
            ClientRequest
                    .with()
                    .post(HostConstants.changeMobileFirst, conditions, new Callback.PrepareCallback<String, ResultBody<Integer>>() 
                    {
                        @Override
                        public ResultBody<Integer> prepare(String rawData) throws Throwable 
                        {
                            // Only the status integer is taken from "data", and a missing field
                            // reads as 0; without a data object the result holds just code and
                            // message.
                            JSONObject jObject = new JSONObject(rawData);
                            ResultBody<Integer> data;
                            int code = jObject.optInt("code");
                            String msg = jObject.optString("msg");
                            if (jObject.has("data") && jObject.optJSONObject("data") != null) 
                            {
                                JSONObject jsonObject = jObject.optJSONObject("data");
                                int status = jsonObject != null 
                                        ? jsonObject.optInt("status") 
                                        : 0;
                                data = ResultBody.create(status, code, msg);
                            } 
                            else 
                            {
                                data = ResultBody.create(code, msg);
                            }
                            return data;
                        }

                        @Override
                        public void onSuccess(ResultBody<Integer> result) 
                        {
                            if (loadingDialogWrapper != null) 
                            {
                                loadingDialogWrapper.dismiss();
                            }

                            // In this branch the server message is always shown, and the callback
                            // runs only when data is present and equals 1; with data 0 the user
                            // stays on this screen and sees only the message.
                            if (result.getCode() == ResultBody.SUCCESS) 
                            {
                                ToastHelper.show(result.getMsg());

                                if (result.getData() != null && result.getData() == 1 && onModifyMobileVerifyCompletedCallback != null)
                                {
                                    onModifyMobileVerifyCompletedCallback.run();
                                }
                            } 
                            else if (result.getCode() == ResultBody.TOKEN_EXCEED) 
                            {
                                // An expired token opens the token-exceeded dialog instead of
                                // showing the server message.
                                TokenExceedAlertDialog.show(getActivity());
                            } 
                            else 
                            {
                                ToastHelper.show(result.getMsg());
                            }
                        }

                        @Override
                        public void onError(Throwable throwable, boolean isOnCallback) 
                        {
                            if (loadingDialogWrapper != null) {
                                loadingDialogWrapper.dismiss();
                            }
                            // Same handling as a cancellation: the dialog is dismissed, a generic
                            // network-error toast is shown and the message is logged.
                            ToastHelper.show("网络异常");
                            LogHelper.e(throwable.getMessage());
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException e) 
                        {
                            if (loadingDialogWrapper != null) 
                            {
                                loadingDialogWrapper.dismiss();
                            }
                            ToastHelper.show("网络异常");
                            LogHelper.e(e.getMessage());
                        }
                    });
        }
    }
}
