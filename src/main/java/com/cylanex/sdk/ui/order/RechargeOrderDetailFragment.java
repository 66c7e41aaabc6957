/*
 * Shows the details of one order, looked up by its order number, and lets the user cancel it. The
 * host passes the number through the Bundle built by toBundle, and initView binds the toolbar and
 * views. initData then reads the number, posts a detail request with the stored token, and fills
 * in the status, amount, number, time and a row for each successful payment. The cancel button
 * opens a confirmation dialog, and confirming posts a cancel request for the same orderNumber.
 * Back navigation and a successful cancel are reported only through the two Runnable callbacks the
 * host sets.
 */
package com.cylanex.sdk.ui.order;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.widget.MaterialToolBar;
import com.cylanex.sdk.ui.common.LoadingDialogWrapper;
import com.cylanex.sdk.ui.common.MsgAlertDialog;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.RechargeOrderDetail;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class RechargeOrderDetailFragment extends BaseFragment {

    /**
     * toBundle writes the order number under this key and initData reads it back, so both sides
     * must keep using the same key.
     */
    private static final String EXTRA_ORDER_NUMBER = "order_number";
    /**
     * Holds the parsed detail from the last response whose code was SUCCESS; it is assigned only
     * in the detail request's onSuccess.
     */
    private RechargeOrderDetail order;
    /**
     * Set only in initData from the arguments and reused by cancelOrder, so a cancel sends
     * whatever number initData read, which is null if no argument was given.
     */
    private String orderNumber;
    /**
     * Created in initView; every success, error and cancel path of both requests dismisses it
     * after a null check.
     */
    private LoadingDialogWrapper loadingDialogWrapper;
    private TextView order_info_states;
    private TextView order_name;
    private TextView order_amount;
    private TextView order_number;
    private TextView order_time;
    /**
     * Container that gets one inflated row for each payment log with status 1.
     */
    private LinearLayout pay_type;
    /**
     * Action bar holding the cancel and pay-again buttons, shown for status 0 and 2 and hidden for
     * 1 and 4; any other status leaves it as the layout defines it.
     */
    private LinearLayout llOperating;
    private TextView tvCancel;
    private TextView tvMakeUp;

    /**
     * Both callbacks are optional: each is null-checked before it runs, so leaving one unset makes
     * that event do nothing.
     */
    private Runnable onBackCallback;
    private Runnable onOrderChangedCallback;

    public RechargeOrderDetailFragment() {
    }

    /**
     * Builds the fragment arguments, for example toBundle("A1") maps "order_number" to "A1", which
     * initData reads into orderNumber.
     */
    public static Bundle toBundle(String orderNumber) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_ORDER_NUMBER, orderNumber);
        return bundle;
    }

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    public void setOnOrderChangedCallback(Runnable onOrderChangedCallback) {
        this.onOrderChangedCallback = onOrderChangedCallback;
    }

    @Override
    protected String getLayoutResName() {
        // Layout resource name as a string; it must match the layout file that defines the view
        // names looked up in initView.
        return "yc_fragment_recharge_order_detail";
    }

    @Override
    protected void initView(View root) {
        // Created here so the requests started in initData and cancelOrder can show it while they
        // run.
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());
        MaterialToolBar toolBar = findViewById(root, "recharge_order_toolbar");
        toolBar.setTitle("订单详情");
        toolBar.setTitleStyle(Typeface.BOLD);
        // The toolbar's navigation only forwards to onBackCallback and does not pop anything
        // itself.
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallback != null) onBackCallback.run();
            }
        });

        llOperating = findViewById(root, "xt_ll_order_info_operating");
        tvCancel = findViewById(root, "xt_tv_order_info_cancel");
        tvMakeUp = findViewById(root, "xt_tv_order_info_make_up");
        order_info_states = findViewById(root, "xt_tv_order_info_states");
        order_name = findViewById(root, "xt_tv_order_name");
        order_amount = findViewById(root, "xt_tv_order_amount");
        order_number = findViewById(root, "xt_tv_order_number");
        order_time = findViewById(root, "xt_tv_order_time");
        pay_type = findViewById(root, "xt_ll_pay_type");
        // Cancelling always goes through the confirmation dialog first; no request is sent from
        // this click directly.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelAlertDialog();
            }
        });
    }

    @Override
    protected void initData() {
        // Without arguments, Bundle.EMPTY is used so the lookup yields null instead of throwing.
        Bundle args = getArguments() != null ? getArguments() : Bundle.EMPTY;
        orderNumber = args.getString(EXTRA_ORDER_NUMBER);

        String token = AccountManager.with().getToken();
        // With an empty token, the expiry dialog is shown and no request is sent, so every view
        // keeps its layout defaults.
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
        } else {
            Map<String, String> param = new HashMap<>();
            param.put("token", token);
            param.put("ordernumber", orderNumber);
            // The loading dialog is shown only while the fragment reports itself as visible to the
            // user.
            if (loadingDialogWrapper != null && getUserVisibleHint())
                loadingDialogWrapper.show();
            ClientRequest.with().post(HostConstants.getSpendOrderDetail, param, new Callback.PrepareCallback<String, ResultBody<RechargeOrderDetail>>() {
                @Override
                public ResultBody<RechargeOrderDetail> prepare(String rawData) throws Throwable {
                    // prepare turns the raw response body into a typed ResultBody before onSuccess
                    // receives it.
                    return RechargeOrderDetail.format(rawData);
                }

                @Override
                public void onSuccess(ResultBody<RechargeOrderDetail> result) {
                    if (loadingDialogWrapper != null)
                        loadingDialogWrapper.dismiss();
                    // A code other than SUCCESS only toasts the server message and leaves all
                    // views untouched.
                    if (result.getCode() == ResultBody.SUCCESS) {
                        order = result.getData();
                        // Status codes map to icon, label, action bar visibility and amount
                        // colour: 0 pending, 1 success, 2 failed, 4 closed. Any other code matches
                        // no case, yet the name, amount, number, time and payment rows below are
                        // still filled.
                        switch (order.getStatus()) {
                            case 0://待支付
                                Drawable wait_drawable = getResources().getDrawable(getDrawableId("yc_icon_order_wait"));
                                // setCompoundDrawables draws a drawable only with bounds already
                                // set, so each branch sizes the icon to its minimum size first.
                                wait_drawable.setBounds(0, 0, wait_drawable.getMinimumWidth(), wait_drawable.getMinimumHeight());//设置边界
                                order_info_states.setCompoundDrawables(wait_drawable, null, null, null);
                                order_info_states.setText("待支付");
                                // Pay-again label, for example a payamount of 6 gives "￥6 继续支付";
                                // the amount turns orange in states that show the action bar and
                                // grey in the others.
                                tvMakeUp.setText(String.format("￥%s 继续支付", order.getPayamount()));
                                llOperating.setVisibility(View.VISIBLE);
                                order_amount.setTextColor(Color.parseColor("#fff67940"));
                                break;
                            case 1://交易成功
                                Drawable suc_drawable = getResources().getDrawable(getDrawableId("yc_icon_order_success"));
                                suc_drawable.setBounds(0, 0, suc_drawable.getMinimumWidth(), suc_drawable.getMinimumHeight());//设置边界
                                order_info_states.setCompoundDrawables(suc_drawable, null, null, null);
                                order_info_states.setText("交易成功");
                                tvMakeUp.setText(String.format("￥%s 继续支付", order.getPayamount()));
                                llOperating.setVisibility(View.GONE);
                                order_amount.setTextColor(Color.parseColor("#aeaeae"));
                                break;
                            case 2://交易失败
                                Drawable fail_drawable = getResources().getDrawable(getDrawableId("yc_icon_order_fail"));
                                fail_drawable.setBounds(0, 0, fail_drawable.getMinimumWidth(), fail_drawable.getMinimumHeight());//设置边界
                                order_info_states.setCompoundDrawables(fail_drawable, null, null, null);
                                order_info_states.setText("交易失败");
                                tvMakeUp.setText(String.format("￥%s 继续支付", order.getPayamount()));
                                llOperating.setVisibility(View.VISIBLE);
                                order_amount.setTextColor(Color.parseColor("#fff67940"));
                                break;
                            case 4://交易关闭
                                Drawable close_drawable = getResources().getDrawable(getDrawableId("yc_icon_order_cancel"));
                                close_drawable.setBounds(0, 0, close_drawable.getMinimumWidth(), close_drawable.getMinimumHeight());//设置边界
                                order_info_states.setCompoundDrawables(close_drawable, null, null, null);
                                order_info_states.setText("交易关闭");
                                tvMakeUp.setText(String.format("￥%s 继续支付", order.getPayamount()));
                                llOperating.setVisibility(View.GONE);
                                order_amount.setTextColor(Color.parseColor("#aeaeae"));
                                break;
                        }
                        order_name.setText(String.format("购买游戏内%s商品", order.getOrderGoodsName()));
                        // The order amount is shown as a debit, for example an orderamount of 30
                        // is displayed as "-30".
                        order_amount.setText(String.format("-%s", order.getOrderamount()));
                        order_number.setText(order.getOrdernumber());
                        order_time.setText(order.getCreatetime());
                        // Only logs with status 1 produce a row, and rows are appended to pay_type
                        // without removing existing children.
                        if (order.getOrder_pay_logs() != null && order.getOrder_pay_logs().size() > 0) {
                            for (int i = 0; i < order.getOrder_pay_logs().size(); i++) {
                                RechargeOrderDetail.OrderPayLogs orderPayLogs = order.getOrder_pay_logs().get(i);
                                if (orderPayLogs.getStatus() == 1) {//支付成功
                                    // Each row is inflated from a layout looked up by name, with
                                    // no parent, and is attached through addView.
                                    View content = LayoutInflater.from(getActivity()).inflate(
                                            ResHelper.getLayout(getActivity(),
                                                    "yc_widget_order_info_pay_type"),
                                            null);
                                    TextView payType = ResHelper.findViewById(content,
                                            "xt_order_info_pay_type");
                                    TextView payAmount = ResHelper.findViewById(content,
                                            "xt_order_info_pay_amount");
                                    // For example a paycodename of X and an amount of 10 render as
                                    // "X：" and "￥10".
                                    payType.setText(String.format("%s：", orderPayLogs.getPaycodename()));
                                    payAmount.setText(String.format("￥%s", orderPayLogs.getAmount()));
                                    pay_type.addView(content);
                                }
                            }
                        }
                    } else ToastHelper.show(result.getMsg());
                }

                @Override
                public void onError(Throwable e, boolean isOnCallback) {
                    // Network failure and cancellation end the same way: the dialog is dismissed
                    // and the same load-failure toast is shown.
                    if (loadingDialogWrapper != null)
                        loadingDialogWrapper.dismiss();
                    ToastHelper.show("加载详情失败!");
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    if (loadingDialogWrapper != null)
                        loadingDialogWrapper.dismiss();
                    ToastHelper.show("加载详情失败!");
                }
            });
        }

    }

    /**
     * Only a confirm listener is set, so cancelOrder runs solely when the user presses the confirm
     * button.
     */
    private void showCancelAlertDialog() {
        new MsgAlertDialog.Builder()
                .setTitle("取消订单")
                .setMessage("是否取消订单")
                .setOnConfirmListener("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelOrder();
                    }
                })
                .show(getChildFragmentManager());
    }

    /**
     * Repeats initData's token check, then posts the cancel for orderNumber with order_type fixed
     * to "spend".
     */
    private void cancelOrder() {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
        } else {
            Map<String, String> param = new HashMap<>();
            param.put("token", token);
            param.put("order_type", "spend");
            param.put("ordernumber", orderNumber);
            if (loadingDialogWrapper != null && getUserVisibleHint())
                loadingDialogWrapper.show();
            ClientRequest.with().post(HostConstants.operateOrder, param, new Callback.PrepareCallback<String, ResultBody<String>>() {
                @Override
                public ResultBody<String> prepare(String rawData) throws Throwable {
                    // The data comes back as a raw string, which onSuccess parses as JSON to get
                    // the real outcome.
                    return ResultBody.format(rawData);
                }

                @Override
                public void onSuccess(ResultBody<String> result) {
                    if (loadingDialogWrapper != null)
                        loadingDialogWrapper.dismiss();
                    // A SUCCESS code alone is not treated as a cancel; the data must also hold
                    // status 1. With any other code only the dialog is dismissed and no toast
                    // appears.
                    if (result.getCode() == ResultBody.SUCCESS) {
                        try {
                            JSONObject jsonObject = new JSONObject(result.getData());
                            // optInt returns 0 when "status" is absent, so a missing field counts
                            // as a refusal and shows the server message.
                            if (jsonObject.optInt("status") == 1) {
                                ToastHelper.show("订单取消成功!");
                                if (onOrderChangedCallback != null) {
                                    // The host is told the order changed; this fragment does not
                                    // reload its own views afterwards.
                                    onOrderChangedCallback.run();
                                }
                            } else {
                                ToastHelper.show(result.getMsg());
                            }
                        } catch (JSONException e) {
                            // Data that is not valid JSON is reported as a failed cancel.
                            ToastHelper.show("订单取消失败!");
                        }
                    }
                }

                @Override
                public void onError(Throwable e, boolean isOnCallback) {
                    // Error and cancellation both dismiss the dialog and show the same
                    // cancel-failure toast.
                    if (loadingDialogWrapper != null)
                        loadingDialogWrapper.dismiss();
                    ToastHelper.show("订单取消失败!");
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    if (loadingDialogWrapper != null)
                        loadingDialogWrapper.dismiss();
                    ToastHelper.show("订单取消失败!");
                }
            });
        }
    }
}
