/*
 * Receives the authorization result broadcast and turns it into OnAuthResultCallback calls.
 * register creates a receiver, attaches the callback and registers it on the activity for one
 * action, requiring the sender to hold PERMISSION_AUTH_SENDER. The caller keeps the returned
 * receiver to unregister it later. onReceive parses the intent with Account.formatAppAuth and
 * reports cancel and error codes. Otherwise it stores the APP_AUTH mode and saves the account
 * before reporting.
 */
package com.cylanex.sdk.ui.auth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.util.PreferencesHelper;
import com.cylanex.sdk.ui.auth.callback.OnAuthResultCallback;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.Account;

public class AuthBroadcastReceiver extends BroadcastReceiver {
    private static final String ACTION_AUTH_RECEIVER = "com.youcsy.gameapp.authorization";
    /**
     * 只接收持有平台APP授权权限的应用发出的授权广播
     */
    public static final String PERMISSION_AUTH_SENDER = "com.youcsy.gameapp.permission.AUTHORIZATION";
    private OnAuthResultCallback callback;

    public static AuthBroadcastReceiver register(Activity activity, OnAuthResultCallback callback) {
        AuthBroadcastReceiver broadcast = new AuthBroadcastReceiver();
        broadcast.setOnAppAuthLoginCallback(callback);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_AUTH_RECEIVER);
        // With the permission argument, Android delivers only broadcasts from senders that hold
        // it. A null handler runs onReceive on the main thread.
        activity.registerReceiver(broadcast, filter, PERMISSION_AUTH_SENDER, null);
        return broadcast;
    }

    public void setOnAppAuthLoginCallback(OnAuthResultCallback callback) {
        this.callback = callback;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        ResultBody<Account> result = Account.formatAppAuth(intent);
        // Code 101 counts as a cancellation and is checked before the general failure branch; it
        // is reported with a fixed message instead of the result's own message.
        if (result.getCode() == 101 && callback != null){
            callback.onAuthFailure(101, "取消登录");
            return;
        }
        if (result.getCode() != ResultBody.SUCCESS && callback != null){
            callback.onAuthFailure(result.getCode(), result.getMsg());
            return;
        }
        final Account account = result.getData();
        // The mode is stored before the save, so it stays set even if saving fails.
        PreferencesHelper.getDefault().put(AuthSwitchDialog.KEY_AUTH_MODE, AuthType.APP_AUTH.name());
        // Unlike account login, the saved account name comes from the returned Account's username
        // rather than from typed text.
        AccountManager.with().save(account, account.getUsername(), AuthType.APP_AUTH, new Callback.Callable<Boolean>() {
            @Override
            public void call(Boolean isSave) {
                if (callback != null){
                    if (isSave) {
                        callback.onAuthSuccess(account, AuthType.APP_AUTH);
                    } else {
                        // A failed save is reported with code 101, the same code used for
                        // cancellation above.
                        callback.onAuthFailure(101, "登录失败");
                    }
                }
            }
        });
    }
}
