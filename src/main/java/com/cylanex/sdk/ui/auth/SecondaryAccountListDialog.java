/*
 * Shows a dialog that the user cannot cancel, listing secondary accounts passed in by toBundle,
 * where the user picks one to log in with, adds one, switches account, or marks one as default.
 * Button taps report to the OnSecondaryAccountListCallback set by setCallback and then dismiss the
 * dialog. initView finds the views and wires cancel and tips; initData reads the arguments and
 * wires the other buttons, so it relies on the views initView found. Marking a default posts to
 * the server and changes the adapter only on a success code. The window width is reapplied on
 * resume and on configuration changes.
 */
package com.cylanex.sdk.ui.auth;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.ui.auth.adapter.SecondaryAccountAdapter;
import com.cylanex.sdk.ui.auth.callback.OnSecondaryAccountListCallback;
import com.cylanex.sdk.ui.common.LoadingDialogWrapper;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.SecondaryAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecondaryAccountListDialog extends BaseDialogFragment {
    private static final String EXTRA_FIRST_USER_PLAY = "first_user_play";
    private static final String EXTRA_SECONDARY_ACCOUNT_LIST = "secondary_account_list";
    /**
     * Holds the shown accounts and the current selection; it is created with the fragment, so it
     * exists before initView attaches it to the list view.
     */
    private final SecondaryAccountAdapter adapter = new SecondaryAccountAdapter();
    private PopupWindow popWnd;
    private TextView tvSubmit, addSubAccount, tvTips;
    private OnSecondaryAccountListCallback callback;
    private LoadingDialogWrapper loadingDialogWrapper;

    /**
     * Builds the arguments that initData reads back: a firstUserPlay of 0 makes the tips popup
     * open by itself, and the list is copied into an ArrayList because putParcelableArrayList
     * requires that type. A null list throws from the ArrayList constructor.
     */
    public static Bundle toBundle(List<SecondaryAccount> data, int firstUserPlay) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_FIRST_USER_PLAY, firstUserPlay);
        bundle.putParcelableArrayList(EXTRA_SECONDARY_ACCOUNT_LIST, new ArrayList<>(data));
        return bundle;
    }

    public void setCallback(OnSecondaryAccountListCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_dialog_secondary_account_list";
    }

    @Override
    protected String dialogStyle() {
        return "YCSDK.AppTheme.ThemeOverlay.Transparent.AlertDialog";
    }

    @Override
    protected void initView(View view) {
        // The back key and taps outside cannot close the dialog, so it leaves only through the
        // cancel, submit or add buttons.
        setCancelable(false);
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());
        addSubAccount = findViewById(view, "xt_tv_add_account");
        ListView listView = findViewById(view, "xt_list_view");
        listView.setAdapter(adapter);
        tvSubmit = findViewById(view, "xt_tv_submit");
        findViewById(view, "xt_tv_cancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reports a switch-account request rather than a plain close.
                // dismissAllowingStateLoss avoids the exception a normal dismiss throws once the
                // activity state has been saved.
                if (callback != null) {
                    callback.onSwitcherAccount();
                }
                SecondaryAccountListDialog.this.dismissAllowingStateLoss();
            }
        });

        tvTips = findViewById(view, "xt_tv_tips");
        tvTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap posts the stored token to the login-layer endpoint, if there is one, and
                // then opens the tips popup again under this text.
                setSecondaryAccountStatus();
                showPopWind(v);
            }
        });
    }

    @Override
    protected void initData() {
        // setDialogWindowSize does nothing while the dialog or its window is still null, which is
        // why onResume applies the size again.
        setDialogWindowSize(getResources().getConfiguration());
        // Without arguments an empty bundle is used: the first-play flag then reads as 0, so the
        // popup is shown, and the account list reads as null.
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        showTipsWindow(getView(), arguments.getInt(EXTRA_FIRST_USER_PLAY, 0) == 0);

        List<SecondaryAccount> accountList = arguments.getParcelableArrayList(EXTRA_SECONDARY_ACCOUNT_LIST);
        // The adapter calls back into setDefaultAccount when the user marks an account as default.
        adapter.setDataChanged(SecondaryAccount.formatAccountList(accountList));
        adapter.setOnSetDefaultAccountCallback(new Callback.Callable<SecondaryAccount>() {
            @Override
            public void call(SecondaryAccount result) {
                setDefaultAccount(result);
            }
        });

        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no selection a toast asks the user to pick an account and the dialog stays
                // open; otherwise the selected uid goes to the callback.
                if (adapter.getSelectedAccount() == null) {
                    ToastHelper.show("请选择要登录的小号");
                } else {
                    SecondaryAccount account = adapter.getSelectedAccount();
                    if (callback != null) {
                        callback.onLoginSecondaryAccount(account.getUid());
                    }
                    SecondaryAccountListDialog.this.dismissAllowingStateLoss();
                }
            }
        });

        addSubAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onAddSecondaryAccount();
                }
                SecondaryAccountListDialog.this.dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        setDialogWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Uses newConfig so that the new orientation and width take effect at once.
        setDialogWindowSize(newConfig);
    }

    /**
     * Sizes the window to 70% of screenWidthDp in portrait and 40% otherwise, with the height
     * wrapping its content, centred on a transparent background. Example: 360 dp in portrait gives
     * 252 dp, which dp2px turns into pixels; intValue drops any fraction.
     */
    private void setDialogWindowSize(Configuration newConfig) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            Number windowSize = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ?
                    newConfig.screenWidthDp * 0.7f : newConfig.screenWidthDp * 0.4f;
            window.setLayout(DisplayHelper.dp2px(getActivity(), windowSize.intValue()), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Schedules the popup 300 ms later on the view's queue; nothing is scheduled when the view is
     * null or isShow is false.
     */
    private void showTipsWindow(View view, boolean isShow) {
        if (view != null && isShow) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPopWind(tvTips);
                }
            }, 300);
        }
    }

    /**
     * The early return covers the delayed call from showTipsWindow firing after the fragment is
     * gone. The anchor's parent is cast to LinearLayout, and the popup takes 65% of that parent's
     * width (600 px gives 390 px). It sits below the anchor, 240 px to the left and 25 px up.
     */
    private void showPopWind(View v) {
        if (!isAdded()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int layoutRes = ResHelper.getLayout(getActivity(), "yc_popwind_account_tips");
        View contentView = inflater.inflate(layoutRes, null);
        LinearLayout parent = (LinearLayout) v.getParent();
        popWnd = new PopupWindow(getActivity());
        popWnd.setContentView(contentView);
        popWnd.setOutsideTouchable(false);
        popWnd.setWidth((int) (parent.getWidth() * (0.65)));
        popWnd.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popWnd.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popWnd.showAsDropDown(v, -240, -25);
        // Captures this particular popup, so its close button still dismisses it after popWnd is
        // replaced.
        final PopupWindow tipsWindow = popWnd;
        findViewById(contentView, "popwind_account_tips_close").setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tipsWindow.dismiss();
            }
        });
    }

    /**
     * Sends the token and only logs the result; with no stored token no request is made.
     */
    private void setSecondaryAccountStatus() {
        String token = AccountManager.with().getToken();
        if (!TextHelper.isEmpty(token)) {
            Map<String, String> map = new HashMap<>();
            map.put("token", token);
            ClientRequest.with().post(HostConstants.loginLayer, map, new Callback.PrepareCallback<String, ResultBody<String>>() {
                @Override
                public ResultBody<String> prepare(String raw) throws Throwable {
                    return ResultBody.format(raw);
                }

                @Override
                public void onSuccess(ResultBody<String> result) {
                    if (result.getCode() == ResultBody.SUCCESS) {
                        LogHelper.e("LoginLayer update success!");
                    } else {
                        LogHelper.e("LoginLayer update failure!" + result.getMsg());
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    LogHelper.e(ex.getMessage());
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    LogHelper.e(cex.getMessage());
                }
            });
        }
    }

    /**
     * Sends the token, the account id and its isDefault value as is_all. The loading dialog is
     * shown only while the fragment is visible to the user.
     */
    private void setDefaultAccount(final SecondaryAccount account) {
        String token = AccountManager.with().getToken();
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("id", String.valueOf(account.getId()));
        map.put("is_all", String.valueOf(account.getIsDefault()));

        if (loadingDialogWrapper != null && getUserVisibleHint()) {
            loadingDialogWrapper.show();
        }
        ClientRequest.with().post(HostConstants.userPlayTransfer, map, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String raw) throws Throwable {
                return ResultBody.format(raw);
            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                // Each of the three outcome callbacks dismisses the loading dialog before doing
                // anything else.
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                if (result.getCode() == ResultBody.SUCCESS) {
                    // The list changes only after the server reports success; any other code shows
                    // the server's message as a toast instead.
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
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                if (loadingDialogWrapper != null) {
                    loadingDialogWrapper.dismiss();
                }
                ToastHelper.show("网络异常");
            }
        });
    }
}
