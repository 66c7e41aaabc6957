/*
 * Runs the platform-currency top-up screen. It first shows the balance passed in the fragment
 * arguments. With the saved token it then sends two POST requests, one for the live balance and
 * activity flag and one for the quick recharge amounts, and their handlers write into the views
 * bound in initView. Choosing a grid item or typing a custom amount updates tvAmount, which is the
 * only source of the amount that is submitted. The pay button posts an order with payType and the
 * selected item, then opens WebPayActivity with the returned pay data; a recharge result code of 1
 * runs the back callback.
 */
package com.cylanex.sdk.ui.account;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.util.BigDecimalHelper;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.util.ViewHelper;
import com.cylanex.sdk.core.widget.MaterialToolBar;
import com.cylanex.sdk.core.widget.NoScrollGirdView;
import com.cylanex.sdk.open.api.OnRechargeResultCallbacks;
import com.cylanex.sdk.ui.account.adapter.RechargeQuickAdapter;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.OrderPayUrl;
import com.cylanex.sdk.ui.data.model.RechargeQuick;
import com.cylanex.sdk.ui.pay.PayDispatcher;
import com.cylanex.sdk.ui.pay.WebPayActivity;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 平台币充值
 */
public class WalletRechargeFragment extends BaseFragment {
    private TextView tvCurrentBalance;
    private LinearLayout xtLayoutInput;
    private EditText etAmount;
    private RelativeLayout xtLayoutWxPay;
    private CheckBox xtCbWx;
    private RelativeLayout xtLayoutZfbPay;
    private CheckBox xtCbZfb;
    private TextView tvAmount;
    private TextView tvPay;

    /**
     * Shows the recharge rules text, which is chosen from is_activity once the wallet info request
     * succeeds.
     */
    private TextView xt_tv_reminder;

    private NoScrollGirdView gridView;
    /**
     * Created once with the fragment and attached to the grid in initView; defaultData and grid
     * clicks fill it with configData.
     */
    private final RechargeQuickAdapter adapter = new RechargeQuickAdapter();

    private Runnable onBackCallback;


    /**
     * Quick recharge entries from the server, replaced by defaultData. While the list is empty the
     * pay button refuses to submit, and grid clicks are ignored.
     */
    private List<RechargeQuick> configData = new ArrayList();

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    /**
     * Starts as Alipay to match defaultData, which checks the Alipay box. It is sent as paycode
     * when an order is placed.
     */
    private String payType = PayDispatcher.PAYMENT_METHOD_ALIPAY;

    private static final String EXTRA_WALLET_BALANCE = "wallet_balance";

    /**
     * Set from the wallet info response. For fixed-amount items it is sent as recharge_type; it
     * stays 0 if that request fails.
     */
    private int is_activity = 0; //是否是活动充值 1活动
    /**
     * Index into configData of the selected entry. pay reads its id, app_recharge_id and
     * user-define flag from this index.
     */
    private int currentPosition = 0; //选择的充值快捷额度


    @Override
    protected String getLayoutResName() {
        return "yc_fragment_wallet_recharge";
    }

