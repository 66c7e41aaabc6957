package com.cylanex.sdk.ui.recharge.event;

import com.cylanex.sdk.ui.data.model.RechargeOrder;
import com.cylanex.sdk.ui.data.model.RechargeOrderCouponList;

import java.util.List;

public interface RechargeObserver {

    void onRefreshOrderSettlementAmount(double amount);

    void onRefreshPayMethodConfiguration(List<RechargeOrder.PayList> payList);

    void getAvailableCouponList();

    void onRefreshCouponUseState(int position, RechargeOrderCouponList coupon);

    void onRefreshBalanceUseState(boolean isChecked, boolean visible, double balance);

    void onRefreshWelfareUseState(boolean isChecked, boolean visible, double welfare);

    void onRefreshExclusivePlatformActivityUseState(boolean isChecked, boolean visible, double platformActivity);

    void onRefreshPlatformActivityTitle(String title);

    void onRefreshDiscountUseState(boolean isChecked, double platformDiscount, double discount);

    void onRefreshPlatformUseState(double amount);
}
