/*
 * Collects a nickname for a new secondary account and, once its spaces are removed and its length
 * is 3 to 12, passes it to the caller's callback. An input filter drops single typed spaces and
 * caps the field at 12 characters. A text watcher keeps a live count of the stripped length, and
 * the submit click validates the same stripped value. Cancel and switch-account both run the
 * switch callback and close the dialog. The window is sized to part of the screen width on data
 * load, resume and configuration change.
 */
package com.cylanex.sdk.ui.auth;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.util.ViewHelper;

/**
 * 创建账号弹框
 * 昵称去除空格后必须3-12位
 */
public class CreateSecondaryAccountDialog extends BaseDialogFragment {

    private EditText etNickname;
    private TextView tvSwitchAccount;
    private TextView tvCount;
    private TextView tvCancel;
    private TextView tvSubmit;
    /**
     * Run by both the cancel button and the switch-account button.
     */
    private Runnable onSwitchAccountCallback;
    /**
     * Receives the stripped nickname, and only after it passes validation.
     */
    private Callback.Callable<String> onCallback;

    public void setOnSwitchAccountCallback(Runnable onSwitchAccountCallback) {
        this.onSwitchAccountCallback = onSwitchAccountCallback;
    }

    public void setOnCallback(Callback.Callable<String> onCallback) {
        this.onCallback = onCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_dialog_add_sub_account";
    }

    @Override
    protected void initView(View view) {
        setCancelable(false);
        tvSwitchAccount = findViewById(view, "xt_tv_switch_account");
        etNickname = findViewById(view, "xt_et_nickname");
        tvCount = findViewById(view, "xt_tv_count");
        tvCancel = findViewById(view, "xt_tv_cancel");
        tvSubmit = findViewById(view, "xt_tv_submit");
        setEditTextInhibitInputSpace(etNickname);
    }

    @Override
    protected void initData() {
        setDialogWindowSize(getResources().getConfiguration());
        // 取消（跳转切换账号）
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSwitchAccountCallback != null) {
                    onSwitchAccountCallback.run();
                }
                dismissAllowingStateLoss();
            }
        });
        // 切换账号
        tvSwitchAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSwitchAccountCallback != null) {
                    onSwitchAccountCallback.run();
                }
                dismissAllowingStateLoss();
            }
        });
        // 输入框观察
        ViewHelper.setOnAfterTextChangedListener(etNickname, new Callback.Callable<String>() {
            @Override
            public void call(String result) {
                // The field is read again here and stripped of space runs, so the counter shows
                // the same length the submit check uses; for example, pasted "ab cd" shows 4/12.
                final String nickname = TextHelper.getEditText(etNickname).replaceAll(" +", "");
                tvCount.setText(String.format("%s/12", nickname.length()));
            }
        });
        // 创建账号事件
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation uses the stripped length: "a b" becomes "ab" and is rejected at 2,
                // while "abc" passes.
                String nickname = TextHelper.getEditText(etNickname).replaceAll(" +", "");
                if (TextHelper.isEmpty(nickname)) {
                    ToastHelper.show("请输入昵称");
                } else if (nickname.length() < 3 || nickname.length() > 12) {
                    ToastHelper.show("请输入3-12位的名字");
                } else {
                    if (onCallback != null) {
                        onCallback.call(nickname);
                    }
                    // Dismisses after a valid submit whether or not a callback is set; invalid
                    // input keeps the dialog open.
                    dismissAllowingStateLoss();
                }
            }
        });
    }

    /**
     * 禁止输入框输入空格
     */
    public static void setEditTextInhibitInputSpace(EditText editText) {

        // The setFilters call below replaces any filters the layout set, leaving only this space
        // filter and a 12-character limit. The limit counts spaces too, so stripping can leave
        // fewer than 12 characters.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Only an insertion equal to a single space is replaced by nothing; longer pasted
                // text keeps its spaces, which the readers above strip. Returning null keeps the
                // input unchanged.
                if (source.equals(" ")) {

                    return "";
                }
                return null;
            }
        };

        // 限制输入
        editText.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(12)});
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

    private void setDialogWindowSize(Configuration newConfig) {
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
                // Uses the same sizing as AuthSwitchDialog: 70% of the screen width in portrait
                // and 40% otherwise. For example, 400 dp in portrait gives 280 dp.
                Number width = isPortrait ? 0.7f * newConfig.screenWidthDp : 0.4f * newConfig.screenWidthDp;
                window.setLayout(DisplayHelper.dp2px(getActivity(), width.intValue()), WindowManager.LayoutParams.WRAP_CONTENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.CENTER);
            }
        }
    }
}
