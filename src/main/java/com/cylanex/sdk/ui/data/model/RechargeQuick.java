/*
 * Parses a JSON response into a list of RechargeQuick entries, each holding the id, recharge and
 * give amounts and the flags of one preset recharge option. The static format method reads the
 * code, msg and time envelope, then takes its items from one of two arrays inside "data" and
 * copies each item's ints through the setters. is_user_define and is_select are not read from the
 * response; format sets them to 0 and leaves them for other code to change.
 */
package com.cylanex.sdk.ui.data.model;

import com.cylanex.sdk.ui.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeQuick {

    private int id;
    private int app_recharge_id;
    private int recharge;
    private int give;
    private int repurchase;
    private int is_referee;
    /**
     * Not taken from the server item; format always stores 0 here.
     */
    private int is_user_define;
    /**
     * Selection flag that format always starts at 0.
     */
    private int is_select;

    /**
     * Returns a ResultBody with a list whenever "data" is a JSON object, even when neither array
     * has items, in which case the list is empty; when "data" is missing or not an object the
     * result has no payload.
     */
    public static ResultBody<List<RechargeQuick>> format(String rawData) throws JSONException {
        JSONObject rawJson = new JSONObject(rawData);
        int code = rawJson.optInt("code");
        String msg = rawJson.optString("msg");
        long time = rawJson.optLong("time");
        if (rawJson.has("data") && rawJson.optJSONObject("data") != null ){
            JSONObject dataJson = rawJson.optJSONObject("data");
            List<RechargeQuick> rechargeQuickList = new ArrayList<>();
            // configDataArr takes priority: if it has at least one item, only its entries are
            // returned and notActivity is never read. For example, data {configDataArr:[a],
            // notActivity:[b,c]} yields a list holding only a.
            JSONArray configDataArr = dataJson.optJSONArray("configDataArr");
            if (configDataArr != null && configDataArr.length() > 0){
                for (int i = 0; i < configDataArr.length(); i++){
                    JSONObject item = configDataArr.optJSONObject(i);
                    RechargeQuick rechargeQuick = new RechargeQuick();
                    rechargeQuick.setId(item.optInt("id"));
                    rechargeQuick.setApp_recharge_id(item.optInt("app_recharge_id"));
                    rechargeQuick.setRecharge(item.optInt("recharge"));
                    rechargeQuick.setGive(item.optInt("give"));
                    rechargeQuick.setRepurchase(item.optInt("repurchase"));
                    rechargeQuick.setIs_referee(item.optInt("is_referee"));
                    // These two flags are set to 0 here rather than read from the item.
                    rechargeQuick.setIs_user_define(0);
                    rechargeQuick.setIs_select(0);
                    rechargeQuickList.add(rechargeQuick);
                }
                return ResultBody.create(rechargeQuickList, code, msg, time);
            }
            // Read only when configDataArr is missing or empty, and mapped with the same fields
            // and the same zeroed flags.
            JSONArray notActivity = dataJson.optJSONArray("notActivity");
            if (notActivity != null && notActivity.length() > 0) {
                for (int i = 0; i < notActivity.length(); i++) {
                    JSONObject item = notActivity.optJSONObject(i);
                    RechargeQuick rechargeQuick = new RechargeQuick();
                    rechargeQuick.setId(item.optInt("id"));
                    rechargeQuick.setApp_recharge_id(item.optInt("app_recharge_id"));
                    rechargeQuick.setRecharge(item.optInt("recharge"));
                    rechargeQuick.setGive(item.optInt("give"));
                    rechargeQuick.setRepurchase(item.optInt("repurchase"));
                    rechargeQuick.setIs_referee(item.optInt("is_referee"));
                    rechargeQuick.setIs_user_define(0);
                    rechargeQuick.setIs_select(0);
                    rechargeQuickList.add(rechargeQuick);
                }
                return ResultBody.create(rechargeQuickList, code, msg, time);
            }
            // Neither array had items, so the caller receives an empty list that is not null.
            return ResultBody.create(rechargeQuickList, code, msg, time);
        }
        return ResultBody.create(code, msg, time);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getApp_recharge_id() {
        return app_recharge_id;
    }

    public void setApp_recharge_id(int app_recharge_id) {
        this.app_recharge_id = app_recharge_id;
    }

    public int getRecharge() {
        return recharge;
    }

    public void setRecharge(int recharge) {
        this.recharge = recharge;
    }

    public int getGive() {
        return give;
    }

    public void setGive(int give) {
        this.give = give;
    }

    public int getRepurchase() {
        return repurchase;
    }

    public void setRepurchase(int repurchase) {
        this.repurchase = repurchase;
    }

    public int getIs_referee() {
        return is_referee;
    }

    public void setIs_referee(int is_referee) {
        this.is_referee = is_referee;
    }

    public int getIs_user_define() {
        return is_user_define;
    }

    public void setIs_user_define(int is_user_define) {
        this.is_user_define = is_user_define;
    }

    public int getIs_select() {
        return is_select;
    }

    public void setIs_select(int is_select) {
        this.is_select = is_select;
    }
}
