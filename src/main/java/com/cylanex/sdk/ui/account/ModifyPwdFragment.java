/*
 * Shows a change-password page with a toolbar and three password fields, and submits the change to
 * the server. The toolbar's navigation button only runs the back callback the host supplies, so it
 * does nothing when none is set. The submit button calls confirmModify, which checks the token and
 * then the fields in a fixed order. It stops at the first failure with a toast or the
 * expired-token dialog, otherwise it posts the token and all three passwords. The reply code
 * decides between logging out, reopening the token dialog, or showing the server's message.
 */
package com.cylanex.sdk.ui.account;

import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.util.ViewHelper;
import com.cylanex.sdk.core.widget.MaterialToolBar;
import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改密码页面
 */

public class ModifyPwdFragment extends BaseFragment
{
    /**
     * Old password, new password and its repeat; they are bound in initView and read only by
     * confirmModify.
     */
    private EditText xt_old_pwd, xt_new_pwd, xt_re_new_pwd;
    private Runnable onBackCallback;

    public void setOnBackCallback(Runnable onBackCallback)
    {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName()
    {
        return "yc_fragment_modify_password";
    }

    @Override
    protected void initView(View contentView)
    {
        MaterialToolBar actionBar = findViewById(contentView, "modify_password_toolbar");
        actionBar.setTitle("修改密码");
        actionBar.setTitleSize(16);
        actionBar.setTitleStyle(Typeface.BOLD);
        actionBar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (onBackCallback != null)
                {
                    onBackCallback.run();
                }
            }
        });
        xt_old_pwd = findViewById(contentView, "xt_old_pwd");
        xt_new_pwd = findViewById(contentView, "xt_new_pwd");
        xt_re_new_pwd = findViewById(contentView, "xt_re_new_pwd");
        ViewHelper.setSingleClick(findViewById(contentView, "xt_commit_change"), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                confirmModify();
            }
        });
    }

    /**
     * Each check returns early on failure, in this order: missing token (opens the expired-token
     * dialog), empty old password, empty new password, new password rejected by
     * TextHelper.verifyPassword, then a repeat that does not match.
     */
    private void confirmModify()
    {
        final String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token))
        {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }

        //原密码
        String oldPwdText = TextHelper.getEditText(xt_old_pwd).replaceAll(" +", "");;
        // Spaces are stripped from every field before checking, so "ab c" and "abc" count as the
        // same password, and the stripped values are the ones sent.
        if (TextHelper.isEmpty(oldPwdText))
        {
            ToastHelper.show("请输入原密码");
            return;
        }

        //新密码
        String newPwdText = TextHelper.getEditText(xt_new_pwd).replaceAll(" +", "");;
        if (TextHelper.isEmpty(newPwdText))
        {
            ToastHelper.show("请输入新密码");
            return;
        }

        if (!TextHelper.verifyPassword(newPwdText))
        {
            ToastHelper.show("新密码格式不正确");
            return;
        }

        String newPwdReText = TextHelper.getEditText(xt_re_new_pwd).replaceAll(" +", "");;
        // The comparison uses the stripped values. An empty repeat fails here, because the new
        // password is already known to be non-empty.
        if (!newPwdText.equals(newPwdReText))
        {
            ToastHelper.show("两次输入的新密码不一致");
            return;
        }

        // The server receives the repeat as well as the old and new values, even though the match
        // was already checked locally.
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("token", token);
        paramsMap.put("old_password", oldPwdText);
        paramsMap.put("new_password", newPwdText);
        paramsMap.put("new_again_password", newPwdReText);
        ClientRequest.with().post(HostConstants.changePassword, paramsMap,
                new Callback.PrepareCallback<String, ResultBody<?>>()
                {
                    @Override
                    public ResultBody<?> prepare(String rawResult) throws Throwable
                    {
                        LogHelper.d("修改密码成功:" + rawResult);
                        return ResultBody.format(rawResult);
                    }

                    @Override
                    public void onSuccess(ResultBody<?> result)
                    {
                        // Success forces a logout through YCSDKApi, so the user has to sign in
                        // again with the new password, as the toast says. An expired-token code
                        // reopens the token dialog instead.
                        if (result.getCode() == ResultBody.SUCCESS)
                        {
                            ToastHelper.show("修改密码成功请重新登录");
                            YCSDKApi.with().logout();
                        }
                        else if (result.getCode() == ResultBody.TOKEN_EXCEED)
                        {
                            TokenExceedAlertDialog.show(getActivity());
                        }
                        else
                        {
                            ToastHelper.show("修改密码失败:" + result.getMsg());
                        }
                    }

                    // Network failure and cancellation both show the same generic network toast
                    // and log the message, leaving the page filled in for another attempt.
                    @Override
                    public void onError(Throwable ex, boolean isOnCallback)
                    {
                        ToastHelper.show("网络异常");
                        LogHelper.e(ex.getMessage());
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex)
                    {
                        ToastHelper.show("网络异常");
                        LogHelper.e(cex.getMessage());
                    }
                });

    }
}
