/*
 * Confirmation dialog for deleting a secondary account, guarded by an image captcha. The account
 * arrives as the Parcelable packed by toBundle; without it, the dialog toasts and closes. initData
 * draws a captcha and records its expected code, and tapping the image redraws both. Submit checks
 * the typed code, then posts the delete request with the token and account ids. Success runs
 * onCompletedCallback and closes the dialog; every failure only toasts and leaves it open.
 */
package com.cylanex.sdk.ui.account;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.util.BitmapCodeHelper;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.util.ViewHelper;
import com.cylanex.sdk.ui.common.LoadingDialogWrapper;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.SecondaryAccount;

import java.util.HashMap;
import java.util.Map;

/**
 * 删除小号确认对话框（图片验证码校验）
 */
public class SecondaryAccountDeleteDialog extends BaseDialogFragment {
    /**
     * Bundle key shared by toBundle and initData.
     */
    private static final String EXTRA_SECONDARY_ACCOUNT = "secondary_account";
    private LoadingDialogWrapper loadingDialogWrapper;
    private TextView tvSubmit;

    /**
     * Builds the dialog arguments; initData reads the account back under the same key.
     */
    public static Bundle toBundle(SecondaryAccount account) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_SECONDARY_ACCOUNT, account);
        return bundle;
    }

    /**
     * Expected captcha text, replaced each time a new bitmap is drawn. It stays null if the first
     * bitmap is null, and then equalsIgnoreCase fails for any input, so submit only shows the
     * error toast.
     */
    private String verifyCode;
    private ImageView xtDialogDeleteImage;
    private EditText xtEditCode;
    /**
     * Run after the server confirms the deletion and before the dialog dismisses itself.
     */
    private Runnable onCompletedCallback;

    public void setOnCompletedCallbacks(Runnable onCompletedCallback) {
        this.onCompletedCallback = onCompletedCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_dialog_secondary_account_delete";
    }

    @Override
    protected String dialogStyle() {
        return "YCSDK.AppTheme.ThemeOverlay.Transparent.AlertDialog";
    }

    @Override
    protected void initView(View view) {
        // Back presses and outside taps do not close the dialog; it closes through the cancel
        // button, a missing account or a successful delete.
        setCancelable(false);
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());
        tvSubmit = findViewById(view, "xt_tv_confirm_submit");
        xtEditCode = findViewById(view, "xt_edit_code");
        xtDialogDeleteImage = findViewById(view, "xt_dialog_delete_image");
        // Cancel also hides the loading dialog, because a request may still be in flight; that
        // request keeps running and its callbacks can still fire.
        ViewHelper.setSingleClick(findViewById(view, "xt_tv_confirm_cancel"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                dismiss();
            }
        });
    }

    @Override
    protected void initData() {
        setDialogWindowSize(getResources().getConfiguration());
        // Bundle.EMPTY stands in for missing arguments, so that case falls through to the
        // null-account branch below.
        Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        SecondaryAccount account = bundle.getParcelable(EXTRA_SECONDARY_ACCOUNT);
        if (account == null) {
            ToastHelper.show("请选择要删除的小号");
            dismissAllowingStateLoss();
            return;
        }
        // Each tap draws a new bitmap and replaces verifyCode, so a code read from an earlier
        // image stops matching.
        xtDialogDeleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = BitmapCodeHelper.with().createBitmap();
                xtDialogDeleteImage.setImageBitmap(bitmap);
                verifyCode = BitmapCodeHelper.with().getVerifyCode();
            }
        });
        // 设置初始图片
        Bitmap bitmap = BitmapCodeHelper.with().createBitmap();
        if (bitmap != null) {
            xtDialogDeleteImage.setImageBitmap(bitmap);
            verifyCode = BitmapCodeHelper.with().getVerifyCode();
        }

        // The click handler uses the account read above; it is not re-read from the arguments.
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAccount(account);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied again once the dialog window exists, so the size holds even if initData ran
        // before the window was available.
        setDialogWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setDialogWindowSize(newConfig);
    }

    private void setDialogWindowSize(Configuration newConfig) {
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                // Portrait uses 70% of the screen width, landscape 40%. For example, 411dp in
                // portrait gives 287.7, which intValue truncates to 287dp before it is converted
                // to pixels.
                Number width = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? newConfig.screenWidthDp * 0.7f : newConfig.screenWidthDp * 0.4f;
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.gravity = Gravity.CENTER;
                params.width = DisplayHelper.dp2px(getActivity(), width.intValue());
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                // A fresh LayoutParams replaces the window's attributes: centred, computed width,
                // height wrapping the content.
                window.setAttributes(params);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    private void deleteAccount(SecondaryAccount account) {

        // 去空格
        String code = TextHelper.getEditText(xtEditCode).replaceAll(" +", "");
        LogHelper.d("打印的删除小号的信息，验证码:" + verifyCode + "用户输入:" + code);
        if (TextHelper.isEmpty(code)) {
            ToastHelper.show("请输入验证码");
            return;
        }
        // The comparison ignores case, so typing "AbC" matches an expected "abc".
        if (!code.equalsIgnoreCase(verifyCode)) {
            ToastHelper.show("验证码错误");
            return;
        }
        String token = AccountManager.with().getToken();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("id", String.valueOf(account.getId()));
        params.put("user_id", String.valueOf(account.getUserId()));
        // The loading indicator is shown only while the fragment reports itself visible to the
        // user.
        if (loadingDialogWrapper != null && getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }
        ClientRequest.with().post(HostConstants.userPlayDel, params, new Callback.PrepareCallback<String, ResultBody<?>>() {
            @Override
            public ResultBody<?> prepare(String result) throws Throwable {
                // Turns the raw response string into the ResultBody that onSuccess receives.
                return ResultBody.format(result);
            }

            @Override
            public void onSuccess(ResultBody<?> resultBody) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                // Only the SUCCESS code counts. Any other code shows the server message and keeps
                // the dialog open, so the user can retry with the same captcha.
                if (resultBody.getCode() == ResultBody.SUCCESS) {
                    ToastHelper.show("删除成功");
                    if (onCompletedCallback != null) {
                        onCompletedCallback.run();
                    }
                    dismissAllowingStateLoss();
                } else {
                    ToastHelper.show(resultBody.getMsg());
                }
            }

            // Network errors and cancellation both show the same toast and leave the dialog open
            // for another attempt.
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
