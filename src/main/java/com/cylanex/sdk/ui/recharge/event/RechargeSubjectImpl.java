/*
 * Computes what a user pays for a recharge order by stacking reductions and pushing each figure to
 * a RechargeObserver. A pay-method config map switches each reduction on or off; it is filled by
 * setDiscountConfiguration, either directly or after a server fetch. setDataChanged loads the
 * order amount and account balances. setAvailableCoupon applies the coupon list with every
 * available reduction used, and the setUseDiscountChanged overloads recompute after the user picks
 * welfare, balance, activity or a coupon. Reductions apply in a fixed order: coupon, promoted
 * currency, discount, welfare, balance, then, in the user-choice path only, a division by the
 * exclusive activity scale; parts are truncated to two decimals and the total is rounded up.
 */
package com.cylanex.sdk.ui.recharge.event;

import android.util.Pair;

import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.util.BigDecimalHelper;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.RechargeOrder;
import com.cylanex.sdk.ui.data.model.RechargeOrderCouponList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.cylanex.sdk.core.util.BigDecimalHelper.add;
import static com.cylanex.sdk.core.util.BigDecimalHelper.divide;
import static com.cylanex.sdk.core.util.BigDecimalHelper.format;
import static com.cylanex.sdk.core.util.BigDecimalHelper.multiply;
import static com.cylanex.sdk.core.util.BigDecimalHelper.subtract;
import static java.lang.Boolean.TRUE;
import static java.math.RoundingMode.DOWN;
import static java.math.RoundingMode.UP;

/**
 * Each computing entry point rewrites the reduction fields below and then reports them, so the
 * latest call decides what the observer shows and what getOrderFinalPayAmount returns; later calls
 * also read fields left by earlier ones.
 */
public class RechargeSubjectImpl implements RechargeSubject {
    /*支付配置*/
    private final ConcurrentHashMap<String, Boolean> payMethodConfig = new ConcurrentHashMap<>();

    /*订单金额*/
    private double orderAmount;
    /*转移平台币余额*/
    private double platformCurrency_balanceAmount;
    /*折扣信息*/
    private double discountScale;
    /*折扣金额*/
    private double discountAmount;
    /*平台币余额*/
    private double balanceAmount;
    /*福利币余额*/
    private double welfareAmount;
    /*福利币兑换比例*/
    private double welfareScale;
    /* 平台专享活动*/
    private double platformExclusiveScale;
    /*可用的优惠券*/
    private int availableCouponCount;
    /**
     * Refilled in place by setAvailableCoupon rather than replaced, so the reference handed out by
     * getAvailableCouponList stays the same; setUseDiscountChanged rewrites each entry's selected
     * flag.
     */
    private final List<RechargeOrderCouponList> availableCouponList = new ArrayList<>();
    /*优惠券减免金额*/
    private double couponDiscountAmount;
    /*转移平台币减免金额*/
    private double platformCurrencyAmount;
    /*用户最终实际支付金额*/
    private double orderFinalPayAmount;

    /*当前选择的优惠券*/
    private RechargeOrderCouponList selectedCoupon;

    /**
     * May be null; every notification below checks it first, so a null observer only silences the
     * callbacks while the amounts are still computed and stored.
     */
    private final RechargeObserver observer;

    /**
     * Static factory returning the implementation behind the RechargeSubject interface.
     */
    public static RechargeSubject create(RechargeObserver observer) {
        return new RechargeSubjectImpl(observer);
    }

