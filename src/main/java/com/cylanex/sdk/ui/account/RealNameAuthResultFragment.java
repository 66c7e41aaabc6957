/*
 * Shows the current account's verified name and ID card number in masked form, using TextHelper.
 * Views are bound in initView and filled in initData from AccountManager.
 */
package com.cylanex.sdk.ui.account;

import android.view.View;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.Account;

/**
 * 实名制认证信息展示
 */

public class RealNameAuthResultFragment extends BaseFragment {
    private TextView realNameView;
    private TextView idCardView;

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_realname_auth_result";
    }

    @Override
    protected void initView(View view) {
        realNameView=findViewById(view,"realname_auth_name");
        idCardView=findViewById(view,"realname_auth_idcard");
    }

    @Override
    protected void initData() {
        Account account = AccountManager.with().getAccount();
        // With no account, both fields keep whatever text the layout gives them.
        if(account!=null){
            realNameView.setText(TextHelper.hideRealName(account.getRealName()));
            idCardView.setText(TextHelper.hideIdCardNumber(account.getIdCard()));
        }
    }
}
