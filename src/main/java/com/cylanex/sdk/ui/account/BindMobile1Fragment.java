/*
 * Binds a phone number to the logged-in account in two user actions: request an SMS code, then
 * submit the number and code. sendCode checks the typed number and posts it with type "bindMobile"
 * to the send-code endpoint. When the reply's status is 1, it fills the code field and starts a
 * 60-second countdown on the send label. confirmBindMobile resets that countdown, checks the
 * token, number and code, and posts them to bindPhone. On success it stores the new number in
 * AccountManager and passes it to onBindMobileCompletedCallback; an expired token opens the
 * token-exceeded dialog instead.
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
 * 绑定手机号
 */
public class BindMobile1Fragment extends BaseFragment 
{
    private LoadingDialogWrapper loadingDialogWrapper;
    private EditText mobileEdit;
    private EditText verifyCodeEdit;
    private TextView tvGetCode;
    /**
     * A 60000 ms countdown ticking every 1000 ms locks the send label for 60 seconds after a code
     * is sent; the same instance is restarted on each successful send and cancelled on submit and
     * when the view is destroyed.
     */
    private final CustomCountDownTimer countDownTimer = new CustomCountDownTimer(60000, 1000);
    /**
     * Receives the bound number once the server accepts the binding; if it is null, success only
     * updates the stored account and shows a toast.
     */
    private Callback.Callable<String> onBindMobileCompletedCallback;

    public void setOnBindMobileCompletedCallback(Callback.Callable<String> onBindMobileCompletedCallback) 
    {
        this.onBindMobileCompletedCallback = onBindMobileCompletedCallback;
    }

    @Override
    protected String getLayoutResName() 
    {
        return "yc_fragment_bind_mobile_1";
    }