    public RechargeSubjectImpl(RechargeObserver observer) {
        this.observer = observer;
    }
    /**
     * Shows the given pay list directly, or, when it is null or empty, posts the account token to
     * the pay-list endpoint. On a success code the first list of the parsed pair refreshes the pay
     * methods, and the second seeds the reduction config only while payMethodConfig is still
     * empty, so this path never replaces a config already loaded. Error and cancel callbacks do
     * nothing.
     */
    @Override
    public void setThirdPayMethod(List<RechargeOrder.PayList> payList) {
        if(payList == null || payList.isEmpty()) {
            Map<String,String> params = new HashMap<>();
            params.put("token", AccountManager.with().getToken());
            /*获取渠道商渠道列表*/
            ClientRequest.with().post(HostConstants.getPayList, params, new Callback.PrepareCallback<String, ResultBody<Pair<List<RechargeOrder.PayList>,List<RechargeOrder.PayList>>>>() {
                @Override
                public ResultBody<Pair<List<RechargeOrder.PayList>,List<RechargeOrder.PayList>>> prepare(String result) throws Throwable {
                    return RechargeOrder.formatPayConfig(result);
                }

                @Override
                public void onError(Throwable throwable, boolean isOnCallback) {

                }

                @Override
                public void onCancelled(Callback.CancelledException e) {

                }

                @Override
                public void onSuccess(ResultBody<Pair<List<RechargeOrder.PayList>,List<RechargeOrder.PayList>>> rechargeOrderResultBody) {
                    // Any other result code is ignored, leaving both the observer and the config
                    // untouched.
                    if(rechargeOrderResultBody.getCode() == ResultBody.SUCCESS) {
                        List<RechargeOrder.PayList> payMethodConfiguration = rechargeOrderResultBody.getData().first;
                        if(payMethodConfiguration != null && observer != null) {
                            observer.onRefreshPayMethodConfiguration(payMethodConfiguration);
                        }
                        if(payMethodConfig.isEmpty()) {
                            List<RechargeOrder.PayList> discountConfiguration = rechargeOrderResultBody.getData().second;
                            setDiscountConfiguration(discountConfiguration);
                        }
                    }
                }
            });
        } else {
            if(observer != null) {
                observer.onRefreshPayMethodConfiguration(payList);
            }
        }
    }

    /**
     * Records each entry's pay code and status; a repeated code keeps the last status seen. A code
     * equal to the activity method, ignoring case, also pushes its display name as the activity
     * title. This must run before setDataChanged, because the discount scale read there is zeroed
     * unless the discount switch is already on.
     */
    @Override
    public void setDiscountConfiguration(List<RechargeOrder.PayList> config) {
        for (RechargeOrder.PayList data : config) {
            payMethodConfig.put(data.getPayCode(), data.getPayStatus());
            if(data.getPayCode().equalsIgnoreCase(RechargeMethod.ACTIVITY.method) && observer != null) {
                observer.onRefreshPlatformActivityTitle(data.getPayCodeName());
            }
        }
    }

    /**
     * Each visibility check needs both an entry for the method and a status of TRUE; a missing
     * code or a null status counts as hidden.
     */
    @Override
    public boolean isCouponVisible() {
        return payMethodConfig.containsKey(RechargeMethod.COUPON.method) && TRUE.equals(payMethodConfig.get(RechargeMethod.COUPON.method));
    }

    @Override
    public boolean isDiscountVisible() {
        return payMethodConfig.containsKey(RechargeMethod.DISCOUNT.method) && TRUE.equals(payMethodConfig.get(RechargeMethod.DISCOUNT.method));
    }

    @Override
    public boolean isWelfareVisible() {
        return payMethodConfig.containsKey(RechargeMethod.WELFARE.method) && TRUE.equals(payMethodConfig.get(RechargeMethod.WELFARE.method));
    }

    @Override
    public boolean isBalanceVisible() {
        return payMethodConfig.containsKey(RechargeMethod.BALANCE.method) && TRUE.equals(payMethodConfig.get(RechargeMethod.BALANCE.method));
    }

    @Override
    public boolean isActivityVisible() {
        return payMethodConfig.containsKey(RechargeMethod.ACTIVITY.method) && TRUE.equals(payMethodConfig.get(RechargeMethod.ACTIVITY.method));
    }

