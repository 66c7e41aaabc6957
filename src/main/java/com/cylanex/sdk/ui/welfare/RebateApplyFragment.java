/*
 * Lets a signed-in player apply for a rebate on one rebate activity: choose a bound secondary
 * account and a recharge date, fill in server, role name, role ID and remarks, then submit. After
 * launch it loads the secondary accounts bound for rebates and preselects the one matching the
 * logged-in uid. Once both an account and a date are chosen, it fetches the recharge amount for
 * that pair and shows it. The submit step reads that shown amount back as the value to send. The
 * shared state is selectedAccountId, startRechargeDate and txtRechargeMoney.
 */
package com.cylanex.sdk.ui.welfare;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.callback.OnConsumer;
import com.cylanex.sdk.core.util.BigDecimalHelper;
import com.cylanex.sdk.core.util.DateHelper;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.widget.MaterialToolBar;
import com.cylanex.sdk.ui.common.LoadingDialogWrapper;
import com.cylanex.sdk.ui.common.TimeSelectorDialog;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.db.OptionManager;
import com.cylanex.sdk.ui.data.model.RebateActivityList;
import com.cylanex.sdk.ui.data.model.SecondaryAccount;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 申请返利
 */
public class RebateApplyFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bundle key that toBundle writes and initData reads, so the two must stay in step.
     */
    private static final String EXTRA_REBATE_DETAIL = "rebate_detail";

    private LoadingDialogWrapper loadingDialogWrapper;
    /**
     * Run both when the toolbar's back arrow is tapped and after a submit the server accepts. It
     * may be null, in which case neither action navigates.
     */
    private Runnable onBackCallbacks;
    /**
     * The activity being applied for, read from the arguments in initData. Only its id is used, as
     * bt_id on submit.
     */
    private RebateActivityList rebate;

    private TextView txtTrumpet;//喇叭 - 点击弹出已绑定的小号列表
    private TextView txtRechargeTime;//充值时间 - 点击弹出一个时间选取弹窗
    private TextView txtRechargeMoney;//充值金额
    private TextView txtGameName;//游戏名

    private EditText editGameZone;//游戏区服
    private EditText editRoleName;//游戏角色名(大号名字)
    private EditText editRoleId;//游戏角色(大号)ID
    private EditText xt_et_remarks;//备注

    /**
     * Filled only by a successful account-list response. While it is empty the account picker
     * refuses to open, so empty means either not loaded yet or nothing bound.
     */
    private final List<SecondaryAccount> secondaryAccounts = new ArrayList<>();
    /**
     * Uid sent as "uid" in both the amount query and the submit; null or empty means no account is
     * chosen yet.
     */
    private String selectedAccountId;
    /**
     * Recharge date as epoch milliseconds, where 0 means not chosen. getRechargeAmount skips the
     * request on 0 and submit rejects values of 0 or less.
     */
    private long startRechargeDate = 0L;

    /**
     * Packs the activity as a Parcelable under EXTRA_REBATE_DETAIL; pass the result as this
     * fragment's arguments so initData can find it.
     */
    public static Bundle toBundle(RebateActivityList data) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_REBATE_DETAIL, data);
        return bundle;
    }

    public void setOnBackCallback(Runnable callbacks) {
        this.onBackCallbacks = callbacks;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_rebate_apply";
    }

    @Override
    protected void initView(View view) {
        // Created once here and reused by both network calls, which show it before posting and
        // dismiss it in every callback.
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());

        MaterialToolBar toolBar = findViewById(view, "rebate_apply_toolbar");
        toolBar.setTitle("申请返利");
        toolBar.setTitleStyle(Typeface.BOLD);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != onBackCallbacks) onBackCallbacks.run();
            }
        });

        txtTrumpet = findViewById(view, "txtTrumpet");
        txtRechargeTime = findViewById(view, "txtRechargeTime");
        txtRechargeMoney = findViewById(view, "txtRechargeMoney");
        txtGameName = findViewById(view, "txtGameName");

        editGameZone = findViewById(view, "editGameZone");
        editRoleName = findViewById(view, "editRoleName");
        editRoleId = findViewById(view, "editRoleId");
        xt_et_remarks = findViewById(view, "xt_et_remarks");

        // Both text views act as buttons, and all three clicks go to onClick, which tells them
        // apart by resource name.
        txtTrumpet.setOnClickListener(this);
        txtRechargeTime.setOnClickListener(this);
        findViewById(view, "btnNowApply").setOnClickListener(this);
    }

    @Override
    protected void initData() {
        txtGameName.setText(OptionManager.with().getGameName());

        // Falls back to Bundle.EMPTY so missing arguments do not throw here; rebate then ends up
        // null instead.
        final Bundle bundle = null != getArguments() ? getArguments() : Bundle.EMPTY;
        this.rebate = bundle.getParcelable(EXTRA_REBATE_DETAIL);

        // The account list is requested at startup so the default account can be preselected
        // before the user opens the picker.
        this.getSecondaryAccountList();
    }

    @Override
    public void onClick(View v) {
        // View ids are looked up by resource name at click time, so these names must match the
        // ones used with findViewById in initView.
        if (v.getId() == ResHelper.getId(getActivity(), "txtRechargeTime")) {
            showDatePickerDialog();
        } else if (v.getId() == ResHelper.getId(getActivity(), "txtTrumpet")) {
            showSecondaryAccountListDialog();
        } else if (v.getId() == ResHelper.getId(getActivity(), "btnNowApply")) {
            //编辑有效性验证
            submitRebateApply();
        }
    }

    private void showDatePickerDialog() {
        TimeSelectorDialog.with(getChildFragmentManager(), "请选择充值时间").setOnCompletedCallbacks(new OnConsumer<String>() {
            @Override
            public void accept(String result) {
                // A string that cannot be parsed gives a null date and so a timestamp of 0;
                // getRechargeAmount then only logs and returns, and submit later asks for a time.
                Date date = DateHelper.findDateByTimestamp(result);
                long timestamp = null != date ? date.getTime() : 0L;
                String time = DateHelper.formatDate(timestamp, "yyyy-MM-dd");
                txtRechargeTime.setText(time);
                startRechargeDate = timestamp;

                // Each new date refetches the amount. The amount depends on both the date and the
                // account, and it only loads once both are set.
                getRechargeAmount();
            }
        });
    }

    private void showSecondaryAccountListDialog() {
        // With no accounts loaded there is nothing to pick, so a failure toast is shown instead of
        // an empty dialog.
        if (secondaryAccounts.isEmpty()) {
            ToastHelper.show("获取小号列表失败!");
        } else {
            SecondaryAccountSelectorDialog.with(getChildFragmentManager(), secondaryAccounts).setOnCompletedCallbacks(new OnConsumer<SecondaryAccount>() {
                @Override
                public void accept(SecondaryAccount result) {
                    if (null == result) {
                        ToastHelper.show("请选择充值小号");
                    } else {
                        //小号未变化时不重复请求充值金
                        if (null == selectedAccountId || !selectedAccountId.equalsIgnoreCase(result.getUid())) {
                            selectedAccountId = result.getUid();
                            txtTrumpet.setText(result.getNickname());

                            getRechargeAmount();
                        }
                    }
                }
            });
        }
    }

    //获取所有被返利绑定的小号
    private void getSecondaryAccountList() {
        // An empty token opens the expired-login dialog instead of posting, the same guard the
        // other two requests use.
        final String token = AccountManager.with().getToken();

        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
        } else {
            final Map<String, String> fieldsMap = new HashMap<>();
            fieldsMap.put("token", token);

            ClientRequest.with().post(HostConstants.getSubList, fieldsMap, new Callback.PrepareCallback<String, ResultBody<List<SecondaryAccount>>>() {
                @Override
                public ResultBody<List<SecondaryAccount>> prepare(String result) throws Throwable {
                    return SecondaryAccount.formatList(result);
                }

                @Override
                public void onSuccess(ResultBody<List<SecondaryAccount>> result) {
                    if (result.getCode() == ResultBody.SUCCESS) {
                        // Clears the list before adding, so a repeated load replaces the accounts
                        // rather than duplicating them.
                        secondaryAccounts.clear();
                        secondaryAccounts.addAll(result.getData());

                        setDefaultAccount(secondaryAccounts);
                    } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                        TokenExceedAlertDialog.show(getActivity());
                    } else {
                        ToastHelper.show(result.getMsg());
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    ToastHelper.show("获取小号列表失败!");
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    ToastHelper.show("获取小号列表失败!");
                }
            });
        }
    }

    //设置默认充值小号; 当前登录小号与返利绑定小号中,如果有重合,将重合的设置为默认申请小号
    private void setDefaultAccount(final List<SecondaryAccount> data) {
        // Only bound accounts whose uid equals the login uid, ignoring case, become the default.
        // If none match, selectedAccountId stays as it was and the user must pick.
        final String uid = AccountManager.with().getUid();

        // The loop does not stop at a match, so with duplicates the last matching nickname is
        // shown. The stored id is always the login uid as given.
        for (SecondaryAccount account : data) {
            if (account.getUid().equalsIgnoreCase(uid)) {
                //选中默认小号
                selectedAccountId = uid;
                txtTrumpet.setText(account.getNickname());
            }
        }
    }

    //获取充值金
    private void getRechargeAmount() {
        // Posts only when there is a token, a chosen account and a nonzero date. A missing account
        // or date is just logged, because each picker calls this method again once its own value
        // is set.
        final String token = AccountManager.with().getToken();

        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
        } else if (TextHelper.isEmpty(selectedAccountId)) {
            LogHelper.d("未选择要申请的小号!");
        } else if (0 == startRechargeDate) {
            LogHelper.d("未选择充值时间!");
        } else {
            final String rechargeDate = DateHelper.formatDate(startRechargeDate, "yyyy-MM-dd");

            final Map<String, String> fieldsMap = new HashMap<>();
            fieldsMap.put("token", token);
            fieldsMap.put("starttime", rechargeDate);
            fieldsMap.put("uid", selectedAccountId);
            fieldsMap.put("game_id", OptionManager.with().getGameId());

            // Cleared before the request so a stale amount from the previous account or date
            // cannot be submitted if this request fails.
            txtRechargeMoney.setText("");
            // The loading dialog is shown only while the fragment reports itself visible, but it
            // is dismissed in every callback regardless.
            if (null != loadingDialogWrapper && getUserVisibleHint()) loadingDialogWrapper.show();

            ClientRequest.with().post(HostConstants.getRechargeMoney, fieldsMap, new Callback.PrepareCallback<String, ResultBody<String>>() {
                @Override
                public ResultBody<String> prepare(String result) throws Throwable {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.optInt("code");
                    String msg = jsonObject.optString("msg");

                    ResultBody<String> back;

                    if (code == ResultBody.SUCCESS) {
                        JSONObject jsonData = jsonObject.optJSONObject("data");
                        // A missing "data" object yields an empty amount string, which flows into
                        // the helper below as if the money field were empty.
                        String amount = null != jsonData ? jsonData.optString("money") : "";
                        Number money = BigDecimalHelper.format(amount);
                        // RoundingMode.DOWN truncates toward zero, so an amount of 12.349 at two
                        // places becomes 12.34 rather than 12.35.
                        amount = BigDecimalHelper.formatAmount(money, 2, RoundingMode.DOWN);

                        back = ResultBody.create(amount, code, msg);
                    } else {
                        back = ResultBody.create(code, msg);
                    }

                    return back;
                }

                @Override
                public void onSuccess(ResultBody<String> result) {
                    if (null != loadingDialogWrapper) loadingDialogWrapper.dismiss();

                    if (result.getCode() == ResultBody.SUCCESS) {
                        String rechargeAmount = "";

                        // An empty amount leaves the field blank, which the submit step then
                        // rejects with the zero-amount toast.
                        if (TextHelper.isNotEmpty(result.getData())) {
                            rechargeAmount = result.getData();
                        }

                        txtRechargeMoney.setText(rechargeAmount);
                    } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                        TokenExceedAlertDialog.show(getActivity());
                    } else {
                        ToastHelper.show(result.getMsg());
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    if (null != loadingDialogWrapper) loadingDialogWrapper.dismiss();

                    ToastHelper.show("获取充值金失败!");
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    if (null != loadingDialogWrapper) loadingDialogWrapper.dismiss();

                    ToastHelper.show("获取充值金失败!");
                }
            });
        }
    }

    private void submitRebateApply() {
        final String token = AccountManager.with().getToken();

        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
        } else if (TextHelper.isEmpty(selectedAccountId)) {
            ToastHelper.show("请选择充值小号");
        } else {
            // The regex removes every run of ASCII spaces, including spaces inside the text, so "S
            // 12" is sent as "S12". Tabs and other whitespace are kept.
            String gameZone = TextHelper.getEditText(editGameZone).replaceAll(" +", "");

            if (TextHelper.isEmpty(gameZone)) {
                ToastHelper.show("请正确填写充值所在区服");
            } else {
                String roleName = TextHelper.getEditText(editRoleName).replaceAll(" +", "");

                if (TextHelper.isEmpty(roleName)) {
                    ToastHelper.show("请输入游戏内角色名称");
                } else {
                    String roleId = TextHelper.getEditText(editRoleId).replaceAll(" +", "");

                    if (TextHelper.isEmpty(roleId)) {
                        ToastHelper.show("请输入游戏内角色专属ID");
                    } else {
                        // The date is formatted before the check below, but it is only used once
                        // startRechargeDate is known to be positive.
                        String rechargeDate = DateHelper.formatDate(startRechargeDate, "yyyy-MM-dd");

                        if (startRechargeDate <= 0L) {
                            ToastHelper.show("请选择充值时间");
                        } else {
                            // The amount comes from the displayed text, which getRechargeAmount
                            // filled from the server. The user never types it.
                            String rechargeMoney = txtRechargeMoney.getText().toString().replaceAll(" +", "");
                            Number amount = BigDecimalHelper.format(rechargeMoney);

                            // Rejects text that does not parse, which gives null, as well as zero
                            // or negative values, so a blank field from a failed fetch cannot be
                            // submitted.
                            if (null == amount || amount.doubleValue() <= 0) {
                                ToastHelper.show("充值金额不能为0");
                            } else {
                                String remark = TextHelper.getEditText(xt_et_remarks).replaceAll(" +", "");

                                final Map<String, String> fieldsMap = new HashMap<>();
                                // bt_status is always sent as the constant "1"; the remaining
                                // fields are the validated inputs plus the activity id.
                                fieldsMap.put("bt_status", "1");
                                fieldsMap.put("game_id", OptionManager.with().getGameId());
                                fieldsMap.put("token", token);
                                fieldsMap.put("uid", selectedAccountId);
                                fieldsMap.put("game_server", gameZone);
                                fieldsMap.put("role_id", roleId);
                                fieldsMap.put("role_name", roleName);
                                // Uses the Number's own string form, not the displayed text, so
                                // the value is sent in the form BigDecimalHelper.format produced.
                                fieldsMap.put("recharge_money", String.valueOf(amount));
                                fieldsMap.put("remarks", remark);
                                fieldsMap.put("bt_id", rebate.getId());
                                fieldsMap.put("starttime", rechargeDate);

                                if (null != loadingDialogWrapper && getUserVisibleHint()) loadingDialogWrapper.show();

                                ClientRequest.with().post(HostConstants.submitRebateApply, fieldsMap, new Callback.PrepareCallback<String, ResultBody<String>>() {
                                    @Override
                                    public ResultBody<String> prepare(String result) throws Throwable {
                                        return ResultBody.format(result);
                                    }

                                    @Override
                                    public void onSuccess(ResultBody<String> result) {
                                        if (null != loadingDialogWrapper) loadingDialogWrapper.dismiss();
                                        // The server message is shown whatever the outcome, and
                                        // only a success code goes on to run the back callback
                                        // that closes the screen.
                                        ToastHelper.show(result.getMsg());

                                        if (result.getCode() == ResultBody.SUCCESS && null != onBackCallbacks) {
                                            onBackCallbacks.run();
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable throwable, boolean isOnCallback) {
                                        if (null != loadingDialogWrapper) loadingDialogWrapper.dismiss();
                                        ToastHelper.show("提交申请失败!");
                                    }

                                    @Override
                                    public void onCancelled(Callback.CancelledException e) {
                                        if (null != loadingDialogWrapper) loadingDialogWrapper.dismiss();
                                        ToastHelper.show("提交申请失败!");
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }
}