    @Override
    protected void initView(View view) {
        MaterialToolBar toolBar = findViewById(view, "wallet_recharge_toolbar");
        toolBar.setTitle("平台币充值");
        toolBar.setTitleStyle(Typeface.BOLD);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });
        tvCurrentBalance = findViewById(view, "xt_tv_current_balance");
        xtLayoutInput = findViewById(view, "xt_layout_input");
        etAmount = findViewById(view, "xt_et_amount");
        xtLayoutWxPay = findViewById(view, "xt_layout_wx_pay");
        xtCbWx = findViewById(view, "xt_cb_wx");
        xtLayoutZfbPay = findViewById(view, "xt_layout_zfb_pay");
        xtCbZfb = findViewById(view, "xt_cb_zfb");
        tvAmount = findViewById(view, "xt_tv_amount");
        tvPay = findViewById(view, "xt_tv_pay");
        gridView = findViewById(view, "xt_recharge_gird_view");
        gridView.setAdapter(adapter);
        xt_tv_reminder = findViewById(view, "xt_tv_reminder");
        // Mirrors typed text into tvAmount with two decimals. For example, "12.5" shows "12.50",
        // and a lone "." cannot be parsed, so it shows "0.00".
        ViewHelper.setOnAfterTextChangedListener(etAmount, new Callback.Callable<String>() {
            @Override
            public void call(String str) {
                // Only an empty string takes this branch. Whitespace-only text falls through to
                // the parse, which fails and also gives 0.00.
                if (str.trim().isEmpty() && str.length() <= 0) {
                    tvAmount.setText("0.00");
                } else {
                    double payMoney;
                    try {
                        payMoney = Double.parseDouble(str);
                    } catch (NumberFormatException e) { //只输入了小数点等，尚不是金额
                        payMoney = 0;
                    }
                    DecimalFormat df = new DecimalFormat("0.00");//格式化到小数点后两位
                    tvAmount.setText(String.format("%s", df.format(payMoney)));
                }
            }
        });
        // Tapping the whole row checks its box and unchecks the other. The checked-change
        // listeners below then set the same payType.
        xtLayoutWxPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xtCbWx.setChecked(true);
                xtCbZfb.setChecked(false);
                payType = PayDispatcher.PAYMENT_METHOD_WECHAT;
            }
        });
        xtLayoutZfbPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xtCbZfb.setChecked(true);
                xtCbWx.setChecked(false);
                payType = PayDispatcher.PAYMENT_METHOD_ALIPAY;
            }
        });
        // 微信支付选项的点击事件
        xtCbWx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    xtCbZfb.setChecked(false);
                    payType = PayDispatcher.PAYMENT_METHOD_WECHAT;
                }
            }
        });
        // 支付宝支付选项的点击事件
        xtCbZfb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    xtCbWx.setChecked(false);
                    payType = PayDispatcher.PAYMENT_METHOD_ALIPAY;
                }
            }
        });
        // 充值快捷点击事件
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps exactly one entry marked: every flag is cleared first, then the tapped
                // entry is set to 1.
                currentPosition = position;
                if (configData.size() > 0) {
                    for (int i = 0; i < configData.size(); i++) {
                        RechargeQuick bean = configData.get(i);
                        bean.setIs_select(0);
                        configData.set(i, bean);
                    }
                    RechargeQuick bean = configData.get(position);
                    bean.setIs_select(1);
                    configData.set(position, bean);
                    adapter.setData(configData);
                    // A fixed item shows its amount with ".00" appended, so a recharge of 30 shows
                    // "30.00", and the input row is hidden. A user-defined item shows the input
                    // and resets the amount to 0.00 until the user types.
                    if (configData.get(position).getIs_user_define() == 0) {
                        etAmount.setText("");
                        // tvAmount is written after etAmount is cleared, so this value is the one
                        // left showing even if the clear fires the text listener.
                        tvAmount.setText(configData.get(position).getRecharge() + ".00");
                        xtLayoutInput.setVisibility(View.GONE);
                    } else {
                        etAmount.setText("");
                        tvAmount.setText("0.00");
                        xtLayoutInput.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // 立即充值按钮
        tvPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The amount is read back from the displayed text, so "0.00" stands for no amount
                // chosen. An empty configData also blocks payment, because pay indexes into it.
                String amount = tvAmount.getText().toString();
                if (amount.equals("0.00") || configData.isEmpty()) {
                    ToastHelper.show("请选择充值金额");
                } else {
                    pay(amount);
                }
            }
        });
    }

    @Override
    protected void initData() {

        // Falls back to an empty bundle so a fragment without arguments reads an empty balance
        // string instead of failing on null.
        Bundle bundle = this.getArguments() != null ? this.getArguments() : Bundle.EMPTY;

        // The balance from the caller is shown at once, rounded down to two decimals. The server
        // value replaces it when getRechargeDetail succeeds.
        Number balance = BigDecimalHelper.format(bundle.getString(EXTRA_WALLET_BALANCE, ""));
        this.tvCurrentBalance.setText(
                BigDecimalHelper.formatAmount(balance, 2, RoundingMode.DOWN));

        getRechargeDetail();
        // Registers on the shared PayDispatcher. Only code 1 leaves the screen through
        // onBackCallback; every other code is ignored here.
        PayDispatcher.with().setRechargeCallback(new OnRechargeResultCallbacks() {
            @Override
            public void onResult(int code) {
                if (code == 1) {
                    if (onBackCallback != null) {
                        onBackCallback.run();
                    }
                }
            }
        });
    }

    /**
     * An empty list is ignored and the previous configData is kept. Otherwise the first entry is
     * selected and the UI is reset to Alipay. For example, a first recharge of 10 shows "10.00".
     * Checking the Alipay box fires its listener, which sets payType back to Alipay.
     */
    private void defaultData(List<RechargeQuick> payConfigBeanList) {
        if (payConfigBeanList.size() > 0) {
            configData = payConfigBeanList;
            RechargeQuick bean = configData.get(0);
            bean.setIs_select(1);
            configData.set(0, bean);
            currentPosition = 0;
            xtLayoutInput.setVisibility(View.GONE);
            etAmount.setText("");
            tvAmount.setText(bean.getRecharge() + ".00");
            xtCbWx.setChecked(false);
            xtCbZfb.setChecked(true);
            adapter.setData(configData);

        }
    }

    /**
     * Without a token no request is sent and the expired-token dialog is shown. Otherwise the
     * balance request and the quick-list request go out together with the same token map.
     */
    private void getRechargeDetail() {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        } else {
            Map<String, String> map = new HashMap<>();
            map.put("token", token);
            getRechargeDetail(map);
            getRechargeQuickList(map);
        }
    }

    /**
     * Only a success code updates the balance, is_activity and the rules text. Errors,
     * cancellation and bad JSON leave the screen as it was.
     */
    private void getRechargeDetail(Map<String, String> map) {
        ClientRequest.with()
                .post(HostConstants.getWalletUserInfo, map, new Callback.PrepareCallback<String, ResultBody<String>>() {
                    @Override
                    public ResultBody<String> prepare(String response) throws Throwable {
                        return ResultBody.format(response);
                    }

                    @Override
                    public void onSuccess(ResultBody<String> result) {
                        if (result.getCode() == ResultBody.SUCCESS) {
                            try {
                                JSONObject object = new JSONObject(result.getData());
                                String money = object.optString("money");
                                // optInt gives 0 when the field is missing, so the normal rules
                                // text is shown.
                                is_activity = object.optInt("is_activity");
                                tvCurrentBalance.setText(money);
                                if (is_activity == 1) {
                                    StringBuilder stringBuilder = new StringBuilder("1.通过此活动页面充值平台币将计做平台币赠币\n");
                                    stringBuilder.append("2.平台币赠币可在适用于全平台游戏充值（0.1折游戏除外）\n");
                                    stringBuilder.append("3.平台币可抵扣1元实际充值，赠送平台币和平台币有同等效力\n");
                                    xt_tv_reminder.setText(getSpannableString(stringBuilder.toString()));
                                } else {
                                    StringBuilder stringBuilder = new StringBuilder("1.充值额度单笔最小1元，单笔最高10000元\n");
                                    stringBuilder.append("2.当日累计充值不超过50000元\n");
                                    xt_tv_reminder.setText(getSpannableString(stringBuilder.toString()));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {

                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {

                    }
                });
    }

    /**
     * Returns the note with every character uncoloured except the one phrase below, which is
     * coloured red. Empty input gives an empty span string.
     */
    private SpannableString getSpannableString(String noteContent) {
        if (TextHelper.isEmpty(noteContent)) {
            return new SpannableString("");
        }
        SpannableString styledText = new SpannableString(
                noteContent);
        ForegroundColorSpan redColorSpan = new ForegroundColorSpan(Color.RED);
        String upContent = "0.1折游戏除外";
        // indexOf returns -1 when the phrase is absent, as it is in the non-activity rules text.
        // No span is set in that case.
        int upIndex = noteContent.indexOf(upContent);
        // 仅在文案中包含该段落时才标红
        if (upIndex >= 0) {
            styledText.setSpan(redColorSpan, upIndex,
                    upIndex + upContent.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return styledText;
    }

    /**
     * The list is applied only when the code is a success and the data is non-null. Otherwise
     * configData stays as it was, and an empty list keeps payment blocked.
     */
    private void getRechargeQuickList(Map<String, String> map) {
        ClientRequest.with()
                .post(HostConstants.walletRechargeList, map, new Callback.PrepareCallback<String, ResultBody<List<RechargeQuick>>>() {
                    @Override
                    public ResultBody<List<RechargeQuick>> prepare(String response) throws Throwable {
                        return RechargeQuick.format(response);
                    }

                    @Override
                    public void onSuccess(ResultBody<List<RechargeQuick>> result) {
                        if (result.getCode() == ResultBody.SUCCESS && result.getData() != null) {
                            defaultData(result.getData());
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {

                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {

                    }
                });
    }

    /**
     * amount is the displayed tvAmount text. recharge_id and app_recharge_id come from the entry
     * at currentPosition.
     */
    private void pay(String amount) {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        } else {
            Map<String, String> map = new HashMap<>();
            map.put("token", token);
            map.put("paycode", payType);
            map.put("amount", amount); //充值包金额
            map.put("recharge_id", configData.get(currentPosition).getId() + ""); //对应快捷充值列表中的id字段
            map.put("app_recharge_id", configData.get(currentPosition).getApp_recharge_id() + "");
            // A user-defined amount is always sent as recharge_type 0. Fixed items send the
            // activity flag from the wallet info response.
            if (configData.get(currentPosition).getIs_user_define() == 1) {
                map.put("recharge_type", "0");
            } else {
                map.put("recharge_type", is_activity + "");
            }
            ClientRequest.with()
                    .post(HostConstants.rechargeParking, map, new Callback.PrepareCallback<String, ResultBody<String>>() {
                        @Override
                        public ResultBody<String> prepare(String response) throws Throwable {
                            return ResultBody.format(response);
                        }

                        @Override
                        public void onSuccess(ResultBody<String> result) {
                            // Code 200 means the order was created and its paycode and from fields
                            // are handed to the web pay page. Any other code shows the server
                            // message.
                            if (result.getCode() == 200) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result.getData());
                                    String paycode = jsonObject.optString("paycode");
                                    String from = jsonObject.optString("from");
                                    // WebPayActivity receives the order as a one-element list,
                                    // bundled by toBundle with the value 1.
                                    ArrayList<OrderPayUrl> payUrl = new ArrayList();
                                    payUrl.add(new OrderPayUrl(paycode, from));
                                    try {
                                        Intent intent = new Intent(getActivity(),
                                                WebPayActivity.class);
                                        intent.putExtras(WebPayActivity.toBundle(payUrl, 1));
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {
                                        LogHelper.d("未找到支付页面，请按照SDK对接文档认真添加AndroidManifest中所需要的配置!");
                                        PayDispatcher.with().notifyResult(0);
                                        ToastHelper.show("支付失败!");
                                    }
                                } catch (JSONException e) {
                                    ToastHelper.show("支付失败!");
                                    e.printStackTrace();
                                }
                            } else {
                                ToastHelper.show(result.getMsg());
                            }

                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            // A request error shows a different message when WeChat was chosen,
                            // pointing the user to another payment method. All other cases show a
                            // generic failure.
                            if (payType.equals(PayDispatcher.PAYMENT_METHOD_WECHAT)) {
                                ToastHelper.show("支付方式暂不可用，请选择其他支付方式!");
                            } else {
                                ToastHelper.show("支付失败!");
                            }
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {
                            ToastHelper.show("支付失败!");
                        }
                    });
        }
    }
}