    /**
     * Loads a new order's amount and account figures; money values are parsed and truncated, not
     * rounded, to six decimals. The discount scale is assigned before calculateDiscountAmount runs
     * because that amount depends on it, and the call still reads couponDiscountAmount and
     * platformCurrencyAmount as left by any earlier settlement.
     */
    @Override
    public void setDataChanged(double order_amount, RechargeOrder data) {
        /*初始化订单金额*/
        this.orderAmount = order_amount;
        /*转赠平台币*/
        this.platformCurrency_balanceAmount = format((format(data.getPromoteMonery())), 6, DOWN).doubleValue();
        /*折扣配置*/
        this.discountScale = calculateDiscountScale(data.getAppDiscount().getValue());
        /*折扣金额*/
        this.discountAmount = calculateDiscountAmount();
        /*平台币*/
        this.balanceAmount = format((format(data.getMoney())), 6, DOWN).doubleValue();
        /*福利币*/
        this.welfareAmount = format((format(data.getWelfare())),6, DOWN).doubleValue();
        /*福利币比例*/
        this.welfareScale = format((format(data.getWelfareExchange())), 6, DOWN).doubleValue();
        /*平台专享*/
        this.platformExclusiveScale = formatPlatformExclusiveScale(data.getMoneyPayEventValue());

        // With no config loaded, the values are only stored; nothing is computed or reported.
        if(payMethodConfig.size() > 0) {
            LogHelper.d("=========================设置初始优惠结算==========================");
            // When coupons are enabled, settlement waits: the observer is asked for the coupon
            // list, and setAvailableCoupon recomputes from the coupons it is given. Otherwise the
            // same settlement as in setAvailableCoupon runs here, with every available welfare and
            // balance amount applied and the activity left off.
            if(isCouponVisible() && observer != null) {
                observer.getAvailableCouponList();
            } else {
                /*(优惠券，转移平台币，折扣)减免金额*/
                double useDiscountAmount = add(couponDiscountAmount, discountAmount).doubleValue();
                // Reductions are summed as coupon, then promoted currency, then discount. Example:
                // order 100, discount scale 8, no coupon or promoted currency gives 0 + 20 + 0 =
                // 20, leaving 80.
                useDiscountAmount = add(useDiscountAmount, platformCurrencyAmount).doubleValue();
                LogHelper.d("使用优惠券，转移平台币，折扣可减免金额：" + useDiscountAmount);
                /*使用（优惠券，转移平台币，折扣）后的减免金额*/
                double orderDiscount_1 = subtract(orderAmount, useDiscountAmount).doubleValue();
                LogHelper.d("使用（优惠券，转移平台币，折扣）后的订单减免金额：" + orderDiscount_1);
                /*计算当前订单可以使用的福利币*/
                double availableWelfareCount = 0d;
                // Welfare is offered only while something remains to pay and is capped at that
                // remainder: welfare 50 at exchange scale 2 is worth 25, so min(25, 80) = 25.
                if(isWelfareVisible() && orderDiscount_1 > 0) {
                    /*当前订单可以使用的福利币数量*/
                    availableWelfareCount = Math.min(getAvailableWelfareAmount(), orderDiscount_1);
                }
                /*当前使用的福利币数量*/
                availableWelfareCount = format(availableWelfareCount,2,DOWN).doubleValue();
                LogHelper.d("当前订单可使用的福利币数量：" + availableWelfareCount);

                /*使用（优惠券，转移平台币，折扣，福利币）减免后的金额*/
                double orderDiscount_2 = subtract(orderDiscount_1, availableWelfareCount).doubleValue();
                orderDiscount_2 = format(orderDiscount_2,2,DOWN).doubleValue();
                LogHelper.d("使用（优惠券，转移平台币，折扣，福利币）减免后的订单金额：" + orderDiscount_2);
                /*计算当前可以使用的平台币*/
                double availableBalance = 0d;
                // Balance then covers what is left after welfare, capped by the balance itself:
                // with balance 30 and 55 remaining it takes 30.
                if(isBalanceVisible() && (orderDiscount_2 > 0 && balanceAmount > 0)) {
                    availableBalance = Math.min(orderDiscount_2, balanceAmount);
                }
                availableBalance = format(availableBalance,2,DOWN).doubleValue();
                LogHelper.d("当前订单可使用的平台币数量：" + availableBalance);
                /*使用（优惠券，转移平台币，折扣，福利币，平台币）减免后的金额*/
                double orderAmountAfterUsingAllDiscounts = subtract(orderAmount, add(add(useDiscountAmount, availableWelfareCount), availableBalance)).doubleValue();
                LogHelper.d("使用（优惠券，转移平台币，折扣，福利币，平台币，平台专享活动）减免后的订单金额：" + orderAmountAfterUsingAllDiscounts);
                /*结算金额*/
                orderFinalPayAmount = format(orderAmountAfterUsingAllDiscounts, 2, UP).doubleValue();
                // The parts were truncated down but the final figure is rounded up to two
                // decimals, so 25.001 becomes 25.01; in the running example 100 - (20 + 25 + 30)
                // gives 25.00.
                LogHelper.d("订单最终实际支付金额：" + orderFinalPayAmount);

                // In this path welfare and balance are reported as in use whenever an amount is
                // available, and the activity as unselected.
                if(observer != null) {
                    /*转移平台币*/
                    observer.onRefreshPlatformUseState(platformCurrencyAmount);
                    /*折扣信息*/
                    observer.onRefreshDiscountUseState(isDiscountVisible(), discountScale, discountAmount);
                    /*福利币信息*/
                    observer.onRefreshWelfareUseState((isWelfareVisible() && availableWelfareCount > 0), (availableWelfareCount > 0), availableWelfareCount);
                    /*平台币信息*/
                    observer.onRefreshBalanceUseState((isBalanceVisible() && availableBalance > 0),(availableBalance > 0), availableBalance);
                    /*平台专享*/
                    observer.onRefreshExclusivePlatformActivityUseState(isActivityVisible(), false, orderFinalPayAmount);
                    /*订单结算金额*/
                    observer.onRefreshOrderSettlementAmount(orderFinalPayAmount);
                }
            }

        }
    }

