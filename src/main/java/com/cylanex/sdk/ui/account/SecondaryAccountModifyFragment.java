/*
 * Shows a form for a secondary account's nickname that either creates a new account or renames an
 * existing one, depending on whether a SecondaryAccount was placed in the arguments by toBundle.
 * initView wires the toolbar, the 12-character input with its live counter and the cancel button.
 * initData then reads the argument, sets the title, prefills the nickname and binds the confirm
 * button to addAccount or modifyAccount. Both request methods check the stored token and the
 * nickname length before posting, show a loading dialog while the request runs and dismiss it in
 * every callback. Leaving the screen and reporting a change go through the two Runnables the host
 * sets.
 */
package com.cylanex.sdk.ui.account;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.util.DeviceHelper;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.util.ViewHelper;
import com.cylanex.sdk.core.widget.MaterialToolBar;
import com.cylanex.sdk.ui.common.LoadingDialogWrapper;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.SecondaryAccount;

import java.util.HashMap;
import java.util.Map;

public class SecondaryAccountModifyFragment extends BaseFragment {

    /**
     * Key shared by toBundle and initData, so both must use the same constant.
     */
    private static final String EXTRA_SECONDARY_ACCOUNT = "secondary_account";

    /**
     * Passing a null account stores nothing usable, so initData reads null and the screen runs in
     * add mode.
     */
    public static Bundle toBundle(SecondaryAccount account) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_SECONDARY_ACCOUNT, account);
        return bundle;
    }

    /**
     * Used by both the toolbar navigation and the cancel button; if it is never set, both clicks
     * do nothing.
     */
    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    /**
     * Runs only after the server returns SUCCESS for an add or a modify, just before the success
     * toast.
     */
    public void setOnAccountChangedCallback(Runnable onAccountChangedCallback) {
        this.onAccountChangedCallback = onAccountChangedCallback;
    }

    private Runnable onBackCallback;
    private Runnable onAccountChangedCallback;
    private MaterialToolBar toolBar;
    private LoadingDialogWrapper loadingDialogWrapper;
    private EditText editText;
    private TextView tvLength;
    private TextView confirmView;

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_add_secondary_account";
    }

    @Override
    protected void initView(View view) {
        // Created once per view; every callback still null-checks it before dismissing.
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());
        toolBar = findViewById(view, "secondary_account_toolbar");
        toolBar.setTitleStyle(Typeface.BOLD);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });
        editText = findViewById(view, "xt_et_small");
        tvLength = findViewById(view, "xt_tv_length");
        // Caps typed input at 12 characters, the same upper bound that addAccount and
        // modifyAccount check.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        ViewHelper.setOnAfterTextChangedListener(editText, new Callback.Callable<String>() {
            @Override
            public void call(String s) {
                // The counter ignores every space, while validation later counts the trimmed text
                // with its inner spaces, e.g. "ab c " shows "3/12" but is validated as "ab c" with
                // length 4.
                int length = s.trim().replaceAll(" +", "").length();
                tvLength.setText(String.format("%s/12", length));
            }
        });
        findViewById(view, "xt_tv_cancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });
        // Its click handler is attached in initData, once the argument shows which mode applies.
        confirmView = findViewById(view, "xt_tv_determine");
    }

    @Override
    protected void initData() {
        // Bundle.EMPTY stands in when there are no arguments, so a missing bundle and a missing
        // key both give null and select add mode.
        final SecondaryAccount account = (getArguments() != null ? getArguments() : Bundle.EMPTY).getParcelable(EXTRA_SECONDARY_ACCOUNT);
        toolBar.setTitle(account == null ? "添加小号" : "修改小号");
        if (account != null) {
            editText.setText(account.getNickname());
        }
        // The handler captures the final account, so the mode chosen here holds for every click on
        // this binding.
        ViewHelper.setSingleClick(confirmView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (account == null) {
                    addAccount();
                } else {
                    modifyAccount(account.getId());
                }
            }
        });
    }

    /**
     * Needs a stored login token and posts the token, the nickname and the device MAC to the
     * register endpoint.
     */
    private void addAccount() {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        String nickName = editText.getText().toString().trim();
        // Accepts only a trimmed length of 3 to 12 inclusive, e.g. "  ab " trims to "ab" with
        // length 2 and is rejected without a request.
        if (TextHelper.isEmpty(nickName) || nickName.length() < 3 || nickName.length() > 12) {
            ToastHelper.show("小号昵称格式不符");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("nickname", nickName);
        params.put("mac", DeviceHelper.getMacAddress(getActivity()));
        // The dialog is shown only while the fragment reports itself visible to the user, yet all
        // three callbacks dismiss it either way.
        if (loadingDialogWrapper != null && getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }
        ClientRequest.with().post(HostConstants.userPlayRegister, params, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String result) throws Throwable {
                return ResultBody.format(result);
            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                if (result.getCode() == ResultBody.SUCCESS) {
                    if (onAccountChangedCallback != null) {
                        onAccountChangedCallback.run();
                    }
                    ToastHelper.show("添加成功");
                } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                    TokenExceedAlertDialog.show(getActivity());
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                // Network errors and cancellations give the same toast and log the exception
                // message.
                ToastHelper.show("网络异常");
                LogHelper.e(ex.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                ToastHelper.show("网络异常");
                LogHelper.e(cex.getMessage());
            }
        });
    }

    /**
     * Uses the same token and length checks as addAccount, adds the account id as a decimal string
     * and posts to the modify endpoint; any non-success code only shows the server's message.
     */
    private void modifyAccount(final int id) {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        String nickName = editText.getText().toString().trim();
        if (TextHelper.isEmpty(nickName) || nickName.length() < 3 || nickName.length() > 12) {
            ToastHelper.show("小号昵称格式不符");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("nickname", nickName);
        params.put("id", String.valueOf(id));
        params.put("mac", DeviceHelper.getMacAddress(getActivity()));
        if (loadingDialogWrapper != null && getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }
        ClientRequest.with().post(HostConstants.userPlayCrt, params, new Callback.PrepareCallback<String, ResultBody<?>>() {
            @Override
            public ResultBody<?> prepare(String result) throws Throwable {
                return ResultBody.format(result);
            }

            @Override
            public void onSuccess(ResultBody<?> result) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                if (result.getCode() == ResultBody.SUCCESS) {
                    if (onAccountChangedCallback != null) {
                        onAccountChangedCallback.run();
                    }
                    ToastHelper.show("修改成功");
                } else {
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
            public void onCancelled(Callback.CancelledException cex) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                ToastHelper.show("网络异常");
                LogHelper.e(cex.getMessage());
            }
        });
    }

}
