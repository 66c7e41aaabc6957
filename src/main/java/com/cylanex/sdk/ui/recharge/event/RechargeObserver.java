/*
 * Callbacks that refresh the recharge screen: the settlement amount, the third-party pay list, and
 * the use state of coupons, balance, welfare, activity balance, discount and platform payment.
 */
package com.cylanex.sdk.ui.recharge.event;

import com.cylanex.sdk.ui.data.model.RechargeOrder;
import com.cylanex.sdk.ui.data.model.RechargeOrderCouponList;

import java.util.List;

public interface RechargeObserver {

    void onRefreshOrderSettlementAmount(double amount);

    void onRefreshPayMethodConfiguration(List<RechargeOrder.PayList> payList);

    void getAvailableCouponList();

    void onRefreshCouponUseState(int couponListSize, RechargeOrderCouponList selectedCoupon);

    /**
     * The same isValid, isSelected and amount triple recurs in the balance, welfare and exclusive
     * activity callbacks.
     */
    void onRefreshBalanceUseState(boolean isValid, boolean isSelected, double amount);

    void onRefreshWelfareUseState(boolean isValid, boolean isSelected, double amount);

    void onRefreshExclusivePlatformActivityUseState(boolean isValid, boolean isSelected, double amount);

    void onRefreshPlatformActivityTitle(String title);

    void onRefreshDiscountUseState(boolean isValid, double discount, double amount);

    void onRefreshPlatformUseState(double amount);
}