    /**
     * Empty text is read as 1, and a zero or negative result is replaced by 1, so neither reaches
     * the division in setUseDiscountChanged; positive values are truncated to six decimals.
     */
    private double formatPlatformExclusiveScale(String moneyPayEventValue) {
        moneyPayEventValue = TextHelper.isNotEmpty(moneyPayEventValue) ? moneyPayEventValue : "1";
        double scale = format(moneyPayEventValue).doubleValue();
        if(scale > 0) {
            return format(scale, 6, DOWN).doubleValue();
        }
        return 1d;
    }

    /*计算可用的福利币*/
    private double getAvailableWelfareAmount() {
        //福利币余额 / 兑换比例
        return BigDecimalHelper.divide(welfareAmount, welfareScale);
    }

    /*获取可用的优惠券*/
    @Override
    public void setAvailableCoupon(Pair<Integer,List<RechargeOrderCouponList>> data) {
        // A null pair means no coupons: the count becomes 0 and the list is emptied.
        availableCouponCount = (data != null ? data.first : 0);
        availableCouponList.clear();
        availableCouponList.addAll(data != null ? data.second : Collections.emptyList());
        // The default is the first coupon already flagged as selected, or none.
        selectedCoupon = getDefaultSelectedCoupon(availableCouponList);
        if(observer != null) {
            observer.onRefreshCouponUseState(availableCouponCount, selectedCoupon);
        }
        LogHelper.d("===========================获取优惠券列表===========================");
        /*优惠券减免金额*/
        couponDiscountAmount = (selectedCoupon != null ? format(selectedCoupon.getAmount()).doubleValue() : 0d);
        // Coupon, promoted currency and discount are recomputed in this order because each helper
        // reads the fields set before it: the promoted amount subtracts the coupon, and the
        // discount applies to what remains after both.
        LogHelper.d("优惠券减免金额：" + couponDiscountAmount);
        /*转移平台币减免金额*/
        platformCurrencyAmount = calculatePlatformCurrencyAmount();
        LogHelper.d("转移平台币减免金额：" + platformCurrencyAmount);
        /*折扣*/
        discountAmount = calculateDiscountAmount();
        LogHelper.d("折扣减免金额：" + discountAmount);

        /*(优惠券，转移平台币，折扣)减免金额*/
        double useDiscountAmount = add(couponDiscountAmount, discountAmount).doubleValue();
        // Example: order 100, coupon 10, promoted balance 50, scale 8 gives a promoted amount of
        // min(90, 50) = 50 and a discount on 40 of 40 - 32 = 8, so 10 + 8 + 50 = 68 and 32
        // remains.
        useDiscountAmount = add(useDiscountAmount, platformCurrencyAmount).doubleValue();
        LogHelper.d("使用优惠券，转移平台币，折扣可减免金额：" + useDiscountAmount);
        /*使用（优惠券，转移平台币，折扣）后的减免金额*/
        double orderDiscount_1 = subtract(orderAmount, useDiscountAmount).doubleValue();
        LogHelper.d("使用（优惠券，转移平台币，折扣）后的订单减免金额：" + orderDiscount_1);
        /*计算当前订单可以使用的福利币*/
        double availableWelfareCount = 0d;
        // Unlike setUseDiscountChanged, this path does not truncate the remainder before welfare
        // is capped against it.
        if(isWelfareVisible() && orderDiscount_1 > 0) {
            /*当前订单可以使用的福利币数量*/
            availableWelfareCount = Math.min(getAvailableWelfareAmount(), orderDiscount_1);
        }
        /*当前使用的福利币数量*/
        availableWelfareCount = format(availableWelfareCount,2,DOWN).doubleValue();
        LogHelper.d("当前订单可使用的福利币数量：" + availableWelfareCount);

        /*使用（优惠券，转移平台币，折扣，福利币）减免后的金额*/
        double orderDiscount_2 = subtract(orderDiscount_1, availableWelfareCount).doubleValue();
        orderDiscount_2 = format(orderDiscount_2,2,DOWN).doubleValue();
        LogHelper.d("使用（优惠券，转移平台币，折扣，福利币）减免后的订单金额：" + orderDiscount_2);
        /*计算当前可以使用的平台币*/
        double availableBalance = 0d;
        // Balance is capped by what remains after the full welfare amount, so the two figures are
        // offered as if both are used.
        if(isBalanceVisible() && (orderDiscount_2 > 0 && balanceAmount > 0)) {
            availableBalance = Math.min(orderDiscount_2, balanceAmount);
        }
        availableBalance = format(availableBalance,2,DOWN).doubleValue();
        LogHelper.d("当前订单可使用的平台币数量：" + availableBalance);
        /*使用（优惠券，转移平台币，折扣，福利币，平台币）减免后的金额*/
        double orderAmountAfterUsingAllDiscounts = subtract(orderAmount, add(add(useDiscountAmount, availableWelfareCount), availableBalance)).doubleValue();
        LogHelper.d("使用（优惠券，转移平台币，折扣，福利币，平台币，平台专享活动）减免后的订单金额：" + orderAmountAfterUsingAllDiscounts);
        /*结算金额*/
        orderFinalPayAmount = format(orderAmountAfterUsingAllDiscounts, 2, UP).doubleValue();
        LogHelper.d("订单最终实际支付金额：" + orderFinalPayAmount);

        // Every offered amount is reported as in use and the activity as unselected, as in the
        // setDataChanged path.
        if(observer != null) {
            /*转移平台币*/
            observer.onRefreshPlatformUseState(platformCurrencyAmount);
            /*折扣信息*/
            observer.onRefreshDiscountUseState(isDiscountVisible(), discountScale, discountAmount);
            /*福利币信息*/
            observer.onRefreshWelfareUseState((isWelfareVisible() && availableWelfareCount > 0), (availableWelfareCount > 0), availableWelfareCount);
            /*平台币信息*/
            observer.onRefreshBalanceUseState((isBalanceVisible() && availableBalance > 0),(availableBalance > 0), availableBalance);
            /*平台专享*/
            observer.onRefreshExclusivePlatformActivityUseState(isActivityVisible(), false, orderFinalPayAmount);
            /*订单结算金额*/
            observer.onRefreshOrderSettlementAmount(orderFinalPayAmount);
        }
    }

