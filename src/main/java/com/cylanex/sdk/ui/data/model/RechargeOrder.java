/*
 * Parses recharge order responses, each wrapped in a ResultBody together with the response's code,
 * msg and time. format builds a full RechargeOrder: its amounts are kept as raw strings, a nested
 * AppDiscount is filled, and two PayList lists come from the "payList" and "payListExtend" arrays.
 * formatPayConfig repeats only the list parsing and returns the two lists as a Pair, regular first
 * and extended second. Both methods return a status-only body when "data" is absent or not an
 * object. The list getters substitute an empty list when their field is null.
 */
package com.cylanex.sdk.ui.data.model;

import android.util.Pair;

import com.cylanex.sdk.ui.data.api.ResultBody;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值订单选择类数据
 */
public class RechargeOrder {

    /**
     * Throws JSONException only when the response itself is not a JSON object. A missing key or
     * wrong type inside falls back to "", 0 or false through the opt methods.
     */
    public static ResultBody<RechargeOrder> format(final String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        long time = jsonObject.optLong("time");
        ResultBody<RechargeOrder> body;
        // As in the other parsers, "data":null or a non-object "data" goes to the status-only
        // branch.
        if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
            JSONObject dataJson = jsonObject.optJSONObject("data");
            RechargeOrder rechargeOrder = new RechargeOrder();
            // Amounts and icons stay as the server's strings with no numeric parsing. A missing
            // key leaves "".
            rechargeOrder.setGameIcon(dataJson != null ? dataJson.optString("game_icon") : "");
            rechargeOrder.setOrderNumber(dataJson != null ? dataJson.optString("ordernumber") : "");
            rechargeOrder.setMoneyPlain(dataJson != null ? dataJson.optString("money_plain") : "");
            rechargeOrder.setMoney(dataJson != null ? dataJson.optString("money") : "");
            rechargeOrder.setMoneySum(dataJson != null ? dataJson.optString("money_sum") : "");
            rechargeOrder.setBalance(dataJson != null ? dataJson.optString("balance") : "");
            rechargeOrder.setWelfare(dataJson != null ? dataJson.optString("welfare") : "");
            rechargeOrder.setGiveMoney(dataJson != null ? dataJson.optString("give_money") : "");
            rechargeOrder.setWelfareExchange(dataJson != null ? dataJson.optString("welfare_exchange") : "");
            rechargeOrder.setMoneyPayEventValue(dataJson != null ? dataJson.optString("moneypay_event_value") : "");
            // An AppDiscount is attached in every case: when "app_discount" is missing or not an
            // object, it carries payExtendId 0 and value "". After format, getAppDiscount is
            // therefore non-null.
            AppDiscount appDiscount = new AppDiscount();
            JSONObject appDiscountObj;
            if (dataJson != null) {
                appDiscountObj = dataJson.optJSONObject("app_discount");
            } else {
                appDiscountObj = new JSONObject();
            }
            appDiscount.setPayExtendId(appDiscountObj != null ? appDiscountObj.optInt("pay_extend_id") : 0);
            appDiscount.setValue(appDiscountObj != null ? appDiscountObj.optString("value") : "");
            rechargeOrder.setAppDiscount(appDiscount);//充值优惠信息
            // A missing or non-array "payList" leaves this list empty rather than null.
            List<PayList> payMethods = new ArrayList<>();
            JSONArray payList;
            if (dataJson != null) {
                payList = dataJson.optJSONArray("payList");
            } else {
                payList = new JSONArray();
            }
            // Each array slot yields one PayList, so the list length equals the array length. A
            // non-object slot still adds an entry with empty strings and status false. For
            // example, [{"pay_code":"a","pay_status":true},5] gives two entries, the second blank.
            for (int i = 0, len = payList != null ? payList.length() : 0; i < len; i++) {
                JSONObject payItemObj = payList.optJSONObject(i);
                PayList payMethod = new PayList();
                payMethod.setPayCode(payItemObj != null ? payItemObj.optString("pay_code") : "");
                payMethod.setPayCodeName(payItemObj != null ? payItemObj.optString("pay_code_name") : "");
                // A missing or non-boolean "pay_status" counts as false, so the method is treated
                // as unavailable.
                payMethod.setPayStatus(payItemObj != null && payItemObj.optBoolean("pay_status"));
                payMethod.setIcon(payItemObj != null ? payItemObj.optString("icon") : "");
                payMethods.add(payMethod);
            }
            rechargeOrder.setPayList(payMethods);

            // The extended methods are parsed exactly like the regular ones but kept in a separate
            // list, so callers can show them apart.
            List<PayList> payMethodsExtend = new ArrayList<>();
            JSONArray payListExtend;
            if (dataJson != null) {
                payListExtend = dataJson.optJSONArray("payListExtend");
            } else {
                payListExtend = new JSONArray();
            }
            for (int i = 0, len = payListExtend != null ? payListExtend.length() : 0; i < len; i++) {
                JSONObject payItemObj = payListExtend.optJSONObject(i);
                PayList payMethodExtend = new PayList();
                payMethodExtend.setPayCode(payItemObj != null ? payItemObj.optString("pay_code") : "");
                payMethodExtend.setPayCodeName(payItemObj != null ? payItemObj.optString("pay_code_name") : "");
                payMethodExtend.setPayStatus(payItemObj != null && payItemObj.optBoolean("pay_status"));
                payMethodExtend.setIcon(payItemObj != null ? payItemObj.optString("icon") : "");
                payMethodsExtend.add(payMethodExtend);
            }
            rechargeOrder.setPayListExtend(payMethodsExtend);
            // Read from the key "promote_monery" as spelled. Renaming it changes which server
            // field fills getPromoteMonery.
            rechargeOrder.setPromoteMonery(dataJson != null ? dataJson.optString("promote_monery") : "");
            body = ResultBody.create(rechargeOrder, code, msg, time);
        } else {
            body = ResultBody.create(code, msg, time);
        }
        return body;
    }

    /**
     * Same status handling as format, but it skips every order field and the discount and returns
     * only the two payment method lists.
     */
    public static ResultBody<Pair<List<PayList>, List<PayList>>> formatPayConfig(final String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        long time = jsonObject.optLong("time");
        ResultBody<Pair<List<PayList>, List<PayList>>> body;
        if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
            JSONObject dataJson = jsonObject.optJSONObject("data");
            List<PayList> payMethods = new ArrayList<>();
            JSONArray payList;
            if (dataJson != null) {
                payList = dataJson.optJSONArray("payList");
            } else {
                payList = new JSONArray();
            }
            // Each slot of "payList" becomes one PayList. A missing array gives an empty list, and
            // a non-object slot gives a blank entry with status false.
            for (int i = 0, len = payList != null ? payList.length() : 0; i < len; i++) {
                JSONObject payItemObj = payList.optJSONObject(i);
                PayList payMethod = new PayList();
                payMethod.setPayCode(payItemObj != null ? payItemObj.optString("pay_code") : "");
                payMethod.setPayCodeName(payItemObj != null ? payItemObj.optString("pay_code_name") : "");
                payMethod.setPayStatus(payItemObj != null && payItemObj.optBoolean("pay_status"));
                payMethod.setIcon(payItemObj != null ? payItemObj.optString("icon") : "");
                payMethods.add(payMethod);
            }
            List<PayList> payMethodsExtend = new ArrayList<>();
            JSONArray payListExtend;
            if (dataJson != null) {
                payListExtend = dataJson.optJSONArray("payListExtend");
            } else {
                payListExtend = new JSONArray();
            }
            // The same per-slot rule applies to "payListExtend", filling the second list.
            for (int i = 0, len = payListExtend != null ? payListExtend.length() : 0; i < len; i++) {
                JSONObject payItemObj = payListExtend.optJSONObject(i);
                PayList payMethodExtend = new PayList();
                payMethodExtend.setPayCode(payItemObj != null ? payItemObj.optString("pay_code") : "");
                payMethodExtend.setPayCodeName(payItemObj != null ? payItemObj.optString("pay_code_name") : "");
                payMethodExtend.setPayStatus(payItemObj != null && payItemObj.optBoolean("pay_status"));
                payMethodExtend.setIcon(payItemObj != null ? payItemObj.optString("icon") : "");
                payMethodsExtend.add(payMethodExtend);
            }
            // Pair.first holds the regular methods and Pair.second the extended ones. Both are
            // non-null lists, possibly empty.
            body = ResultBody.create(Pair.create(payMethods, payMethodsExtend), code, msg, time);
        } else {
            body = ResultBody.create(code, msg, time);
        }
        return body;
    }

    private AppDiscount appDiscount;//app 使用充值优惠信息
    private String gameIcon;//游戏的头像图标地址
    private String orderNumber;//订单号
    /**
     * Both lists stay null on an instance never filled by format or the setters. The getters hide
     * that by returning an empty list.
     */
    private List<PayList> payList;//支付类型
    private List<PayList> payListExtend; //扩展支付类型
    private String moneyPlain;//显示的原价
    private String money;//支付金额
    private String balance;//余额
    private String welfare;//福利券
    private String giveMoney;//赠送的货币数量
    private String welfareExchange;//福利券兑换
    private String moneyPayEventValue;
    private String promoteMonery;
    private String moneySum;

    public AppDiscount getAppDiscount() {
        return appDiscount;
    }

    public void setAppDiscount(AppDiscount appDiscount) {
        this.appDiscount = appDiscount;
    }

    public String getGameIcon() {
        return gameIcon;
    }

    public void setGameIcon(String gameIcon) {
        this.gameIcon = gameIcon;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    /**
     * When the field is null this returns Collections.emptyList(), which rejects additions with
     * UnsupportedOperationException. Otherwise it returns the stored list itself, so changes made
     * through it affect this order.
     */
    public List<PayList> getPayList() {
        return payList != null ? payList : Collections.emptyList();
    }

    public void setPayList(List<PayList> payList) {
        this.payList = payList;
    }

    public List<PayList> getPayListExtend() {
        return payListExtend != null ? payListExtend : Collections.emptyList();
    }

    public void setPayListExtend(List<PayList> payListExtend) {
        this.payListExtend = payListExtend;
    }

    public String getMoneyPlain() {
        return moneyPlain;
    }

    public void setMoneyPlain(String moneyPlain) {
        this.moneyPlain = moneyPlain;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getWelfare() {
        return welfare;
    }

    public void setWelfare(String welfare) {
        this.welfare = welfare;
    }

    public String getGiveMoney() {
        return giveMoney;
    }

    public void setGiveMoney(String giveMoney) {
        this.giveMoney = giveMoney;
    }

    public String getWelfareExchange() {
        return welfareExchange;
    }

    public void setWelfareExchange(String welfareExchange) {
        this.welfareExchange = welfareExchange;
    }

    /**
     * Private, so outside this class the value can only come from format.
     */
    private void setMoneyPayEventValue(String moneyPayEventValue) {
        this.moneyPayEventValue = moneyPayEventValue;
    }

    public String getMoneyPayEventValue() {
        return moneyPayEventValue;
    }

    public String getPromoteMonery() {
        return promoteMonery;
    }

    public void setPromoteMonery(String promoteMonery) {
        this.promoteMonery = promoteMonery;
    }

    public String getMoneySum() {
        return moneySum;
    }

    public void setMoneySum(String moneySum) {
        this.moneySum = moneySum;
    }

    @Override
    public String toString() {
        // PayList and AppDiscount define no toString here, so their entries print as class name
        // and hash. A null list prints as "null", not as the empty list the getters return.
        return "RechargeOrder{" +
                "appDiscount=" + appDiscount +
                ", gameIcon='" + gameIcon + '\'' +
                ", orderNumber='" + orderNumber + '\'' +
                ", payList=" + payList +
                ", payListExtend=" + payListExtend +
                ", moneyPlain='" + moneyPlain + '\'' +
                ", money='" + money + '\'' +
                ", balance='" + balance + '\'' +
                ", welfare='" + welfare + '\'' +
                ", giveMoney='" + giveMoney + '\'' +
                ", welfareExchange='" + welfareExchange + '\'' +
                ", moneyPayEventValue='" + moneyPayEventValue + '\'' +
                ", promoteMonery='" + promoteMonery + '\'' +
                ", moneySum='" + moneySum + '\'' +
                '}';
    }

    /**
     * One payment method: a code, a display name, an availability flag and an icon string. When
     * its JSON slot is not an object, format fills it with "" and false.
     */
    public static class PayList {
        private String payCode;
        private String payCodeName;
        private boolean payStatus;
        private String icon;

        public PayList() {
        }

        public String getPayCode() {
            return payCode;
        }

        public void setPayCode(String payCode) {
            this.payCode = payCode;
        }

        public String getPayCodeName() {
            return payCodeName;
        }

        public void setPayCodeName(String payCodeName) {
            this.payCodeName = payCodeName;
        }

        /**
         * Plain getter for the flag, which format sets to false whenever "pay_status" is missing
         * or not a boolean.
         */
        public boolean getPayStatus() {
            return payStatus;
        }

        public void setPayStatus(boolean payStatus) {
            this.payStatus = payStatus;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }
    }

    /**
     * The recharge discount attached to an order: an int id and a string value. Both are 0 or ""
     * when the response has no "app_discount" object.
     */
    public static class AppDiscount {
        private int payExtendId;
        private String value;

        public int getPayExtendId() {
            return payExtendId;
        }

        public void setPayExtendId(int payExtendId) {
            this.payExtendId = payExtendId;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
