/*
 * Holds one payment method's code, amount and extra id, and toConverter turns a map of them, keyed
 * by RechargeMethod, into a JSON array string. Each getter returns "" in place of a field that
 * TextHelper reports as empty, so the JSON and toString carry those fields as strings.
 */
package com.cylanex.sdk.ui.recharge.event;

import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.TextHelper;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderPayMethodCollect {

    private String code;
    private String amount;
    private String extend;

    /**
     * The missing amount and extend arguments default to empty strings.
     */
    public static OrderPayMethodCollect create(String code) {
        return create(code, "", "");
    }

    public static OrderPayMethodCollect create(String code, String amount) {
        return create(code, amount, "");
    }

    public static OrderPayMethodCollect create(String code, String amount, String extend) {
        return new OrderPayMethodCollect(code, amount, extend);
    }

    public OrderPayMethodCollect(String code, String amount, String extend) {
        this.code = code;
        this.amount = amount;
        this.extend = extend;
    }

    /**
     * Returns "" for a null map and "[]" for an empty one. Only the map values are written, in the
     * map's iteration order, each as an object with pay_code, pay_amount and pay_extend_id; the
     * RechargeMethod keys are not written. If a put fails, that entry is logged and left out, and
     * the remaining entries are still written.
     */
    public static String toConverter(Map<RechargeMethod, OrderPayMethodCollect> params) {

        if (params == null) {
            return "";
        }

        JSONArray jsonArray = new JSONArray();
        for (Map.Entry<RechargeMethod, OrderPayMethodCollect> entry : params.entrySet()) {

            OrderPayMethodCollect merged = entry.getValue();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("pay_code", merged.getCode());
                jsonObject.put("pay_amount", merged.getAmount());
                jsonObject.put("pay_extend_id", merged.getExtend());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                LogHelper.d("支付方式转json失败!");
                e.printStackTrace();
            }
        }

        String callback = jsonArray.toString();
        LogHelper.d("支付方式json串：" + callback);
        return callback;
    }

    public OrderPayMethodCollect() { }

    public String getCode() {
        return TextHelper.isNotEmpty(code) ? code : "";
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAmount() {
        return TextHelper.isNotEmpty(amount) ? amount : "";
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getExtend() {
        return TextHelper.isNotEmpty(extend) ? extend : "";
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    @Override
    public String toString() {
        return "{"
                + "code:\"" + getCode() + "\""
                + ", amount:\"" + getAmount() + "\""
                + ", extend:\"" + getExtend() + "\"" + "}";
    }
}
