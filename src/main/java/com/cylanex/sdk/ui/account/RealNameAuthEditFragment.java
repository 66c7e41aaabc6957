/*
 * Collects a real name and an ID number, validates them locally, and posts them to the
 * verification endpoint along with the stored token and the API version. A loading dialog covers
 * the request and is dismissed in every reply, error and cancel path. On a success code, the
 * returned name and ID are saved to the local account and the completion callback runs. Every
 * other outcome reports a failure code through RealNameAuthDispatcher. Code 102 also shows an
 * under-18 alert whose confirm button logs the user out.
 */
package com.cylanex.sdk.ui.account;

import android.view.View;
import android.widget.EditText;

import com.cylanex.sdk.BuildConfig;
import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.ex.HttpException;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.open.data.AuthResult;
import com.cylanex.sdk.open.data.ResultCode;
import com.cylanex.sdk.ui.common.LoadingDialogWrapper;
import com.cylanex.sdk.ui.common.MsgAlertDialog;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.RealNameResult;

import java.util.HashMap;

/**
 * 实名认证-输入数据
 */
public class RealNameAuthEditFragment extends BaseFragment {
    private EditText realNameEdit, idCardEdit;
    private LoadingDialogWrapper loadingDialogWrapper;
    /**
     * Set by RealNameAuthDialog to switch to the result page; it runs only on a success code.
     */
    private Runnable onRealNameAuthCompletedCallbacks;

    public void setOnRealNameAuthCompletedCallbacks(Runnable onRealNameAuthCompletedCallbacks) {
        this.onRealNameAuthCompletedCallbacks = onRealNameAuthCompletedCallbacks;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_realname_auth_edit";
    }

    @Override
    protected void initView(View view) {
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());
        realNameEdit = findViewById(view, "realname_name");
        idCardEdit = findViewById(view, "realname_idcard");
        findViewById(view, "realname_auth").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRealNameAuthInfo();
            }
        });
    }

    /**
     * Validation stops at the first problem. A missing token opens the expired-token dialog; an
     * empty or non-Chinese name, or an empty or badly formed ID number, shows a toast. None of
     * these early returns reports anything to the dispatcher.
     */
    private void submitRealNameAuthInfo() {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }

        // 真实姓名
        String realNameText = TextHelper.getEditText(realNameEdit).replaceAll(" +", "");
        if (TextHelper.isEmpty(realNameText)) {
            ToastHelper.show("请输入真实姓名");
            return;
        }

        // The name is tested after spaces are stripped, so a name typed with spaces between
        // characters is checked and sent in joined form.
        if (!TextHelper.isChinese(realNameText)) {
            ToastHelper.show("请输入正确真实姓名");
            return;
        }

        // 证件号码
        String idCardText = TextHelper.getEditText(idCardEdit).replaceAll(" +", "");
        if (TextHelper.isEmpty(idCardText)) {
            ToastHelper.show("请输入证件号码");
            return;
        }

        // The ID number's format is decided entirely by TextHelper.isIdCard, and the stripped
        // value is what gets sent.
        if (!TextHelper.isIdCard(idCardText)) {
            ToastHelper.show("请输入正确的证件号码");
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("idcard", idCardText);
        params.put("realname", realNameText);

        // The API version from the build configuration goes with every verification request.
        params.put("version", BuildConfig.API_VERSION_CODE);
        // The loading dialog is shown only while the fragment is visible to the user, but each
        // callback dismisses it whenever the wrapper exists.
        if (loadingDialogWrapper != null && getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }
        ClientRequest.with().post(HostConstants.userVerified, params,
                new Callback.PrepareCallback<String, ResultBody<RealNameResult>>() {
                    @Override
                    public ResultBody<RealNameResult> prepare(String rawResult) throws Throwable {
                        return RealNameResult.format(rawResult);
                    }

                    @Override
                    public void onSuccess(ResultBody<RealNameResult> result) {
                        if (loadingDialogWrapper != null) {
                            loadingDialogWrapper.dismiss();
                        }
                        if (result.getCode() == ResultBody.SUCCESS) {
                            LogHelper.d("实名认证完成：" + result);
                            RealNameResult resultData = result.getData();
                            // A success reply without data still updates the local account, using
                            // empty strings for both name and ID.
                            String realNameText = resultData != null ? resultData.getRealName() : "";
                            String idCardText = resultData != null ? resultData.getIdCard() : "";
                            AccountManager.with().modifyRealName(realNameText, idCardText);
                            if (onRealNameAuthCompletedCallbacks != null) {
                                onRealNameAuthCompletedCallbacks.run();
                            }
                        } else if (result.getCode() == 102) {
                            LogHelper.d("未满18岁,拒绝登录");
                            notifyRealNameAuthError(ResultCode.REAL_NAME_AUTH_COMPLETED_ADDICTION_LIMIT);
                            showAntiAddictionAlertDialog();
                        } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                            notifyRealNameAuthError(ResultCode.REAL_NAME_AUTH_AUTH_FAILURE);
                            TokenExceedAlertDialog.show(getActivity());
                        } else {
                            notifyRealNameAuthError(ResultCode.REAL_NAME_AUTH_AUTH_FAILURE);
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        if (loadingDialogWrapper != null) {
                            loadingDialogWrapper.dismiss();
                        }
                        notifyRealNameAuthError(ResultCode.REAL_NAME_AUTH_AUTH_FAILURE);
                        // An HttpException's message is shown to the user as is; any other error
                        // gets a fixed failure text.
                        if (ex instanceof HttpException) {
                            ToastHelper.show(ex.getMessage());
                        } else {
                            ToastHelper.show("实名认证失败!");
                        }
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        if (loadingDialogWrapper != null) {
                            loadingDialogWrapper.dismiss();
                        }
                        notifyRealNameAuthError(ResultCode.REAL_NAME_AUTH_AUTH_FAILURE);
                        ToastHelper.show("实名认证失败!");
                    }
                });
    }

    /**
     * Wraps the code in a real-name AuthResult and hands it to the dispatcher's current listener,
     * if any.
     */
    private void notifyRealNameAuthError(int errorCode) {
        AuthResult result = AuthResult.buildRealNameAuthResult(errorCode);
        RealNameAuthDispatcher.with().notifyResult(result);
    }

    /**
     * Needs a live activity; when the fragment is detached, the alert is skipped with only a log
     * line, after the failure was already reported. The alert cannot be cancelled and has no
     * cancel button, so the only way out is confirming, which logs out.
     */
    private void showAntiAddictionAlertDialog() {
        if (getActivity() == null) {
            LogHelper.d("弹出防沉迷警告弹框失败，所依赖Activity不存在!");
            return;
        }
        LogHelper.d("弹出防沉迷警告弹框");
        new MsgAlertDialog.Builder()
                .setTitle("提示").setMessage("根据国家相关规定，您未满18周岁，暂时不可登录游戏")
                .setCancelable(false).setCancelButtonEnable(false)
                .setOnConfirmListener("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        YCSDKApi.with().logout();
                    }
                }).show(getFragmentManager());
    }
}