    @Override
    protected void initView(View view) 
    {
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());
        mobileEdit = findViewById(view, "xt_et_account");
        verifyCodeEdit = findViewById(view, "xt_et_code");
        tvGetCode = findViewById(view, "xt_tv_send");
        ViewHelper.setSingleClick(tvGetCode, new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                sendCode(v);
            }
        });
        ViewHelper.setSingleClick(findViewById(view, "xt_tv_next"), new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) {
                confirmBindMobile(v);
            }
        });
    }

    @Override
    protected void initData() 
    {
        // The timer callback is attached here, before any click can start it. onTick disables the
        // label and shows the remaining seconds, so 59 becomes "59s"; onFinish enables it again
        // with a retry caption.
        countDownTimer.setCallback(new CustomCountDownTimer.Callback() 
        {
            @Override
            public void onTick(long secondsUntilFinished) 
            {
                tvGetCode.setEnabled(false);
                tvGetCode.setText(String.format("%ss", secondsUntilFinished));
            }

            @Override
            public void onFinish() 
            {
                tvGetCode.setEnabled(true);
                tvGetCode.setText("重新获取");
            }
        });
    }
    
    @Override
    public void onDestroyView() 
    {
        // Cancelled before the view goes away so no later tick or finish callback writes to
        // tvGetCode.
        countDownTimer.cancel();
        super.onDestroyView();
    }


    /**
     * 发送验证码
     *
     * @param view View
     */
    private void sendCode(View view) 
    {
        SoftKeyboardHelper.hideSoftInput(view);

        // Removes every run of spaces, so "12 34" becomes "1234" before the empty and format
        // checks run.
        String mobile = TextHelper.getEditText(mobileEdit).replaceAll(" +", "");
        if (TextHelper.isEmpty(mobile)) 
        {
            ToastHelper.show("请输入手机号");
        } 
        else if (!TextHelper.isMobile(mobile)) 
        {
            ToastHelper.show("手机号格式不正确");
        } 
        else 
        {
            // The type value sets this request apart from the change-number request in
            // BindMobile3Fragment, which posts to the same send-code endpoint.
            HashMap<String, String> conditions = new HashMap<>();
            conditions.put("mobile", mobile);
            conditions.put("type", "bindMobile");

            // The loading dialog is shown only while the fragment is visible to the user, but
            // every callback below dismisses it either way.
            if (loadingDialogWrapper != null && getUserVisibleHint()) 
            {
                loadingDialogWrapper.show();
            }
            ClientRequest
                    .with()
                    .post(HostConstants.manySendCode, conditions, new Callback.PrepareCallback<String, ResultBody<Pair<Integer, String>>>() 
                    {
                        @Override
                        public ResultBody<Pair<Integer, String>> prepare(String rawData) throws Throwable 
                        {
                            LogHelper.e("绑定手机号，获取验证码：" + rawData);

                            // When "data" is a JSON object, its status and verify fields become a
                            // Pair, and a missing status reads as 0 through optInt; otherwise the
                            // ResultBody is built from code and message alone.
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
                            if (loadingDialogWrapper != null) 
                            {
                                loadingDialogWrapper.dismiss();
                            }

                            // A code counts as sent only when the call succeeds and data's status
                            // is 1; the returned verify value is then written into the code field
                            // and the countdown starts. Any other reply just shows the server
                            // message, and the send label stays enabled.
                            if (result.getCode() == ResultBody.SUCCESS) {
                                if (result.getData() != null && result.getData().first == 1) {
                                    verifyCodeEdit.setText(result.getData().second);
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
                        public void onError(Throwable throwable, boolean isOnCallback) 
                        {
                            if (loadingDialogWrapper != null) 
                            {
                                loadingDialogWrapper.dismiss();
                            }
                            // Errors and cancellations end the same way: the dialog is dismissed,
                            // a generic network-error toast is shown and the message is logged.
                            ToastHelper.show("网络异常");
                            LogHelper.e(throwable.getMessage());
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException e) 
                        {
                            if (loadingDialogWrapper != null) {
                                loadingDialogWrapper.dismiss();
                            }
                            ToastHelper.show("网络异常");
                            LogHelper.e(e.getMessage());
                        }
                    });
        }
    }

    /**
     * 绑定到指定手机号
     *
     * @param view View
     */
    private void confirmBindMobile(View view) 
    {
        // Stops any running countdown and calls onFinish directly, so the send label is enabled
        // and reset at once, even if a check below fails.
        countDownTimer.cancel();
        countDownTimer.onFinish();

        SoftKeyboardHelper.hideSoftInput(view);
        // Binding needs a stored login token; without one the method returns before reading any
        // input.
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token))
        {
            ToastHelper.show("请先登录");
            return;
        }

        // Uses the same space stripping and checks as sendCode, so the number bound has the same
        // form as the one the code was sent to.
        String mobile = TextHelper.getEditText(mobileEdit).replaceAll(" +", "");
        if (TextHelper.isEmpty(mobile))
        {
            ToastHelper.show("请输入手机号");
            return;
        }
        if (!TextHelper.isMobile(mobile)) 
        {
            ToastHelper.show("手机号格式不正确");
            return;
        }
        String verifyCode = TextHelper.getEditText(verifyCodeEdit).replaceAll(" +", "");
        if (TextHelper.isEmpty(verifyCode)) 
        {
            ToastHelper.show("请输入验证码");
        } 
        else 
        {
            HashMap<String, String> map = new HashMap<>();
            // The bind request is sent with an empty type.
            map.put("type", "");
            map.put("token", token);
            map.put("mobile", mobile);
            map.put("sms_code", verifyCode);
            if (loadingDialogWrapper != null && getUserVisibleHint()) 
            {
                loadingDialogWrapper.show();
            }
            ClientRequest
                    .with()
                    .post(HostConstants.bindPhone, map, new Callback.PrepareCallback<String, ResultBody<?>>() 
                    {
                        @Override
                        public ResultBody<?> prepare(String rawData) throws Throwable 
                        {
                            LogHelper.e("绑定手机号结果：" + rawData);

                            // Turning the raw response into a ResultBody is left to
                            // ResultBody.format.
                            return ResultBody.format(rawData);
                        }

                        @Override
                        public void onSuccess(ResultBody<?> result) 
                        {
                            if (loadingDialogWrapper != null) 
                            {
                                loadingDialogWrapper.dismiss();
                            }

                            if (result.getCode() == ResultBody.SUCCESS) 
                            {
                                // Reads the number back from the request map, so the stored
                                // account gets exactly what was sent, not whatever the edit field
                                // holds by the time the reply arrives.
                                String mobile = map.get("mobile");
                                
                                // The stored account is updated before the callback runs, so the
                                // callback's receiver already sees the new number through
                                // AccountManager.
                                AccountManager.with().modifyMobile(mobile);
                                ToastHelper.show("绑定成功");

                                if (onBindMobileCompletedCallback != null) 
                                {
                                    onBindMobileCompletedCallback.call(mobile);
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
                            if (loadingDialogWrapper != null) 
                            {
                                loadingDialogWrapper.dismiss();
                            }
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
