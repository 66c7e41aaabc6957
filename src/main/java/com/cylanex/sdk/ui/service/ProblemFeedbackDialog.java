/*
 * A dialog in which a signed-in user types a problem report and submits it. Cancel closes the
 * dialog. Submit first checks for a stored token; without one, it closes the dialog and shows the
 * token-expired alert. With a token, it rejects empty text, then posts the token and message to
 * the subOpinion endpoint while a loading dialog is shown. The response code decides the outcome:
 * success shows a toast and closes the dialog, an expired token shows the alert and closes the
 * dialog, and any other code shows the server message and keeps the dialog open for another try.
 * Width is set from the configuration as in the online service dialog.
 */
package com.cylanex.sdk.ui.service;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.util.DisplayHelper;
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

public class ProblemFeedbackDialog extends BaseDialogFragment {

    /**
     * Created in initView, shown just before the request and dismissed in each callback:
     * onSuccess, onError and onCancelled.
     */
    private LoadingDialogWrapper loadingDialogWrapper;

    private EditText editText;

    @Override
    protected String getLayoutResName() {
        return "yc_dialog_problem_feedback";
    }

    @Override
    protected void initView(View view) {
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());

        editText = findViewById(view, "xt_et_feedback");
        // Cancel closes without sending anything.
        ViewHelper.setSingleClick(findViewById(view, "xt_tv_feedback_cancel"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        ViewHelper.setSingleClick(findViewById(view, "xt_tv_feedback_submit"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitContent();
            }
        });
    }

    @Override
    protected void initData() {
        // Only takes effect if the dialog window already exists; onResume applies it again.
        setDialogWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onResume() {
        super.onResume();
        setDialogWindowSize(getResources().getConfiguration());
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setDialogWindowSize(newConfig);
    }

    /**
     * 设置Dialog宽高
     */
    private void setDialogWindowSize(Configuration newConfig) {
        // Skipped until the dialog and its window exist.
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            // Portrait uses 70% of screenWidthDp and landscape uses 40%, truncated by intValue; a
            // 360dp portrait screen gives 252dp.
            Number newWidth = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) ?
                    newConfig.screenWidthDp * 0.7f :
                    newConfig.screenWidthDp * 0.4f;
            int width = DisplayHelper.dp2px(getActivity(), newWidth.intValue());
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//系统默认背景去除dialog4个角的黑框
            window.setGravity(Gravity.CENTER);
        }
    }

    private void submitContent() {
        String token = AccountManager.with().getToken();
        // The token is checked before the text is read, so a signed-out user is sent to the alert
        // and never sees the empty-input prompt.
        if (TextHelper.isEmpty(token)) {
            // This dialog closes before the token-expired alert appears.
            dismissAllowingStateLoss();
            TokenExceedAlertDialog.show(getActivity());
        } else {
            // Guards against a null Editable, so the emptiness check always receives a string.
            String content = editText.getText() != null ? editText.getText().toString() : "";
            if (TextHelper.isEmpty(content)) {
                ToastHelper.show("请输入想反馈的问题");
            } else {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("message", content);

                // The loading dialog is shown only while the fragment's user-visible hint is true.
                if (loadingDialogWrapper != null && getUserVisibleHint()) {
                    loadingDialogWrapper.show();
                }
                ClientRequest.with()
                        .post(HostConstants.subOpinion, params, new Callback.PrepareCallback<String, ResultBody<String>>() {
                            @Override
                            public ResultBody<String> prepare(String rawResult) throws Throwable {
                                // Converts the raw response string into a ResultBody before
                                // onSuccess reads its code.
                                return ResultBody.format(rawResult);
                            }

                            @Override
                            public void onSuccess(ResultBody<String> result) {
                                if (loadingDialogWrapper != null) {
                                    loadingDialogWrapper.dismiss();
                                }
                                // Only SUCCESS and TOKEN_EXCEED close the dialog; every other code
                                // falls through to the message toast.
                                if (result.getCode() == ResultBody.SUCCESS) {
                                    ToastHelper.show("反馈成功!");
                                    dismiss();
                                } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                                    TokenExceedAlertDialog.show(getActivity());
                                    dismiss();
                                } else {
                                    // The dialog stays open with its text intact, so the user can
                                    // submit again.
                                    ToastHelper.show(result.getMsg());
                                }
                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                if (loadingDialogWrapper != null) {
                                    loadingDialogWrapper.dismiss();
                                }
                                // Network errors and cancellation both show the same retry toast
                                // and leave the dialog open.
                                ToastHelper.show("反馈失败，请重试!");
                            }

                            @Override
                            public void onCancelled(Callback.CancelledException cex) {
                                if (loadingDialogWrapper != null) {
                                    loadingDialogWrapper.dismiss();
                                }
                                ToastHelper.show("反馈失败，请重试!");
                            }
                        });
            }
        }
    }
}
