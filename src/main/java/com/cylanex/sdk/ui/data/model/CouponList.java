/*
 * Parses the coupon-list response into CouponList items, one per element of data.list, each
 * holding five strings. format is the only place the fields are set; the getters just read them
 * back.
 */
package com.cylanex.sdk.ui.data.model;

import com.cylanex.sdk.ui.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的优惠券
 */
public class CouponList {

    private String name;
    /**
     * amount and startFee stay as the strings the server sent, and nothing here parses them as
     * numbers.
     */
    private String amount;
    private String startFee;//使用门槛
    private String range;
    private String expire;//有效期

    /**
     * data.list[].{name, amount, startfee, range, expire}
     */
    public static ResultBody<List<CouponList>> format(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        long time = jsonObject.optLong("time");
        JSONObject data = jsonObject.optJSONObject("data");
        // When data or data.list is missing, array is null and format returns an empty list along
        // with the envelope's code, msg and time.
        JSONArray array = data != null ? data.optJSONArray("list") : null;
        List<CouponList> list = new ArrayList<>();
        for (int i = 0, count = (array != null ? array.length() : 0); i < count; i++) {
            JSONObject element = array.optJSONObject(i);
            CouponList item = new CouponList();
            // optString gives an empty string rather than null for a missing key.
            item.name = element.optString("name");
            item.amount = element.optString("amount");
            item.startFee = element.optString("startfee");
            item.range = element.optString("range");
            item.expire = element.optString("expire");
            list.add(item);
        }
        return ResultBody.create(list, code, msg, time);
    }

    public String getName() {
        return name;
    }

    public String getAmount() {
        return amount;
    }

    public String getStartFee() {
        return startFee;
    }

    public String getRange() {
        return range;
    }

    public String getExpire() {
        return expire;
    }
}
