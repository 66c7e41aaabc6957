/*
 * Shows the currently bound phone number, masked by TextHelper.hideMobileNumber, and passes a tap
 * on the change-number label to onModifyMobileCallback. The number is read from AccountManager
 * once in initData, so a change made while this view exists only shows after the view is rebuilt.
 */
package com.cylanex.sdk.ui.account;

import android.view.View;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.ui.data.db.AccountManager;

/**
 * 绑定手机号
 */
public class BindMobile2Fragment extends BaseFragment 
{
    private TextView tvBindMobile;
    private TextView tvUpdateBindPhone;
    private Runnable onModifyMobileCallback;

    public void setOnModifyMobileCallback(Runnable onModifyMobileCallback)
    {
        this.onModifyMobileCallback = onModifyMobileCallback;
    }

    @Override
    protected String getLayoutResName() 
    {
        return "yc_fragment_bind_mobile_2";
    }

    @Override
    protected void initView(View view) 
    {
        tvBindMobile = findViewById(view, "xt_tv_bind_mobile");
        tvUpdateBindPhone = findViewById(view, "xt_tv_update_bind_phone");
    }

    @Override
    protected void initData() 
    {
        String mobile = AccountManager.with().getMobile();
        tvBindMobile.setText(String.format("已绑定手机号:%s", TextHelper.hideMobileNumber(mobile)));

        tvUpdateBindPhone.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) {
                // Without a callback the tap does nothing.
                if (onModifyMobileCallback != null) 
                {
                    onModifyMobileCallback.run();
                }
            }
        });
    }
}
