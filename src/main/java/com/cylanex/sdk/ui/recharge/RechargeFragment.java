/*
 * Shows a full-screen checkout dialog for the OrderBody passed in its arguments. It creates a
 * pre-payment order on the server, then lets the user combine a coupon, discount, welfare coins,
 * balance, a platform activity and one third-party method before paying. The fragment hands itself
 * to RechargeSubjectImpl.create and implements RechargeObserver: user choices and server data are
 * pushed into that subject, and the onRefresh methods redraw rows and keep selectedPayMethods in
 * step. Control runs from initData to createAdvancePaymentOrder to setRechargeOrderDetail, and
 * payOrder refuses to submit until one creation has succeeded. Payment posts the collected
 * methods, then reports a zero-amount result, opens WebPayActivity with the returned URLs, or
 * reports failure through PayDispatcher.
 */
package com.cylanex.sdk.ui.recharge;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.callback.OnConsumer;
import com.cylanex.sdk.core.ex.HttpException;
import com.cylanex.sdk.core.image.ImageManagerImpl;
import com.cylanex.sdk.core.provider.ApplicationWrapper;
import com.cylanex.sdk.core.util.BigDecimalHelper;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.StatusBarHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.util.WaterMarkHelper;
import com.cylanex.sdk.open.data.OrderBody;
import com.cylanex.sdk.ui.common.LoadingDialogWrapper;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.OrderPayUrl;
import com.cylanex.sdk.ui.data.model.RechargeOrder;
import com.cylanex.sdk.ui.data.model.RechargeOrderCouponList;
import com.cylanex.sdk.ui.pay.PayDispatcher;
import com.cylanex.sdk.ui.pay.WebPayActivity;
import com.cylanex.sdk.ui.recharge.event.OrderPayMethodCollect;
import com.cylanex.sdk.ui.recharge.event.RechargeMethod;
import com.cylanex.sdk.ui.recharge.event.RechargeObserver;
import com.cylanex.sdk.ui.recharge.event.RechargeSubject;
import com.cylanex.sdk.ui.recharge.event.RechargeSubjectImpl;