    /*获取默认选中的优惠券*/
    private RechargeOrderCouponList getDefaultSelectedCoupon(List<RechargeOrderCouponList> data) {
        // Returns the first match in list order; any later flagged coupon is ignored.
        for (RechargeOrderCouponList datum : data) {
            if(datum.isSelected()) {
                return datum;
            }
        }
        return null;
    }
    /*获取可用的优惠券列表*/
    @Override
    public List<RechargeOrderCouponList> getAvailableCouponList() {
        // Returns the internal list itself, so callers see later refills and selection changes.
        return availableCouponList;
    }

    /*设置折扣改变规则*/
    @Override
    public void setUseDiscountChanged(RechargeOrderCouponList selectedCoupon, boolean usedWelfare, boolean usedBalance, boolean isActivitySelected) {
        // Passing null clears the choice, and the loop then unflags every coupon.
        this.selectedCoupon = selectedCoupon;
        boolean isDiscountSelected = (selectedCoupon != null);
        // Flags the entries whose id equals the chosen coupon's id, compared with ==, and unflags
        // the rest.
        for (int i = 0; i < availableCouponList.size(); i++) {
            /*是否选中*/
            boolean selected = isDiscountSelected && (availableCouponList.get(i).getCouponId() == selectedCoupon.getCouponId());
            availableCouponList.get(i).setSelected(selected);
        }
        if(observer != null) {
            observer.onRefreshCouponUseState(availableCouponCount, this.selectedCoupon);
        }
        // Recomputes with the new coupon and the caller's welfare, balance and activity choices.
        setUseDiscountChanged(true, usedWelfare, usedBalance, isActivitySelected);
    }

