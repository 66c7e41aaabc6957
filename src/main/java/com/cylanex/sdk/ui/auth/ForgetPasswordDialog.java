/*
 * Runs a two-step phone check for password recovery inside a dialog. The user types a mobile
 * number and asks for an SMS code, then enters the code, and the server's answer yields a ticket.
 * getSmsCode and checkSmsCode each validate the number, show the shared loading dialog and post
 * form fields through ClientRequest. Each turns the raw JSON into a ResultBody in prepare before
 * onSuccess reacts. A 60-second countdown starts only after a confirmed send, locks the send label
 * while it runs and is reset on pause. On a verified code the dialog passes mobile, code and
 * ticket to the registered OnForgetPasswordCallback and closes itself.
 */
package com.cylanex.sdk.ui.auth;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.util.CustomCountDownTimer;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.util.ViewHelper;
import com.cylanex.sdk.ui.common.LoadingDialogWrapper;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ForgetPasswordDialog extends BaseDialogFragment {

    private EditText etAccount;

    private EditText etCode;

    private TextView tvGetCode;

    private TextView tvTelephone;

    private LoadingDialogWrapper loadingDialogWrapper;

    /**
     * One timer instance is reused across sends: onPause and onDestroyView cancel it, but the
     * object stays for the next start.
     */
    private CustomCountDownTimer countDownTimer;

    /**
     * May stay null, in which case a successful check just closes the dialog.
     */
    private OnForgetPasswordCallback callback;

    public void setCallback(OnForgetPasswordCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_dialog_forget_password";
    }

    @Override
    protected String dialogStyle() {
        return "YCSDK.AppTheme.ThemeOverlay.Transparent.AlertDialog";
    }

    @Override
    protected void initView(View view) {
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());
        this.etAccount = this.findViewById(view, "xt_et_account");
        this.etCode = this.findViewById(view, "xt_et_code");
        this.tvGetCode = this.findViewById(view, "xt_tv_send");
        this.tvTelephone = this.findViewById(view, "xt_tv_phone");

        ViewHelper.setOnAfterTextChangedListener(this.etAccount, new Callback.Callable<String>() {
            @Override
            public void call(String tel) {
                // Spaces are stripped before any check, so "138 1234 5678" is treated as
                // 13812345678. getSmsCode and checkSmsCode strip the same way, so the hint and the
                // requests see the same number.
                tel = tel.replaceAll(" +", "");
                if (TextHelper.isEmpty(tel)) {
                    tvTelephone.setText("");
                    return;
                }

                if (TextHelper.isMobile(tel)) {
                    // Masks the characters at index 3 to 6 and places the result between the two
                    // string resources, e.g. 13812345678 shows as 138****5678.
                    SpannableString spanString = new SpannableString(
                            getString("yc_send_verification_code") + tel.substring(0, 3) + "****" + tel.substring(7) + getString("yc_check_verification_code"));
                    ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#FF0066ff"));

                    // Colours the fixed character range from index 12 up to, but not including, 23
                    // of the combined text, an 11-character span.
                    spanString.setSpan(span, 12, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tvTelephone.setText(spanString);
                } else {
                    // Non-empty input that fails isMobile replaces the hint with a fixed
                    // format-error message, not a toast.
                    tvTelephone.setText("手机号格式不正确");
                }
            }
        });

        // A plain click listener, so blocking a second send depends on the countdown's
        // setClickable(false) until onFinish re-enables the label.
        this.tvGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSmsCode();
            }
        });

        ViewHelper.setSingleClick(this.findViewById(view, "xt_tv_next"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSmsCode();
            }
        });

        this.findViewById(view, "xt_tv_back").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Together with a successful check, this is the only way out, because initData
                // makes the dialog non-cancelable.
                dismissAllowingStateLoss();
            }
        });
    }


    @Override
    protected void initData() {
        this.setCancelable(false);
        this.setDialogWindowSize(getResources().getConfiguration());

        // Attaching the tick callback here also creates the lazy timer, which the send request's
        // onSuccess reads directly through the field.
        if (this.getCountDownTimer() != null) {
            this.getCountDownTimer().setCallback(new CustomCountDownTimer.Callback() {
                @Override
                public void onTick(long secondsUntilFinished) {
                    tvGetCode.setClickable(false);
                    // Shows the remaining seconds, e.g. "42s", on the ticks of the 1000 ms
                    // interval set in getCountDownTimer.
                    tvGetCode.setText(String.format("%ss", secondsUntilFinished));
                }

                @Override
                public void onFinish() {
                    tvGetCode.setClickable(true);
                    // Re-enables sending and restores a retry label; onPause also reaches this
                    // path by calling onFinish itself.
                    tvGetCode.setText("重新获取");
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applied on resume because setDialogWindowSize returns early while there is no dialog
        // or window.
        this.setDialogWindowSize(getResources().getConfiguration());
    }

    public CustomCountDownTimer getCountDownTimer() {
        if (this.countDownTimer == null)
            this.countDownTimer = new CustomCountDownTimer(60 * 1000, 1000);
        return this.countDownTimer;
    }

    @Override
    public void onPause() {
        if (this.getCountDownTimer() != null) {
            // Cancelling alone would leave the label frozen on a number and not clickable. Calling
            // onFinish by hand right after cancel runs the same path that initData's callback uses
            // to restore the retry state.
            this.getCountDownTimer().cancel();
            this.getCountDownTimer().onFinish();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Stops ticks from writing to tvGetCode once the views are gone.
        if (this.getCountDownTimer() != null)
            this.getCountDownTimer().cancel();
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the width from the new orientation and screen width.
        this.setDialogWindowSize(newConfig);
    }

    private void setDialogWindowSize(Configuration configuration) {
        if (this.getDialog() != null) {
            Window window = this.getDialog().getWindow();
            if (window == null) return;
            // The width is in dp: 70% of the screen in portrait and 40% otherwise. For example,
            // 360 dp in portrait gives 252 dp and 800 dp in landscape gives 320 dp. intValue
            // truncates the float before dp2px converts it to pixels.
            Number width = configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? configuration.screenWidthDp * 0.7F : configuration.screenWidthDp * 0.4F;
            window.setLayout(DisplayHelper.dp2px(this.getActivity(), width.intValue()), ViewGroup.LayoutParams.WRAP_CONTENT);
            // The window background is transparent, the gravity is centred and the height wraps
            // the content.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
        }
    }

    private void getSmsCode() {
        String tel = TextHelper.getEditText(this.etAccount).replaceAll(" +", "");
        if (TextHelper.isEmpty(tel)) {
            ToastHelper.show("请输入手机号码!");
            return;
        }
        if (!TextHelper.isMobile(tel)) {
            ToastHelper.show("输入的手机号格式不正确!");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("mobile", tel);
        // The request body holds only the stripped number and the fixed type value forgetcode.
        params.put("type", "forgetcode");

        // The loader is shown only while the fragment reports itself visible, but every callback
        // below dismisses it anyway.
        if (loadingDialogWrapper != null && getUserVisibleHint())
            this.loadingDialogWrapper.show();

        ClientRequest.with()
                .post(HostConstants.manySendCode, params, new Callback.PrepareCallback<String, ResultBody<Pair<Integer, String>>>() {
                    @Override
                    public ResultBody<Pair<Integer, String>> prepare(String rawResult) throws Throwable {
                        // new JSONObject throws on a body that is not JSON, and prepare declares
                        // Throwable, so the exception leaves the callback. optInt reads 0 when a
                        // key is missing.
                        JSONObject object = new JSONObject(rawResult);
                        int code = object.optInt("code"), status;
                        String msg = object.optString("msg"), sms_msg;

                        ResultBody<Pair<Integer, String>> result;
                        // Status and message are paired only when data holds a JSON object;
                        // otherwise the result is built without data.
                        if (object.has("data") && object.optJSONObject("data") != null) {
                            JSONObject json = object.optJSONObject("data");
                            status = json.optInt("status");
                            sms_msg = json.optString("msg");
                            result = ResultBody.create(Pair.create(status, sms_msg), code, msg);
                        } else {
                            result = ResultBody.create(code, msg);
                        }

                        return result;
                    }

                    @Override
                    public void onSuccess(ResultBody<Pair<Integer, String>> result) {
                        if (loadingDialogWrapper != null)
                            loadingDialogWrapper.dismiss();

                        // A send counts only when the envelope code equals ResultBody.SUCCESS and
                        // data.status is 1. For example, a success code with status 0 falls to the
                        // else branch and toasts getMsg().
                        if (result.getCode() == ResultBody.SUCCESS && result.getData() != null && result.getData().first == 1) {
                            if (countDownTimer != null)
                                countDownTimer.start();

                            ToastHelper.show("发送验证成功");
                        } else {
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        if (loadingDialogWrapper != null)
                            loadingDialogWrapper.dismiss();

                        ToastHelper.show("网络异常");
                        // Failures are logged only in this request; checkSmsCode's failure
                        // callbacks show the toast without logging.
                        LogHelper.e(ex.getMessage());
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        if (loadingDialogWrapper != null)
                            loadingDialogWrapper.dismiss();

                        ToastHelper.show("网络异常");
                        LogHelper.e(cex.getMessage());
                    }
                });
    }

    private void checkSmsCode() {
        // 输入的手机号
        final String mobile = TextHelper.getEditText(this.etAccount).replaceAll(" +", "");

        // These checks repeat getSmsCode's checks on the current field value, not on the number
        // the code was sent to.
        if (TextHelper.isEmpty(mobile)) {
            ToastHelper.show("请输入手机号码");
            return;
        }

        if (!TextHelper.isMobile(mobile)) {
            ToastHelper.show("手机号码格式不正确");
            return;
        }

        // 输入的验证码
        final String code = TextHelper.getEditText(this.etCode).replaceAll(" +", "");

        // Only emptiness is checked here; the code's length and characters are left to the server.
        if (code.isEmpty()) {
            ToastHelper.show("请输入验证码");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("sms_code", code);

        if (loadingDialogWrapper != null && getUserVisibleHint())
            this.loadingDialogWrapper.show();

        ClientRequest.with()
                .post(HostConstants.forgetCode, params, new Callback.PrepareCallback<String, ResultBody<String>>() {
                    @Override
                    public ResultBody<String> prepare(String rawResult) throws Throwable {
                        JSONObject object = new JSONObject(rawResult);
                        // This local int named code shadows the entered SMS code only inside
                        // prepare; onSuccess still passes the entered string.
                        int code = object.optInt("code");
                        String msg = object.optString("msg");

                        ResultBody<String> result;
                        if (object.has("data") && object.optJSONObject("data") != null) {
                            JSONObject json = object.optJSONObject("data");
                            // The token field is what callers receive as the ticket.
                            String ticket = json.optString("token");
                            result = ResultBody.create(ticket, code, msg);
                        } else {
                            result = ResultBody.create(code, msg);
                        }

                        return result;
                    }

                    @Override
                    public void onSuccess(ResultBody<String> result) {
                        if (loadingDialogWrapper != null)
                            loadingDialogWrapper.dismiss();

                        // Unlike the send step, only the envelope code is checked here. A success
                        // without a data object still calls back, with whatever getData returns
                        // for a ResultBody built without data.
                        if (result.getCode() == ResultBody.SUCCESS) {
                            if (callback != null) {
                                callback.onCallback(mobile, code, result.getData());
                            }
                            // Closing happens after the callback, so the callback runs while the
                            // dialog is still attached.
                            ForgetPasswordDialog.this.dismissAllowingStateLoss();
                        } else {
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        if (loadingDialogWrapper != null)
                            loadingDialogWrapper.dismiss();

                        ToastHelper.show("网络异常");
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        if (loadingDialogWrapper != null)
                            loadingDialogWrapper.dismiss();

                        ToastHelper.show("网络异常");
                    }
                });
    }

    /**
     * Receives the verified number, the entered code and the server ticket after a successful
     * check.
     */
    public interface OnForgetPasswordCallback {
        void onCallback(String mobile, String code, String ticket);
    }
}
