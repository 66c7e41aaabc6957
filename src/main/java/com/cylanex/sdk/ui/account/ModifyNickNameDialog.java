/*
 * Shows a dialog that cannot be cancelled, in which the signed-in user types a new nickname and
 * sends it to the server. initView sets up a live character counter, the cancel and submit
 * buttons, and its own back-key handling. initData, onResume and onConfigurationChanged each
 * re-apply the window size, so the width follows the current orientation. On submit, the stored
 * token and the space-stripped nickname are posted. On a success code, the nickname the server
 * returns is saved to the local account, handed to the completion callback if one is set, and the
 * dialog closes.
 */
package com.cylanex.sdk.ui.account;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.KeyValue;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.util.ViewHelper;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.Account;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改昵称
 */

public class ModifyNickNameDialog extends BaseDialogFragment
{

    /**
     * Bound in initView and read by modifyNickname; the submit button that triggers the read is
     * wired in the same initView.
     */
    private EditText etNickname;
    /**
     * Optional listener that receives the server-confirmed nickname after a successful change; it
     * may stay null.
     */
    private Callback.Callable<String> onCompletedCallback;

    public void setOnCompletedCallback(Callback.Callable<String> onCompletedCallback)
    {
        this.onCompletedCallback = onCompletedCallback;
    }

    @Override
    protected String getLayoutResName()
    {
        return "yc_dialog_modify_nickname";
    }

    @Override
    protected String dialogStyle()
    {
        return "YCSDK.AppTheme.ThemeOverlay.Transparent.AlertDialog";
    }

    @Override
    protected void initView(View contentView)
    {
        // Turns off cancelling by back press or outside touch; the key listener below brings back
        // only a plain dismiss on the back key.
        setCancelable(false);
        etNickname = findViewById(contentView, "xt_et_nickname");
        final TextView tvCount = findViewById(contentView, "xt_tv_count");
        ViewHelper.setOnAfterTextChangedListener(etNickname, new Callback.Callable<String>()
        {
            @Override
            public void call(String result)
            {
                // Counts only non-space characters, the same stripping modifyNickname applies, so
                // typing "a b" shows 2/8. The 8 is only a display divisor here; this listener does
                // not enforce it.
                String str = result.replaceAll(" +", "");
                tvCount.setText(String.format("%s/8", str.length()));
            }
        });
        findViewById(contentView, "xt_tv_cancel").setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
        findViewById(contentView, "xt_tv_submit").setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                modifyNickname();
            }
        });
        // Since the dialog is not cancelable, the back key is handled here. It dismisses and
        // returns true to consume the key, and any other key returns false so normal handling
        // continues.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void initData()
    {
        setDialogWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setDialogWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        setDialogWindowSize(newConfig);
    }

    /**
     * Width is a fraction of the current screen width in dp, converted to pixels, and height wraps
     * the content. Nothing happens while the dialog or its window is absent.
     */
    private void setDialogWindowSize(Configuration newConfig)
    {
        if (getDialog() != null)
        {
            Window window = getDialog().getWindow();
            if (window != null)
            {
                // Portrait uses 65% of the width and any other orientation 40%. For example,
                // screenWidthDp 360 in portrait gives 234.0, which intValue turns into 234 dp
                // before conversion.
                Number number = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ?
                        newConfig.screenWidthDp * 0.65f : newConfig.screenWidthDp * 0.4f;
                window.setLayout(DisplayHelper.dp2px(getActivity(), number.intValue()),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // A transparent window background leaves only the layout's own drawing visible,
                // and the window is centered on screen.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.CENTER);
            }
        }
    }

    /**
     * Checks run locally before any request. A missing token shows a login prompt, and a nickname
     * that is empty once spaces are removed (for example "   ") shows an input prompt; either way
     * no request is sent.
     */
    private void modifyNickname()
    {
        final String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token))
        {
            ToastHelper.show("请先登录");
            return;
        }

        final String nickName = TextHelper.getEditText(etNickname).replaceAll(" +", "");
        if (TextHelper.isEmpty(nickName))
        {
            ToastHelper.show("请输入昵称");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("nickname", nickName);
        ClientRequest.with().post(HostConstants.changeNickName, params,
                new Callback.PrepareCallback<String, ResultBody<Account>>()
                {
                    @Override
                    public ResultBody<Account> prepare(String rawResult) throws Throwable
                    {
                        return Account.format(rawResult);
                    }

                    @Override
                    public void onSuccess(ResultBody<Account> result)
                    {
                        // Only the success code changes state. Any other code shows the server's
                        // message and leaves the dialog open for another try.
                        if (result.getCode() == ResultBody.SUCCESS)
                        {
                            ToastHelper.show("昵称修改成功");
                            // The nickname from the server's reply, not the typed text, is what
                            // gets saved locally and passed to the callback.
                            String nickname = result.getData().getNickname();
                            AccountManager.with().modifyAccount(new KeyValue("nickname", nickname));
                            if (onCompletedCallback != null)
                            {
                                onCompletedCallback.call(nickname);
                            }
                            // Allowing state loss lets the dialog close even when the reply
                            // arrives after the host has saved its instance state.
                            dismissAllowingStateLoss();
                        }
                        else
                        {
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    // Network errors and cancellation both show the same failure toast and leave
                    // the dialog open.
                    @Override
                    public void onError(Throwable ex, boolean isOnCallback)
                    {
                        ToastHelper.show("昵称修改失败");
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex)
                    {
                        ToastHelper.show("昵称修改失败");
                    }
                });
    }
}