    /**
     * Recomputes with the current coupon kept.
     */
    @Override
    public void setUseDiscountChanged(boolean usedWelfare, boolean usedBalance, boolean isActivitySelected) {
        setUseDiscountChanged(false, usedWelfare, usedBalance, isActivitySelected);
    }

    /**
     * Recomputes from the user's choices. Welfare and balance are first computed as available and
     * then applied only if chosen. Balance is capped against what remains after the welfare
     * actually used, so unticking welfare raises the balance offered. A chosen activity then
     * divides a positive remainder by the exclusive scale, and the result is rounded up to two
     * decimals.
     */
    @Override
    public void setUseDiscountChanged(boolean isRefreshCoupon, boolean usedWelfare, boolean usedBalance, boolean isActivitySelected) {
        LogHelper.d("============================使用/取消折扣=============================");
        LogHelper.d("使用福利币："+ usedWelfare);
        LogHelper.d("使用平台币："+ usedBalance);
        LogHelper.d("使用平台专享："+ isActivitySelected);

        /*优惠券减免金额*/
        couponDiscountAmount = (selectedCoupon != null ? format(selectedCoupon.getAmount()).doubleValue() : 0d);
        LogHelper.d("优惠券减免金额：" + couponDiscountAmount);
        /*转移平台币减免金额*/
        platformCurrencyAmount = calculatePlatformCurrencyAmount();
        LogHelper.d("转移平台币减免金额：" + platformCurrencyAmount);
        /*折扣*/
        discountAmount = calculateDiscountAmount();
        LogHelper.d("折扣减免金额：" + discountAmount);

        /*(优惠券，转移平台币，折扣)减免金额*/
        double useDiscountAmount = add(couponDiscountAmount, discountAmount).doubleValue();
        useDiscountAmount = add(useDiscountAmount, platformCurrencyAmount).doubleValue();
        LogHelper.d("使用优惠券，转移平台币，折扣可减免金额：" + useDiscountAmount);
        /*使用（优惠券，转移平台币，折扣）后的减免金额*/
        double orderDiscount_1 = subtract(orderAmount, useDiscountAmount).doubleValue();
        // This path truncates the remainder to two decimals before welfare is compared with it.
        orderDiscount_1 = format(orderDiscount_1,2,DOWN).doubleValue();
        LogHelper.d("使用（优惠券，转移平台币，折扣）后的订单减免金额：" + orderDiscount_1);
        /*计算当前订单可以使用的福利币*/
        double availableWelfareCount = 0d;
        if(isWelfareVisible() && orderDiscount_1 > 0) {
            /*当前订单可以使用的福利币数量*/
            availableWelfareCount = Math.min(getAvailableWelfareAmount(), orderDiscount_1);
        }
        /*当前使用的福利币数量*/
        availableWelfareCount = format(availableWelfareCount,2,DOWN).doubleValue();
        LogHelper.d("当前订单可使用的福利币数量：" + availableWelfareCount);

        /*使用的福利币数量*/
        double usedWelfareCount = (usedWelfare ? availableWelfareCount : 0d);
        /*当前订单使用的福利币*/
        usedWelfareCount = format(usedWelfareCount,2,DOWN).doubleValue();
        LogHelper.d("当前订单已使用的福利币数量：" + usedWelfareCount);
        /*使用（优惠券，转移平台币，折扣，福利币）减免后的金额*/
        double orderDiscount_2 = subtract(orderDiscount_1, usedWelfareCount).doubleValue();
        orderDiscount_2 = format(orderDiscount_2,2,DOWN).doubleValue();
        LogHelper.d("使用（优惠券，转移平台币，折扣，福利币）减免后的订单金额：" + orderDiscount_2);
        /*计算当前可以使用的平台币*/
        double availableBalance = 0d;
        // Example: order 100 with no other reductions and welfare 25 available but not chosen: the
        // used welfare is 0, so a balance of 30 is offered against the full 100.
        if(isBalanceVisible() && (orderDiscount_2 > 0 && balanceAmount > 0)) {
            availableBalance = Math.min(orderDiscount_2, balanceAmount);
        }
        availableBalance = format(availableBalance,2,DOWN).doubleValue();
        LogHelper.d("需要支付的平台币：" + availableBalance);
        /*使用的可用平台币*/
        double useAvailableBalance = (usedBalance ? availableBalance : 0d);
        useAvailableBalance = format(useAvailableBalance, 2, DOWN).doubleValue();
        /*使用（优惠券，转移平台币，折扣，福利币，平台币）减免后的金额*/
        double orderDiscount_3 = subtract(orderAmount, add(add(useDiscountAmount, usedWelfareCount), useAvailableBalance)).doubleValue();
        orderDiscount_3 = format(orderDiscount_3, 2, DOWN).doubleValue();
        LogHelper.d("使用（优惠券，转移平台币，折扣，福利币，平台币）减免后的订单金额：" + orderDiscount_3);
        /*使用平台专享活动后的订单金额*/
        double orderAmountAfterUsingAllDiscounts = orderDiscount_3;
        // Continuing the example, choosing balance leaves 70; with the activity chosen at scale 2
        // this becomes 70 / 2 = 35, reported as 35.00. A remainder of zero skips the division.
        if(orderDiscount_3 > 0 && isActivitySelected) {
            orderAmountAfterUsingAllDiscounts = divide(orderDiscount_3, platformExclusiveScale);
        }
        LogHelper.d("使用（优惠券，转移平台币，折扣，福利币，平台币，平台专享活动）减免后的订单金额：" + orderAmountAfterUsingAllDiscounts);
        /*结算金额*/
        orderFinalPayAmount = format(orderAmountAfterUsingAllDiscounts, 2, UP).doubleValue();
        LogHelper.d("订单最终实际支付金额：" + orderFinalPayAmount);
        // Welfare and balance report their offered amounts alongside the user's flags; the
        // activity counts as in use only when it is chosen and the amount is still positive.
        if(observer != null) {
            /*转移平台币*/
            observer.onRefreshPlatformUseState(platformCurrencyAmount);
            /*折扣信息*/
            observer.onRefreshDiscountUseState(isDiscountVisible(), discountScale, discountAmount);
            /*福利币信息*/
            observer.onRefreshWelfareUseState((isWelfareVisible() && availableWelfareCount > 0), usedWelfare, availableWelfareCount);
            /*平台币信息*/
            observer.onRefreshBalanceUseState((isBalanceVisible() && availableBalance > 0), usedBalance, availableBalance);
            /*平台专享*/
            observer.onRefreshExclusivePlatformActivityUseState(isActivityVisible(), isActivitySelected && orderAmountAfterUsingAllDiscounts > 0, orderAmountAfterUsingAllDiscounts);
            /*订单结算金额*/
            observer.onRefreshOrderSettlementAmount(orderFinalPayAmount);
        }
    }

