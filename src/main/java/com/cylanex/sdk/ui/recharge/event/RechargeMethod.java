/*
 * Lists the payment methods a recharge order can use, each with the method string it carries; the
 * WeChat and Alipay entries take their strings from PayDispatcher constants.
 */
package com.cylanex.sdk.ui.recharge.event;

import com.cylanex.sdk.ui.pay.PayDispatcher;

public enum RechargeMethod {

    COUPON("couponpay"),
    DISCOUNT("discountpay"),// 平台优惠
    WELFARE("welfarepay"),
    BALANCE("moneypay"),// 平台余额支付
    ACTIVITY("moneypay_event"),// 平台活动余额支付

    WECHAT_PAY(PayDispatcher.PAYMENT_METHOD_WECHAT),
    ALI_PAY(PayDispatcher.PAYMENT_METHOD_ALIPAY),

    PROMOTE_MONEY_PAY("promotemoney_pay");// 平台推广员余额支付

    public final String method;

    RechargeMethod(String method) {
        this.method = method;
    }
}