import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeFragment extends BaseDialogFragment implements View.OnClickListener, RechargeObserver {

    /**
     * Bundle key written by toBundle and read back by initData; both sides must use this same
     * constant.
     */
    private static final String EXTRA_ORDER_BODY = "order_body";

    /**
     * Set to true after the first successful pre-payment response and never reset in this
     * fragment. While false, payOrder only shows a toast.
     */
    private boolean isCreateOrderCompleted;
    private LoadingDialogWrapper loadingDialogWrapper;
    /**
     * Built when the instance is constructed, before any view exists, with this fragment as
     * observer. The fragment later reads the final pay amount and the available coupon list back
     * from it.
     */
    private final RechargeSubject subject=RechargeSubjectImpl.create(this);
    /**
     * Holds one entry per RechargeMethod, which payOrder converts into the payList parameter; put
     * replaces an existing entry for the same key. At most one of ALI_PAY and WECHAT_PAY is
     * present, because setThirdPayMethodSelected removes the other before adding and the
     * zero-amount settlement removes both.
     */
    private final ConcurrentHashMap<RechargeMethod, OrderPayMethodCollect> selectedPayMethods = new ConcurrentHashMap<>();
    /**
     * Remembers the user's last third-party choice so onRefreshOrderSettlementAmount can reselect
     * it after a recalculation; it stays ALI_PAY until the user taps another method.
     */
    private RechargeMethod thirdPayMethod = RechargeMethod.ALI_PAY;
    private OrderBody orderBody;
    /**
     * Server-assigned number taken from the pre-payment response and sent as ordernumber on
     * payment; it is separate from the cpNumber shown in the header.
     */
    private String orderNumber;

    private View rechargeContainer;

    private TextView balanceView;
    private TextView welfareCoinView;

    private TextView orderNumberView;
    private ImageView gameLogoView;
    private TextView gameNameView;
    private TextView goodsNameView;
    private TextView goodsAmountSymbolView;
    private TextView goodsAmountView;

    private TextView couponAmountView;
    private RelativeLayout couponSelector;
    private LinearLayout discountSelector;
    private TextView discountTitle;
    private TextView discountAmountView;
    private RelativeLayout welfareSelector;
    private ImageView welfareCheck;
    private TextView welfareAmountView;
    private RelativeLayout balanceSelector;
    private ImageView balanceCheck;
    private TextView balanceAmountView;
    private LinearLayout activityContainer;
    private TextView platformActivityTitle;
    private LinearLayout platformActivityDescribe;
    private LinearLayout platformActivitySelector;
    private ImageView platformActivityCheck;

    private LinearLayout thirdPayContainer;
    private LinearLayout weChatPayMethod;
    private ImageView weChatPayCheck;
    private LinearLayout aliPayMethod;
    private ImageView aliPayCheck;
    private TextView orderPayAmountView;
    private TextView nowPayView;

    private LinearLayout platformCurrencySelector;
    private TextView platformCurrencyAmount;

    /**
     * Stores the order under EXTRA_ORDER_BODY for use as the fragment's arguments. Without it,
     * initData shows an error toast and creates no order.
     */
    public static Bundle toBundle(OrderBody orderBody) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_ORDER_BODY, orderBody);
        return bundle;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_recharge";
    }

    @Override
    protected String dialogStyle() {
        return "YCSDK.AppTheme.ThemeOverlay.FullScreen.AlertDialog";
    }

    @Override
    protected void initView(View rootView) {
        // Window sizing is applied here and again in onResume and onConfigurationChanged, so the
        // full-size black layout is set again at each of those points.
        setDialogWindowSize();
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());
        rechargeContainer = findViewById(rootView, "recharge_container");
        // Closes the dialog directly; this path reports no result to PayDispatcher.
        findViewById(rootView, "recharge_back").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        balanceView = findViewById(rootView, "recharge_balance");
        welfareCoinView = findViewById(rootView, "recharge_welfare_coin");
        orderNumberView = findViewById(rootView, "recharge_order_number");
        gameLogoView = findViewById(rootView, "recharge_game_logo");
        gameNameView = findViewById(rootView, "recharge_game_name");
        goodsNameView = findViewById(rootView, "recharge_goods");
        goodsAmountSymbolView = findViewById(rootView, "recharge_goods_amount_symbol");
        goodsAmountView = findViewById(rootView, "recharge_goods_amount");
        couponAmountView = findViewById(rootView, "recharge_coupon_amount");
        couponSelector = findViewById(rootView, "recharge_coupon_selector");
        // Each tappable row registers this fragment as its listener, and onClick tells the rows
        // apart by view id.
        couponSelector.setOnClickListener(this);
        discountSelector = findViewById(rootView, "recharge_discount_selector");
        discountTitle = findViewById(rootView, "recharge_discount_title");
        discountAmountView = findViewById(rootView, "recharge_discount_amount");
        welfareSelector = findViewById(rootView, "recharge_welfare_selector");
        welfareCheck = findViewById(rootView, "recharge_welfare_check");
        welfareAmountView = findViewById(rootView, "recharge_welfare_amount");
        welfareSelector.setOnClickListener(this);
        balanceSelector = findViewById(rootView, "recharge_balance_selector");
        balanceCheck = findViewById(rootView, "recharge_balance_check");
        balanceAmountView = findViewById(rootView, "recharge_balance_amount");
        balanceSelector.setOnClickListener(this);
        activityContainer = findViewById(rootView, "recharge_activity_container");
        platformActivityTitle = findViewById(rootView, "recharge_activity_title");
        platformActivityDescribe = findViewById(rootView, "recharge_activity_describe");
        platformActivityDescribe.setOnClickListener(this);
        platformActivitySelector = findViewById(rootView, "recharge_activity_selector");
        platformActivityCheck = findViewById(rootView, "recharge_activity_check");
        platformActivitySelector.setOnClickListener(this);
        thirdPayContainer = findViewById(rootView, "recharge_third_pay_container");
        weChatPayMethod = findViewById(rootView, "recharge_wechat_pay_method");
        weChatPayCheck = findViewById(rootView, "recharge_wechat_pay_check");
        weChatPayMethod.setOnClickListener(this);
        aliPayMethod = findViewById(rootView, "recharge_alipay_pay_method");
        aliPayCheck = findViewById(rootView, "recharge_ali_pay_check");
        aliPayMethod.setOnClickListener(this);
        orderPayAmountView = findViewById(rootView, "recharge_pay_amount");
        nowPayView = findViewById(rootView, "recharge_now_pay");
        nowPayView.setOnClickListener(this);
        // The platform currency row gets no click listener; it only displays what
        // onRefreshPlatformUseState writes into it.
        platformCurrencySelector = findViewById(rootView, "platform_currency_selector");
        platformCurrencyAmount = findViewById(rootView, "platform_currency_amount");
    }

    @Override
    protected void initData() {
        setDialogWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        String accountName = AccountManager.with().getUsername();
        // The container background is watermarked with the current account's username.
        WaterMarkHelper.setWaterMarkBackground(rechargeContainer, accountName);
        // Missing arguments fall back to Bundle.EMPTY, so getParcelable returns null and the error
        // branch below runs instead of failing on a null bundle.
        Bundle data = getArguments() != null ? getArguments() : Bundle.EMPTY;
        orderBody = data.getParcelable(EXTRA_ORDER_BODY);
        if (orderBody == null) {
            ToastHelper.show("订单异常!");
        } else {
            orderNumberView.setText(String.format("订单编号:  %s", orderBody.getCpNumber()));
            goodsNameView.setText(orderBody.getProductName());
            gameNameView.setText(orderBody.getGameName());
            goodsAmountSymbolView.setText(BigDecimalHelper.getCurrencySymbol());
            // The price is formatted to two places with RoundingMode.DOWN, so any extra digits are
            // dropped rather than rounded up.
            goodsAmountView.setText(BigDecimalHelper.formatAmount(orderBody.getProductPrice(), 2, RoundingMode.DOWN));
            // Order creation starts only after the header fields are filled; its response fills in
            // the rest through setRechargeOrderDetail.
            createAdvancePaymentOrder();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setDialogWindowSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setDialogWindowSize();
    }

    /**
     * 设置显示窗口为全屏大小。
     */
    private void setDialogWindowSize() {
        // Both the dialog and its window may be null, so each is checked first. The window is then
        // forced to MATCH_PARENT in both directions, and the root view is painted black to match
        // the translucent black status bar.
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                StatusBarHelper.translucent(window, Color.BLACK);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                if (getView() != null)
                    getView().setBackgroundColor(Color.BLACK);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The map is cleared before super, so every collected pay method is dropped and a
        // recreated view starts from an empty payList until the onRefresh methods fill it again.
        selectedPayMethods.clear();
        super.onDestroyView();
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null)
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch null-checks its field before comparing ids, so a click that arrives while a
        // field is still unset falls through to the next branch.
        if (couponSelector != null && v.getId() == couponSelector.getId()) {
            showOrderCouponListDialog();
        } else if (welfareSelector != null && v.getId() == welfareSelector.getId()) {
            // The selected state lives on the row view itself, and the check icon follows it. All
            // three toggle states (welfare, balance, activity) are then sent together, so the
            // subject always gets the whole combination. For example, with welfare on and balance
            // off, tapping balance sends welfare true, balance true and the current activity
            // state.
            boolean isSelected = !welfareSelector.isSelected();
            welfareSelector.setSelected(isSelected);
            welfareCheck.setImageResource(getDrawableId(isSelected ? "yc_svg_rect_check" : "yc_svg_rect_uncheck"));
            subject.setUseDiscountChanged(welfareSelector.isSelected(),balanceSelector.isSelected(),platformActivitySelector.isSelected());
        } else if (balanceSelector != null && v.getId() == balanceSelector.getId()) {
            boolean isSelected = !balanceSelector.isSelected();
            balanceSelector.setSelected(isSelected);
            balanceCheck.setImageResource(getDrawableId(isSelected ? "yc_svg_rect_check" : "yc_svg_rect_uncheck"));
            subject.setUseDiscountChanged(welfareSelector.isSelected(),balanceSelector.isSelected(),platformActivitySelector.isSelected());
        } else if (platformActivityDescribe != null && v.getId() == platformActivityDescribe.getId()) {
            showActivityDescribeDialog();
        } else if (platformActivitySelector != null && v.getId() == platformActivitySelector.getId()) {
            boolean isSelected = !platformActivitySelector.isSelected();
            platformActivitySelector.setSelected(isSelected);
            platformActivityCheck.setImageResource(getDrawableId(isSelected ? "yc_svg_rect_check" : "yc_svg_rect_uncheck"));
            subject.setUseDiscountChanged(welfareSelector.isSelected(),balanceSelector.isSelected(),platformActivitySelector.isSelected());
        } else if (weChatPayMethod != null && v.getId() == weChatPayMethod.getId()) {
            // A third-party tap only changes the local selection and the map; nothing is sent to
            // the subject.
            setThirdPayMethodSelected(RechargeMethod.WECHAT_PAY);
        } else if (aliPayMethod != null && v.getId() == aliPayMethod.getId()) {
            setThirdPayMethodSelected(RechargeMethod.ALI_PAY);
        } else if (nowPayView != null && v.getId() == nowPayView.getId()) {
            payOrder();
        }
    }

    /**
     * 创建预支付订单。
     */
    private void createAdvancePaymentOrder() {
        // With an empty token, the expired-token dialog is shown and no request is made, so
        // isCreateOrderCompleted keeps its current value.
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("token", token);
            params.put("uid", AccountManager.with().getUid());
            params.put("cpnumber", orderBody.getCpNumber());
            params.put("goods_name", orderBody.getProductName());
            params.put("goods_desc", orderBody.getProductDesc());
            params.put("orderamount", String.valueOf(orderBody.getProductPrice()));
            // The loading dialog is shown only when getUserVisibleHint is true, but every callback
            // below dismisses it either way.
            if (loadingDialogWrapper != null && getUserVisibleHint()) {
                loadingDialogWrapper.show();
            }
            ClientRequest.with().post(HostConstants.createAdvancePaymentOrder, params, new Callback.PrepareCallback<String, ResultBody<RechargeOrder>>() {

                @Override
                public ResultBody<RechargeOrder> prepare(String s) throws Throwable {
                    // Logs the raw response body before it is turned into a ResultBody.
                    LogHelper.d("预支付订单：" + s);
                    return RechargeOrder.format(s);
                }

                @Override
                public void onSuccess(ResultBody<RechargeOrder> result) {
                    // The loader is dismissed before the activity check, so it closes even when
                    // the fragment has been detached; in that case getActivity is null and the
                    // response is dropped.
                    if (loadingDialogWrapper != null) {
                        loadingDialogWrapper.dismiss();
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    if (result.getCode() == ResultBody.SUCCESS) {
                        // The order detail is applied before the flag is set. The flag stays true
                        // on later calls, including a re-creation triggered by code 408 in
                        // payOrder.
                        setRechargeOrderDetail(result.getData());
                        if (!isCreateOrderCompleted) {
                            isCreateOrderCompleted = true;
                        }
                    } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                        // On an expired token, the dialog's action closes this fragment.
                        TokenExceedAlertDialog.show(getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        });
                    } else {
                        ToastHelper.show(result.getMsg());
                    }
                }

                @Override
                public void onError(Throwable throwable, boolean isOnCallback) {
                    if (loadingDialogWrapper != null) {
                        loadingDialogWrapper.dismiss();
                    }
                    // Failure and cancellation show the same creation-failed toast and leave
                    // isCreateOrderCompleted unchanged, so payOrder stays blocked if no creation
                    // has succeeded yet.
                    ToastHelper.show("创建订单失败!");
                }

                @Override
                public void onCancelled(Callback.CancelledException e) {
                    if (loadingDialogWrapper != null) {
                        loadingDialogWrapper.dismiss();
                    }
                    ToastHelper.show("创建订单失败!");
                }
            });
        }
    }

    private void setRechargeOrderDetail(RechargeOrder data) {
        // orderNumber is stored first because payOrder sends it; if this method never runs, the
        // field stays null.
        orderNumber = data.getOrderNumber();
        ImageManagerImpl.with().bind(gameLogoView, data.getGameIcon(), ApplicationWrapper.getImageDefaultOption());
        // The money sum goes through BigDecimalHelper.format and then through the same two-place,
        // round-down formatting used for other amounts.
        balanceView.setText(BigDecimalHelper.formatAmount(BigDecimalHelper.format(data.getMoneySum()), 2, RoundingMode.DOWN));
        welfareCoinView.setText(data.getWelfare());
        //初始支付方式及优惠配置
        subject.setThirdPayMethod(data.getPayList());
        subject.setDiscountConfiguration(data.getPayListExtend());
        //初始数据
        subject.setDataChanged(orderBody.getProductPrice().doubleValue(), data);
    }

    @Override
    public void getAvailableCouponList() {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("token", token);
            params.put("page", "1");//默认获取第一页的数据
            params.put("orderamount", String.valueOf(orderBody.getProductPrice()));
            if (loadingDialogWrapper != null && getUserVisibleHint()) {
                loadingDialogWrapper.show();
            }
            ClientRequest.with().post(HostConstants.getAvailableCouponList, params, new Callback.PrepareCallback<String, ResultBody<Pair<Integer, List<RechargeOrderCouponList>>>>() {

                @Override
                public ResultBody<Pair<Integer, List<RechargeOrderCouponList>>> prepare(String s) throws Throwable {
                    return RechargeOrderCouponList.format(s);
                }

                @Override
                public void onSuccess(ResultBody<Pair<Integer, List<RechargeOrderCouponList>>> result) {
                    if (loadingDialogWrapper != null) {
                        loadingDialogWrapper.dismiss();
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    if (result.getCode() == ResultBody.SUCCESS) {
                        // On success the subject receives the whole Pair of an Integer and the
                        // coupon list.
                        subject.setAvailableCoupon(result.getData());
                    } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                        TokenExceedAlertDialog.show(getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        });
                    } else {
                        ToastHelper.show(result.getMsg());
                    }
                }

                @Override
                public void onError(Throwable throwable, boolean isOnCallback) {
                    if (loadingDialogWrapper != null) {
                        loadingDialogWrapper.dismiss();
                    }
                    // On error and on cancellation the subject receives null instead of a list,
                    // and no toast is shown. The error path logs only the exception message, or an
                    // empty string if there is none.
                    LogHelper.d("获取优惠券列表失败:"+(TextHelper.isNotEmpty(throwable.getMessage())?throwable.getMessage():""));
                    subject.setAvailableCoupon(null);
                }

                @Override
                public void onCancelled(Callback.CancelledException e) {
                    if (loadingDialogWrapper != null) {
                        loadingDialogWrapper.dismiss();
                    }
                    subject.setAvailableCoupon(null);
                }
            });
        }
    }

    private void showOrderCouponListDialog() {
        // An empty coupon list produces a toast and opens no dialog.
        if(subject.getAvailableCouponList().isEmpty()){
            ToastHelper.show("没有优惠券可用");
        }else{
            String tag= RechargeCouponListDialog.class.getSimpleName();
            RechargeCouponListDialog dialog=new RechargeCouponListDialog();
            Bundle data=RechargeCouponListDialog.toBundle(subject.getAvailableCouponList());
            // Callbacks are attached to the same dialog instance right after showDialog. Selecting
            // a coupon passes it along with the current toggle states; cancelling passes null as
            // the coupon with the same toggles.
            dialog.showDialog(getChildFragmentManager(),tag,data);
            dialog.setOnSelectedCallbacks(new OnConsumer<RechargeOrderCouponList>() {
                @Override
                public void accept(RechargeOrderCouponList data) {
                    subject.setUseDiscountChanged(data,welfareSelector.isSelected(),balanceSelector.isSelected(),platformActivitySelector.isSelected());
                }
            });
            dialog.setOnCancelCallbacks(new Runnable() {
                @Override
                public void run() {
                    subject.setUseDiscountChanged(null,welfareSelector.isSelected(),balanceSelector.isSelected(),platformActivitySelector.isSelected());
                }
            });
        }
    }

    @Override
    public void onRefreshCouponUseState(int couponListSize, RechargeOrderCouponList selectedCoupon) {
        // The label has three cases. Size 0 gives grey "无可用优惠券". For example, size 3 with no
        // selection gives "共3张可用" with the 3 coloured. A selection with startFee 100 and amount 10
        // gives "满100减10" in near-white. Text colour is set only in the zero case and the selected
        // case.
        if (couponListSize == 0) {
            couponAmountView.setText("无可用优惠券");
            couponAmountView.setTextColor(Color.parseColor("#8a8a8a"));
        }
        if (couponListSize > 0 && selectedCoupon == null) {
            couponAmountView.setText(TextHelper.fromHtml("共<font color='#10B7B7'>" + couponListSize + "</font>张可用"));
        }
        if (couponListSize > 0 && selectedCoupon != null) {
            couponAmountView.setTextColor(Color.parseColor("#f0ffffff"));
            couponAmountView.setText(String.format("满%s减%s", selectedCoupon.getStartFee(), selectedCoupon.getAmount()));
        }
        //付款方式优惠券
        if (selectedCoupon == null) {
            // The COUPON entry follows the selected coupon alone, whatever the list size; it
            // carries the coupon amount and the coupon id as a string.
            selectedPayMethods.remove(RechargeMethod.COUPON);
        } else {
            selectedPayMethods.put(RechargeMethod.COUPON, OrderPayMethodCollect.create(RechargeMethod.COUPON.method, selectedCoupon.getAmount(), String.valueOf(selectedCoupon.getId())));
        }
    }

    /**
     * 刷新支付方式的配置
     *
     * @param payList 三方支付平台
     */
    @Override
    public void onRefreshPayMethodConfiguration(List<RechargeOrder.PayList> payList) {
        // Codes are compared without regard to case against the WECHAT_PAY and ALI_PAY method
        // codes. Other codes are ignored, and a method missing from the list keeps its current
        // visibility.
        for (RechargeOrder.PayList data : payList) {
            if (data.getPayCode().equalsIgnoreCase(RechargeMethod.WECHAT_PAY.method)) {
                weChatPayMethod.setVisibility(data.getPayStatus() ? View.VISIBLE : View.GONE);
            } else if (data.getPayCode().equalsIgnoreCase(RechargeMethod.ALI_PAY.method)) {
                aliPayMethod.setVisibility(data.getPayStatus() ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onRefreshPlatformActivityTitle(String title) {
        LogHelper.d("充值活动："+title);
        // A null or empty title is shown as an empty string.
        platformActivityTitle.setText(TextHelper.isNotEmpty(title)?title:"");
    }

    @Override
    public void onRefreshDiscountUseState(boolean isValid, double discount, double amount) {
        // The text is written even when the row is hidden. %s prints the double through
        // String.valueOf, so 8.5 shows as "折扣（8.5折）" and 9 shows as "9.0".
        discountSelector.setVisibility(isValid ? View.VISIBLE : View.GONE);
        discountTitle.setText(String.format("折扣（%s折）", discount));
        discountAmountView.setText(String.format("-%s%s", BigDecimalHelper.getCurrencySymbol(), BigDecimalHelper.formatAmount(amount, 2, RoundingMode.DOWN)));
        if (!isValid) {
            selectedPayMethods.remove(RechargeMethod.DISCOUNT);
        } else {
            // The amount is stored as String.valueOf(double); for example, 1.5 becomes "1.5".
            selectedPayMethods.put(RechargeMethod.DISCOUNT, OrderPayMethodCollect.create(RechargeMethod.DISCOUNT.method, String.valueOf(amount)));
        }
    }

    @Override
    public void onRefreshWelfareUseState(boolean isValid, boolean isSelected, double amount) {
        welfareSelector.setVisibility(isValid ? View.VISIBLE : View.GONE);
        welfareSelector.setSelected(isSelected);
        welfareCheck.setImageResource(getDrawableId(isSelected ? "yc_svg_rect_check" : "yc_svg_rect_uncheck"));
        // The coin count is amount times 100, truncated to an int by intValue. For example, an
        // amount of 1.5 is shown as 150 coins.
        welfareAmountView.setText(String.format("%s福利币抵扣%s元", BigDecimalHelper.multiplyOperation(amount, 100).intValue(), BigDecimalHelper.formatAmount(amount, 2, RoundingMode.DOWN)));
        // The WELFARE entry is added only when the row is both valid and selected; any other
        // combination removes it, so hiding the row also drops it from payment.
        if (isValid && isSelected) {
            selectedPayMethods.put(RechargeMethod.WELFARE, OrderPayMethodCollect.create(RechargeMethod.WELFARE.method, String.valueOf(amount)));
        } else {
            selectedPayMethods.remove(RechargeMethod.WELFARE);
        }
    }

    @Override
    public void onRefreshBalanceUseState(boolean isValid, boolean isSelected, double amount) {
        balanceSelector.setVisibility(isValid ? View.VISIBLE : View.GONE);
        balanceSelector.setSelected(isSelected);
        balanceCheck.setImageResource(getDrawableId(isSelected ? "yc_svg_rect_check" : "yc_svg_rect_uncheck"));
        balanceAmountView.setText(String.format("- %s %s", BigDecimalHelper.getCurrencySymbol(), BigDecimalHelper.formatAmount(amount, 2, RoundingMode.DOWN)));
        // Same rule as welfare: only a valid and selected balance row contributes a BALANCE entry,
        // carrying the amount as a string.
        if (isValid && isSelected) {
            selectedPayMethods.put(RechargeMethod.BALANCE, OrderPayMethodCollect.create(RechargeMethod.BALANCE.method, String.valueOf(amount)));
        } else {
            selectedPayMethods.remove(RechargeMethod.BALANCE);
        }
    }

    @Override
    public void onRefreshExclusivePlatformActivityUseState(boolean isValid, boolean isSelected, double amount) {
        // A zero or negative amount leaves the row visible when valid, but makes it unclickable
        // and shows the not-check icon. The ACTIVITY entry depends only on isValid and isSelected
        // and carries no amount.
        boolean isEnable = amount > 0d;
        activityContainer.setVisibility(isValid ? View.VISIBLE : View.GONE);
        platformActivitySelector.setClickable(isEnable);
        platformActivitySelector.setSelected(isSelected);
        platformActivityCheck.setImageResource(getDrawableId(isEnable ? (isSelected ? "yc_svg_rect_check" : "yc_svg_rect_uncheck") : "yc_svg_rect_not_check"));
        if (isValid && isSelected) {
            selectedPayMethods.put(RechargeMethod.ACTIVITY, OrderPayMethodCollect.create(RechargeMethod.ACTIVITY.method));
        } else {
            selectedPayMethods.remove(RechargeMethod.ACTIVITY);
        }
    }

    private void showActivityDescribeDialog() {
        RechargeActivityDescribeDialog dialog = new RechargeActivityDescribeDialog();
        dialog.showDialog(getChildFragmentManager());
    }

    @Override
    public void onRefreshOrderSettlementAmount(double amount) {
        boolean isGreatThanZero = amount > 0d;
        // Third-party options are shown only while something remains to be paid after the other
        // deductions.
        thirdPayContainer.setVisibility(isGreatThanZero ? View.VISIBLE : View.GONE);
        if (isGreatThanZero) {
            //保留玩家选择的三方支付，支付宝不可用时选择微信
            setThirdPayMethodSelected(aliPayMethod.getVisibility() == View.VISIBLE ? thirdPayMethod : RechargeMethod.WECHAT_PAY);
        } else {
            //金额为0的时候不需要使用第三方支付
            selectedPayMethods.remove(RechargeMethod.ALI_PAY);
            selectedPayMethods.remove(RechargeMethod.WECHAT_PAY);
            LogHelper.e("当前选中的支付方式：" + selectedPayMethods.values());
        }
        // The payable amount is displayed in both cases, with two places rounded down.
        orderPayAmountView.setText(String.format("%s %s", BigDecimalHelper.getCurrencySymbol(), BigDecimalHelper.formatAmount(amount, 2, RoundingMode.DOWN)));
    }

    @Override
    public void onRefreshPlatformUseState(double amount) {
        // The row is hidden for amounts of 0 or less, but a PROMOTE_MONEY_PAY entry is stored for
        // every amount, including 0. After the first call it is therefore part of each payList.
        platformCurrencySelector.setVisibility(amount > 0d ? View.VISIBLE : View.GONE);
        platformCurrencyAmount.setText(String.format("-%s%s", BigDecimalHelper.getCurrencySymbol(), BigDecimalHelper.formatAmount(amount, 2, RoundingMode.DOWN)));
        selectedPayMethods.put(RechargeMethod.PROMOTE_MONEY_PAY, OrderPayMethodCollect.create(RechargeMethod.PROMOTE_MONEY_PAY.method, String.valueOf(amount)));
    }

    /**
     * 选择三方支付。
     */
    private void setThirdPayMethodSelected(RechargeMethod method) {
        // Any method whose code is not the WECHAT_PAY code is recorded as ALI_PAY. The removal of
        // the other method is what keeps only one third-party entry in the map.
        thirdPayMethod = method;
        OrderPayMethodCollect payMethodCollect = new OrderPayMethodCollect();
        payMethodCollect.setAmount(String.valueOf(subject.getOrderFinalPayAmount()));
        if (method.method.equalsIgnoreCase(RechargeMethod.WECHAT_PAY.method)) {
            payMethodCollect.setCode(RechargeMethod.WECHAT_PAY.method);
            selectedPayMethods.remove(RechargeMethod.ALI_PAY);
            selectedPayMethods.put(RechargeMethod.WECHAT_PAY, payMethodCollect);
            weChatPayCheck.setImageResource(getDrawableId("yc_svg_rect_check"));
            aliPayCheck.setImageResource(getDrawableId("yc_svg_rect_uncheck"));
        } else {
            payMethodCollect.setCode(RechargeMethod.ALI_PAY.method);
            selectedPayMethods.remove(RechargeMethod.WECHAT_PAY);
            selectedPayMethods.put(RechargeMethod.ALI_PAY, payMethodCollect);
            weChatPayCheck.setImageResource(getDrawableId("yc_svg_rect_uncheck"));
            aliPayCheck.setImageResource(getDrawableId("yc_svg_rect_check"));
        }
        LogHelper.e("当前选中的支付方式：" + selectedPayMethods.values());
    }

    /**
     * 支付。
     */
    private void payOrder() {
        // Blocks payment until a pre-payment order exists, because orderNumber comes from that
        // response.
        if (!isCreateOrderCompleted) {
            ToastHelper.show("订单创建失败，请返回刷新后重试!");
        } else {
            String token = AccountManager.with().getToken();
            if (TextHelper.isEmpty(token)) {
                TokenExceedAlertDialog.show(getActivity());
            } else {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                // The order type is fixed to "spend", and pay_token is always sent empty.
                params.put("order_type", "spend");
                params.put("ordernumber", orderNumber);
                params.put("pay_token", "");
                // payList is built from the map's contents at the moment of the tap.
                params.put("payList", OrderPayMethodCollect.toConverter(selectedPayMethods));
                if (loadingDialogWrapper != null && getUserVisibleHint()) {
                    loadingDialogWrapper.show();
                }
                ClientRequest.with().post(HostConstants.payOrderNew, params, new Callback.PrepareCallback<String, ResultBody<List<OrderPayUrl>>>() {

                    @Override
                    public ResultBody<List<OrderPayUrl>> prepare(String s) throws Throwable {
                        return OrderPayUrl.format(s);
                    }

                    @Override
                    public void onSuccess(ResultBody<List<OrderPayUrl>> result) {
                        if (loadingDialogWrapper != null) {
                            loadingDialogWrapper.dismiss();
                        }
                        // This handler compares against the literal codes 200, 1001 and 408, not
                        // the ResultBody constants used by the other requests.
                        if (result.getCode() == 200) {
                            // The map is cleared on success before branching, so the collected
                            // methods are gone whether or not the pay page opens.
                            selectedPayMethods.clear();//清空支付方式
                            if (result.getData() == null || result.getData().isEmpty()) {
                                //零元支付
                                PayDispatcher.with().notifyResult(1);
                                dismiss();
                            } else {
                                try {
                                    Intent intent = new Intent(getActivity(), WebPayActivity.class);
                                    // WebPayActivity receives the URL list and 0. If that activity
                                    // cannot be started, result 0 and a failure toast are reported
                                    // instead; the dialog is dismissed in both cases.
                                    intent.putExtras(WebPayActivity.toBundle(result.getData(), 0));
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    LogHelper.d("未找到支付页面，请按照SDK对接文档认真添加AndroidManifest中所需要的配置!");
                                    PayDispatcher.with().notifyResult(0);
                                    ToastHelper.show("支付失败!");
                                }
                                dismiss();
                            }
                        } else if (result.getCode() == 1001) {
                            // Token expired: result 0 is reported and the token dialog is shown,
                            // but this fragment stays open.
                            PayDispatcher.with().notifyResult(0);
                            TokenExceedAlertDialog.show(getActivity());
                        } else if (result.getCode() == 408) {
                            // Code 408 shows the server message and runs createAdvancePaymentOrder
                            // again, which replaces orderNumber and redraws through
                            // setRechargeOrderDetail. No PayDispatcher result is reported, so the
                            // user can tap pay again.
                            ToastHelper.show(result.getMsg());
                            createAdvancePaymentOrder();
                        } else if (result.getCode() != 200 && selectedPayMethods.containsKey(RechargeMethod.WECHAT_PAY)) {
                            // Any other code while WECHAT_PAY is selected gets a generic "method
                            // unavailable" toast instead of the server message; without WECHAT_PAY
                            // the server message is shown. Both paths report result 0.
                            PayDispatcher.with().notifyResult(0);
                            ToastHelper.show("支付方式暂不可用，请选择其他支付方式!");
                        } else {
                            PayDispatcher.with().notifyResult(0);
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable throwable, boolean isOnCallback) {
                        if (loadingDialogWrapper != null) {
                            loadingDialogWrapper.dismiss();
                        }
                        // An HTTP error carries a response body, which is parsed as JSON and
                        // checked against the same code table as onSuccess. A missing code becomes
                        // -1 and a missing msg gets fallback text, so such bodies end in the last
                        // two branches.
                        if (throwable instanceof HttpException) {
                            HttpException result = (HttpException) throwable;
                            try {
                                LogHelper.e("充值失败："+result.getResult());
                                JSONObject json = new JSONObject(result.getResult());
                                int code = json.optInt("code", -1);
                                String msg = json.optString("msg", "网络异常!");
                                if (code == 1001) {
                                    PayDispatcher.with().notifyResult(0);
                                    TokenExceedAlertDialog.show(getActivity());
                                } else if (code == 408) {
                                    ToastHelper.show(msg);
                                    createAdvancePaymentOrder();
                                } else if (code != 200 && selectedPayMethods.containsKey(RechargeMethod.WECHAT_PAY)) {
                                    PayDispatcher.with().notifyResult(0);
                                    ToastHelper.show("支付方式暂不可用，请选择其他支付方式!");
                                } else {
                                    PayDispatcher.with().notifyResult(0);
                                    ToastHelper.show(msg);
                                }

                            } catch (JSONException e) {
                                // A body that is not JSON, and any non-HTTP error, both report
                                // result 0 with a network-error toast.
                                e.printStackTrace();
                                PayDispatcher.with().notifyResult(0);
                                ToastHelper.show("网络异常");
                            }
                        }else{
                            PayDispatcher.with().notifyResult(0);
                            ToastHelper.show("网络异常");
                        }
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException e) {
                        if (loadingDialogWrapper != null) {
                            loadingDialogWrapper.dismiss();
                        }
                        // Cancellation also reports result 0, so the caller hears of a result
                        // whenever a payment request does not complete.
                        PayDispatcher.with().notifyResult(0);
                        ToastHelper.show("网络异常");
                    }
                });
            }
        }
    }

}
