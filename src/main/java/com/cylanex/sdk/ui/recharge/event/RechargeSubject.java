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

    void setUseDiscountChanged(RechargeOrderCouponList coupon, boolean useCoupon, boolean balance, boolean welfare);

    boolean isBalanceVisible();

    boolean isWelfareVisible();

    boolean isActivityVisible();

    void setUseDiscountChanged(boolean balance, boolean welfare, boolean activity);

    void setThirdPayMethod(List<RechargeOrder.PayList> payList);

    void setUseDiscountChanged(boolean coupon, boolean balance, boolean welfare, boolean activity);

    boolean isCouponVisible();

    boolean isDiscountVisible();

    void setDiscountConfiguration(List<RechargeOrder.PayList> payList);
}
