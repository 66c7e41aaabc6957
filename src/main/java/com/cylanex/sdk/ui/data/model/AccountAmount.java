/*
 * Parses the account balance reply into an AccountAmount wrapped in a ResultBody. All four values
 * are kept as the server's strings, with no numeric parsing.
 */
package com.cylanex.sdk.ui.data.model;

import com.cylanex.sdk.ui.data.api.ResultBody;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountAmount {
    private String money;
    private String welfare;
    private String cardTotal;
    private String giftTotal;

    public static ResultBody<AccountAmount> format(String data) throws JSONException {
        AccountAmount accountAmount;
        ResultBody<AccountAmount> result;
        JSONObject http = new JSONObject(data);
        int code = http.optInt("code");
        String msg = http.optString("msg");
        long time = http.optLong("time");
        // Only a data object yields an AccountAmount; an absent or non-object data gives a
        // ResultBody with code, msg and time alone.
        if (http.has("data") && http.optJSONObject("data") != null) {
            accountAmount = new AccountAmount();
            JSONObject dd = http.optJSONObject("data") != null ? http.optJSONObject("data") : new JSONObject();
            accountAmount.setMoney(dd != null ? dd.optString("money") : "");
            accountAmount.setWelfare(dd != null ? dd.optString("welfare") : "");
            // optString returns "" for a missing key, so an absent cardtotal or gifttotal reads as
            // "", not "0". For example, data {"money":"12.50"} gives money "12.50" and the other
            // three "".
            accountAmount.setCardTotal(dd != null ? dd.optString("cardtotal") : "0");
            accountAmount.setGiftTotal(dd != null ? dd.optString("gifttotal") : "0");
            result = ResultBody.create(accountAmount, code, msg, time);
        } else {
            result = ResultBody.create(code, msg, time);
        }
        return result;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getWelfare() {
        return welfare;
    }

    public void setWelfare(String welfare) {
        this.welfare = welfare;
    }

    public String getCardTotal() {
        return cardTotal;
    }

    public void setCardTotal(String cardTotal) {
        this.cardTotal = cardTotal;
    }

    public String getGiftTotal() {
        return giftTotal;
    }

    public void setGiftTotal(String giftTotal) {
        this.giftTotal = giftTotal;
    }
}
