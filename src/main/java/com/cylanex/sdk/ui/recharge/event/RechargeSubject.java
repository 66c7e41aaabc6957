/*
 * Setters and queries for recharge order state: the order and its price, the available coupons,
 * which of coupon, welfare, balance and activity are in use, the final amount, and the pay lists
 * for third-party methods and discounts.
 */
package com.cylanex.sdk.ui.recharge.event;

import android.util.Pair;

import com.cylanex.sdk.ui.data.model.RechargeOrder;
import com.cylanex.sdk.ui.data.model.RechargeOrderCouponList;

import java.util.List;

public interface RechargeSubject {

    void setDataChanged(double orderPrice,RechargeOrder order);

    double getOrderFinalPayAmount();

    void setAvailableCoupon(Pair<Integer, List<RechargeOrderCouponList>> availableCoupon);

    List<RechargeOrderCouponList> getAvailableCouponList();

    /**
     * The three setUseDiscountChanged overloads all take the welfare, balance and activity flags;
     * this one adds a selected coupon in front of them, and another adds a refresh-coupon flag
     * there, so calls are told apart by argument count and type.
     */
    void setUseDiscountChanged(RechargeOrderCouponList selectedCoupon, boolean usedWelfare, boolean usedBalance, boolean isActivitySelected);

    boolean isBalanceVisible();

    boolean isWelfareVisible();

    boolean isActivityVisible();

    void setUseDiscountChanged(boolean usedWelfare, boolean usedBalance, boolean isActivitySelected);

    void setThirdPayMethod(List<RechargeOrder.PayList> payList);

    void setUseDiscountChanged(boolean isRefreshCoupon, boolean usedWelfare, boolean usedBalance, boolean isActivitySelected);

    boolean isCouponVisible();

    boolean isDiscountVisible();

    void setDiscountConfiguration(List<RechargeOrder.PayList> payList);
}
