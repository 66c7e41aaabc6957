/*
 * Parses a list of discount coupons from a reply whose data is a JSON array, copying each
 * element's fields into one DiscountList per entry in array order. Every field is read with optInt
 * or optString, so a missing key becomes 0 or "" rather than failing. Begin and close times are
 * ints, while endtime and expire stay as the strings sent.
 */
package com.cylanex.sdk.ui.data.model;

import com.cylanex.sdk.ui.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscountList {

    private int id;
    private String name;
    private String amount;
    private String threshold;
    /**
     * begintime and closetime come from optInt, so a missing or non-numeric value becomes 0.
     */
    private int begintime;
    private int closetime;
    private int status;
    private int stock;
    private int total;
    private String game_ids;
    private String range;
    private String endtime;
    private int is_receive;//是否领取 0 否 1是
    private String expire;//有效日期
    private int is_term;

    /**
     * Throws JSONException when the text is not a JSON object; otherwise the returned ResultBody
     * holds code, msg, time and, when data is an array, the list.
     */
    public static ResultBody<List<DiscountList>> format(String data) throws JSONException {
        ResultBody<List<DiscountList>> result;
        JSONObject http = new JSONObject(data);
        int code = http.optInt("code");
        String msg = http.optString("msg");
        long time = http.optLong("time");
        List<DiscountList> discountList;
        // Only an array data produces a list. If data is missing or is an object, the result
        // carries no list at all, which differs from an empty list.
        if (http.has("data") && http.optJSONArray("data") != null) {
            JSONArray data_array = http.optJSONArray("data");
            discountList = new ArrayList<>();
            // An empty array gives count 0, so the loop is skipped and an empty, non-null list is
            // returned.
            Integer count = data_array != null ? data_array.length() : 0;
            for (int i = 0; i < count; i++) {
                // Each element must be a JSON object, since its fields are read straight from
                // discountJSON.
                JSONObject discountJSON = data_array.optJSONObject(i);
                DiscountList discount = new DiscountList();
                // Example: element {"id":3,"name":"A","stock":10} gives id 3, name "A", stock 10,
                // every other int 0 and every other string "".
                discount.setId(discountJSON.optInt("id"));
                discount.setName(discountJSON.optString("name"));
                discount.setAmount(discountJSON.optString("amount"));
                discount.setThreshold(discountJSON.optString("threshold"));
                discount.setBegintime(discountJSON.optInt("begintime"));
                discount.setClosetime(discountJSON.optInt("closetime"));
                discount.setStatus(discountJSON.optInt("status"));
                discount.setStock(discountJSON.optInt("stock"));
                discount.setTotal(discountJSON.optInt("total"));
                // game_ids and range are stored as the raw strings sent, with no splitting.
                discount.setGame_ids(discountJSON.optString("game_ids"));
                discount.setRange(discountJSON.optString("range"));
                discount.setEndtime(discountJSON.optString("endtime"));
                discount.setIs_receive(discountJSON.optInt("is_receive"));
                discount.setExpire(discountJSON.optString("expire"));
                discount.setIs_term(discountJSON.optInt("is_term"));
                discountList.add(discount);
            }
            // The list is attached whatever the code is.
            result = ResultBody.create(discountList, code, msg, time);
        } else {
            result = ResultBody.create(code, msg, time);
        }
        return result;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getThreshold() {
        return threshold;
    }

    public void setThreshold(String threshold) {
        this.threshold = threshold;
    }

    public int getBegintime() {
        return begintime;
    }

    public void setBegintime(int begintime) {
        this.begintime = begintime;
    }

    public int getClosetime() {
        return closetime;
    }

    public void setClosetime(int closetime) {
        this.closetime = closetime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStock() {
        return stock;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getGame_ids() {
        return game_ids;
    }

    public void setGame_ids(String game_ids) {
        this.game_ids = game_ids;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public int getIs_receive() {
        return is_receive;
    }

    public void setIs_receive(int is_receive) {
        this.is_receive = is_receive;
    }

    public String getExpire() {
        return expire;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public int getIs_term() {
        return is_term;
    }

    public void setIs_term(int is_term) {
        this.is_term = is_term;
    }
}
