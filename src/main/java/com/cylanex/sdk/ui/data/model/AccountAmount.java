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
        AccountAmount user;
        ResultBody<AccountAmount> result;
        JSONObject http = new JSONObject(data);
        int code = http.optInt("code");
        String msg = http.optString("msg");
        long time = http.optLong("time");
        if (http.has("data") && http.optJSONObject("data") != null) {
            user = new AccountAmount();
            JSONObject dd = http.optJSONObject("data") != null ? http.optJSONObject("data") : new JSONObject();
            user.setMoney(dd != null ? dd.optString("money") : "");
            user.setWelfare(dd != null ? dd.optString("welfare") : "");
            user.setCardTotal(dd != null ? dd.optString("cardtotal") : "0");
            user.setGiftTotal(dd != null ? dd.optString("gifttotal") : "0");
            result = ResultBody.create(user, code, msg, time);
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