    /*计算折扣*/
    private double calculateDiscountScale(String discountScale) {
        // With the discount switch on, a value of 10 means no discount and becomes 0; with the
        // switch off the scale is 0 whatever the value. Example: "8" stays 8, which
        // calculateDiscountAmount turns into a 20% reduction of its base.
        double scale = format(discountScale).doubleValue();
        /*折扣值为10时视为无折扣，按0处理*/
        if(isDiscountVisible()) {
            scale = (scale == 10 ? 0 : scale);
        }else {
            scale = 0d;
        }
        return scale;
    }

    /*计算转移平台币额度*/
    private double calculatePlatformCurrencyAmount() {
        // Returns 0 when the order or the promoted balance is not positive. Otherwise the promoted
        // currency covers the order minus the coupon, capped by its balance and truncated to two
        // decimals: order 100, coupon 10 and balance 50 give min(90, 50) = 50, and a coupon of 100
        // or more gives 0.
        double money_promote = 0d;
        //转移平台币余额 = 金额 - 优惠卷
        if(orderAmount <= 0 || platformCurrency_balanceAmount <= 0) {
            return money_promote;
        }
        money_promote = BigDecimalHelper.subtract(orderAmount,couponDiscountAmount).doubleValue();
        if(money_promote <= 0) {
            return 0D;
        }
        if(money_promote > platformCurrency_balanceAmount){
            money_promote = platformCurrency_balanceAmount;
        }
        money_promote = format(money_promote,2,DOWN).doubleValue();
        return money_promote;
    }

    /*计算折扣减免的金额*/
    private double calculateDiscountAmount() {
        //如果折扣没有启用，返回金额为0
        if(orderAmount <= 0 || discountScale <= 0) return 0D;
        // A scale of zero or less, including the 0 set when the discount is off or equal to 10,
        // yields no reduction. The base is the order minus the coupon minus the promoted amount,
        // and the reduction is base - base * scale * 0.1, truncated down, so a base of 40 at scale
        // 8 saves 8.
        double amount = BigDecimalHelper.subtract(orderAmount, couponDiscountAmount).doubleValue();
        //计算订单金额 = (订单金额 - 优惠卷减免) - 转移平台币减免
        amount = amount - platformCurrencyAmount;
        /*计算折扣*/
        double discountAmount = BigDecimalHelper.multiply(amount, discountScale);
        //减免金额 = 金额 - 金额 * 折扣 * 10%
        double money = subtract(amount, multiply(discountAmount, 0.1D)).doubleValue();
        money = format(money,2,DOWN).doubleValue();
        return money;
    }

    /**
     * Returns the last settlement computed, or 0 before any has run.
     */
    @Override
    public double getOrderFinalPayAmount() {
        return orderFinalPayAmount;
    }
}
