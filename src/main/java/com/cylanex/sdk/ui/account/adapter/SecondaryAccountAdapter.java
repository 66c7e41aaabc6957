/*
 * Extends the login-time secondary-account adapter for the management screen by binding the same
 * account row into a layout that adds modify and delete buttons. Each of those buttons passes the
 * row's account to its own consumer. The default button still goes through the parent's
 * set-default callback.
 */
package com.cylanex.sdk.ui.account.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.callback.OnConsumer;
import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.ui.data.model.SecondaryAccount;

/**
 * 小号管理列表的适配器：登录时的小号列表再加修改、删除按钮（选中由列表的点击处理）
 */
public class SecondaryAccountAdapter extends com.cylanex.sdk.ui.auth.adapter.SecondaryAccountAdapter {

    private OnConsumer<SecondaryAccount> onModifyAccountCallbacks;
    private OnConsumer<SecondaryAccount> onDeleteAccountCallbacks;

    public void setOnModifyAccountCallbacks(OnConsumer<SecondaryAccount> callbacks) {
        this.onModifyAccountCallbacks = callbacks;
    }

    public void setOnDeleteAccountCallbacks(OnConsumer<SecondaryAccount> callbacks) {
        this.onDeleteAccountCallbacks = callbacks;
    }

    /**
     * Adapts a consumer to the parent's Callable. The account it receives is the toggled copy
     * built by the parent, not the list item itself.
     */
    public void setOnDefaultAccountCallbacks(final OnConsumer<SecondaryAccount> callbacks) {
        setOnSetDefaultAccountCallback(new Callback.Callable<SecondaryAccount>() {
            @Override
            public void call(SecondaryAccount account) {
                callbacks.accept(account);
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SecondaryAccount item = getItem(position);
        // Calls bindAccount directly instead of the parent's getView, so no row click listener for
        // selection is set here.
        convertView = bindAccount(convertView, parent, "yc_item_secondary_account_manage", item);
        // Listeners are reassigned on every bind, so a reused row acts on the account it currently
        // shows.
        ResHelper.findViewById(convertView, "xt_tv_modify").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onModifyAccountCallbacks.accept(item);
            }
        });
        ResHelper.findViewById(convertView, "xt_tv_delete").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteAccountCallbacks.accept(item);
            }
        });
        return convertView;
    }
}
