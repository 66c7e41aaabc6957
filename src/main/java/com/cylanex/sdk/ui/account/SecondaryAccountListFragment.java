/*
 * Lists the signed-in user's secondary accounts and lets the user create, edit, delete, mark as
 * default or switch to one. initData sets up the loading dialog and fetches the list with the
 * stored token. Adapter callbacks and buttons then route to the edit child fragment, the delete
 * dialog, the default-account request or the switch flow, and the list is refetched after a delete
 * or an edit. Switching needs a selected, usable account and a confirmation. It then either
 * triggers SDK auto-login or posts a login request, whose outcome is saved and reported through
 * UserApiDispatcher. The adapter and loadingDialogWrapper are shared by every request callback.
 */
package com.cylanex.sdk.ui.account;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.callback.OnConsumer;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.PreferencesHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.widget.MaterialToolBar;
import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.open.data.AuthResult;
import com.cylanex.sdk.open.data.ResultCode;
import com.cylanex.sdk.ui.account.adapter.SecondaryAccountAdapter;
import com.cylanex.sdk.ui.auth.UserApiDispatcher;
import com.cylanex.sdk.ui.common.LoadingDialogWrapper;
import com.cylanex.sdk.ui.common.MsgAlertDialog;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.SecondaryAccount;
import com.cylanex.sdk.ui.data.model.SecondaryAccountLoginResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecondaryAccountListFragment extends BaseFragment {

    /**
     * Holds the account list and each item's selected flag; item clicks and switchAccount both
     * read the selection from here.
     */
    private final SecondaryAccountAdapter adapter = new SecondaryAccountAdapter();

    /**
     * Left null unless the host sets it, in which case the toolbar navigation button does nothing.
     */
    private Runnable onBackCallback;
    /**
     * The list view and the child-fragment host swap visibility, so only one is shown while an
     * account is being edited.
     */
    private LinearLayout listContainer;
    private FrameLayout secondaryContainer;
    /**
     * Created only in initData, so every request path checks it for null before showing or
     * dismissing it.
     */
    private LoadingDialogWrapper loadingDialogWrapper;

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_secondary_account";
    }

    @Override
    protected void initView(View view) {
        // Views are looked up by resource name strings, so these names must match the layout
        // returned by getLayoutResName.
        listContainer = findViewById(view, "secondary_account_container");
        secondaryContainer = findViewById(view, "secondary_container");
        MaterialToolBar toolBar = findViewById(view, "secondary_account_toolbar");
        toolBar.setTitle("小号管理");
        toolBar.setTitleStyle(Typeface.BOLD);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });
        ListView refreshListView = findViewById(view, "refresh_list_view");
        refreshListView.setAdapter(adapter);
        // Keeps at most one item selected and lets a second tap clear it. With rows 0..2 and row 1
        // selected, tapping row 1 clears every row, while tapping row 2 selects only row 2.
        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The old state is read before the loop because the loop overwrites every item's
                // flag.
                boolean isSelected = adapter.getItem(position).isSelected();
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (i == position) {
                        adapter.getItem(i).setSelected(!isSelected);
                    } else {
                        adapter.getItem(i).setSelected(false);
                    }
                }
                // Without this notification the rows would not redraw to show the new selection.
                adapter.notifyDataSetChanged();
            }
        });
        adapter.setOnModifyAccountCallbacks(new OnConsumer<SecondaryAccount>() {
            @Override
            public void accept(SecondaryAccount secondaryAccount) {
                modifyAccount(secondaryAccount);
            }
        });
        adapter.setOnDeleteAccountCallbacks(new OnConsumer<SecondaryAccount>() {
            @Override
            public void accept(final SecondaryAccount secondaryAccount) {
                // Deletion goes through a confirmation first, and only the confirm button opens
                // the delete dialog.
                new MsgAlertDialog.Builder()
                        .setTitle("提示")
                        .setMessage("小号一旦删除不可恢复,是否删除当前小号?")
                        .setOnConfirmListener("确认", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteAccount(secondaryAccount);
                            }
                        }).show(getChildFragmentManager());
            }
        });
        adapter.setOnDefaultAccountCallbacks(new OnConsumer<SecondaryAccount>() {
            @Override
            public void accept(SecondaryAccount secondaryAccount) {
                setDefaultAccount(secondaryAccount);
            }
        });
        // Passing null makes modifyAccount open the edit fragment without arguments, which is the
        // create path.
        findViewById(view, "secondary_account_list_add").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyAccount(null);
            }
        });
        findViewById(view, "secondary_account_list_switcher").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchAccount();
            }
        });
    }

    @Override
    protected void initData() {
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());
        // The list is first loaded here, after the loading dialog exists, so the first request can
        // show it.
        getAccountList();// 获取小号列表
    }

    /**
     * 获取小号列表
     */
    private void getAccountList() {
        // Every request starts from the stored token; if it is empty, the expiry dialog is shown
        // and no request is sent.
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        // The spinner appears only while the fragment reports itself visible to the user. All
        // three callbacks still dismiss it, so none of them may skip the dismiss.
        if (loadingDialogWrapper != null && getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }
        ClientRequest.with().post(HostConstants.getSubList, map, new Callback.PrepareCallback<String, ResultBody<List<SecondaryAccount>>>() {
            @Override
            public ResultBody<List<SecondaryAccount>> prepare(String response) throws Throwable {
                // Turns the raw response string into a typed body, so onSuccess only ever sees
                // parsed data.
                return SecondaryAccount.formatList(response);
            }

            @Override
            public void onSuccess(ResultBody<List<SecondaryAccount>> result) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                if (result.getCode() == ResultBody.SUCCESS) {
                    // On success the adapter's data is replaced with the reformatted list.
                    adapter.setDataChanged(SecondaryAccount.formatAccountList(result.getData()));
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
                ToastHelper.show("加载小号列表失败!");
            }

            // Cancellation is handled exactly like a network error.
            @Override
            public void onCancelled(Callback.CancelledException ex) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                ToastHelper.show("加载小号列表失败!");
            }
        });
    }

    // 删除小号
    private void deleteAccount(SecondaryAccount account) {
        // The account travels to the dialog in a bundle, and the list is refetched once the dialog
        // reports completion.
        Bundle bundle = SecondaryAccountDeleteDialog.toBundle(account);
        SecondaryAccountDeleteDialog dialog = new SecondaryAccountDeleteDialog();
        dialog.showDialog(getChildFragmentManager(), SecondaryAccountDeleteDialog.class.getSimpleName(), bundle);
        dialog.setOnCompletedCallbacks(new Runnable() {
            @Override
            public void run() {
                getAccountList();// 刷新小号列表
            }
        });
    }

    // 创建或修改小号
    private void modifyAccount(SecondaryAccount account) {
        // Hides the list and shows the host container. The new fragment replaces whatever child is
        // already in that container.
        listContainer.setVisibility(View.GONE);
        secondaryContainer.setVisibility(View.VISIBLE);
        SecondaryAccountModifyFragment fragment = new SecondaryAccountModifyFragment();
        if (account != null) {
            fragment.setArguments(SecondaryAccountModifyFragment.toBundle(account));
        }
        // commitAllowingStateLoss does not throw if the activity state has already been saved, but
        // the transaction may then be lost on restore.
        getChildFragmentManager().beginTransaction().replace(secondaryContainer.getId(), fragment).commitAllowingStateLoss();
        // Going back only restores the list, with no reload. removeAllViews clears whatever the
        // child left inside the container.
        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                listContainer.setVisibility(View.VISIBLE);
                secondaryContainer.setVisibility(View.GONE);
                secondaryContainer.removeAllViews();
            }
        });
        // After a create or edit, the list view is restored the same way and then refetched to
        // show the change.
        fragment.setOnAccountChangedCallback(new Runnable() {
            @Override
            public void run() {
                listContainer.setVisibility(View.VISIBLE);
                secondaryContainer.setVisibility(View.GONE);
                secondaryContainer.removeAllViews();
                // 刷新小号列表
                getAccountList();
            }
        });
    }

    // 设置默认小号
    private void setDefaultAccount(final SecondaryAccount account) {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }
        // The account is checked only after the token, so an empty token takes priority over a
        // missing account.
        if (account == null) {
            ToastHelper.show("请选择要设置的小号");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("id", String.valueOf(account.getId()));
        // is_all carries the account's current isDefault value, and onSuccess passes the same
        // value to the adapter.
        map.put("is_all", String.valueOf(account.getIsDefault()));
        if (loadingDialogWrapper != null && getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }
        ClientRequest.with().post(HostConstants.userPlayTransfer, map, new Callback.PrepareCallback<String, ResultBody<?>>() {
            @Override
            public ResultBody<?> prepare(String result) throws Throwable {
                return ResultBody.format(result);
            }

            @Override
            public void onSuccess(ResultBody<?> result) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                // Only a SUCCESS code updates the adapter. Every other code, token expiry
                // included, is shown as the server message.
                if (result.getCode() == ResultBody.SUCCESS) {
                    adapter.setDefaultSecondaryAccount(account, account.getIsDefault());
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
                // Both failure paths show a generic toast and log the exception message.
                LogHelper.e(ex.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException ex) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                ToastHelper.show("网络异常");
                LogHelper.e(ex.getMessage());
            }
        });
    }

    private void switchAccount() {
        // The selection comes from the single-select item click handler, so at most one account
        // can be returned.
        final SecondaryAccount account = adapter.getSelectedAccount();
        if (account == null) {
            ToastHelper.show("请选择要切换的小号");
            return;
        }
        // Only status 0 is rejected here; every other status value may be switched to.
        if (account.getStatus() == 0) {
            ToastHelper.show("当前小号不可用");
            return;
        }
        new MsgAlertDialog.Builder()
                .setTitle("切换小号")
                .setMessage("是否切换小号")
                .setOnConfirmListener("确认", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The uid is remembered only when it is non-empty. It is cleared after the
                        // login request gets a parsed response, but it stays stored after an error
                        // or cancellation.
                        if (TextHelper.isNotEmpty(account.getUid())) {
                            // 记住当前小号uid
                            PreferencesHelper.getDefault().put("secondary_account_uid", account.getUid());
                        }

                        // The menu and floating window are hidden before either login path,
                        // including when the token check below stops the request.
                        YCSDKApi.with().showMenu(false);
                        YCSDKApi.with().showFloatWindow(false);

                        // The dispatcher flag picks the path. Auto-login skips
                        // useSecondaryAccountLogin, so the remembered uid is not cleared in this
                        // method on that path.
                        if (UserApiDispatcher.with().isAfterSwitchAccountAutoLogin()) {
                            // 自动登录
                            YCSDKApi.with().autoLogin();
                        } else {
                            // 使用小号登录
                            useSecondaryAccountLogin(account.getUid());
                        }

                    }
                }).show(getChildFragmentManager());
    }

    private void useSecondaryAccountLogin(String uid) {

        // If the token is empty, the switch stops with the expiry dialog, but the uid stays stored
        // and the menu and float window stay hidden.
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }

        Map<String, String> map = new HashMap<>();
        map.put("uid", uid);
        map.put("token", token);
        if (loadingDialogWrapper != null && getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }
        ClientRequest.with().post(HostConstants.userPlayLogin, map, new Callback.PrepareCallback<String, ResultBody<SecondaryAccountLoginResult>>() {
            @Override
            public ResultBody<SecondaryAccountLoginResult> prepare(String result) throws Throwable {
                return SecondaryAccountLoginResult.format(result);
            }

            @Override
            public void onSuccess(ResultBody<SecondaryAccountLoginResult> resultBody) {
                // 清除记住的小号uid
                PreferencesHelper.getDefault().remove("secondary_account_uid");

                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                if (resultBody.getCode() == ResultBody.SUCCESS) {
                    final SecondaryAccountLoginResult result = resultBody.getData();
                    // 保存切换后的小号
                    AccountManager.with().saveSecondaryAccount(result, new OnConsumer<SecondaryAccountLoginResult>() {
                        @Override
                        public void accept(SecondaryAccountLoginResult secondaryAccountLoginResult) {
                            LogHelper.d("切换成功后的小号：" + secondaryAccountLoginResult.toString());
                            // 返回小号账号及凭证
                            AuthResult authResult = new AuthResult();
                            authResult.setCode(ResultCode.SECOND_ACCOUNT_SWITCH_SUCCESS);
                            authResult.setUid(result.getUid());// 小号使用新的uid
                            authResult.setToken(result.getUserPlayToken());// 小号登录token
                            UserApiDispatcher.with().notifyOnSecondAccountSwitchCallback(authResult);
                        }
                    });
                } else {
                    // A non-success code, a network error and a cancellation all report the same
                    // SECOND_ACCOUNT_SWITCH_FAILURE result to the dispatcher.
                    AuthResult authResult = new AuthResult(ResultCode.SECOND_ACCOUNT_SWITCH_FAILURE);
                    UserApiDispatcher.with().notifyOnSecondAccountSwitchCallback(authResult);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogHelper.e("小号切换：" + ex.getMessage());
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                AuthResult authResult = new AuthResult(ResultCode.SECOND_ACCOUNT_SWITCH_FAILURE);
                UserApiDispatcher.with().notifyOnSecondAccountSwitchCallback(authResult);
            }

            @Override
            public void onCancelled(Callback.CancelledException ex) {
                LogHelper.e("小号切换：" + ex.getMessage());
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                AuthResult authResult = new AuthResult(ResultCode.SECOND_ACCOUNT_SWITCH_FAILURE);
                UserApiDispatcher.with().notifyOnSecondAccountSwitchCallback(authResult);
            }
        });
    }
}
